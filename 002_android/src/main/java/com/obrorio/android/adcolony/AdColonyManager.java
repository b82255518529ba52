package com.obrorio.android.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.core.AppUtils;
import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.views.DeferredVideoHost;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * AdColony manager class.
 */
public final class AdColonyManager {
    /** AdColony reflector. */
    volatile AdColonyReflector sdk = null;
    /**
     * Main thread handler
     */
    Handler mainHandler;

    /** Configurations. */
    private Map configs = new HashMap();
    /**
     * First config in HashMap iteration order when init ran. Its app id and client options
     * configure the SDK, so with several app ids the one used is not predictable.
     */
    AdColonyZoneConfig primaryConfig;
    /**
     * Set on the main thread just before an ad is shown. RewardTask reads its notify flag for
     * rewards that arrive later.
     */
    AdColonyZoneConfig activeConfig;
    /** Vic to zone mappings. */
    private Map zoneIdsByVic = new HashMap();
    /**
     * Maps each zone id to the set of configs that use it. Several vics can share one zone, so one
     * availability change updates all of them.
     */
    Map vicsByZone = new HashMap();
    /** Set of available zone ids. */
    Set availableZones = new HashSet();

    /** If initialized. */
    private boolean initialized;

    /** Attached activity. */
    final Activity activity;
    /** Custom id. */
    String userCustomId;
    /**
     * Logger;
     */
    Logger log;

    /**
     * Listener of reward callbacks.
     */
    RewardListener rewardListener;

    /**
     * Reward callbacks listener interface.
     */
    public interface RewardListener {
        /**
         * Called when showing the ad is finished successfully.
         *
         * @param name
         *            Name of the reward.
         * @param amount
         *            Amount of rewards.
         */
        void onReward(String name, int amount);
    }

    /**
     * Constructor.
     *
     * @param activity
     *            Application main activity.
     */
    public AdColonyManager(Activity activity) {
        // The reflector below looks up the SDK classes at once, so isInstalled() is settled when
        // the constructor returns.
        log = Logger.getRoot().forObject(this);

        mainHandler = new Handler(Looper.getMainLooper());

        this.activity = activity;
        sdk = new AdColonyReflector();
    }

    /**
     * Get if SDK is installed.
     *
     * @return If SDK is installed.
     */
    public final boolean isInstalled() {
        return sdk.isInstalled();
    }

    /**
     * Set new configurations.
     * <p>
     * Implementation detail. AdColony SDK is initialized on receiving the first non-empty configurations.
     *
     * @param configs
     *            New configurations.
     */
    public final void setConfig(Map configs) {
        // Must run on the TaskQueue thread, the same one that applies availability and reward
        // tasks.
        TaskQueue.getInstance().checkThread();
        log.debug("setConfig");

        if (!isInstalled()) {
            log.debug("sdk is not found");
            return;
        }

        // Equal maps return early, so existing availability flags and lookup maps are left as they
        // are.
        if (configsEqual(this.configs, configs)) {
            log.debug("nothing to do");
            return;
        }

        // The stored map holds copy() results, not the caller's objects.
        this.configs = copyConfigs(configs);

        this.zoneIdsByVic.clear();
        this.vicsByZone.clear();
        for (Iterator<Map.Entry> it = this.configs.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, AdColonyZoneConfig> entry = (Map.Entry<String, AdColonyZoneConfig>) it.next();
            String vic = entry.getKey();
            AdColonyZoneConfig config = entry.getValue();
            final String zoneId = config.getZoneId();
            // Availability may have been reported before this config arrived, so new configs take
            // the state already recorded for their zone.
            config.setAvailable(this.availableZones.contains(zoneId));
            this.zoneIdsByVic.put(vic, zoneId);
            Set vics = (Set) this.vicsByZone.get(zoneId);
            if (vics == null) {
                vics = new HashSet();
                this.vicsByZone.put(zoneId, vics);
            }
            vics.add(config);
        }

        // init runs at most once and only for a non-empty map. Later config changes do not
        // reconfigure the SDK or extend its zone list.
        if (!initialized && this.configs.size() > 0) {
            init();
        }
    }

    /**
     * Configures AdColony SDK on the main thread.
     */
    private void init() {
        // Reached only from setConfig, so this runs on the TaskQueue thread.
        TaskQueue.getInstance().checkThread();
        log.debug("init");

        if (!isInstalled()) {
            log.debug("sdk is not found");
            return;
        }

        // Set before the main-thread task runs, so onResume and onPause forward to the SDK from
        // this point on.
        initialized = true;

        // Takes only the first value. An empty map cannot reach here because setConfig checks the
        // size.
        for (Iterator<AdColonyZoneConfig> it = this.configs.values().iterator(); it.hasNext();) {
            primaryConfig = it.next();
            break;
        }

        // Keys of vicsByZone, so each zone id is passed once even when several vics share it.
        String[] zoneIds = new String[this.vicsByZone.size()];
        this.vicsByZone.keySet().toArray(zoneIds);

        Runnable task = new ConfigureTask(this, zoneIds);
        // The SDK is configured on the main thread. primaryConfig is already set when the task
        // runs.
        this.mainHandler.post(task);
    }

