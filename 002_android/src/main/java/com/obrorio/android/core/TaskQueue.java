package com.obrorio.android.core;

import com.obrorio.android.logging.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Queues tasks for execution and runs them in separate thread.
 */
public final class TaskQueue {
  /** Singleton instance. */
  private static TaskQueue instance;

  /** Pending tasks. */
  protected LinkedList pending = new LinkedList();

  /** Delayed tasks. */
  private ArrayList delayed = new ArrayList();

  /** Should we exit? */
  protected boolean stopped = false;

  /** Thread. */
  private Thread worker = null;

  /** Current task. */
  protected Task current;

  /** Logger. */
  private Logger log = Logger.getRoot().forObject(this);

  /** Single instance. */
  public static TaskQueue getInstance() {
    // Created on first use. Tasks run only after start().
    if (instance == null)
      instance = new TaskQueue();

    return instance;
  }

  /** Throw exception if current thread is not SDK worker thread. */
  public final void checkThread() {
    // Allows any thread while the worker is unset or dead. The check applies only while it runs.
    if (worker != null && worker.isAlive() && worker != Thread.currentThread())
      throw new RuntimeException("Invalid thread");
  }

  /** Makes sure stopped flag is reset. */
  public synchronized final void resetStopped() {
    stopped = false;
  }

  /** Start processing thread. */
  public synchronized final void start() {
    // Throws if started twice without stop(), since only stop() clears worker. Resets stopped so
    // posts are accepted again after a stop.
    log.debug("Obrorio thread - start");
    if (worker != null)
      throw new RuntimeException("already started");

    resetStopped();

    worker = new SafeThread(new Runnable() {
        public final void run() {
          while (!stopped || pending.size() > 0) {
            try {
              synchronized (TaskQueue.this) {
                current = nextTask();
              }

              // Read by logProfile to measure time since the task was taken.
              lastTick = new Date().getTime();
              // null comes back only when stopped with nothing pending, so the loop condition then
              // ends the thread.
              if (current == null)
                continue;

              current.run();

              synchronized (TaskQueue.this) {
              current = null;
              }

              Thread.yield();
            } catch (InterruptedException ex) {
              log.logThrowable(ex);
              break;
            }
          }
        }
      }
    );

    worker.start();
  }

  /** Stop processing thread. */
  public final void stop() {
    // Delayed tasks are dropped, and notify wakes a waiting nextTask. The worker runs the pending
    // tasks, which are logged here with its stack, and then exits.
    if (stopped)
      return;

    log.debug("stop");
    synchronized (this) {
      stopped = true;
      delayed.clear();
      notify();
    }
    // Stopped before it was ever started: there is no worker to wait for.
    if (worker == null)
      return;

    try {
      // The worker takes pending tasks under this lock, so the list is walked under it too.
      synchronized (this) {
        log.verbose("Pending tasks: " + pending.size());
        for (Task task : (LinkedList<Task>)pending)
          log.logValue("task", task.describe());
      }

      log.verbose("Stack trace of tpthread");
      for (StackTraceElement se : worker.getStackTrace()) {
        log.verbose(se.toString());
      }

      // Waits at most 2 s. worker is cleared regardless, so start() can create a new thread.
      worker.join(2000);
    } catch (InterruptedException ex) {
      log.logThrowable(ex);
    }

    worker = null;
  }

  /** Wait until next task is available and return it, while it might wait for a long time. */
  protected synchronized final Task nextTask() throws InterruptedException {
    // Pending always wins over delayed, and delayed runs only while not stopped. delayed is sorted
    // by due time, so only the head is checked. wait(delayLeft) sleeps until it is due; post,
    // postAtFront and stop wake it earlier.
    Task result = null;
    while (true) {
      long delayLeft = -1;
      if (pending.size() > 0)
        result = (Task)pending.removeFirst();
      else if (!stopped) {
        if (delayed.size() > 0) {
          Task task = (Task)delayed.get(0);
          delayLeft = task.getDueTime() - new Date().getTime();
          if (delayLeft <= 0) {
            result = task;
            delayed.remove(0);
          }
        }
      }
      else
        break;

      if (result != null)
        break;

      if (delayLeft > 0) {
        wait(delayLeft);
      }
      else {
        wait();
      }
    }

    return result;
  }

  /** Last TQ tick. */
  private volatile long lastTick;

  /** Log how much msecs it took us to get here. */
  private void logProfile(String description) {
    long now = new Date().getTime();
    log.verbose("profile: " + (now - lastTick) + " msecs at " + description);
  }

  /** Clears pending tasks with all postings for supplied runnable. */
  public synchronized final void remove(Runnable runnable) {
    // Compares by identity and removes every posting of this runnable from both queues. Does
    // nothing after stop.
    if (stopped)
      return;

    for (Iterator it = pending.iterator(); it.hasNext(); ) {
      Task task = (Task)it.next();
      if (task.runnable == runnable)
        it.remove();
    }

    for (Iterator it = delayed.iterator(); it.hasNext(); ) {
      Task task = (Task)it.next();
      if (task.runnable == runnable)
        it.remove();
    }
  }

  /** Schedule delayed execution. */
  public synchronized final void postDelayed(Runnable runnable, long delay) {
    // A delay of 0 or less goes to the pending queue at once. The insert keeps delayed sorted by
    // due time, and equal due times keep posting order. For example, dues 1500 then 1200 end up as
    // 1200, 1500.
    if (stopped)
      return;
    if (delay <= 0) {
      post(runnable);
      return;
    }

    Task task = new Task(runnable, delay);

    boolean found = false;
    for (int i = 0; i < delayed.size(); ++i) {
      Task task2 = (Task)delayed.get(i);

      if (task.getDueTime() < task2.getDueTime()) {
        delayed.add(i, task);
        found = true;
        break;
      }
    }
    
    if (!found)
      delayed.add(task);
    notify();
  }

  /** Schedule normal execution. */
  public synchronized final void post(Runnable runnable) {
    if (stopped)
      return;

    pending.add(new Task(runnable, 0));
    notify();
  }

  /** Schedule execution at front. */
  public synchronized final void postAtFront(Runnable runnable) {
    // Goes ahead of other pending tasks, not of the one already running.
    if (stopped)
      return;

    pending.addFirst(new Task(runnable, 0));
    notify();
  }

  /** Holds one task together with where and when it was created. */
  public final class Task implements Runnable {
    /** Runnable. */
    private final Runnable runnable;

    /** When it was created. */
    private final long createdAt;

    /** Execution delay. */
    private final long delayMs;

    /** Where it was created. */
    private final StackTraceElement creationSite;

    Task(Runnable runnable, long delayMs) {
      this.runnable = runnable;
      this.delayMs = delayMs;
      createdAt = new Date().getTime();
      // frame of whoever posted the task
      creationSite = new Exception("trace").getStackTrace()[2];
    }

    public final String describe() {
      long now = new Date().getTime();
      return "task " + this + " " + (now - createdAt) + "ms ago" + ", delay " + delayMs + ", by " + creationSite;
    }

    public final void run() {
      log.debug("run " + describe());
      if (runnable != null)
        runnable.run();
      else
        log.debug("runnable is null?!");
    }

    /**
     * Based on wall-clock time, so clock changes shift when delayed tasks become due.
     */
    final long getDueTime() {
      return createdAt + delayMs;
    }
  }
}
