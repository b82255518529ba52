/*
 * Central controller that holds the SDK components: initApp builds them, wires them together and
 * feeds them the current configuration, and the public methods forward app calls to them. A
 * ConfigManager listener turns each configuration change into a new AppConfiguration. It pushes
 * only the changed sections to the URL builder, beacon scheduler, assets, video, rewards, sessions
 * and ad networks, or pushes all of them on a full replacement. Events come from createEvent, are
 * cached by name and info JSON, and are tracked with weak references so config and web-bridge
 * updates can reconfigure or invalidate them. The shared TaskQueue is started once the WebView
 * user agent has been fetched and device info built.
 */
package com.obrorio.android;

import android.app.Activity;

import com.obrorio.android.adcolony.AdColonyManager;
import com.obrorio.android.asset.AssetManager;
import com.obrorio.android.configuration.AppConfiguration;
import com.obrorio.android.configuration.ConfigJson;
import com.obrorio.android.configuration.ConfigManager;
import com.obrorio.android.configuration.JsonEditor;
import com.obrorio.android.configuration.ObservableJsonConfiguration;
import com.obrorio.android.core.ActivityTask;
import com.obrorio.android.core.AppUtils;
import com.obrorio.android.core.DeviceInfo;
import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.core.WebViewUserAgent;
import com.obrorio.android.download.DownloadConfig;
import com.obrorio.android.event.Event;
import com.obrorio.android.flow.FlowFactory;
import com.obrorio.android.flow.FlowRunner;
import com.obrorio.android.hyprmx.HyprMxManager;
import com.obrorio.android.localization.ErrorDialogStrings;
import com.obrorio.android.logging.LogLevelConfig;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.messaging.BeaconScheduler;
import com.obrorio.android.offers.OffersApiScope;
import com.obrorio.android.reward.CompletionIdStore;
import com.obrorio.android.reward.RewardFlowManager;
import com.obrorio.android.user.IdentityConfig;
import com.obrorio.android.user.SessionManager;
import com.obrorio.android.storage.ExternalFileStorage;
import com.obrorio.android.storage.InternalFileStorage;
import com.obrorio.android.storage.UrlBuilder;
import com.obrorio.android.video.VideoAssetManager;
import com.obrorio.android.video.VideoController;
import com.obrorio.android.views.DeferredVideoHost;
import com.obrorio.android.webbridge.JsEventHandler;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkController {
    /**
     * Shared task queue.
     */
    static TaskQueue runner() {
        return TaskQueue.getInstance();
    }

    /**
     * Set by initApp. The user-agent fetch and DeviceInfo use it later.
     */
    Activity activity;
    /**
     * Null until runAfterUserAgent's fetch completes. It is then assigned just before the callback
     * that passes it to urlBuilder and jsEventHandler.
     */
    DeviceInfo deviceInfo;
    /**
     * Starts from an empty ConfigJson and is replaced at the end of every configListener.onChanged
     * call. It is read and swapped under this object's lock.
     */
    AppConfiguration config = new AppConfiguration(new ConfigJson());
    /**
     * Created in initApp and passed to every AppConfiguration getter that builds events, flows or
     * ad-network configs. Before initApp it is null, which is why the ad-network tasks check it.
     */
    FlowFactory eventContext;
    ConfigManager configManager;
    /**
     * Applies a configuration change. A null rawOld or rawNew, or a missing app config, forces a
     * full replacement where every section is re-applied. Otherwise only the sections whose static
     * change checks compare true are re-applied.
     */
    private ConfigManager.ConfigListener configListener = new ConfigManager.ConfigListener() {
        @Override
        public void onChanged(
                ObservableJsonConfiguration source,
                JSONObject rawOld,
                JSONObject rawNew) {
            runner().checkThread();
            logger.debug("on configuration update");
            // Stays true unless an app config exists, a merged document already exists and both
            // raw documents are non-null. The first call from initApp passes nulls, so it always
            // does a full replacement.
            boolean replacement = true;
            if (configManager.hasAppConfig()) {
                try {
                    if (mergedConfig != null && rawOld != null && rawNew != null) {
                        logger.logValue("merge changes", rawOld);
                        // Partial path: the change is merged into the kept JsonEditor instead of
                        // rebuilding it from the source.
                        mergedConfig.update(rawOld);
                        logger.logValue("mergedConfigString", mergedConfig);
                        replacement = false;
                    } else {
                        logger.debug("regenerate mergedConfigString");
                        mergedConfig = source.asDocument();
                        logger.logValue("mergedConfigString", mergedConfig);
                    }
                } catch (JSONException e) {
                    // A failed merge escapes the listener as an unchecked exception, and the
                    // sections below are not updated.
                    throw new RuntimeException(e);
                }
            }

            // Every section below reads from this new object; the shared config field still points
            // at the old one until the final swap.
            AppConfiguration newConfig = new AppConfiguration(source);

            // update the served log level
            if (replacement || AppConfiguration.isLoggingChanged(rawOld, rawNew)) {
                Logger.configure(newConfig.getLoggingConfig());
            }

            // update device info
            if (replacement
                    || AppConfiguration.isDeviceConfigChanged(rawOld, rawNew)
                    || AppConfiguration.hasCustomParamsChanged(rawOld, rawNew)
                    || AppConfiguration.isSessionConfigChanged(rawOld, rawNew)) {
                urlBuilder.setConfigs(
                        newConfig.getDeviceConfig(),
                        newConfig.getCustomParams(),
                        newConfig.getUserProfile());
            }

            // update beacon scheduler
            if (replacement
                    || AppConfiguration.isDeviceConfigChanged(rawOld, rawNew)
                    || AppConfiguration.hasCombusConfigChanged(rawOld, rawNew)
                    || AppConfiguration.hasDownloadChanged(rawOld, rawNew)) {
                beaconScheduler.configure(
                        newConfig.getDeviceConfig(),
                        newConfig.getCombusConfig(),
                        newConfig.getDownloadConfig());
            }

            // update strings
            if (replacement
                    || AppConfiguration.hasLocalizationChanged(rawOld, rawNew)
            ) {

                // Changes the strings used by error dialogs only when localization changed or on a
                // full replacement.
                errorStrings.setConfig(newConfig.getLocalization());
            }

            // update web bridge session
            if (configManager.hasAppConfig()) {
                if (!replacement) {
                    AppConfiguration.shouldRefresh();
                }
                // When hasAppConfig held above, one of the two branches has already set
                // mergedConfig, so its current text becomes the web bridge's storage together with
                // the user profile.
                jsEventHandler.updateSession(
                        newConfig.openStorage(mergedConfig.toString()),
                        newConfig.getUserProfile());
            }

            // update asset manager
            if (replacement
                    || AppConfiguration.hasAssetsChanged(rawOld, rawNew)
                    || AppConfiguration.hasDownloadChanged(rawOld, rawNew)
            ) {
                // Only the assets grouped under the default strategy go to the asset manager,
                // paired with the served download settings.
                assetManager.setConfig(
                        newConfig.loadAssets(replacement).getAssetsByStrategy("default"),
                        newConfig.getDownloadConfig());
            }

            // update offers scope
            if (replacement
                    || AppConfiguration.hasEventsChanged(rawOld, rawNew)
            ) {
                offersScope.setConfigs(
                        newConfig.getAllEvents(eventContext));
            }

            // update session manager
            if (replacement
                    || AppConfiguration.isSessionConfigChanged(rawOld, rawNew)
            ) {
                sessionManager.setProfile(newConfig.getUserProfile());
            }

            // update rewards manager
            if (replacement
                    || AppConfiguration.hasEventsChanged(rawOld, rawNew)
            ) {
                rewardsController.updateConfig(
                        (CompletionIdStore) newConfig.getEvent("rewards", eventContext));
            }

            // update reward tasks
            if (replacement
                    || AppConfiguration.hasDownloadChanged(rawOld, rawNew)) {
                rewardsController.setDownloadConfig(newConfig.getDownloadConfig());
            }

            if (replacement
                    || AppConfiguration.hasAssetsChanged(rawOld, rawNew)) {
                // Video assets use fixed retry settings built here rather than the served download
                // section: coefficient 2, initial delay 10, at most 2 attempts, maximum delay 60,
                // timeout 30.
                DownloadConfig vConfig = new DownloadConfig(null);
                vConfig.setCoefficient(2.0d);
                vConfig.setInitialDelay(10.0d);
                vConfig.setMaxCount(2);
                vConfig.setMaxDelay(60);
                vConfig.setTimeout(30);
                videoAssets.setConfig(newConfig.loadAssets(replacement), vConfig);
            }

            if (replacement
                    || newConfig.isEventsChanged(rawOld, rawNew)
            ) {
                videoController.updateVideos(
                        newConfig.getVideoManagerConfigs(eventContext));
            }

            // update AdColony Manager
            if (adColonyManager != null) {
                // Skipped when initAdColony has not run or found no AdColony SDK. In that case
                // initAdColony later pushes the current config itself.
                if (replacement
                        || newConfig.isVideoConfigChanged(rawOld, rawNew)) {
                    adColonyManager.setConfig(newConfig.getAdColonyConfigs(eventContext));
                }
            }

            // The HyprMX manager is null when initHyprMx found no SDK, so HyprMX configs are never
            // built in that case.
            if (hyprMxManager != null) {
                if (replacement
                        || newConfig.isOffersChanged(rawOld, rawNew)) {
                    hyprMxManager.setConfig(newConfig.getHyprMXConfigs(eventContext));
                }
            }

            // update event autonomy
            if (replacement
                    || AppConfiguration.hasEventsChanged(rawOld, rawNew)) {
                // The same lock guards eventRefs and eventMap in createEvent, registerEvent and
                // the web-bridge listener, so those lists never change while being walked here.
                synchronized (SdkController.this) {
                    // Pre-render events not yet in eventMap are created now through
                    // Obrorio.createEvent, without waiting for the app to ask.
                    for (String name: (Set<String>) newConfig.getEventNames()) {
                        if (!eventMap.containsKey(name)
                                && newConfig.getEvent(name, eventContext).isPreRender()) {
                            ObrorioEvent obrorioEvent = Obrorio.createEvent(name, null);
                            eventMap.put(name, obrorioEvent);
                        }
                    }

                    // Walks the tracked events. Each live one is reconfigured when needed, and
                    // references whose event was garbage collected are removed along the way.
                    final Iterator<WeakReference<Event>> iterator = eventRefs.iterator();
                    while (iterator.hasNext()) {
                        WeakReference<Event> ref = iterator.next();
                        Event event = ref.get();
                        if (event != null) {
                            // On a full replacement every live event gets its new config and is
                            // invalidated. On a partial update only events for which
                            // newConfig.hasEvent(rawOld, name) is true are touched.
                            if (replacement
                                    || newConfig.hasEvent(rawOld, event.getEventName())) {
                                event.setConfig(newConfig.getEvent(event.getEventName(), eventContext));
                                event.invalidate("full refresh affects event");
                            }
                        } else {
                            logger.debug("GC for event");
                            iterator.remove();
                        }
                    }
                }
            }

            // Swapped last, so getSid, getAppKey and the queued ad-network tasks keep seeing the
            // previous configuration until every consumer above has been updated.
            synchronized (SdkController.this) {
                config = newConfig;
            }
        }
    };

    /**
     * Weak references, so tracking does not keep an event alive. Dead entries are removed whenever
     * configListener, onFlowUpdated or createEvent iterate the list.
     */
    private LinkedList<WeakReference<Event>> eventRefs = new LinkedList<WeakReference<Event>>();

    /**
     * Strong references by event name. It holds the pre-rendered events and the wrapper of each
     * newly created event, and a later event with the same name overwrites the earlier entry.
     */
    private HashMap<String, ObrorioEvent> eventMap = new HashMap<String, ObrorioEvent>();

    private static String sdkVersion = "sdk.android.3.2016110";

    /**
     * Set once by initApp and never cleared here, so initApp runs its setup at most once per
     * controller, even after shutdown.
     */
    private boolean initialized = false;

    private Logger logger = Logger.getRoot().forObject(this);

    private InternalFileStorage internalStorage;

    private ExternalFileStorage externalStorage;

    private BeaconScheduler.MessageDispatcher messageDispatcher;

    private SessionManager.HeartbeatStore heartbeatStore;

    private BeaconScheduler beaconScheduler;

    private UrlBuilder urlBuilder;

    private AssetManager assetManager;

    private JsEventHandler jsEventHandler;

    private OffersApiScope offersScope;

    private FlowRunner flowRunner;

    private ErrorDialogStrings errorStrings;

    private LifecycleDispatcher lifecycle;

    private VideoAssetManager videoAssets;

    private VideoController videoController;

    /**
     * Null until the first configuration pass that has an app config. After that, partial updates
     * merge into it instead of rebuilding it.
     */
    private JsonEditor mergedConfig = null;

    /**
     * Assigned only in initApp. setRewardListener and isRewardsReady check it for null, but
     * showRewards needs initApp to have run.
     */
    protected RewardFlowManager rewardsController;
    private SessionManager sessionManager;

    /**
     * volatile because initAdColony writes it from the app's thread while queued tasks and the
     * config listener read it.
     */
    private volatile AdColonyManager adColonyManager;
    volatile HyprMxManager hyprMxManager;
    /**
     * Kept here as well as in the rewards controller, so rewardForwarder can hand ad-network
     * rewards to the same listener.
     */
    volatile RewardFlowManager.RewardListener rewardListener;

    /** Hands AdColony and HyprMX rewards to the app's listener, once the app has set one. */
    private final AdColonyManager.RewardListener rewardForwarder = new AdColonyManager.RewardListener() {
        @Override
        public void onReward(String name, int amount) {
            if (rewardListener != null) rewardListener.onReward(name, amount);
        }
    };

    /**
     * Given to RewardFlowManager and to every new Event before the app supplies a callback.
     * setEventCallback swaps the target later without rebuilding those objects.
     */
    private ListenerProxy callbackProxy = new ListenerProxy();

    /**
     * Synchronized forwarder for Event callbacks. With no listener set, isReadyToOpen answers true
     * and the other callbacks are dropped.
     */
    static final class ListenerProxy implements Event.EventCallback {
        private Event.EventCallback listener;

        public synchronized void setListener(Event.EventCallback listener) {
            this.listener = listener;
        }

        @Override
        public synchronized boolean isReadyToOpen(Event event) {
            if (listener != null) {
                return listener.isReadyToOpen(event);
            } else {
                return true;
            }
        }

        @Override
        public synchronized void onError(Event event, String error) {
            if (listener != null) {
                listener.onError(event, error);
            }
        }

        @Override
        public synchronized void onClosed(Event event) {
            if (listener != null) {
                listener.onClosed(event);
            }
        }

        @Override
        public synchronized void onUnavailable(Event event) {
            if (listener != null) {
                listener.onUnavailable(event);
            }
        }
    }

    /**
     * Tracks a created event so it can be invalidated on config changes.
     */
    private synchronized void registerEvent(Event event) {
        // Added only from the task that createEvent posts. Until that task runs, the new event
        // cannot be found in the createEvent cache.
        runner().checkThread();

        eventRefs.add(new WeakReference<Event>(event));
    }

    /**
     * Runs a task through ActivityTask that fetches the WebView user agent. When the fetch calls
     * back, DeviceInfo is built from the activity, the user agent, that ActivityTask and the SDK
     * version, and only then is the callback run.
     */
    private void runAfterUserAgent(final Runnable callback) {
        final WebViewUserAgent userAgentFetcher = new WebViewUserAgent(activity);
        final ActivityTask activityTask = new ActivityTask(activity);
        activityTask.execute(
                new Runnable() {
                    public void run() {
                        userAgentFetcher.fetchUserAgent(
                                new Runnable() {
                                    public void run() {
                                        deviceInfo = new DeviceInfo(
                                                activity,
                                                userAgentFetcher.getUserAgent(),
                                                activityTask,
                                                getSdkVersion());

                                        callback.run();
                                    }
                                });
                    }
                }
        );
    }

    /**
     * Builds a sid by hashing a random number from 0 to 99999 followed by the local time as
     * yyyyMMddHHmmss. For example, a draw of 42 at time T gives sha1Hex of "42" + T.
     */
    private static String generateSid() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String timestamp = sdf.format(new Date());

        Random random = new Random();
        String generatedSid = AppUtils.sha1Hex(Integer.toString(random.nextInt(100000))
                + timestamp);
        return generatedSid;
    }

    // returns the configured app id
    public final String getAppKey() {
        // Reads whichever configuration is current, so after a full replacement the value is the
        // one initApp or initSid wrote into the new device section.
        IdentityConfig deviceConfig = config.getDeviceConfig();
        return deviceConfig.getAppId();
    }

    /**
     * Runs from the queue after the stored config is restored. A given sid always overrides the
     * stored one. A new sid is generated only when the stored sid is exactly the empty string;
     * otherwise it is left as it is.
     */
    private synchronized void initSid(String idAppKey, String idUid) {
        IdentityConfig deviceConfig = config.getDeviceConfig();

        deviceConfig.setAppId(idAppKey);

        if (idUid != null) {
            deviceConfig.setSid(idUid);
        } else {
            // generate a sid if none was given
            if ("".equals(deviceConfig.getSid())) {
                // Same recipe as generateSid: a random number from 0 to 99999 plus a
                // second-resolution local timestamp, hashed with SHA-1.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                String timestamp = sdf.format(new Date());

                Random random = new Random();
                String generatedSid = AppUtils.sha1Hex(Integer.toString(random.nextInt(100000))
                        + timestamp);

                deviceConfig.setSid(generatedSid);
                logger.debug("Generated new sid: " + generatedSid);
            }
        }

        logger.debug("populating sid " + deviceConfig.getSid());
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Same as the three-argument form with no sid, so the sid comes from storage or is generated.
     */
    public final void initApp(Activity activity, String idAppKey) {
        initApp(activity, idAppKey, null);
    }

    public final void initApp(Activity topActivity, String idAppKey, String idUid) {
        // Any Throwable raised during setup is logged instead of thrown. Because initialized is
        // already true by then, a failed setup is not retried by calling again.
        try {
            logger.debug("initApp appId=" + idAppKey + " sid=" + idUid);
            if (initialized) {
                logger.error("initApp() has been already called, ignore");
                return;
            }

            initialized = true;
            // Done before anything below posts to the queue.
            TaskQueue.getInstance().resetStopped();

            this.activity = topActivity;
            messageDispatcher = new BeaconScheduler.MessageDispatcher();
            urlBuilder = new UrlBuilder();
            internalStorage = new InternalFileStorage(topActivity);
            externalStorage = new ExternalFileStorage(topActivity);
            videoAssets = new VideoAssetManager(
                    urlBuilder,
                    externalStorage,
                    externalStorage.getPartialsDir());
            videoController = new VideoController(
                    topActivity,
                    videoAssets);
            eventContext = new FlowFactory(topActivity, urlBuilder, videoController);
            // Both managers may still be null here. initHyprMx at the end of this method, and
            // initAdColony later, post tasks that set them on eventContext again.
            eventContext.setAdColonyManager(adColonyManager);
            eventContext.setHyprMxManager(hyprMxManager);
            // URLs report the names of the videos that the VideoController can currently play.
            urlBuilder.setVideoSource(new UrlBuilder.VideoIdSource() {
                public Set<String> getLoadedVideoIds() {
                    return videoController.getPlayableNames();
                }
            });
            assetManager = new AssetManager(
                    urlBuilder,
                    internalStorage);

            // The dispatcher is shared: FlowRunner and RewardFlowManager get it here, and
            // DeferredVideoHost targets it once device info exists. Its JsCallbacks reach the same
            // VideoController.
            lifecycle = new LifecycleDispatcher(videoController);

            configManager = new ConfigManager(messageDispatcher, assetManager, internalStorage);

            offersScope = new OffersApiScope(configManager, assetManager);
            jsEventHandler = new JsEventHandler(topActivity, assetManager);
            flowRunner = new FlowRunner(lifecycle);

            rewardsController = new RewardFlowManager(
                    messageDispatcher,
                    lifecycle,
                    urlBuilder,
                    jsEventHandler,
                    flowRunner,
                    callbackProxy,
                    configManager);

            heartbeatStore = new SessionManager.HeartbeatStore(topActivity);

            sessionManager = new SessionManager(
                    heartbeatStore,
                    topActivity);

            beaconScheduler = new BeaconScheduler();
            beaconScheduler.addListener(messageDispatcher);

            errorStrings = new ErrorDialogStrings();

            // The listener is registered first and then called once directly with nulls. That call
            // takes the full-replacement path, so every component gets its first configuration
            // before initApp continues.
            configManager.addListener(configListener);
            configListener.onChanged(configManager.getConfig(), null, null);

            // Web-bridge events: onFlowReady invalidates every live event. onFlowUpdated queues a
            // partial config on the ConfigManager and invalidates only the events named as dirty.
            jsEventHandler.setListener(new JsEventHandler.FlowListener() {
                /**
                 * notifies when brain is ready for work
                 */
                @Override
                public void onFlowReady() {
                    logger.debug("onBrainReady");
                    synchronized (SdkController.this) {
                        for (WeakReference<Event> eventRef : eventRefs) {
                            Event event = eventRef.get();
                            if (event != null) {
                                event.invalidate("dirty all events");
                            }
                        }
                    }
                }

                @Override
                public void onFlowUpdated(JSONObject partialUpdate, List<String> dirtyEvents) {
                    if (partialUpdate != null) {
                        configManager.queuePartial(partialUpdate);
                    }

                    // A null or empty dirty list invalidates nothing; only the partial config, if
                    // any, is queued.
                    if (dirtyEvents == null || dirtyEvents.isEmpty()) {
                    } else {
                        // guard the event list
                        synchronized (SdkController.this) {
                            Iterator<WeakReference<Event>> iterator = eventRefs.iterator();
                            while (iterator.hasNext()) {
                                WeakReference<Event> ref = iterator.next();
                                Event event = ref.get();

                                if (event != null) {
                                    if (dirtyEvents.contains(event.getEventName())) {
                                        event.invalidate("dirty event");
                                    }
                                } else {
                                    logger.debug("GC for event");
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }
            });
            // Runs after the first config pass because that pass replaced config, and the sid is
            // written into the new device section. The app id and a given sid are set at once;
            // the sid is settled on the queue after the stored config is restored, so a stored
            // sid is kept when none is given.
            config.getDeviceConfig().setAppId(idAppKey);
            if (idUid != null) {
                config.getDeviceConfig().setSid(idUid);
            }
            // Posted instead of run now, so that initSid sees the device section of whatever
            // configuration is current when the queue reaches it.
            runner().post(new Runnable() {
                @Override
                public void run() {
                    initSid(idAppKey, idUid);
                }
            });

            // The queue is started only in this callback, after the user-agent fetch has produced
            // DeviceInfo and it has been handed to the URL builder and web bridge.
            runAfterUserAgent(new Runnable() {
                @Override
                public void run() {
                    urlBuilder.setDeviceInfo(deviceInfo);
                    jsEventHandler.setDeviceInfo(deviceInfo);
                    DeferredVideoHost.getInstance().setTarget(lifecycle);
                    runner().start();
                }
            });

            // HyprMX setup is part of initApp, whereas AdColony setup waits for the app to call
            // initAdColony.
            initHyprMx(topActivity);
        } catch (Throwable e) {
            logger.logThrowable(e);
        }
    }

    /**
     * Uses the same lock as the config swap, so it writes into whichever configuration is current
     * at that moment.
     */
    public final synchronized void setSid(String sid) {
        config.getDeviceConfig().setSid(sid);
    }

    public final synchronized String getSid() {
        return config.getDeviceConfig().getSid();
    }

    /**
     * Does nothing but log when initApp has not run. Otherwise the listener serves both the
     * rewards controller and the ad-network forwarder.
     */
    public final void setRewardListener(RewardFlowManager.RewardListener listener) {
        if (rewardsController != null) {
            rewardListener = listener;
            rewardsController.setListener(listener);
        } else {
            logger.error("cannot set rewardsListener, call initApp() first");
        }
    }

    /**
     * False before initApp, because rewardsController is still null then.
     */
    public final boolean isRewardsReady() {
        return rewardsController != null
                && rewardsController.hasRewards();
    }

    public final void showRewards() {
        rewardsController.refresh();
    }

    public final void shutdown(boolean cleanSids) {
        // we can call this method without initialized = true;
        logger.debug("ObroRio shutdown by " + new Exception("trace").getStackTrace()[2]);
        // Each component is checked for null because shutdown may run before or without initApp.
        // The config is flushed before the session and queue are stopped.
        if (configManager != null) {
            configManager.forceFlush();
        }
        if (sessionManager != null) {
            sessionManager.stop();
        }
        if (TaskQueue.getInstance() != null) {
            TaskQueue.getInstance().stop();
        }

        // Only with cleanSids are both storages cleaned and then stopped; otherwise stored files
        // are left in place.
        if (cleanSids) {
            if (internalStorage != null) {
                internalStorage.clean();
                internalStorage.stop();
            }
            if (externalStorage != null) {
                externalStorage.clean();
                externalStorage.stop();
            }
        }
    }

    public final void setVerbose(boolean value) {
        LogLevelConfig config = new LogLevelConfig(null);
        // Level 2 when verbose is on and 4 when it is off, applied globally through
        // Logger.configure.
        config.setLevel(value ? 2 : 4);
        Logger.configure(config);
        if (value) {
            logger.debug("verbosity - ON");
        } else {
            logger.warn("verbosity - OFF");
        }
    }

    /**
     * Keeps the manager only if the AdColony SDK is installed. It then forwards rewards and posts
     * a task that attaches the manager to eventContext, if initApp has created it, and pushes the
     * configuration current when the task runs.
     */
    public final void initAdColony(Activity activity) {
        adColonyManager = new AdColonyManager(activity);
        if (adColonyManager.isInstalled()) {
            adColonyManager.setRewardListener(rewardForwarder);

            TaskQueue.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (eventContext != null) {
                        eventContext.setAdColonyManager(adColonyManager);
                    }

                    adColonyManager.setConfig(config.getAdColonyConfigs(eventContext));
                }
            });
        } else {
            logger.error("AdColony SDK not found or corrupted, skip Obrorio.initAdColony()");
            // With the manager null, the config listener, resume and pause hooks and
            // setAdColonyUserCustomId all skip AdColony.
            adColonyManager = null;
        }
    }

    /**
     * Called from initApp with its top activity.
     */
    private void initHyprMx(Activity activity) {
        // Mirrors initAdColony for HyprMX: it keeps the manager only when the SDK is available and
        // configures it from a queued task.
        hyprMxManager = new HyprMxManager(activity);
        if (hyprMxManager.isSdkAvailable()) {
            hyprMxManager.initCallbacks(rewardForwarder);

            TaskQueue.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (eventContext != null) {
                        eventContext.setHyprMxManager(hyprMxManager);
                    }

                    hyprMxManager.setConfig(config.getHyprMXConfigs(eventContext));
                }
            });
        } else {
            logger.error("HyprMX SDK not found or corrupted, skip Obrorio.initHyprMX()");
            hyprMxManager = null;
        }
    }

    /**
     * Only logs an error when AdColony was not set up.
     */
    public final void setAdColonyUserCustomId(String id) {
        if (adColonyManager != null) {
            adColonyManager.setUserCustomId(id);
        } else {
            logger.error(
                    "AdColony SDK not found or corrupted, skip Obrorio.setAdColonyUserCustomId()");
        }
    }

    /**
     * Does nothing unless initAdColony found the AdColony SDK.
     */
    public final void onActivityResume(Activity activity) {
        if (adColonyManager != null) {
            adColonyManager.onResume(activity);
        }
    }

    // forwards to the AdColony pause hook
    public final void onPause() {
        if (adColonyManager != null) {
            adColonyManager.onPause();
        }
    }

    /**
     * Reads the event names from whichever configuration is current, so the result changes after
     * each config pass.
     */
    public final Set<String> getConfigEventNames() {
        return config.getEventNames();
    }

    /**
     * Takes effect for existing events as well, because they all call through the same proxy.
     */
    public final void setEventCallback(Event.EventCallback callback) {
        callbackProxy.setListener(callback);
    }

    public final ObrorioEvent createEvent(final String eventName, Map<String, Object> info) {
        logger.debug("create event " + eventName);
        if (info != null) {
            for (Map.Entry<String, Object> pair: info.entrySet()) {
                logger.logValue("info[" + pair.getKey() + "]", pair.getValue());
            }
        }
        // With no info map the cache key is "{}". An empty map also serializes to "{}", so both
        // match the same cached event.
        String json = "{}";
        final JSONObject raw = new JSONObject();
        if (info != null) {
            for (Map.Entry<String, Object> pair: info.entrySet()) {
                try {
                    raw.put(pair.getKey(), pair.getValue());
                } catch (JSONException e) {
                    // skip values JSON cannot hold
                }
            }
            json = raw.toString();
        }

        // Looks for a live tracked event with the same name and the same serialized info, and
        // removes collected references along the way.
        synchronized (SdkController.this) {
            Iterator<WeakReference<Event>> iterator = eventRefs.iterator();
            while (iterator.hasNext()) {
                WeakReference<Event> ref = iterator.next();
                Event cachedEvent = ref.get();

                if (cachedEvent != null) {
                    if (cachedEvent.getEventName().equals(eventName)
                            && cachedEvent.getConfigJson().equals(json)) {
                        // Before reuse, the cached event's status-change listener is cleared, and
                        // its existing ObrorioEvent parent is returned. A new wrapper is made only
                        // if the event has none.
                        cachedEvent.clearOnStatusChangeListener("retrieved event from cache");

                        logger.debug("retrieved " + eventName
                                + " from cache");

                        ObrorioEvent parent = (ObrorioEvent) cachedEvent.getParent();

                        if (parent == null) {
                            logger.debug("created new parent for "
                                    + cachedEvent.getEventName());
                            parent = new ObrorioEvent(cachedEvent);
                        }

                        return parent;
                    }
                }
            }
        }

        // On a cache miss the event is built now but started on the queue. Its config is looked up
        // when the task runs, from the configuration current then, and it is tracked only after it
        // has started.
        final Event newEvent = new Event(eventName, callbackProxy);
        TaskQueue.getInstance().post(new Runnable() {
            @Override
            public void run() {
                newEvent.start(
                        raw,
                        jsEventHandler,
                        urlBuilder,
                        flowRunner,
                        config.getEvent(eventName, eventContext),
                        rewardsController);
                registerEvent(newEvent);
            }
        });

        ObrorioEvent parent = new ObrorioEvent(newEvent);
        // The wrapper is stored by name at once, replacing any earlier entry under that name, even
        // though the event itself is registered later by the posted task.
        synchronized (SdkController.this) {
            eventMap.put(newEvent.getEventName(), parent);
        }
        return parent;
    }
}
