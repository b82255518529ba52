/*
 * Drives the optional HyprMX SDK through a reflectively loaded HyprMxWrapper. setConfig stores the
 * per-vic RewardConfig map, loads the wrapper's init and show methods once, and starts a repeating
 * loop that calls init on the main thread every availability-check interval. fire calls show for
 * an available vic and sets showing, which stops the loop from posting init. That lasts until the
 * activity's outcome reaches the static Callback, whose ShowRunnable clears the flag and re-inits
 * at once. fire does nothing until an init has been scheduled, and initCallbacks must run before
 * an offer ends for the reward and that re-init to happen.
 */
package com.obrorio.android.hyprmx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.adcolony.AdColonyManager;
import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.logging.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HyprMxManager {
    /**
     * Maps vic strings to RewardConfig objects; setConfig replaces the whole map and never merges
     * into it.
     */
    private Map offerConfigs = new HashMap();
    private boolean sdkAvailable;
    /**
     * Filled by loadWrapper; they stay null if the SDK check failed or a lookup stopped early.
     */
    private volatile Class wrapperClass = null;
    volatile Method initMethod = null;
    private volatile Method showMethod = null;
    volatile Object wrapper;
    /**
     * Bound to the main looper: every init and show call on the wrapper is posted through it.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The config passed to init: the first entry the offerConfigs iterator returns, which a
     * HashMap does not order by vic.
     */
    RewardConfig config;
    private boolean initialized;
    private static AdColonyManager.RewardListener rewardCallback;
    private static Callback callback;
    /**
     * Static generation counter for the init loop: each non-empty setConfig bumps it, and a
     * pending loop tick continues only while the value it captured still matches.
     */
    private static int showCount = 0;
    Logger log;
    Activity activity;
    /**
     * True from fire until ShowRunnable runs; while it is set, scheduleInit posts no init.
     */
    boolean showing;

    public HyprMxManager(final Activity activity) {
        this.showing = false;
        this.log = Logger.getRoot().forObject(this);
        this.activity = activity;
        // The SDK check runs once here, and nothing later re-evaluates sdkAvailable.
        this.sdkAvailable = this.checkSdkClasses();
    }

    public final void setConfig(final Map configs) {
        TaskQueue.getInstance().checkThread();
        this.log.debug("setConfig");
        // Equal maps (same vics, equal configs) skip everything, so repeating the same config
        // neither reloads the wrapper nor starts another init loop.
        if (HyprMxManager.configsEqual(this.offerConfigs, configs)) {
            this.log.debug("nothing to do");
            return;
        }
        this.offerConfigs = copyConfigs(configs);
        // The wrapper is loaded only for the first non-empty config, and later changes reuse it.
        if (this.wrapperClass == null && this.offerConfigs.size() > 0) {
            this.loadWrapper();
        }
        // An empty map starts no loop and leaves showCount unchanged, so a loop from an earlier
        // config keeps ticking with the config it last picked.
        if (this.offerConfigs.size() > 0) {
            // Example: the first call sets showCount to 1 and arms loop 1. A second, differing
            // call sets it to 2, so loop 1's next tick sees 2 != 1 and stops while loop 2
            // continues.
            ++showCount;
            this.scheduleInit(showCount, this.activity);
        }
    }

    /**
     * Applies the flag to every config, not to a single vic. HyprMxWrapper's prepare listeners call
     * this through the dispatcher.
     */
    public final void setAvailable(final boolean available) {
        TaskQueue.getInstance().checkThread();
        for (final Map.Entry entry : (Set<Map.Entry>) this.offerConfigs.entrySet()) {
            final String vic = (String)entry.getKey();
            final RewardConfig config = (RewardConfig)entry.getValue();
            config.setAvailable(available);
        }
    }

    /**
     * Schedules one init on the main thread and re-arms itself on the TaskQueue, passing along the
     * generation it was started with.
     */
    private void scheduleInit(final int showCount, final Activity activity) {
        TaskQueue.getInstance().checkThread();
        this.log.debug("init");
        // While an offer shows, the init is skipped but the periodic loop stays armed. After the
        // offer closes, ShowRunnable runs one init at once.
        if (this.showing) {
            this.log.debug("hyprmx - init - skip while showing offer");
        }
        if (!this.sdkAvailable) {
            this.log.debug("sdk is not found");
            return;
        }
        // Setting initialized here is what lets fire proceed, even if the posted init has not run
        // yet or has thrown.
        this.initialized = true;
        final Iterator values = this.offerConfigs.values().iterator();
        if (values.hasNext()) {
            this.config = (RewardConfig)values.next();
        }
        if (!this.showing) this.handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    HyprMxManager.this.log.debug("init " + HyprMxManager.this.initMethod);
                    // init receives the activity, this manager and the chosen config, matching the
                    // signature resolved in loadWrapper.
                    HyprMxManager.this.initMethod.invoke(HyprMxManager.this.wrapper, activity, HyprMxManager.this, HyprMxManager.this.config);
                }
                catch (IllegalAccessException e) {
                    HyprMxManager.this.log.logThrowable(e);
                    return;
                }
                catch (InvocationTargetException e2) {
                    HyprMxManager.this.log.logThrowable(e2);
                }
            }
        });
        // Re-initialize periodically while no newer init has been started
        TaskQueue.getInstance().postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (HyprMxManager.showCount == showCount) {
                    HyprMxManager.this.scheduleInit(showCount, activity);
                }
            }
        }, this.config.getAvailabilityCheckInterval() * 1000);
    }

    // Resolves the SDK wrapper reflectively so the SDK stays optional
    private void loadWrapper() {
        // Each lookup returns at its first failure, leaving the later fields null; only a failure
        // to construct the wrapper is logged as an error.
        if (this.sdkAvailable) {
            try {
                this.wrapperClass = Class.forName("com.obrorio.android.hyprmx.HyprMxWrapper");
            }
            catch (ClassNotFoundException e) {
                this.log.debug("HyprMXWrapperClass wrapper class not found");
                return;
            }
            try {
                // The parameter types must match HyprMxWrapper's init and show exactly, or
                // getMethod throws NoSuchMethodException.
                this.initMethod = this.wrapperClass.getMethod("init", Context.class, HyprMxManager.class, RewardConfig.class);
            }
            catch (NoSuchMethodException ex) {
                this.log.debug("initMethod method not found");
                return;
            }
            try {
                this.showMethod = this.wrapperClass.getMethod("show", HyprMxManager.class, Context.class);
            }
            catch (NoSuchMethodException ex2) {
                this.log.debug("showMethod method not found");
                return;
            }
            try {
                this.wrapper = this.wrapperClass.getConstructor(new Class[0]).newInstance(new Object[0]);
            }
            catch (InstantiationException e2) {
                this.log.error(e2.getMessage());
                this.log.logException(e2);
            }
            catch (IllegalAccessException e3) {
                this.log.error(e3.getMessage());
                this.log.logException(e3);
            }
            catch (InvocationTargetException e4) {
                this.log.error(e4.getMessage());
                this.log.logException(e4);
            }
            catch (NoSuchMethodException ex3) {
                this.log.error(ex3.getMessage());
                this.log.logException(ex3);
            }
            return;
        }
        this.log.error("Could not find HyprMXWrapper class");
    }

    public final boolean isSdkAvailable() {
        return this.sdkAvailable;
    }

    public final void initCallbacks(final AdColonyManager.RewardListener rewardCallback) {
        // Static fields let HyprMxActivity, which holds no manager reference, reach the listener
        // and this manager; a later call replaces both.
        HyprMxManager.rewardCallback = new AdColonyManager.RewardListener() {
            @Override
            public final void onReward(final String title, final int value) {
                rewardCallback.onReward(title, value);
            }
        };
        HyprMxManager.callback = new Callback(this);
    }

    public static AdColonyManager.RewardListener getRewardCallback() {
        return HyprMxManager.rewardCallback;
    }

    public static Callback getCallback() {
        return HyprMxManager.callback;
    }

    public final void fire(final String vic) {
        TaskQueue.getInstance().checkThread();
        this.log.debug("HyprMX.fire");
        // fire needs a prior scheduleInit with the SDK present, an entry for vic, and that entry
        // marked available through setAvailable.
        if (!this.initialized) {
            this.log.error("HyprMX hasn't been initialized");
            return;
        }
        if (!this.sdkAvailable) {
            this.log.error("no HyprMX SDK was provided, skip");
            return;
        }
        final RewardConfig config = (RewardConfig) this.offerConfigs.get(vic);
        if (config == null) {
            this.log.error("hyprmx - no HyprMX configuration for the vic " + vic);
        }
        // A missing vic logs both errors before returning.
        if (config == null || !config.isAvailable()) {
            this.log.error("hyprmx - not available, something went wrong");
            return;
        }
        // showing is set before the post, so loop ticks that run while the offer is up skip their
        // init.
        this.showing = true;
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    HyprMxManager.this.showMethod.invoke(HyprMxManager.this.wrapper, HyprMxManager.this, HyprMxManager.this.activity);
                }
                catch (IllegalAccessException e) {
                    HyprMxManager.this.log.error(e.getMessage());
                    HyprMxManager.this.log.logException(e);
                    return;
                }
                catch (InvocationTargetException e2) {
                    HyprMxManager.this.log.error(e2.getMessage());
                    HyprMxManager.this.log.logException(e2);
                }
            }
        });
    }

    // Verifies that the HyprMX SDK classes and methods in use are present
    private boolean checkSdkClasses() {
        // Any missing class or method signature makes this return false, which turns scheduleInit
        // and fire into logged no-ops.
        try {
            final Class<?> helperClass = Class.forName("com.hyprmx.android.sdk.HyprMXHelper");
            final Class<?> presentationClass = Class.forName("com.hyprmx.android.sdk.HyprMXPresentation");
            Class.forName("com.hyprmx.android.sdk.HyprMXReward");
            Class.forName("com.hyprmx.android.sdk.utility.OfferHolder");
            final Class<?> offerClass = Class.forName("com.hyprmx.android.sdk.api.data.Offer");
            final Class<?> responseClass = Class.forName("com.hyprmx.android.sdk.api.data.OffersAvailableResponse");
            final Class<?> helperListenerClass = Class.forName("com.hyprmx.android.sdk.HyprMXHelper$HyprMXListener");
            final Class<?> holderListenerClass = Class.forName("com.hyprmx.android.sdk.utility.OfferHolder$OnOffersAvailableResponseReceivedListener");
            helperClass.getMethod("getInstance", Context.class, String.class, String.class, String.class);
            helperClass.getMethod("getInstance", new Class[0]);
            helperClass.getMethod("handleOnCreate", Activity.class, Bundle.class);
            helperClass.getMethod("processActivityResult", Activity.class, Integer.TYPE, Integer.TYPE, Intent.class, helperListenerClass);
            helperClass.getMethod("handleOnBackPressed", new Class[0]);
            presentationClass.getMethod("prepare", holderListenerClass);
            presentationClass.getMethod("show", Context.class);
            presentationClass.getMethod("setRewards", List.class);
            holderListenerClass.getMethod("onOffersAvailable", responseClass);
            holderListenerClass.getMethod("onNoOffersAvailable", responseClass);
            holderListenerClass.getMethod("onError", Integer.TYPE);
            helperListenerClass.getMethod("onOfferCompleted", offerClass);
            helperListenerClass.getMethod("onOfferCancelled", offerClass);
            helperListenerClass.getMethod("onNoContentAvailable", new Class[0]);
            helperListenerClass.getMethod("onUserOptedOut", new Class[0]);
            return true;
        }
        catch (ClassNotFoundException e) {
            this.log.debug("One of the HyprMX Classes not found");
            this.log.error(e.getMessage());
            this.log.logException(e);
            return false;
        }
        catch (NoSuchMethodException ex) {
            this.log.debug("One of the HyprMX Methods not found");
            this.log.error(ex.getMessage());
            this.log.logException(ex);
        }
        return false;
    }

    /**
     * Builds a new HashMap whose values come from RewardConfig.copy, and setConfig stores that map
     * rather than the one passed in.
     */
    private static Map copyConfigs(final Map configs) {
        final HashMap offerConfigs = new HashMap();
        for (final Map.Entry entry : (Set<Map.Entry>) configs.entrySet()) {
            final String vic = (String)entry.getKey();
            final RewardConfig config = (RewardConfig)entry.getValue();
            offerConfigs.put(vic, config.copy());
        }
        return offerConfigs;
    }

    /**
     * Example: {a:x} against {a:x} is equal, {a:x} against {b:x} fails on the missing key, and two
     * empty maps are equal.
     */
    private static boolean configsEqual(final Map left, final Map right) {
        if (left.size() != right.size()) {
            return false;
        }
        for (final Map.Entry entry : (Set<Map.Entry>) left.entrySet()) {
            final String vic = (String)entry.getKey();
            final RewardConfig leftConfig = (RewardConfig)entry.getValue();
            final RewardConfig rightConfig = (RewardConfig)right.get(vic);
            if (rightConfig == null) {
                return false;
            }
            if (leftConfig.equals(rightConfig)) {
                continue;
            }
            return false;
        }
        return true;
    }

    protected static TaskQueue getDispatcher() {
        return TaskQueue.getInstance();
    }

    public static class Callback
    {
        final HyprMxManager manager;

        /**
         * Posts a ShowRunnable to the TaskQueue, which resets showing and re-runs init;
         * HyprMxActivity calls this after every offer outcome.
         */
        public void dispatchShow() {
            getDispatcher().post(new ShowRunnable(this));
        }

        Callback(final HyprMxManager manager) {
            this.manager = manager;
        }
    }
}
