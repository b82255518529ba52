/*
 * The worker thread writes advertisingId and limitAdTracking and only then posts the callback to
 * the main looper. A callback that reads the getters therefore sees the resolved values. Both
 * fields are volatile for that cross-thread read. Before resolution finishes, or when it fails
 * early, the getters return null and false.
 */
package com.obrorio.android.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.logging.Logger;

/**
 * Resolves the advertising id off the main thread, then runs a callback on the main thread. Play
 * services' AdvertisingIdClient is looked up by reflection; without it the id stays null and the
 * callback still runs.
 */
public final class ActivityTask implements DeviceInfo.AdvertisingInfo {
    /**
     * The class is loaded by name at run time. When it is absent, resolve takes the
     * ClassNotFoundException branch.
     */
    private static final String CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    private final Context context;
    private final Logger log = Logger.getRoot().forObject(this);
    private volatile String advertisingId;
    private volatile boolean limitAdTracking;

    public ActivityTask(Activity activity) {
        // Only the application context is kept, so the background thread holds no reference to the
        // activity.
        this.context = activity.getApplicationContext();
    }

    public final void execute(final Runnable callback) {
        new SafeThread(new Runnable() {
            @Override
            public void run() {
                resolve();
                // resolve catches every Exception, so the callback is posted even when lookup
                // fails.
                new Handler(Looper.getMainLooper()).post(callback);
            }
        }).start();
    }

    private void resolve() {
        try {
            Class<?> client = Class.forName(CLIENT_CLASS);
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            advertisingId = (String) info.getClass().getMethod("getId").invoke(info);
            // If getId succeeds but this call throws, advertisingId stays set and limitAdTracking
            // keeps false. A null Boolean fails on unboxing and is caught by the generic branch.
            limitAdTracking = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
        } catch (ClassNotFoundException e) {
            log.debug("no advertising id client, going on without an advertising id");
        } catch (Exception e) {
            log.logThrowable(e);
        }
    }

    @Override
    public final String getAdvertisingId() {
        return advertisingId;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled() {
        return limitAdTracking;
    }
}
