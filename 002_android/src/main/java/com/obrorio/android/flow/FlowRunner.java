/*
 * Runs queued flows one at a time. fire replaces the queue, marks the runner Unavailable and
 * launches the first flow. Each later flow launches only when every activity seen opening has been
 * destroyed. When the queue empties, the idle callback may add more flows. If it adds none, a
 * delayed check returns the state to Available unless a selector flow is pending.
 */
package com.obrorio.android.flow;

import android.app.Activity;

import com.obrorio.android.core.NativeBridge;
import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.event.Event;
import com.obrorio.android.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

public final class FlowRunner implements FlowScheduler {
  /**
   * Called when there are no more pending flows.
   */
  private Runnable onIdle;

  private FlowState state = FlowState.Available;
  private Logger eventLog = Logger.getRoot().forObject(this);
  private String currentName;
  /**
   * Holds the flows still to launch, in FIFO order. fire replaces the whole list, while addFlow
   * and insertSelectorFlow append to its end.
   */
  private LinkedList pendingFlows = new LinkedList();
  private ArrayList callbacks = new ArrayList();
  /**
   * Holds the class names of open activities, each at most once. runNext is triggered from the
   * destroy callback only when this empties.
   */
  private LinkedList activityStack = new LinkedList();

  /**
   * Logs only when the state actually changes.
   */
  protected final void setState(FlowState newState) {
    TaskQueue.getInstance().checkThread();
    FlowState oldState = this.state;
    this.state = newState;
    if (oldState != newState) {
      this.eventLog.debug("state " + newState + " " + this.currentName);
      for (Object callback : callbacks) {
      }
    }
  }

  private NativeBridge lifecycle;

  public final NativeBridge getLifecycle() {
    return lifecycle;
  }

  public FlowRunner(NativeBridge lifecycle) {
    super();
    this.lifecycle = lifecycle;
    lifecycle.addListener(new NativeBridge.ActivityListener() {
      @Override
      public void onActivityDestroyed(Activity activity) {
        TaskQueue.getInstance().checkThread();
        String className = activity.getClass().getName();
        eventLog.debug("onActivityDestroyed " + className + " " + currentName);
        // The destroyed class leaves the stack wherever it is, since activities may finish in
        // another order than they were created.
        activityStack.remove(className);
        // The destruction of any activity clears the selector mark, so a later empty-queue check
        // can set Available again.
        selectorPending = false;
        if (activityStack.size() == 0) {
          runNext();
        }
      }

      @Override
      public void onActivityOpened(Class activityClass) {
        TaskQueue.getInstance().checkThread();
        String className = activityClass.getName();
        if (activityStack.contains(className)) {
          return;
        }
        activityStack.push(className);
      }
    });
  }

  @Override
  public final void addCallback(Callback callback) {
    TaskQueue.getInstance().checkThread();
    this.callbacks.add(callback);
  }

  @Override
  public final FlowState getState() {
    TaskQueue.getInstance().checkThread();
    return state;
  }

  public final void fire(Event data, BaseFlow[] flows, Runnable onIdle) {
    TaskQueue.getInstance().checkThread();
    currentName = data.getEventName();

    eventLog.debug("fire " + currentName
            + " flows " + flows.length);
    this.onIdle = onIdle;
    this.pendingFlows = new LinkedList(Arrays.asList(flows));
    setState(FlowState.Unavailable);
    runNext();
  }

  /**
   * Start subsequent flows.
   */
  private void runNext() {
    TaskQueue.getInstance().checkThread();
    eventLog.debug("runNext " + currentName
            + " runningFlows " + pendingFlows.size());
    // An empty queue gives onIdle one chance to refill it through addFlow. For example, with [A]
    // fired, A launches now. Once its activity closes, onIdle runs and a flow it added launches at
    // once.
    BaseFlow flow = (BaseFlow)pendingFlows.pollFirst();
    if (flow == null) {
      if (onIdle != null) {
        onIdle.run();
      }
      flow = (BaseFlow)pendingFlows.pollFirst();
      if (flow == null) {
        // The move to Available is deferred and skipped while selectorPending is set, which keeps
        // an inserted selector flow's run Unavailable.
        TaskQueue.getInstance().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (!selectorPending) {
              eventLog.debug("cancel runNext " + currentName);
              setState(FlowState.Available);
            }
          }
        }, 1000);
      } else {
        eventLog.debug("beforeCloseCallback offered another flow, let's proceed - " + currentName);
      }
    }
    if (flow != null) {
      flow.launch();
    }
  }

  /**
   * Set by insertSelectorFlow and cleared when any tracked activity is destroyed.
   */
  private boolean selectorPending = false;
  @Override
  public final void insertSelectorFlow(BaseFlow flow) {
    TaskQueue.getInstance().checkThread();
    eventLog.debug("addSelectorFlow " + this.currentName);
    setState(FlowState.Unavailable);
    pendingFlows.add(flow);
    selectorPending = true;
    // Unlike addFlow, this launches the head of the queue at once instead of waiting for the
    // activity stack to empty.
    runNext();
  }

  @Override
  public final void addFlow(BaseFlow flow) {
    TaskQueue.getInstance().checkThread();
    pendingFlows.add(flow);
  }

  public final String getCurrentName() {
    return this.currentName;
  }
}
