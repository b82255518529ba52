package com.obrorio.android.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.obrorio.android.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/** Helps determine when we got in/out of foreground, applies delay to prevent false alarms
 */
@SuppressLint("NewApi")
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
  /** App is in foreground. */
  boolean inForeground = true;

  Logger log = Logger.getRoot().forObject(this);

  /** How much time to wait before reporting what we're in/out of foreground. */
  private static long FOREGROUND_DELAY_MS = 500;

  /** Callbacks. */
  List listeners = new ArrayList();

  /** Pending task to check whether we're in background/foreground.
   *  It will be removed in case another task comes along.
   */
  Runnable pendingCheck;
  
  /**
   * Both callbacks run on the TaskQueue worker thread. They fire only when the state flips, never
   * on every activity change.
   */
  public interface ForegroundListener {
    void onForeground();
    void onBackground();
  }

  /**
   * Registers on the application so every activity in the process is seen. inForeground starts
   * true, so the first resume reports nothing.
   */
  public ActivityLifecycleTracker(Context context) {
    Application application = (Application)context.getApplicationContext();
    application.registerActivityLifecycleCallbacks(this);
    
    log.debug("init");
  }

  /**
   * Once the worker runs, this must be called on it. The list is iterated there without locking.
   */
  public final void addListener(ForegroundListener foregroundListener) {
    taskQueue().checkThread();
    listeners.add(foregroundListener);
  }

  private void removeListener(ForegroundListener foregroundListener) {
    taskQueue().checkThread();
    listeners.remove(foregroundListener);
  }

  /**
   * Posted rather than handled here so that inForeground and pendingCheck are touched only on the
   * queue thread.
   */
  @Override
  public final void onActivityResumed(Activity activity) { 
    taskQueue().post(new ResumeTask(this));
  }

  /**
   * Static so that ResumeTask and PauseTask can reach the shared queue.
   */
  protected static TaskQueue taskQueue() {
    return TaskQueue.getInstance();
  }

  @Override
  public final void onActivityPaused(Activity activity) {
    taskQueue().post(new PauseTask(this));
  }

  @Override
  public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
  
  @Override
  public final void onActivityStarted(Activity activity) {}
  
  @Override
  public final void onActivityStopped(Activity activity) {}

  @Override
  public final void onActivitySaveInstanceState(Activity activity, Bundle outState)
  {}

  @Override
  public final void onActivityDestroyed(Activity activity) {}
}
