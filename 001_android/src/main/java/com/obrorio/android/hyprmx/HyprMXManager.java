package com.obrorio.android.hyprmx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives HyprMX through reflection so the app still runs when the SDK is absent. The SDK is probed
 * once in the constructor, HyprMXWrapper is loaded by name, and every SDK call is posted to the
 * main looper. Public methods other than the listener accessors must run on ObrorioThread, which
 * check() enforces.
 */
public class HyprMXManager {

    /**
     * Listener for detecting when a user earned their HyprMX reward
     */
    public interface HyprMXRewardListener {
        /**
         * Fired when a user has visited and completed a HyprMX reward offer
         * @param currency The currency the user earned
         * @param amount   The amount of currency the user earned
         */
        void onReward(String currency, int amount);
    }

    /**
     * Listener for detecting when a user finished a HyprMX offer
     */
    public interface HyprMXOfferFinishedListener {
        /**
         * Fired when a user has closed the HyprMX offer.
         */
        void onOfferFinished();
    }


    /**
     * Config nodes with parsed HyprMX configuration, keyed by vic
     */
    private Map<String, FlowThirdPartyHyprMXConfig> config = new HashMap<>();

    /** Logger module */
    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    /** Listener for detecting when a user earned their HyprMX reward */
    private static HyprMXRewardListener rewardListener;

    /** Listener for detecting when a user finished a HyprMX offer */
    private static HyprMXOfferFinishedListener offerFinishedListener;

    /** True if the HyprMX SDK classes and methods were found */
    private boolean isHyprMXInstalled;
    /**
     * Written on ObrorioThread by initWrapper and read inside Runnables on the main thread.
     */
    private volatile Class hyprMXWrapperClass = null;
    private volatile Method initMethod = null;
    private volatile Method showMethod = null;
    private volatile Object hyprMxWrapperObj;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private FlowThirdPartyHyprMXConfig globalConfigNode;
    private boolean isInitialized;
    /**
     * Static, so all instances share it. Each effective setConfig increments it, and a pending
     * periodic init whose captured id no longer matches stops.
     */
    private static int cycleId = 0;
    private Activity activity;
    /**
     * True from fire until offerFinishedListener runs. While it is set, init skips the wrapper's
     * init but still schedules its next re-run.
     */
    private boolean isShowingOffer = false;


    public HyprMXManager(Activity activity) {
        this.activity = activity;
        isHyprMXInstalled = validateHyprMXSdkInstalled();
    }

    /**
     * Sets HyprMX config
     * @param config the config
     */
    public void setConfig(Map<String, FlowThirdPartyHyprMXConfig> config) {
        getObrorioThread().check();
        logger.d("setConfig");

        // An unchanged config neither starts a new cycle nor re-runs init, so the current periodic
        // chain keeps going.
        if (areConfigsEqual(this.config, config)) {
            logger.d("nothing to do");
            return;
        }

        // Holds clones. setIsAvailable writes into these, not into the caller's map values.
        this.config = cloneConfig(config);

        // The wrapper is resolved only once, on the first non-empty config.
        if (hyprMXWrapperClass == null && this.config.size() > 0) {
            initWrapper();
        }

        // An empty map starts no new cycle.
        if (this.config.size() > 0) {
            cycleId++;
            init(cycleId, activity);
        }
    }

    public void setIsAvailable(boolean isAvailable) {
        getObrorioThread().check();
        // Every vic gets the same flag, because the wrapper tracks availability for its single
        // presentation only.
        for (Map.Entry<String, FlowThirdPartyHyprMXConfig> e : config.entrySet()) {
            String vic = e.getKey();
            FlowThirdPartyHyprMXConfig node = e.getValue();
            node.setIsAvailable(isAvailable);
        }
    }


