package com.obrorio.android.core;

import java.util.List;

/**
 * Cancels the previous check and schedules a new one 500 ms out. A pause followed by a resume
 * within that window, as when switching activities, reports nothing.
 */
final class ResumeTask implements Runnable {
  
  /** We need to detect whether we're in background/foreground.
   * refers to the ActivityLifecycleTracker instance
   */
  final ActivityLifecycleTracker tracker;
  
  ResumeTask(ActivityLifecycleTracker tracker) {
    this.tracker = tracker;
  }
  
  @Override
  public final void run() {
    if (tracker.pendingCheck != null) 
      ActivityLifecycleTracker.taskQueue().remove(tracker.pendingCheck);
    
    ActivityLifecycleTracker.taskQueue().postDelayed(tracker.pendingCheck = new Runnable() {
      /** Reference to outer instance containing reference to ActivityLifecycleTracker */
      private ResumeTask owner;
      
      {
        // initialize owner
        owner = ResumeTask.this;
      }
      
      public final void run() {
        // Only a background-to-foreground transition notifies listeners. Repeated resumes are
        // ignored.
        if (!owner.tracker.inForeground) {
          owner.tracker.inForeground = true;
          owner.tracker.log.debug("app is in foreground");
          for (ActivityLifecycleTracker.ForegroundListener foregroundListener : (List<ActivityLifecycleTracker.ForegroundListener>) owner.tracker.listeners) { 
            foregroundListener.onForeground();
          }
        }
      }
    }, 500L);
  }
}
