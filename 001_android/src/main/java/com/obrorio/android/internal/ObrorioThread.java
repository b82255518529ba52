package com.obrorio.android.internal;

import com.obrorio.android.logger.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 
 * A class to run task sequentially in one thread.
 *
 *
 */
public class ObrorioThread {
	protected static ObrorioThread instance;

	/**
	 * A task
	 *
	 */
	protected class Task {
		Task(Runnable runnable, long delayMsecs) {
			this.runnable = runnable;
			this.delayMsecs = delayMsecs;
			// The delay counts from posting time. For example, a task posted at 1000 ms with a 500
			// ms delay becomes due at 1500 ms or later.
			scheduledTsMsecs =  new Date().getTime();
		}
		public Runnable runnable;
		long delayMsecs;
		long scheduledTsMsecs;
		long getExecutionTimeMsecs() {
			return scheduledTsMsecs + delayMsecs;
		}
	}
	protected LinkedList<Task> workQueue = new LinkedList<Task>();
	/**
	 * Kept sorted by execution time, earliest first; takeTask only looks at index 0.
	 */
	protected ArrayList<Task> delayedTasks = new ArrayList<ObrorioThread.Task>();
	protected boolean shutdown = false;
	private Thread thread = null;

	public static ObrorioThread getInstance() {
		if ( instance == null )
			instance = new ObrorioThread();
		return instance;
	}
	
	/**
	 * Checks that the current thread is this worker thread (if it is running), throws a RuntimeException if not.
	 */
	public void check() {
		// Passes for every caller while the worker is not started or has stopped.
		if (thread != null && thread.isAlive()) {
		    if ( thread != Thread.currentThread() ) {
		    	throw new RuntimeException("Invalid thread");
		    }
		}
	}
	
	private Logger logger  =  Logger.getRootLogger().createChildLogger(this);
	private volatile long started;
	protected Task currentlyRunningTask;

	/**
	 * Starts this thread. Non-blocking.
	 */
	public synchronized void start() {
		// stop() resets thread to null, which allows another start.
		if (thread != null)
			throw new RuntimeException("already started");
		
		shutdown = false;
		
		thread = new SafeThread(
			new Runnable() {
				@Override
				public void run() {
					long firstStarted = new Date().getTime();
					long total = 0;
		            try {
		                for (;;) {
		                	// shutdown is read under the lock before and after takeTask, which
		                	// returns null when woken by stop.
		                	synchronized (ObrorioThread.this) {
			                    if(shutdown) {
			                        break;
			                    }
								currentlyRunningTask = takeTask();
			                    if (shutdown)
			                        break; 
		                	}
	                    
                            started = new Date().getTime();
		                    logger.v("fire!");
							// Runs outside the lock so other threads can post while it runs. An
							// exception here ends the worker through SafeThread.
							currentlyRunningTask.runnable.run();
							
							synchronized (ObrorioThread.this) {
								currentlyRunningTask = null;
							}
		                    long finished = new Date().getTime();
                            total += finished - started;
                            // Busy ratio: for example, 200 ms spent in tasks over 1000 ms since
                            // start gives 0.2.
                            logger.v("executed in " + (finished - started) + " msecs. Statistics: " + total + " of " + (finished - firstStarted) + ", which is " + total * 1.0 / (finished - firstStarted));
		                }
		            } catch (InterruptedException e) {
                    	logger.e(e);
		            }
				}
			}
		);
		
		thread.start();
    }

	/**
	 * Stops this thread. Blocking.
	 */
	public void stop() {
		logger.d("stopping");
		synchronized (this) {
			shutdown = true;
			notify();
		}
		
        try {
			// Waits for the current task to finish. Calling stop from the worker itself would make
			// it wait on itself.
			thread.join();
			logger.d("stopped");
		} catch (InterruptedException e) {
			logger.e(e);
		}
		thread = null;
	}

	protected synchronized Task takeTask() throws InterruptedException {
		Task task = null;
		while (!shutdown) {
			long waitMillis = -1; 
			// Immediate tasks always go before delayed tasks that are already due.
			if (workQueue.size() > 0) {
				task = workQueue.removeFirst();
			}
			else if (delayedTasks.size() > 0) {
				Task delayed = delayedTasks.get(0);
				waitMillis = delayed.getExecutionTimeMsecs() - new Date().getTime();
				if (waitMillis <= 0) {
					task = delayed;
					delayedTasks.remove(0);
				}
			}
			
			if (task != null)
				break;

			// Sleeps until the earliest delayed task is due, or indefinitely when both queues are
			// empty. post, postDelayed and stop notify to end the wait early.
			if (waitMillis > 0)
				wait(waitMillis);
			else
				wait();
		}
		
		return task;
	}
	
	/**
	 * Logs profile ticks with {@link #logger}.
	 * @param msg A text that will be printed among measurement results
	 */
	public void profile(String msg) {
        long profile = new Date().getTime();
        logger.v("profile: " + (profile - started) + " msecs at " + msg);
	}

	/** 
	 * Removes a callback from the queue.
	 *
	 * @param runnable
	 */
	public synchronized void removeCallback(Runnable runnable) {
		// Matches by identity and removes every queued copy. A task that is already running is not
		// affected.
		for (Iterator<Task> i = workQueue.iterator(); i.hasNext();)
			if (i.next().runnable == runnable) {
				logger.v("removed");
				i.remove();
			}
		
		for (Iterator<Task> i = delayedTasks.iterator(); i.hasNext();)
			if (i.next().runnable == runnable) {
				logger.v("removed");
				i.remove();
			}
	}

	/** 
	 * Posts delayed task to work queue (non-blocking)
	 *
	 * @param updateCurrentFlowBlock
	 * @param delayMsecs
	 */
	public synchronized void postDelayed(Runnable updateCurrentFlowBlock, long delayMsecs) {
		// A zero or negative delay goes to the tail of the immediate queue.
		if (delayMsecs <= 0) {
			post(updateCurrentFlowBlock);
			return;
		}
		
		Task task = new Task(updateCurrentFlowBlock, delayMsecs);
		boolean posted = false;
		for (int i = 0; i < delayedTasks.size(); i++) {
			// The strict comparison places a new task after others due at the same time, so
			// posting order is kept.
			if (task.getExecutionTimeMsecs() < delayedTasks.get(i).getExecutionTimeMsecs()) {
				delayedTasks.add(i, task);
				posted = true;
				break;
			}
		}
		
		if (!posted)
			delayedTasks.add(task);

		// wake the worker so it recalculates its wait time
		notify();
	}

	/**
	 * Posts a task to work queue (non-blocking)
	 *
	 * @param onConfigChanged
	 */
	public synchronized void post(Runnable onConfigChanged) {
		workQueue.add(new Task(onConfigChanged, 0));
		notify();
	}
	
	/**
	 * Posts a task to work queue at head (non-blocking)
	 *
	 * @param onConfigChanged
	 */
	public synchronized void postHead(Runnable onConfigChanged) {
		// Runs before everything already queued, but not before the task currently running.
		workQueue.addFirst(new Task(onConfigChanged, 0));
		notify();
	}
}
