/*
 * Contract for running an event's flows in sequence: it reports Available and Unavailable changes
 * to subscribers and accepts extra flows while a run is in progress.
 */
package com.obrorio.android.flows;

public interface FlowRunner {
  public static enum State {
    Available, Unavailable;
  }

  public static interface StateChangedListener {
    public void onFlowRunnerStateChanged(State oldState, State newState) ;
  }
  public void subscribeOnStateChanged(StateChangedListener stateChangedListener);
  public FlowRunner.State getState();
  public void fire(String eventName, Flow[] flows, Runnable beforeClose);
  public void addFlow(Flow translatableFlow);
  public String getEventName();
}
