package com.obrorio.android.flow;

import com.obrorio.android.core.TaskQueue;

/**
 * BaseFlow is the base class of all container flows.
 */
public abstract class BaseFlow {
  private Runnable beforeLaunch;

  /**
   * Runs the callback, if one is set, and then starts the flow.
   */
  public final void launch() {
    // The callback runs before start(); with no callback set, launch() only starts the flow.
    if (beforeLaunch != null) {
      beforeLaunch.run();
    }
    this.start();
  }

  /**
   * Basic method, defines what to do in flow
   */
  protected abstract void start();

  protected static TaskQueue getGuard() {
    return TaskQueue.getInstance();
  }

  /**
   * Sets the callback that launch() runs before the flow starts.
   */
  public final void setBeforeLaunch(Runnable beforeLaunch) {
    this.beforeLaunch = beforeLaunch;
  }
}
