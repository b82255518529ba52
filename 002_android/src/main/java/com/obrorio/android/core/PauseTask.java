package com.obrorio.android.core;

import java.util.List;

/**
 * Mirror of ResumeTask. If any activity resumes within 500 ms, its ResumeTask removes this check
 * before it can report background.
 */
final class PauseTask implements Runnable {
  /** We need to detect whether we're in background/foreground.
   * refers to the ActivityLifecycleTracker instance
   */
  final ActivityLifecycleTracker tracker;
  
  PauseTask(ActivityLifecycleTracker tracker) {
    this.tracker = tracker;
  }
  
  @Override
  public final void run() {  
    if (tracker.pendingCheck != null)
      ActivityLifecycleTracker.taskQueue().remove(tracker.pendingCheck);
    
    ActivityLifecycleTracker.taskQueue().postDelayed(tracker.pendingCheck = new Runnable() {
      /** Reference to outer instance containing reference to ActivityLifecycleTracker */
      private PauseTask owner;
      
      {
        // initialize owner instance
        owner = PauseTask.this;
      }
      
      @Override
      public final void run() {
        // Listeners hear only the foreground-to-background transition.
        if (owner.tracker.inForeground) {
          owner.tracker.inForeground = false;
          owner.tracker.log.debug("app is in background");
          for (ActivityLifecycleTracker.ForegroundListener foregroundListener : (List<ActivityLifecycleTracker.ForegroundListener>) owner.tracker.listeners) { 
            foregroundListener.onBackground();
          }
        }
      }
    }, 500L);
  }
}
