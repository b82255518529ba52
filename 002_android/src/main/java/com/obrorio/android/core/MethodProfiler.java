/*
 * Measures time between start and stop calls and adds it to a shared table keyed by "class
 * name:tag". Each thread has its own running flag and depth counter, so a start nested inside
 * another on the same thread only bumps depth, and the outer stop records the time. A single
 * reporter thread, made by the first profiler, logs the table every 60 seconds.
 */
package com.obrorio.android.core;

import com.obrorio.android.logging.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 *
 * simple profiler based on rudimentary data
 *
 */
public final class MethodProfiler {
    private String tag;
    private long startTime;
    /**
     * Static ThreadLocals, so every profiler used on one thread shares this flag and this depth.
     */
    private static ThreadLocal running = new ThreadLocal();
    private static ThreadLocal depth = new ThreadLocal();

    private Class targetClass;

    public static final class ProfileEntry {
        long totalMsecs;
        int executions;
        int recursionCalls;

        ProfileEntry() {
        }

        /**
         * Copies totalMsecs and executions only; recursionCalls is left at 0 in the copy.
         */
        ProfileEntry(ProfileEntry e) {
            this.totalMsecs = e.totalMsecs;
            this.executions = e.executions;
        }
    }

    /**
     * Besides holding the data, stats is the lock for every access and the object the reporter
     * waits on.
     */
    private static HashMap stats = new HashMap();
    private static Thread reporter = null;

    private Logger log = Logger.getRoot().forObject(this);

    public MethodProfiler(Class targetClass, String tag) {
        this.targetClass = targetClass;
        this.tag = tag;
        synchronized (stats) {
            // Checked under the lock, so only the first profiler ever constructed creates the
            // reporter thread.
            if (reporter == null) {
                reporter = new SafeThread(new Runnable() {
                    public final void run() {
                        while (true) {
                            synchronized (stats) {
                                try {
                                    // wait gives up the lock while sleeping, so stop can record
                                    // entries during the 60 s pause.
                                    stats.wait(60 * 1000);
                                } catch (InterruptedException exception) {
                                    // Interrupting the reporter ends its loop, and with it the
                                    // thread.
                                    break;
                                }

                                log.verbose("---------------------------");
                                dumpStats(null, log);
                            }
                        }
                    }
                });
                reporter.start();
            }
        }
    }

    /**
     * Iterates the shared map under the stats lock, which the reporter already holds. ratio is
     * average ms per execution, and executions is at least 1 for every stored entry.
     */
    public static void dumpStats(Map compare, Logger log) {
        synchronized (stats) {
            for (Map.Entry entry : (Set<Map.Entry>) stats.entrySet()) {
                ProfileEntry subject = (ProfileEntry) entry.getValue();
                String info;
                info = (String) entry.getKey();
                info += ": total_executions=" + subject.executions;
                info += ", total_msecs=" + subject.totalMsecs;
                info += ", recursion_calls=" + subject.recursionCalls;
                info += ", ratio=" + (((double) subject.totalMsecs) / subject.executions);

                log.verbose(info);
            }
        }
    }

    /**
     * Copies each entry under the lock into a new map, so the copy can be read later without
     * holding the lock.
     */
    private static Map snapshotStats() {
        HashMap result = new HashMap();
        synchronized (stats) {
            for (Map.Entry entry : (Set<Map.Entry>) stats.entrySet()) {
                result.put(entry.getKey(), new ProfileEntry((ProfileEntry) entry.getValue()));
            }
        }
        return result;
    }

    public final void start() {
        // For a nested start, neither startTime nor running is touched. For example, start, start,
        // stop leaves depth at 1, and that single stop records the time.
        if (running.get() != null && (Boolean) running.get()) {
            depth.set((Integer) depth.get() + 1);
            return;
        }
        // Milliseconds since the epoch, as with the stop time, so their difference is the elapsed
        // time.
        startTime = new Date().getTime();
        running.set(true);
        depth.set(0);
    }

    public final void stop() {
        // A zero startTime means no start is active, so nothing is recorded.
        if (startTime == 0) {
            return;
        }
        // For example, start at 1000 and stop at 1250 adds 250 to totalMsecs. startTime goes back
        // to 0, so a further stop without a start adds nothing.
        long elapsed = new Date().getTime() - startTime;
        startTime = 0;
        running.set(false);
        synchronized (stats) {
            // For example, class com.example.Foo with tag "load" gives the key
            // "com.example.Foo:load".
            String entryKey = targetClass.getName() + ":" + tag;
            ProfileEntry entry = (ProfileEntry) stats.get(entryKey);
            if (entry == null) {
                entry = new ProfileEntry();
                stats.put(entryKey, entry);
            }
            ++entry.executions;
            entry.totalMsecs += elapsed;
            // The depth replaces the stored value instead of adding to it, so only the latest
            // stop's nesting count is kept.
            entry.recursionCalls = (Integer) depth.get();
        }
    }
}
