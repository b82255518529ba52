package com.obrorio.android.flow;

import com.obrorio.android.event.Event;

/**
 * A FlowScheduler determines when a flow is available and chooses which
 * flow starts next.
 */
public interface FlowScheduler {
  public interface Callback {
    public void onFinished();
  }

  /**
   * FlowRunner switches to Unavailable when fire() or a selector flow starts, and back to
   * Available once its queue has stayed empty.
   */
  public enum FlowState {
    Available,
    Unavailable,
  }

  public void addCallback(Callback callback);

  /**
   * Get the state of the flow scheduler.
   *
   */
  public FlowState getState();

  /**
   * Try to run a flow, calling the callback when there are no more flows.
   */
  public void fire(Event configName, BaseFlow[] flows, Runnable closedCb);

  public void addFlow(BaseFlow flow);

  public void insertSelectorFlow(BaseFlow flow);

  /**
   * Get name of the current running container.
   */
  public String getCurrentName();
}
