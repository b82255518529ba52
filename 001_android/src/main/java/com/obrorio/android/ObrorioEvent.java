package com.obrorio.android;

import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.events.Event;
import com.obrorio.android.events.TouchpointInfo;
import com.obrorio.android.internal.ObrorioThread;

public class ObrorioEvent {
    private Event event;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * built this event.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    ObrorioEvent(Event event) {
        this.event = event;
    }

    /**
     * Runs on the caller's thread, unlike isAvailable and invalidate, which post their work to the
     * ObrorioThread.
     */
    public void fire() {
        event.fire();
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
                    final boolean isAvailable = event.isAvailable();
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
        return event.getTouchpointInfo();
    }

    public void fireImpression() {
        event.fireImpression();
    }

    public String getName() {
        return event.getName();
    }

    /**
     * Returns before the event has been invalidated.
     */
    public void invalidate() {
        ObrorioThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                event.invalidate();
            }
        });
    }

    public String getFullName() {
        return event.getFullName();
    }

}
