/*
 * Records each callback that the SDK makes on the app's rewards and event listeners as a plain
 * string in heard. Tests then wait for an expected set of these strings with await. register
 * installs one instance as both listeners, and shouldOpen lets a test refuse to open an event.
 */
package com.obrorio.android;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The app's listeners, recording what the SDK tells the app. */
final class AppListeners implements Obrorio.RewardsListener, Obrorio.EventListener {
    /**
     * Synchronized because callbacks are added from SDK threads while the test thread polls.
     */
    final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    /** For each reward callback, whether it came on the main thread. */
    final List<Boolean> rewardCallsOnMain = Collections.synchronizedList(new ArrayList<Boolean>());
    /**
     * Written by the test thread and read in the shouldOpen callback, hence volatile.
     */
    volatile boolean shouldOpen = true;

    static AppListeners register() {
        AppListeners listeners = new AppListeners();
        Obrorio.setRewardsListener(listeners);
        Obrorio.setEventListener(listeners);
        return listeners;
    }

    public void onRewardAvailable() {
        rewardCallsOnMain.add(Looper.myLooper() == Looper.getMainLooper());
        heard.add("rewards available");
    }

    public void onReward(String rewardName, int amount) {
        rewardCallsOnMain.add(Looper.myLooper() == Looper.getMainLooper());
        heard.add("reward " + rewardName + " " + amount);
    }

    public boolean shouldOpen(ObrorioEvent event) {
        heard.add("shouldOpen:" + event.getName());
        return shouldOpen;
    }

    public void openFlow(ObrorioEvent event, String errorMessage) {
        heard.add("openFlow:" + event.getName() + ":" + errorMessage);
    }

    public void onClosed(ObrorioEvent event) {
        heard.add("closed:" + event.getName());
    }

    public void onUnavailable(ObrorioEvent event) {
        heard.add("unavailable:" + event.getName());
    }

    /** Waits until every one of what has been heard. */
    boolean await(final String... what) throws Exception {
        // Ignores order and repeats: await("a", "b") is true once both strings have been heard in
        // any order. It polls for up to 15000 ms.
        return SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return heard.containsAll(Arrays.asList(what));
            }
        }, 15000);
    }
}
