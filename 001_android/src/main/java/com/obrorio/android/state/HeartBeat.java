/*
 * Measures app use as sessions. Construction restores the saved timestamps, closes any session
 * left open into a pending visit record, and opens a new session. A timer thread then refreshes
 * the heartbeat about once a second, and foreground and background events close and reopen
 * sessions. Every change runs as a task posted to the ObrorioThread. Results wait in
 * commandsToApply and are replayed against StateExtendedParamsConfig once setConfig supplies one,
 * and again at each later close.
 */
package com.obrorio.android.state;

import android.content.Context;
import android.os.Build;

import com.obrorio.android.internal.Foreground;
import com.obrorio.android.internal.SafeThread;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;

import java.util.ArrayList;
import java.util.Date;

/**
 * Tracks app sessions through a start timestamp and a heartbeat timestamp, both mirrored into
 * Storage so a session left open survives a restart. Finished sessions become commands that wait
 * until a config is set. All fields are touched only on the ObrorioThread, which each method
 * enforces with check().
 */
public class HeartBeat {
    /**
     * unsetStartTimestamp passes null to mark that no session is open, and init reads both values
     * back to find a session an earlier run left open.
     */
    public static interface Storage {
        public Long getHeartbeatStartTimestamp();
        public void setHeartbeatStartTimestamp(Long timestampMsecs);

        public Long getHeartbeatTimestamp();
        public void setHeartbeatTimestamp(Long timestampMsecs);
    }

    private Storage storage;
    /**
     * Actions waiting for a config; they run in insertion order and are cleared together, so a
     * visit recorded before setConfig is kept, not dropped.
     */
    private ArrayList<Runnable> commandsToApply = new ArrayList<Runnable>();

    private Foreground foreground;

    /**
     * Null means no session is open; the timer task, both listeners and init branch on this.
     */
    private Long startTimestampMsecs;
    private Long heartbeatTimestampMsecs;

    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    private StateExtendedParamsConfig config;

    private ObrorioThread getObrorioThread()
    {
        return ObrorioThread.getInstance();
    }


    public HeartBeat(Storage storage, Context ctx) {
        this.storage = storage;
        init(ctx);
    }

    private void init(Context ctx) {
        // Runs from the constructor, so the check means the HeartBeat itself is built on the
        // ObrorioThread.
        getObrorioThread().check();

        logger.d("init");

        startTimestampMsecs = storage.getHeartbeatStartTimestamp();
        heartbeatTimestampMsecs = storage.getHeartbeatTimestamp();

        // a session left over from a previous run is closed first
        if (startTimestampMsecs != null && heartbeatTimestampMsecs != null) {
            closeSession();
        }

        // A session opens at construction whether or not a foreground event has arrived yet.
        startSession();

        // This thread only wakes about once a second. It posts the heartbeat update to the
        // ObrorioThread, so the fields are never written from here. An interrupt ends the loop.
        new SafeThread(new Runnable() {
            @Override
            public void run() {
                // wait() needs the monitor, so the lock is held for the whole loop but released
                // during each one-second wait.
                synchronized (HeartBeat.this) {
                    while (true) {
                        try {
                            HeartBeat.this.wait(1000);
                        } catch (InterruptedException e) {
                            return;
                        }

                        getObrorioThread().post(new Runnable() {
                            @Override
                            public void run() {
                                // After a background close the start is null, so the heartbeat
                                // stays at the last moment the session was alive.
                                if (startTimestampMsecs != null) {
                                    updateHeartbeatTimestamp();
                                }
                            }
                        });
                    }
                }
            }
        }).start();

        // Foreground tracking needs API level 14; below that, sessions close only at the next
        // construction, from the saved timestamps.
        if (Build.VERSION.SDK_INT >= 14) {
            foreground = new Foreground(ctx);

            foreground.addListener(new Foreground.Listener() {
                @Override
                public void onBecameForeground() {
                    getObrorioThread().post(new Runnable() {
                        @Override
                        public void run() {
                            // Keeps an open session, such as the one opened in init, from being
                            // restarted and losing its start.
                            if (startTimestampMsecs == null) {
                                startSession();
                            }
                        }
                    });
                }

                @Override
                public void onBecameBackground() {
                    getObrorioThread().post(new Runnable() {
                        @Override
                        public void run() {
                            if (startTimestampMsecs != null) {
                                closeSession();
                            }
                        }
                    });
                }
            });
        }
    }

    private void startSession() {
        getObrorioThread().check();

        logger.d("start session");

        updateStartTimestamp();
        updateHeartbeatTimestamp();

        // Applied at the next closeSession or setConfig; it sets the creation time only when none
        // is stored, so later sessions keep the first value.
        commandsToApply.add(new Runnable() {
            @Override
            public void run() {
                getObrorioThread().check();
                if (config.getUserCreationTime() == null) {
                    config.setUserCreationTime(new Date().getTime()); // In milliseconds
                }
            }
        });
    }

    private void closeSession() {
        getObrorioThread().check();

        logger.d("close session");

        // Copied into finals because unsetStartTimestamp clears the field before the command may
        // run. Example: start 1000 and heartbeat 61000 give a length of 60000 ms.
        final long sessionStart = startTimestampMsecs;
        final int sessionLength = (int)(heartbeatTimestampMsecs - startTimestampMsecs);

        commandsToApply.add(new Runnable() {
            @Override
            public void run() {
                getObrorioThread().check();
                config.addVisitTimestamp(sessionStart);
                config.addVisitLength(sessionLength);
            }
        });

        unsetStartTimestamp();

        // With a config present the visit is written at once; otherwise it waits in the queue.
        applyCommandsIfConfigSet();
    }

    private void unsetStartTimestamp() {
        getObrorioThread().check();

        startTimestampMsecs = null;
        storage.setHeartbeatStartTimestamp(startTimestampMsecs);
    }

    private void updateStartTimestamp() {
        getObrorioThread().check();

        // In milliseconds
        startTimestampMsecs = new Date().getTime();
        storage.setHeartbeatStartTimestamp(startTimestampMsecs);
    }

    private void updateHeartbeatTimestamp() {
        getObrorioThread().check();

        // In milliseconds
        heartbeatTimestampMsecs = new Date().getTime();
        storage.setHeartbeatTimestamp(heartbeatTimestampMsecs);
    }

    public void setConfig(StateExtendedParamsConfig config) {
        getObrorioThread().check();

        this.config = config;
        // Replays everything queued so far; a null config is stored but leaves the queue waiting.
        applyCommandsIfConfigSet();
    }

    private void applyCommandsIfConfigSet() {
        getObrorioThread().check();

        if (config != null) {
            logger.d("apply commands");
            logger.v("count", commandsToApply.size());

            for (Runnable r : commandsToApply) {
                r.run();
            }

            commandsToApply.clear();
        }
    }

}
