package com.obrorio.android.flow;

import com.obrorio.android.core.TaskQueue;

/**
 * BaseFlow is the base class of all container flows.
 */
public abstract class BaseFlow {
  private Runnable onComplete;

  /**
   * Runs the callback, if one is set, and then starts the flow.
   */
  public final void finish() {
    // The callback runs before start(); with no callback set, finish() only starts the flow.
    if (onComplete != null) {
      onComplete.run();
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
   * Sets the callback that finish() runs before the flow starts.
   */
  public final void setOnComplete(Runnable onComplete) {
    this.onComplete = onComplete;
  }
}