    private void init(final int cycleId, final Activity activity) {
        getObrorioThread().check();
        logger.d("init");

        // While an offer shows, the init is skipped but the periodic re-run stays scheduled.
        if (isShowingOffer) {
            logger.d("hyprmx - init - skip while showing offer");
        }

        if (!isHyprMXInstalled) {
            logger.d("sdk is not found");
            return;
        } else {
            // Marked as initialized as soon as the SDK is present, before the wrapper's init has
            // actually run on the main thread.
            isInitialized = true;
        }

        // Only the first entry in HashMap iteration order is passed to the wrapper. With several
        // vics, which entry that is is not defined.
        for (FlowThirdPartyHyprMXConfig config : config.values()) {
            globalConfigNode = config;
            break;
        }

        if (!isShowingOffer) mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.d("init " + initMethod);
                    initMethod.invoke(hyprMxWrapperObj, activity, HyprMXManager.this, globalConfigNode);
                } catch (IllegalAccessException e) {
                    logger.e(e);
                } catch (InvocationTargetException e) {
                    logger.e(e);
                }
            }
        });

        // re-run init periodically while this cycle is current
        ObrorioThread.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on ObrorioThread getAvailabilityInterval() seconds later, for example 60
                // becomes 60000 ms. If a newer setConfig has changed the static cycleId, this
                // chain ends here.
                if (HyprMXManager.cycleId != cycleId) {
                    return;
                }

                init(cycleId, activity);
            }
        }, globalConfigNode.getAvailabilityInterval() * 1000);
    }

    /**
     * These lookups must match HyprMXWrapper.init(Context, HyprMXManager,
     * FlowThirdPartyHyprMXConfig) and show(HyprMXManager, Context). Any lookup failure returns
     * early and leaves the later fields null.
     */
    private void initWrapper() {
        if (isHyprMXInstalled) {
            try {
                hyprMXWrapperClass = Class.forName("com.obrorio.android.hyprmx.HyprMXWrapper");
            }  catch (ClassNotFoundException e) {
                logger.d("HyprMXWrapperClass wrapper class not found");
                return;
            }

            try {
                initMethod = hyprMXWrapperClass.getMethod("init", Context.class, HyprMXManager.class, FlowThirdPartyHyprMXConfig.class);
            } catch (NoSuchMethodException e) {
                logger.d("initMethod method not found");
                return;
            }

            try {
                showMethod = hyprMXWrapperClass.getMethod("show", HyprMXManager.class, Context.class);
            } catch (NoSuchMethodException e) {
                logger.d("showMethod method not found");
                return;
            }

            try {
                hyprMxWrapperObj = hyprMXWrapperClass.getConstructor().newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        } else {
            logger.e("Could not find HyprMXWrapper class");
        }
    }

    public boolean isSdkInstalled() {
        return isHyprMXInstalled;
    }

    /**
     * Both listeners are static, so the last manager to call this is the one reached through
     * getRewardListener and getOfferFinishedListener. The reward listener forwards on the caller's
     * thread.
     */
    public void setRewardListener(final HyprMXRewardListener listener) {
        rewardListener = new HyprMXRewardListener() {
            @Override
            public void onReward(String currency, int amount) {
                listener.onReward(currency, amount);
            }
        };

        offerFinishedListener = new HyprMXOfferFinishedListener() {
            @Override
            public void onOfferFinished() {
                // First moves to ObrorioThread to clear isShowingOffer, then to the main looper
                // to prepare a new presentation with the last globalConfigNode at once, instead of
                // at the next periodic re-run.
                getObrorioThread().post(new Runnable() {
                    @Override
                    public void run() {
                        isShowingOffer = false;

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    initMethod.invoke(hyprMxWrapperObj, activity, HyprMXManager.this, globalConfigNode);
                                } catch (IllegalAccessException e) {
                                    logger.e(e);
                                } catch (InvocationTargetException e) {
                                    logger.e(e);
                                }
                            }
                        });
                    }
                });
            }
        };
    }

    public static HyprMXRewardListener getRewardListener() {
        return rewardListener;
    }

    public static HyprMXOfferFinishedListener getOfferFinishedListener() {
        return offerFinishedListener;
    }

    /**
     * Runs a HyprMX
     * @param vic The VIC code
     */
    public void fire(String vic) {
        getObrorioThread().check();
        logger.d("HyprMX.fire");

        // Also fails when setConfig has only ever received empty maps, since init never ran.
        if (!isInitialized) {
            logger.e("HyprMX hasn't been initialized");
            return;
        }

        if (!isHyprMXInstalled) {
            logger.e("no HyprMX SDK was provided, skip");
            return;
        }

        final FlowThirdPartyHyprMXConfig vicConfig = config.get(vic);
        if (vicConfig == null) {
            logger.e("hyprmx - no HyprMX configuration for the vic " + vic);
        }

        if (vicConfig == null || !vicConfig.isAvailable()) {
            logger.e("hyprmx - not available, something went wrong");
            return;
        }

        // Set before posting show, so a periodic init arriving in the meantime does not re-prepare
        // the presentation.
        isShowingOffer = true;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    showMethod.invoke(hyprMxWrapperObj, HyprMXManager.this, activity);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Probes the SDK classes and method signatures by name. If any one is missing, this returns
     * false and HyprMX stays disabled for this manager, rather than failing later at link time.
     */
    private boolean validateHyprMXSdkInstalled() {
        try {
            final Class hyprMXHelperClass = Class.forName("com.hyprmx.android.sdk.HyprMXHelper");

            final Class hyprMXPresentationClass = Class.forName("com.hyprmx.android.sdk.HyprMXPresentation");
            Class.forName("com.hyprmx.android.sdk.HyprMXReward");

            Class.forName("com.hyprmx.android.sdk.utility.OfferHolder");
            final Class hyprMXOfferClass = Class.forName("com.hyprmx.android.sdk.api.data.Offer");
            final Class hyprMXOffersAvailableResponseClass = Class.forName("com.hyprmx.android.sdk.api.data.OffersAvailableResponse");
            final Class hyprMXListenerClass = Class.forName("com.hyprmx.android.sdk.HyprMXHelper$HyprMXListener");
            final Class hyprMXOnOffersAvailableResponseListenerClass = Class.forName("com.hyprmx.android.sdk.utility.OfferHolder$OnOffersAvailableResponseReceivedListener");

            //HyprMxHelper
            hyprMXHelperClass.getMethod("getInstance", Context.class, String.class, String.class, String.class);
            hyprMXHelperClass.getMethod("getInstance");
            hyprMXHelperClass.getMethod("handleOnCreate", Activity.class, Bundle.class);
            hyprMXHelperClass.getMethod("processActivityResult", Activity.class, int.class, int.class, Intent.class, hyprMXListenerClass);
            hyprMXHelperClass.getMethod("handleOnBackPressed");

            //HyprMXPresentationMethod
            hyprMXPresentationClass.getMethod("prepare", hyprMXOnOffersAvailableResponseListenerClass);
            hyprMXPresentationClass.getMethod("show", Context.class);
            hyprMXPresentationClass.getMethod("setRewards", List.class);

            //hyprMXOnOffersAvailableResponseListenerClass
            hyprMXOnOffersAvailableResponseListenerClass.getMethod("onOffersAvailable", hyprMXOffersAvailableResponseClass);
            hyprMXOnOffersAvailableResponseListenerClass.getMethod("onNoOffersAvailable", hyprMXOffersAvailableResponseClass);
            hyprMXOnOffersAvailableResponseListenerClass.getMethod("onError", int.class);

            //hyprMXListenerClass
            hyprMXListenerClass.getMethod("onOfferCompleted", hyprMXOfferClass);
            hyprMXListenerClass.getMethod("onOfferCancelled", hyprMXOfferClass);
            hyprMXListenerClass.getMethod("onNoContentAvailable");
            hyprMXListenerClass.getMethod("onUserOptedOut");

            return true;
        } catch (ClassNotFoundException e) {
            logger.d("One of the HyprMX Classes not found");
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            logger.d("One of the HyprMX Methods not found");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Creates deep copy of the config
     */
    private static Map<String, FlowThirdPartyHyprMXConfig /* vic */> cloneConfig(Map<String, FlowThirdPartyHyprMXConfig /* vic */> config) {
        Map<String, FlowThirdPartyHyprMXConfig /* vic */> ret = new HashMap<>();
        for (Map.Entry<String, FlowThirdPartyHyprMXConfig> e : config.entrySet()) {
            String vic = e.getKey();
            FlowThirdPartyHyprMXConfig value = e.getValue();
            ret.put(vic, value.cloneConfig());
        }

        return ret;
    }

    /**
     * Compares two configs for equality
     */
    private static boolean areConfigsEqual(Map<String, FlowThirdPartyHyprMXConfig /* vic */> config1, Map<String, FlowThirdPartyHyprMXConfig /* vic */> config2) {
        // Equal sizes, plus every key of config1 being found in config2, means the key sets match.
        // Keys present only in config2 are therefore caught as well.
        if (config1.size() != config2.size()) {
            return false;
        }

        for (Map.Entry<String, FlowThirdPartyHyprMXConfig> e : config1.entrySet()) {
            String vic = e.getKey();
            FlowThirdPartyHyprMXConfig value = e.getValue();
            FlowThirdPartyHyprMXConfig value2 = config2.get(vic);
            if (value2 == null) {
                return false;
            }

            if (!value.equals(value2)) {
                return false;
            }
        }

        return true;
    }

    protected static ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }


}
