/*
 * Stand-in for the AdColony SDK (an ad service that cannot be had here): only the classes and
 * members that the SDK's AdColonyReflector looks up.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * configure takes the zones and then reports each of them available to the availability
 * listeners; resume, pause and the custom id are recorded.
 */
public class AdColony {
    private static final Set<String> zones = new LinkedHashSet<String>();
    private static final List<AdColonyAdAvailabilityListener> availabilityListeners =
            new ArrayList<AdColonyAdAvailabilityListener>();
    static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<AdColonyV4VCListener>();
    private static String appId;
    private static String customId;
    private static Activity resumed;
    private static boolean paused;

    public static synchronized void configure(Activity activity, String clientOptions, String appId,
            String... zoneIds) {
        AdColony.appId = appId;
        zones.addAll(Arrays.asList(zoneIds));
        // This stub reports each configured zone as available on the next main-looper turn, with
        // no ad loaded; AdColony reports availability only once an ad is ready.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (String zone : getZones()) {
                    for (AdColonyAdAvailabilityListener listener : listeners()) {
                        listener.onAdColonyAdAvailabilityChange(true, zone);
                    }
                }
            }
        });
    }

    public static synchronized void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        availabilityListeners.add(listener);
    }

    public static synchronized void addV4VCListener(AdColonyV4VCListener listener) {
        v4vcListeners.add(listener);
    }

    public static synchronized String statusForZone(String zoneId) {
        // Here a configured zone is active at once; AdColony can also answer loading while ads are
        // fetched.
        return zones.contains(zoneId) ? "active" : "unknown";
    }

    public static synchronized void setCustomID(String id) {
        customId = id;
    }

    public static synchronized String getCustomID() {
        return customId;
    }

    public static synchronized void resume(Activity activity) {
        resumed = activity;
        paused = false;
    }

    public static synchronized void pause() {
        paused = true;
    }

    /** Forgets zones, listeners and recorded calls, as a fresh app process would. */
    public static synchronized void reset() {
        zones.clear();
        availabilityListeners.clear();
        v4vcListeners.clear();
        appId = null;
        customId = null;
        resumed = null;
        paused = false;
    }

    /** The activity last resumed, and whether a pause came after it. */
    public static synchronized Activity getResumedActivity() {
        return resumed;
    }

    public static synchronized boolean isPaused() {
        return paused;
    }

    public static synchronized String getAppId() {
        return appId;
    }

    public static synchronized List<String> getZones() {
        return new ArrayList<String>(zones);
    }

    private static synchronized List<AdColonyAdAvailabilityListener> listeners() {
        return new ArrayList<AdColonyAdAvailabilityListener>(availabilityListeners);
    }
}
