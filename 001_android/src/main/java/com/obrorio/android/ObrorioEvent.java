package com.obrorio.android;

import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.events.Event;
import com.obrorio.android.events.TouchpointInfo;
import com.obrorio.android.internal.ObrorioThread;

public class ObrorioEvent {
    private Event e;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * built this event.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    ObrorioEvent(Event e) {
        this.e = e;
    }

    /**
     * Runs on the caller's thread, unlike isAvailable and invalidate, which post their work to the
     * ObrorioThread.
     */
    public void fire() {
        e.fire();
    }

    public interface IsAvailableCallback {
        void isAvailableCallback(boolean isAvailable);
    }

    public void isAvailable(final IsAvailableCallback isAvailableCallback ) {
        if (null == isAvailableCallback) {
            // nothing to do. user doesn't care about it
            return;
        } else {
            // The check runs on the ObrorioThread, and the result is posted to the main thread.
            // The callback is therefore always invoked later on the UI thread, never from within
            // this call.
            ObrorioThread.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    final boolean isAvailable = e.isAvailable();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isAvailableCallback.isAvailableCallback(isAvailable);
                        }
                    });
                }
            });
        }
    }

    public TouchpointInfo getTouchpointInfo() {
        return e.getTouchpointInfo();
    }

    public void fireImpression() {
        e.fireImpression();
    }

    public String getName() {
        return e.getName();
    }

    /**
     * Returns before the event has been invalidated.
     */
    public void invalidate() {
        ObrorioThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                e.invalidate();
            }
        });
    }

    public String getFullName() {
        return e.getFullName();
    }

}
