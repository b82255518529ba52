/*
 * Runs the given task as a thread body and catches any Throwable, logging it so the thread ends
 * quietly; a null task does nothing.
 */
package com.obrorio.android.core;

import com.obrorio.android.logging.Logger;

public final class SafeThread extends Thread {
  public SafeThread(final Runnable task) {
    super(new Runnable() {
      public final void run() {
        try {
          if (task != null)
            task.run();
        } catch (Throwable ex) {
          Logger log = Logger.getRoot().forObject(task);
          log.error("exception in SafeThread, exit gracefully");
          log.logThrowable(ex);
        }
      }
    });
  }
}
