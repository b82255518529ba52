/*
 * Times named methods and collects the results in one static map keyed by "class:method", shared
 * by every instance and thread. Each call site brackets its work with start() and end(), and end()
 * adds the elapsed time under the key. Per-thread flags make a nested start() on the same thread
 * count as a recursion instead of a new timing. The first instance built starts a reporter thread
 * that logs the whole map once a minute, and getStats() hands out copies so a later printStats()
 * call can log differences.
 */
package com.obrorio.android.internal;

import com.obrorio.android.logger.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Profiler {
	/**
	 * Static, so a start() from any Profiler instance already running on this thread turns later
	 * start() calls on that thread into recursion counts.
	 */
	private static ThreadLocal<Boolean> isProfiling = new ThreadLocal<Boolean>();
	private static ThreadLocal<Integer> numberOfRecursionCalls = new ThreadLocal<Integer>();
	private static Thread profileThread = null;

	static {

		results = new HashMap<String, Item>();

	}

	private Logger logger = Logger.getRootLogger().createChildLogger(this);
	private Class<?> clazz;
	private String methodName;
	private long delta;

	public static class Item {
		long totalMsecs;
		int totalExecutions;
		int totalRecoursiveCalls;

		Item() {
		}

		/**
		 * Copies the counters, so a snapshot from getStats() stays fixed while end() keeps
		 * updating the live item.
		 */
		Item(Item item) {
			this.totalMsecs = item.totalMsecs;
			this.totalExecutions = item.totalExecutions;
			this.totalRecoursiveCalls = item.totalRecoursiveCalls;
		}
	}

	static private HashMap<String, Item> results;

	public static void printStats(Map<String, Item> old, Logger logger) {
		// Taken here too, since end() adds entries under it; the reporter already holds it.
		synchronized (results) {
            for (Map.Entry<String, Item> i : results.entrySet()) {
            	Item item = i.getValue();
            	Item oldItem = old == null ? null : old.get(i.getKey());
        	
            	// With no earlier snapshot for the key, totals are logged with an average, e.g. 30
            	// msecs over 3 executions gives ratio=10.0; otherwise only the differences are
            	// logged.
            	if (oldItem == null )
            		logger.v(i.getKey() + ": total_executions=" + item.totalExecutions + ", total_msecs=" + item.totalMsecs + ", recursion_calls=" + item.totalRecoursiveCalls + ", ratio=" + (double)item.totalMsecs / item.totalExecutions);
            	else 
            		logger.v(i.getKey() + ": (delta) total_executions=" + (item.totalExecutions - oldItem.totalExecutions) + ", total_msecs=" + (item.totalMsecs - oldItem.totalMsecs) + ", recursion_calls=" + (item.totalRecoursiveCalls - oldItem.totalRecoursiveCalls));
            }
		}
	}
	
	public static Map<String, Item> getStats() {
		HashMap<String, Item> res = new HashMap<String, Item>();
		synchronized (results) {
			for (Map.Entry<String, Item> e : results.entrySet()) {
				res.put(e.getKey(), new Item(e.getValue()));
			}
		}
		
		return res;
	}

	public Profiler(Class<?> className, String methodName) {
		this.clazz = className;
		this.methodName = methodName;

		synchronized (results) {
			// Checked under the results lock, so only one reporter thread is created however many
			// instances are built.
			if (profileThread == null) {
				profileThread = new SafeThread(new Runnable() {
					@Override
					public void run() {
						while (true) {
							synchronized (results) {
								try {
									// The wait releases the lock between reports; an interrupt
									// ends the reporter thread.
									results.wait(60000);
								} catch (InterruptedException e) {
									return;
								}

								logger.v("---------------------------");
								printStats(null, logger);
							}
						}
					}

				});

				profileThread.start();
			}

		}
	}

	public void start() {
		if (isProfiling.get() != null && isProfiling.get()) {
			// A nested start() leaves this instance's delta at 0, so its matching end() records
			// nothing.
			numberOfRecursionCalls.set(numberOfRecursionCalls.get() + 1);
			return;
		}

		delta = new Date().getTime();
		isProfiling.set(true);
		numberOfRecursionCalls.set(0);
	}

	public void end() {
		if (delta == 0)
			return;

		// delta goes back to 0, so a further end() without a start() adds nothing.
		long elapsed = new Date().getTime() - delta;
		delta = 0;
		isProfiling.set(false);

		synchronized (results) {
			String key = clazz.getName() + ":" + methodName;
			Item item = results.get(key);
			if (item == null) {
				item = new Item();
				results.put(key, item);
			}
			item.totalExecutions++;
			item.totalMsecs += elapsed;
			// Holds the recursion count of the latest timed run, not a sum across runs.
			item.totalRecoursiveCalls = numberOfRecursionCalls.get();
		}

	}
}
