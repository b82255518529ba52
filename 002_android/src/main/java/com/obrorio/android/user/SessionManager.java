package com.obrorio.android.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.obrorio.android.core.ActivityLifecycleTracker;
import com.obrorio.android.core.SafeThread;
import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.logging.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Tracks app sessions. Start time and last heartbeat are persisted, so a session cut off by
 * process death can be closed on the next launch. Visit records wait in a queue until a profile is
 * set.
 */
public final class SessionManager {
  private ActivityLifecycleTracker networkMonitor;
  private HeartbeatStore store;
  /**
   * Commands that need the profile. Only applyPending runs them, in insertion order, on the main
   * thread, and then clears them.
   */
  private ArrayList pending = new ArrayList();
  private UserProfile profile;
  private Long startTime;
  private Long lastHeartbeat;
  private Logger logger = Logger.getRoot().forObject(this);

  private static TaskQueue mainThread() {
    return TaskQueue.getInstance();
  }

  public SessionManager(HeartbeatStore store, Context context) {
    this.store = store;
    this.init(context);
  }

  private void init(Context context) {
    this.mainThread().checkThread();
    this.logger.debug("init");
    this.startTime = this.store.getStartTime();
    this.lastHeartbeat = this.store.getLastTime();
    // Both values persisted means the previous session was never closed. It is closed now, with
    // the last heartbeat as its end, before the new one starts.
    if(this.startTime != null && this.lastHeartbeat != null) {
      this.closeSession();
    }

    this.startSession();
    final SessionManager self = this;
    // Refreshes the heartbeat every 5 seconds until stop() is called
    (new SafeThread(new Runnable() {
      public void run() {
        // stop() does not notify, so the loop sees the flag only when the current 5 s wait ends.
        synchronized(self) {
          while(!self.stopped) {
            try {
              self.wait(5000L);
            } catch (InterruptedException e) {
              return;
            }

            // Posted because touchHeartbeat must run on the main thread. It is skipped while no
            // session is open, such as after going to background.
            SessionManager.mainThread().post(new Runnable() {
              public void run() {
                if(self.startTime != null) {
                  self.touchHeartbeat();
                }

              }
            });
          }

        }
      }
    })).start();
    // Below API 14 there is no foreground/background tracking. A session then lasts until the next
    // launch closes it in init.
    if(Build.VERSION.SDK_INT >= 14) {
      this.networkMonitor = new ActivityLifecycleTracker(context);
      this.networkMonitor.addListener(new ActivityLifecycleTracker.ForegroundListener() {
        public void onForeground() {
          SessionManager.mainThread().post(new Runnable() {
            public void run() {
              // The null checks keep repeated callbacks from starting or closing a session twice.
              if(self.startTime == null) {
                self.startSession();
              }

            }
          });
        }

        public void onBackground() {
          SessionManager.mainThread().post(new Runnable() {
            public void run() {
              if(self.startTime != null) {
                self.closeSession();
              }

            }
          });
        }
      });
    }

  }

  /**
   * Persists both the start time and a fresh heartbeat, so closeSession always has both values.
   * The creation-time command is not applied here. It runs at the next setProfile or closeSession
   * that finds a profile.
   */
  final void startSession() {
    this.mainThread().checkThread();
    this.logger.debug("start session");
    this.markStartTime();
    final SessionManager self = this;
    this.touchHeartbeat();
    this.pending.add(new Runnable() {
      public void run() {
        SessionManager.this.mainThread().checkThread();
        if(self.profile.getCreationTime() == null) {
          self.profile.setCreationTime((new Date()).getTime());
        }

      }
    });
  }

  /**
   * Requires startTime and lastHeartbeat to be non-null. Duration is in ms, for example start 1000
   * and last 61000 give 60000. A gap over Integer.MAX_VALUE ms wraps in the int cast.
   */
  final void closeSession() {
    this.mainThread().checkThread();
    this.logger.debug("close session");
    // Captured now because clearStartTime nulls startTime before the queued command may run.
    final long startedAt = this.startTime.longValue();
    final int duration = (int)(this.lastHeartbeat.longValue() - this.startTime.longValue());
    final SessionManager self = this;
    this.pending.add(new Runnable() {
      public void run() {
        TaskQueue.getInstance().checkThread();
        self.profile.addVisitTimestamp(startedAt);
        self.profile.addVisitLength(duration);
      }
    });
    // Removing the persisted start keeps the next init from closing this session again.
    this.clearStartTime();
    this.applyPending();
  }

  private void clearStartTime() {
    this.mainThread().checkThread();
    this.startTime = null;
    this.store.setStartTime(null);
  }

  private void markStartTime() {
    this.mainThread().checkThread();
    this.startTime = Long.valueOf((new Date()).getTime());
    this.store.setStartTime(this.startTime);
  }

  final void touchHeartbeat() {
    this.mainThread().checkThread();
    this.lastHeartbeat = Long.valueOf((new Date()).getTime());
    this.store.setLastTime(this.lastHeartbeat);
  }

  public final void setProfile(UserProfile profile) {
    this.mainThread().checkThread();
    this.profile = profile;
    this.applyPending();
  }

  public final void stop() {
    this.stopped = true;
  }

  /**
   * With no profile the commands stay queued and nothing is lost.
   */
  private void applyPending() {
    this.mainThread().checkThread();
    if(this.profile != null) {
      this.logger.debug("apply commands");
      this.logger.logValue("count", Integer.valueOf(this.pending.size()));
      Iterator it = this.pending.iterator();

      while(it.hasNext()) {
        Runnable command = (Runnable)it.next();
        command.run();
      }

      this.pending.clear();
    }

  }

  boolean stopped = false;
  public static class HeartbeatStore {
    public final SharedPreferences prefs;
    private static final String startKey = "heartbeat_start_ts";
    private static final String lastKey = "heartbeat_last_ts";

    public Long getStartTime() {
      // -1 marks a missing key, so a stored -1 also reads as null.
      long time = this.prefs.getLong(startKey, -1L);
      return time == -1L?null:Long.valueOf(time);
    }

    public void setStartTime(Long value) {
      SharedPreferences.Editor editor = this.prefs.edit();
      if(value == null) {
        editor.remove(startKey);
      } else {
        editor.putLong(startKey, value.longValue());
      }

      // commit() writes synchronously, so the value is on disk before this returns.
      editor.commit();
    }

    public Long getLastTime() {
      long time = this.prefs.getLong(lastKey, -1L);
      return time == -1L?null:Long.valueOf(time);
    }

    public void setLastTime(Long value) {
      SharedPreferences.Editor editor = this.prefs.edit();
      if(value == null) {
        editor.remove(lastKey);
      } else {
        editor.putLong(lastKey, value.longValue());
      }

      editor.commit();
    }

    public HeartbeatStore(Context androidContext) {
      this.prefs = androidContext.getSharedPreferences("android_sdk3", 0);
    }
  }
}
