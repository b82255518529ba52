/*
 * Sets up the HyprMX SDK for a reward config, prepares an offer presentation and shows it through
 * HyprMxActivity. init reuses or rebuilds the SDK singleton, keyed by distributor, property and
 * sid. It then creates a new presentation, registers prepare callbacks and sets a single reward.
 * Prepare results are posted to the TaskQueue, where available and the manager's flag change
 * together. show starts the activity only when the latest result was an offer, and afterwards
 * marks everything unavailable until the next result.
 */
package com.obrorio.android.hyprmx;

import android.content.Context;
import android.content.Intent;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.HyprMXPresentation;
import com.hyprmx.android.sdk.HyprMXReward;
import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;
import com.hyprmx.android.sdk.utility.OfferHolder;
import com.obrorio.android.Obrorio;
import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.logging.Logger;

import java.util.ArrayList;

/**
 * Holds one static presentation that HyprMxActivity reads. available is null before the first
 * prepare result, then follows the latest one.
 */
public class HyprMxWrapper {
    /**
     * The field is static so that HyprMxActivity can read it through getPresentation without a
     * wrapper reference. All instances share it, and the latest init replaces it.
     */
    private static HyprMXPresentation presentation = null;
    Logger log;
    private RewardConfig config;
    /**
     * The flag is shared by all instances. Only the very first SDK creation in the process skips
     * the reset.
     */
    private static boolean firstInstance = true;
    /**
     * The key is per instance. A new wrapper starts with null, so its first init always creates an
     * instance, and it resets first when one already exists. For example, the first init with ids
     * "d1","p1" and sid "s1" stores "d1p1s1". A second init with the same values skips creation. A
     * change of property to "p2" makes the key differ, which resets and recreates the instance.
     */
    private String cacheKey;
    /**
     * The field has three states: null before any result, then true or false following the latest
     * prepare outcome or a show.
     */
    Boolean available;

    public HyprMxWrapper() {
        this.log = Logger.getRoot().forObject(this);
    }

    public void init(final Context context, final HyprMxManager manager, final RewardConfig config) {
        // The parts are joined with no separator, so distributor "ab" with property "c" gives the
        // same key as "a" with "bc".
        final String globalKey = config.getDistributorId() + config.getPropertyId() + Obrorio.getSid();
        this.log.debug("hyprmx - cachekey " + globalKey + " global " + this.cacheKey);
        // Reuse the SDK instance only when the distributor, property and sid are unchanged
        if (!globalKey.equals(this.cacheKey) || HyprMXHelper.getInstance() == null) {
            // The first creation never resets. Later, an existing instance is reset before one is
            // created with the new ids.
            if (!HyprMxWrapper.firstInstance && HyprMXHelper.getInstance() != null) {
                this.log.debug("hyprmx - resetInstance");
                HyprMXHelper.resetInstance();
            }
            HyprMxWrapper.firstInstance = false;
            // The return value is ignored; the instance is read back through getInstance().
            HyprMXHelper.getInstance(context, config.getDistributorId(), config.getPropertyId(), Obrorio.getSid());
            this.cacheKey = globalKey;
        }
        this.log.debug("hyprmx - getInstance " + HyprMXHelper.getInstance());
        // Every call replaces the static presentation, even when the SDK instance is reused.
        HyprMxWrapper.presentation = new HyprMXPresentation();
        HyprMxWrapper.presentation.prepare(new OfferHolder.OnOffersAvailableResponseReceivedListener() {
            @Override
            public final void onOffersAvailable(final OffersAvailableResponse responseData) {
                // Results are posted to the TaskQueue, so available and manager.setAvailable
                // change on the thread that HyprMxManager checks.
                HyprMxWrapper.getDispatcher().post(new Runnable() {
                    @Override
                    public final void run() {
                        HyprMxWrapper.this.log.debug("hyprmx - onOffersAvailable");
                        // Only the first result or a change of state is pushed to the manager.
                        // Repeated identical results are not.
                        if (HyprMxWrapper.this.available == null || !HyprMxWrapper.this.available) {
                            HyprMxWrapper.this.log.debug("hyprmx - setIsAvailable - true");
                            manager.setAvailable(true);
                        }
                        // The field is assigned after the check, so the comparison uses the
                        // previous state. From null or false it pushes true once, and from true it
                        // pushes nothing.
                        HyprMxWrapper.this.available = true;
                    }
                });
            }

            @Override
            public final void onNoOffersAvailable(final OffersAvailableResponse responseData) {
                HyprMxWrapper.getDispatcher().post(new Runnable() {
                    @Override
                    public final void run() {
                        HyprMxWrapper.this.log.debug("hyprmx - onNoOffersAvailable");
                        if (HyprMxWrapper.this.available == null || HyprMxWrapper.this.available) {
                            HyprMxWrapper.this.log.debug("hyprmx - setIsAvailable - false");
                            manager.setAvailable(false);
                        }
                        HyprMxWrapper.this.available = false;
                    }
                });
            }

            // An error is handled the same way as no offers being available.
            @Override
            public final void onError(final int errorCode) {
                HyprMxWrapper.getDispatcher().post(new Runnable() {
                    @Override
                    public final void run() {
                        HyprMxWrapper.this.log.debug("hyprmx - onError");
                        HyprMxWrapper.this.log.error("hyprmx - presentation error");
                        if (HyprMxWrapper.this.available == null || HyprMxWrapper.this.available) {
                            HyprMxWrapper.this.log.debug("hyprmx - setIsAvailable - false");
                            manager.setAvailable(false);
                        }
                        HyprMxWrapper.this.available = false;
                    }
                });
            }
        });
        // Float.valueOf throws NumberFormatException on the empty default, so currency_value must
        // be set to a number.
        final HyprMXReward hyprMXReward = new HyprMXReward(0, Float.valueOf(config.getCurrencyValue()), config.getCurrencyMax(), config.getCurrencyTitle(), -1);
        final ArrayList<HyprMXReward> rewardValues = new ArrayList<HyprMXReward>();
        // The presentation always receives exactly one reward. The 0 and -1 are passed to the SDK
        // as they stand.
        rewardValues.add(hyprMXReward);
        HyprMxWrapper.presentation.setRewards(rewardValues);
    }

    public static HyprMXPresentation getPresentation() {
        return HyprMxWrapper.presentation;
    }

    public void show(final HyprMxManager manager, final Context context) {
        // Unboxing throws NullPointerException if no prepare result has arrived yet.
        if (this.available) {
            final Intent intent = new Intent(context, HyprMxActivity.class);
            context.startActivity(intent);
            // Once an offer has started, everything reports unavailable until the next prepare
            // result.
            getDispatcher().post(new Runnable() {
                @Override
                public final void run() {
                    HyprMxWrapper.this.log.debug("hyprmx - setIsAvailable - false");
                    HyprMxWrapper.this.available = false;
                    manager.setAvailable(false);
                }
            });
        }
        else {
            this.log.error("hyprmx - no offers to show");
        }
    }

    /**
     * Every result and state change goes through this one TaskQueue instance.
     */
    public static TaskQueue getDispatcher() {
        return TaskQueue.getInstance();
    }
}
