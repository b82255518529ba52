/*
 * Talks to the HyprMX SDK classes directly and is loaded by HyprMXManager through reflection,
 * which posts init and show onto the main looper. init gets or rebuilds the SDK helper, prepares a
 * fresh presentation and attaches one reward built from the config. The presentation callbacks hop
 * to ObrorioThread and report availability back through HyprMXManager.setIsAvailable. show opens
 * HyprMXActivityWrapper only after a positive callback, then marks offers as used up.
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
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;

import java.util.ArrayList;

public class HyprMXWrapper {

    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    FlowThirdPartyHyprMXConfig config = null;

    private static HyprMXPresentation _presentation = null;

    /**
     * Has three states: null before any prepare callback, true after onOffersAvailable, and false
     * after no offers, an error or a show. The callbacks compare against it so setIsAvailable runs
     * only on a change or on the first report.
     */
    Boolean offersAvailable;

    /**
     * Records the ids the current HyprMXHelper was created with, and keeps them across init calls
     * on the same wrapper object.
     */
    private String  globalCacheKey;

    public  void init(final Context activity, final HyprMXManager hyprMXManager, FlowThirdPartyHyprMXConfig config) {
        this.config = config;

        // The cache key is a plain concatenation: distributor "a", property "b" and sid "c" give
        // "abc", and a change in any part forces a new helper.
        String uniqueDistributor = config.getDistributorId() + config.getPropertyId() + Obrorio.getSid();
        logger.d("hyprmx - cachekey " + uniqueDistributor + " global " + globalCacheKey);

        HyprMXHelper helper;

        // The helper is reused only when the key matches and the SDK still holds an instance.
        // Otherwise any old instance is reset first, so that getInstance with arguments builds one
        // for the new ids.
        if (uniqueDistributor.equals(globalCacheKey) && HyprMXHelper.getInstance() != null) {
            helper = HyprMXHelper.getInstance();
        } else {
            if (HyprMXHelper.getInstance() != null) {
                logger.d("hyprmx - resetInstance");
                HyprMXHelper.resetInstance();
            }

            helper = HyprMXHelper.getInstance(activity,config.getDistributorId(),config.getPropertyId(), Obrorio.getSid());
            globalCacheKey = uniqueDistributor;
        }

        logger.d("hyprmx - getInstance " + helper);

        // Each init replaces the static presentation, including the periodic re-runs and the
        // re-init after an offer closes, and getPresentation returns the latest one.
        _presentation = new HyprMXPresentation();
        _presentation.prepare(new OfferHolder.OnOffersAvailableResponseReceivedListener() {
            @Override
            public void onOffersAvailable(final OffersAvailableResponse response) {
                // Callbacks move to ObrorioThread because HyprMXManager.setIsAvailable checks
                // that thread. offersAvailable is also written there.
                getObrorioThread().post(new Runnable() {
                    @Override
                    public void run() {
                        logger.d("hyprmx - onOffersAvailable");

                        // Both null and false count as a change, so the first onOffersAvailable
                        // always reports true.
                        if (offersAvailable == null || !offersAvailable) {
                            logger.d("hyprmx - setIsAvailable - true");
                            hyprMXManager.setIsAvailable(true);
                        }

                        offersAvailable = true;
                    }
                });

            }

            @Override
            public void onNoOffersAvailable(OffersAvailableResponse response) {
                getObrorioThread().post(new Runnable() {
                    @Override
                    public void run() {
                        logger.d("hyprmx - onNoOffersAvailable");

                        if (offersAvailable == null || offersAvailable) {
                            logger.d("hyprmx - setIsAvailable - false");
                            hyprMXManager.setIsAvailable(false);
                        }

                        offersAvailable = false;
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                getObrorioThread().post(new Runnable() {
                    @Override
                    public void run() {
                        logger.d("hyprmx - onError");
                        logger.e("hyprmx - presentation error");

                        if (offersAvailable == null || offersAvailable) {
                            logger.d("hyprmx - setIsAvailable - false");
                            hyprMXManager.setIsAvailable(false);
                        }

                        offersAvailable = false;
                    }
                });
            }
        });


        // currency_value must hold a number string, because Float.valueOf parses it and throws
        // NumberFormatException otherwise.
        HyprMXReward reward = new HyprMXReward(
                0,
                Float.valueOf(config.getCurrencyValue()),
                config.getCurrencyMax(),
                config.getCurrencyTitle(),
                -1);
        ArrayList<HyprMXReward> rewards = new ArrayList<>();
        rewards.add(reward);

        _presentation.setRewards(rewards);
    }

    public static HyprMXPresentation getPresentation() {
        return _presentation;
    }

    public void show(final HyprMXManager hyprMXManager, Context activity) {
        // This runs on the main looper from HyprMXManager.fire. A null or false flag falls to the
        // error log, so nothing is shown.
        if (this.offersAvailable != null && this.offersAvailable) {
            Intent intent = new Intent(activity, HyprMXActivityWrapper.class);
            activity.startActivity(intent);

            // Like the callbacks, this runs on ObrorioThread. Every config then reads unavailable,
            // and fire returns early until a later presentation reports offers again.
            getObrorioThread().post(new Runnable() {
                @Override
                public void run() {
                    logger.d("hyprmx - setIsAvailable - false");
                    offersAvailable = false;
                    hyprMXManager.setIsAvailable(false);
                }
            });

        } else {
            logger.e("hyprmx - no offers to show");
        }
    }

    public ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

}
