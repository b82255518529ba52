/*
 * Stand-in for the AdColony SDK (an ad service that cannot be had here): only the classes and
 * members that the SDK's AdColonyReflector looks up.
 */
package com.jirbo.adcolony;

import java.util.ArrayList;

/**
 * A rewarded ad. show reports it started and its attempt finished; it hands out a reward only
 * when its caller (a test, the example) set one up with giveRewardOnNextShow.
 */
public class AdColonyV4VCAd extends AdColonyAd {
    private static AdColonyV4VCReward nextReward;
    private AdColonyAdListener listener;

    public AdColonyV4VCAd(String zoneId) {
        super(zoneId);
    }

    public static synchronized void giveRewardOnNextShow(String name, int amount) {
        nextReward = new AdColonyV4VCReward(true, name, amount);
    }

    private static synchronized AdColonyV4VCReward takeReward() {
        AdColonyV4VCReward reward = nextReward;
        nextReward = null;
        return reward;
    }

    /**
     * Ignored in this stub, which returns the ad unchanged; AdColony shows a confirmation dialog
     * before the ad.
     */
    public AdColonyV4VCAd withConfirmationDialog() {
        return this;
    }

    public AdColonyV4VCAd withResultsDialog() {
        return this;
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * No video plays here; the callbacks run at once.
     */
    public void show() {
        if (listener != null) {
            listener.onAdColonyAdStarted(this);
        }
        AdColonyV4VCReward reward = takeReward();
        if (reward != null) {
            ArrayList<AdColonyV4VCListener> listeners;
            synchronized (AdColony.class) {
                listeners = new ArrayList<AdColonyV4VCListener>(AdColony.v4vcListeners);
            }
            for (AdColonyV4VCListener v4vcListener : listeners) {
                v4vcListener.onAdColonyV4VCReward(reward);
            }
        }
        if (listener != null) {
            listener.onAdColonyAdAttemptFinished(this);
        }
    }
}