    /**
     * Fire of AdColony ad. Shows video over activity.
     *
     * @param vic
     *            Vic.
     *
     * @return If fire was successful.
     */
    public final boolean fire(final String vic) {
        // Returns false when the ad cannot be attempted. In that case the fake activity is still
        // handed to the video host.
        TaskQueue.getInstance().checkThread();
        log.debug("fire");

        // Posted before any check, so the class is registered on every call, including failed
        // ones.
        Runnable registerFakeActivity = new Runnable() {
            public final void run() {
                DeferredVideoHost.getInstance().registerClass(AdColonyFakeActivity.class);
            }
        };
        mainHandler.post(registerFakeActivity);

        final Runnable fakeActivity = new ActivityPoster(this);

        if (!initialized) {
            log.error("AdColony hasn't been initialized");
            // Each early exit hands the video host a fake activity before returning false.
            fakeActivity.run();
            return false;
        }

        if (!isInstalled()) {
            log.error("no AdColony SDK was provided, skip");
            fakeActivity.run();
            return false;
        }

        final AdColonyZoneConfig config = (AdColonyZoneConfig) this.configs.get(vic);
        if (config == null) {
            log.error("no AdColony configuration for the vic " + vic);
            fakeActivity.run();
            return false;
        }

        // Reads the flag that setAvailable writes. A zone that never reported availability counts
        // as unavailable.
        if (!AppUtils.getBooleanSetting(config.storage, "is_available", false)) { //$NON-NLS-1$
            log.error("not available, something went wrong");
            fakeActivity.run();
            return false;
        }

        // post ad showing to main thread
        mainHandler.post(new Runnable() {
            private AdColonyZoneConfig zoneConfig;

            {
                // Captures the config at fire time, so a later setConfig does not change which
                // zone this ad shows.
                this.zoneConfig = config;
            }

            public final void run() {
                // Both dialog flags default to false when the config does not set them.
                AdColonyAdShower shower = new AdColonyAdShower(sdk, zoneConfig.getZoneId(), AppUtils.getBooleanSetting(zoneConfig.storage,
                        "is_show_v4vc_prepopup", false), AppUtils.getBooleanSetting(zoneConfig.storage,
                        "is_show_v4vc_postpopup", false));
                shower.withListener(new AdEventForwarder(AdColonyManager.this, fakeActivity));
                // Set before show() so that reward callbacks for this ad read this zone's
                // settings.
                activeConfig = zoneConfig;
                shower.show();
            }
        });
        // True only means showing was posted. The ad can still fail on the main thread.
        return true;
    }

    /**
     * Set listener for reward callbacks when v4vc ad shown.
     *
     * @param rewardListener
     *            Listener for reward callbacks.
     */
    public final void setRewardListener(RewardListener rewardListener) {
        this.rewardListener = rewardListener;
    }

    /**
     * Pass application onResume call to AdColony.
     * <p>
     * Checks initialization.
     */
    public final void onResume(Activity activity) {
        // Before init the SDK has not been configured, so lifecycle calls are dropped.
        if (initialized) {
            this.sdk.resume(activity);
        }
    }

    /**
     * Pass application onPause call to AdColony.
     * <p>
     * Checks initialization.
     */
    public final void onPause() {
        // Forwarded only after init, like onResume.
        if (initialized) {
            this.sdk.pause();
        }
    }

    /**
     * Set user custom id for AdColony.
     * <p>
     * Not threading checked: the id is only stored and passed to AdColony SDK on configuration.
     *
     * @param customId
     *            Custom user id.
     */
    public final void setUserCustomId(String customId) {
        log.debug("setAdColonyUserCustomId " + customId);
        // Read only when ConfigureTask runs, so an id set after init never reaches the SDK.
        this.userCustomId = customId;
    }

    /**
     * Creates deep copy of configurations.
     *
     * @param configs
     *            Configurations.
     *
     * @return New map with corresponding values.
     */
    private static Map copyConfigs(Map configs) {
        Map newConfigs = new HashMap();

        // Keys are kept and each value is replaced by its copy().
        for (Iterator<Map.Entry> it = configs.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, AdColonyZoneConfig> entry = (Map.Entry<String, AdColonyZoneConfig>) it.next();
            String key = entry.getKey();
            AdColonyZoneConfig value = entry.getValue();
            newConfigs.put(key, value.copy());
        }

        return newConfigs;
    }

    /**
     * Check if two sets of configurations are equal.
     *
     * @param config1
     *            Configurations.
     * @param config2
     *            Configurations.
     *
     * @return <code>true</code> if configurations are equal, <code>false</code> otherwise.
     */
    private static boolean configsEqual(Map config1, Map config2) {
        // Equal sizes plus every key of config1 found in config2 with an equal value means the
        // maps match.
        if (config1.size() != config2.size()) {
            return false;
        }

        for (Iterator<Map.Entry> it1 = config1.entrySet().iterator(); it1.hasNext();) {
            Map.Entry<String, AdColonyZoneConfig> entry1 = (Map.Entry<String, AdColonyZoneConfig>) it1.next();
            String key = entry1.getKey();
            AdColonyZoneConfig value1 = entry1.getValue();

            AdColonyZoneConfig value2 = (AdColonyZoneConfig) config2.get(key);
            // A null value in config2 counts the same as a missing key.
            if (value2 == null) {
                return false;
            }

            if (!value1.equals(value2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Get {@link TaskQueue}.
     *
     * @return {@link TaskQueue}.
     */
    protected static TaskQueue getTaskRunner() {
        return TaskQueue.getInstance();
    }
}
