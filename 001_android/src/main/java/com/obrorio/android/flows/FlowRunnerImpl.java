/*
 * Runs the flows of one fired event one at a time on the ObrorioThread. fire marks the runner
 * Unavailable, queues the flows and triggers the first one. After that, the next flow starts only
 * when the stack of tracked activity names becomes empty after a destroy. When the queue is empty,
 * the before-close callback can still add a flow through addFlow before the runner returns to
 * Available. A one-second delayed check resets a run during which no activity was tracked.
 */
package com.obrorio.android.flows;

import android.app.Activity;

import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.UiController;
import com.obrorio.android.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

public class FlowRunnerImpl implements FlowRunner {
  private State state = State.Available;
  private Logger logger = Logger.getRootLogger().createChildLogger(this);
  private ArrayList<StateChangedListener> listeners = new ArrayList<StateChangedListener>();
  private String eventName;
  private LinkedList<Flow> runningFlows = new LinkedList<Flow>();
  private LinkedList<String> runningActivitiesStack = new LinkedList<String>();
  private Runnable beforeCloseCallback;

  public FlowRunnerImpl(UiController controller) {
    controller.addStateChangeListener(new UiController.OnActivityStateChangeListener() {

      @Override
      public void onActivityDestroyed(
        Class<? extends Activity> activity) {
        getObrorioThread().check();
        String name = activity.getName();

        // The destroyed name leaves the stack wherever it is, since activities may finish in
        // another order than they were created.
        runningActivitiesStack.remove(name);

        // For example, a flow that opened activity A and then B moves to the next flow only when
        // both are destroyed; destroying A alone leaves B on the stack.
        if (runningActivitiesStack.size() == 0) {
          runNext();
        }
      }

      @Override
      public void onActivityCreated(Class<? extends Activity> activity) {
        getObrorioThread().check();
        String name = activity.getName();

        // Duplicate names are ignored, so one destroy is enough to clear an activity that was
        // created again.
        if (runningActivitiesStack.contains(name)) {
          return;
        }
        runningActivitiesStack.push(name);
      }
    });
  }


  protected void updateState(State newState) {
    getObrorioThread().check();
    State oldState = state;
    state = newState;
    // Listeners hear only real transitions, in subscription order, and receive both the old and
    // the new state.
    if (oldState != newState) {
      for (StateChangedListener l : listeners) {
        l.onFlowRunnerStateChanged(oldState, newState);
      }
    }
  }

  @Override
  public void subscribeOnStateChanged(FlowRunner.StateChangedListener stateChangedListener) {
    getObrorioThread().check();
    listeners.add(stateChangedListener);
  }

  @Override
  public State getState() {
    getObrorioThread().check();
    return this.state;
  }

  private ObrorioThread getObrorioThread() {
    return ObrorioThread.getInstance();
  }


  @Override
  public void fire(String eventName, final Flow[] flows, final Runnable beforeClose) {
    getObrorioThread().check();
    logger.d("fire");
    logger.v("eventName", eventName);
    logger.v("flows.length", flows.length);
    updateState(State.Unavailable);
    this.eventName = eventName;
    this.beforeCloseCallback = beforeClose;
    // The queue is replaced rather than appended to, so flows left over from an earlier run are
    // dropped.
    runningFlows = new LinkedList<Flow>(Arrays.asList(flows));
    runNext();
    getObrorioThread().postDelayed(new Runnable() {
      @Override
      public void run() {
        // Covers a first flow whose trigger led to no tracked activity, where no destroy would
        // ever call runNext. The runner goes back to Available and the remaining flows are
        // discarded.
        if (runningActivitiesStack.size() == 0 && state == State.Unavailable) {
          updateState(State.Available);
          runningFlows.clear();
        }
      }
    }, 1000);

  }

  private void runNext() {
    getObrorioThread().check();
    logger.d("runNext");
    logger.v("runningFlows.size()", runningFlows.size());
    Flow f = runningFlows.pollFirst();
    if (f == null) {
      // The callback stays set and runs every time the queue is found empty. The second poll picks
      // up any flow the callback added through addFlow.
      if (this.beforeCloseCallback != null) this.beforeCloseCallback.run();
      f = runningFlows.pollFirst();
      if (f == null) {
        updateState(State.Available);
      } else {
        logger.d("beforeCloseCallback offered another flow, let's proceed");
      }
    }
    if (f != null) {
      f.trigger();
    }
  }

  @Override
  public String getEventName() {
    return this.eventName;
  }

  @Override
  public void addFlow(Flow flow) {
    getObrorioThread().check();
    runningFlows.add(flow);
  }
}
