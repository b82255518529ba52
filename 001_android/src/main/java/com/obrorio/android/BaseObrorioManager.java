/*
 * Builds and wires the SDK's services once per manager, feeds them configuration, and creates
 * events. initApp constructs each collaborator in dependency order and subscribes onConfigChanged.
 * It then forces one full config push and resolves system info, advertising ID first and user
 * agent second, before attaching the UI controller and starting the obrorio thread. On each later
 * config change, only the services whose sections are affected get new settings, and rootConfig is
 * swapped last under the lock on this. That lock is shared with the sid accessors. Events are
 * tracked through weak references so config and brain updates can re-apply to the live ones.
 */
package com.obrorio.android;

import android.content.Context;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.brain.Brain;
import com.obrorio.android.combus.ComBus;
import com.obrorio.android.configuration.ConfigJson;
import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.configuration.IndexedJsonString;
import com.obrorio.android.configuration.RootConfig;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.events.Event;
import com.obrorio.android.flows.FlowFactory;
import com.obrorio.android.flows.FlowRunnerImpl;
import com.obrorio.android.internal.GaidResolver;
import com.obrorio.android.internal.SystemInfo;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.UserAgentResolver;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.offersapi.OffersApi;
import com.obrorio.android.rewards.RewardEventConfig;
import com.obrorio.android.rewards.RewardsManager;
import com.obrorio.android.services.ExternalFileStorage;
import com.obrorio.android.services.InternalFileStorage;
import com.obrorio.android.services.Preferences;
import com.obrorio.android.services.Router;
import com.obrorio.android.services.UrlManager;
import com.obrorio.android.state.HeartBeat;
import com.obrorio.android.state.StateBasicConfig;
import com.obrorio.android.video.VideoAssetsManager;
import com.obrorio.android.video.VideoManager;
import com.obrorio.android.views.UiControllerBufferedDecorator;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point that owns every service instance; apart from setEventListener, getSdkVer and the sid
 * accessors, the public methods rely on initApp having run first.
 */
public class BaseObrorioManager {

    /**
     * Stays null until both resolvers in populateSystemInfo have finished; it is then built once
     * and handed to the URL manager and brain.
     */
    private SystemInfo systemInfo;
    Context context;
    Configuration configuration;

    /**
     * Starts from a RootConfig over DummyJson so that populateStateBasicConfig and the sid
     * accessors have a StateBasicConfig to work on before the first real config arrives.
     */
    RootConfig rootConfig = new RootConfig(new DummyJson());

    /**
     * Every use of the background thread goes through this accessor to the shared singleton.
     */
    ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    // this config contains full merged config for brain
    // called mergedConfig because all config changes are merged there to keep full state of config
    private IndexedJsonString mergedConfigString = null;

    // this stuff is processed in obrorio thread
    final Configuration.OnConfigChangeListener onConfigChanged = new Configuration.OnConfigChangeListener() {
        @Override
        public void onChange(ConfigJson mergedJson, JSONObject changes, JSONObject causedBy) {
            getObrorioThread().check();

            logger.d("on configuration update");

            // Starts as a full refresh; only the incremental patch path below clears it. For
            // example, the initial call passes null changes and causedBy, so the indexed string is
            // rebuilt and every section below is pushed.
            boolean isFullRefresh = true;
            if (configuration.hasAppConfig()) {
                try {
                    // A patch is applied only when an indexed string already exists and both
                    // change arguments are present; otherwise the whole string is regenerated from
                    // mergedJson.
                    if (mergedConfigString != null && changes != null && causedBy != null) {
                        logger.v("changes", changes);
                        mergedConfigString.applyChange(changes);
                        logger.v("mergedConfigString", mergedConfigString);
                        isFullRefresh = false;

                    } else {
                        logger.d("regenerate mergedConfigString");
                        mergedConfigString = mergedJson.toIndexedString();
                        logger.v("mergedConfigString", mergedConfigString);
                    }
                } catch (JSONException e) {
                    // Rethrown unchecked, so a malformed change escapes the listener instead of
                    // leaving a half-patched string in place.
                    throw new RuntimeException(e);
                }
            } else {
                // we got config without appConfig, it looks like we got some portion of config
                // with brainConfig for example or something else
            }

            // Built from the full merged JSON even on incremental changes; the is...Affected
            // checks below decide which consumers actually receive the new sections.
            RootConfig newRootConfig = new RootConfig(mergedJson);

            // Each block below follows the same rule: push on a full refresh, or when any section
            // that consumer depends on is touched by this change.
            if (isFullRefresh || newRootConfig.isLogConfigAffected(changes, causedBy)) {
                Logger.setRootConfig(newRootConfig.getLoggerConfig());
            }

            if (isFullRefresh || newRootConfig.isStateBasicConfigAffected(changes, causedBy) || newRootConfig.isStateCustomParamsConfigAffected(changes, causedBy) || newRootConfig.isStateExtendedApiConfigAffected(changes, causedBy)) {
                // The URL manager takes three sections together, so a change in any one of them
                // resends all three.
                urlManager.setConfig(
                        newRootConfig.getStateBasicConfig(),
                        newRootConfig.getStateCustomParamsConfig(),
                        newRootConfig.getStateExtendedApiConfig());
            }

            if (isFullRefresh || newRootConfig.isStateBasicConfigAffected(changes, causedBy) || newRootConfig.isComBusConfigAffected(changes, causedBy) || newRootConfig.isRootDownloaderConfigAffected(changes, causedBy)) {
                comBus.setConfig(
                        newRootConfig.getStateBasicConfig(),
                        newRootConfig.getComBusConfig(),
                        newRootConfig.getRootDownloaderConfig());
            }

            // check that we really have some brain config present
            if (configuration.hasAppConfig() && (isFullRefresh || newRootConfig.isBrainConfigAffected(changes, causedBy))) {
                // Guarded by hasAppConfig because mergedConfigString is only built in that branch;
                // the brain receives the serialized indexed string rather than the JSON object.
                brain.setConfig(newRootConfig.getBrainConfig(mergedConfigString.toString()), newRootConfig.getStateExtendedApiConfig());
            }

            if (isFullRefresh || newRootConfig.isAssetsConfigAffected(changes, causedBy) || newRootConfig.isRootDownloaderConfigAffected(changes, causedBy)) {
                // Assets get the assets section filtered to its "default" entries; getAssetsConfig
                // is told whether this is a full refresh.
                assetsManager.setConfig(newRootConfig.getAssetsConfig(isFullRefresh).toFilteredMap("default"), newRootConfig.getRootDownloaderConfig());
            }

            if (isFullRefresh || newRootConfig.isEventsConfigAffected(changes, causedBy)) {
                offersApi.setConfig(newRootConfig.getEventConfigs(flowFactory));
            }

            if (isFullRefresh || newRootConfig.isStateExtendedApiConfigAffected(changes, causedBy)) {
                heartBeat.setConfig(newRootConfig.getStateExtendedApiConfig());
            }

            if (isFullRefresh || newRootConfig.isEventsConfigAffected(changes, causedBy)) {
                // The rewards manager's config is the event config named "rewards", cast to its
                // specific type.
                rewardsManager.setRewardEventConfig((RewardEventConfig) newRootConfig.getEventConfig("rewards", flowFactory));
            }

            if (isFullRefresh || newRootConfig.isRootDownloaderConfigAffected(changes, causedBy)) {
                //Updating rewards downloader config
                rewardsManager.setDownloaderConfig(newRootConfig.getRootDownloaderConfig());
            }

            // Video downloads use fixed retry settings instead of the root downloader section:
            // coefficient 2.0, first delay 10 s, at most 2 retries, delay capped at 60 s, timeout
            // 30. So they are refreshed when the assets section changes.
            if (isFullRefresh || newRootConfig.isAssetsConfigAffected(changes, causedBy)) {
                //Updating video downloader config
                //Using hardcoded config here
                DownloaderConfig downloaderConfig = new DownloaderConfig(null);
                downloaderConfig.setRetryCoef(2.0);
                downloaderConfig.setRetryInitialDelaySecs(10.0);
                downloaderConfig.setRetryMaxCount(2);
                downloaderConfig.setRetryMaxDelaySecs(60);
                downloaderConfig.setTimeout(30);

                videoAssetsManager.setConfig(newRootConfig.getAssetsConfig(isFullRefresh), downloaderConfig);
            }

            if (isFullRefresh || newRootConfig.isVideoManagerConfigAffected(changes, causedBy)) {
                videoManager.setConfig(newRootConfig.getVideoManagerConfig(flowFactory));
            }

            if (isFullRefresh || newRootConfig.isEventsConfigAffected(changes, causedBy)) {
                // Removal goes through the iterator, which lets a LinkedList drop collected
                // entries during the walk without a ConcurrentModificationException.
                for (Iterator<WeakReference<Event>> it = events.iterator(); it.hasNext(); ) {
                    WeakReference<Event> wre = it.next();
                    Event e = wre.get();
                    if (e != null) {
                        // Each live event looks up its own config by full name and is invalidated
                        // so the new settings take effect.
                        e.setConfig(newRootConfig.getEventConfig(e.getFullName(), flowFactory));
                        e.invalidate();
                    } else {
                        logger.d("GC for event");
                        it.remove();
                    }
                }
            }

            // Swapped last and under the same lock as the sid accessors and
            // populateStateBasicConfig, so those never see a partially replaced reference.
            synchronized (BaseObrorioManager.this) {
                rootConfig = newRootConfig;
            }
        }
    };

    /**
     * Weak references so that registering an event here does not keep it alive after the app drops
     * its ObrorioEvent.
     */
    private LinkedList<WeakReference<Event>> events = new LinkedList<WeakReference<Event>>();

    /**
     * Called from the runnable that createEvent posts, after the event is initialized, so only
     * initialized events receive config re-pushes.
     */
    private void registerEvent(Event e) {
        getObrorioThread().check();
        events.add(new WeakReference<Event>(e));
    }

    /**
     * Chains the two asynchronous resolvers: advertising ID first, then user agent; only after
     * both have completed is SystemInfo built and onResolved run.
     */
    private void populateSystemInfo(final Runnable onResolved) {

        final UserAgentResolver uaResolver = new UserAgentResolver(context);
        final GaidResolver gaidResolver = new GaidResolver(context);

        gaidResolver.resolve(new Runnable() {
            @Override
            public void run() {
                uaResolver.resolve(new Runnable() {
                    @Override
                    public void run() {
                        BaseObrorioManager.this.systemInfo = new SystemInfo(
                                context,
                                uaResolver.getUserAgent(),
                                gaidResolver,
                                getSdkVer()
                        );
                        onResolved.run();
                    }
                });
            }
        });
    }

    /**
     * The sid is the SHA-1 of a SecureRandom long followed by a 14-digit yyyyMMddHHmmss timestamp
     * in the default locale, so two sids made in the same second still differ by the random part.
     */
    private String generateSid() {
        // Generating from date/time seeded with random
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String currentDateandTime = sdf.format(new Date());
        String sid = Utils.toSHA1(
                Long.toString(new SecureRandom().nextLong()) +
                        currentDateandTime
        );
        return sid;
    }


    // not called in obrorio thread, should be synced
    private synchronized void populateStateBasicConfig(String appId, String sid) {
        StateBasicConfig basicConfig = rootConfig.getStateBasicConfig();
        basicConfig.setAppId(appId);

        if (sid == null) {
            if ("".equals(basicConfig.getSid())) {
                // need to generate and save sid;
                String newSid = generateSid();
                basicConfig.setSid(newSid);
                logger.d("Generated new sid: " + newSid);
            }
        } else {
            basicConfig.setSid(sid);
        }

        logger.v("sid", basicConfig.getSid());

    }

    /**
     * Reported in the init logs and passed into SystemInfo.
     */
    private static String SDK_VERSION = "android.3.2015130";

    public String getSdkVer() {
        return SDK_VERSION;
    }

    /**
     * Passes a null sid, so the stored sid is kept or, if empty, generated.
     */
    public void initApp(Context context, String appId) {
        initApp(context, appId, null);
    }

    /**
     * Once set, further initApp calls only log an error; the flag stays set even if the first call
     * failed partway.
     */
    private boolean initAppCalled = false;
    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    private InternalFileStorage internalFileStorage;
    private ExternalFileStorage externalFileStorage;
    private Router router;
    private Preferences preferences;
    private UrlManager urlManager;
    private FlowFactory flowFactory;
    private OffersApi offersApi;
    private BaseUiController uiController;
    private AssetsManager assetsManager;
    private Brain brain;
    private ComBus comBus;
    private FlowRunnerImpl flowRunner;
    private RewardsManager rewardsManager;
    private VideoAssetsManager videoAssetsManager;
    private VideoManager videoManager;
    private HeartBeat heartBeat;

    public void initApp(Context context, String appId, String sid) {
        try {
            logger.d("initApp");
            logger.v("sdkver", getSdkVer());
            logger.v("appId", appId);
            logger.v("sid", sid);

            if (initAppCalled) {
                logger.e("initApp() has been already called, ignore");
                return;
            }

            initAppCalled = true;

            // Construction order matters: each service is created after the ones its constructor
            // takes, e.g. the video assets manager after the URL manager and external storage.
            this.context = context;
            this.router = new Router();
            this.urlManager = new UrlManager();
            this.internalFileStorage = new InternalFileStorage(context);
            this.externalFileStorage = new ExternalFileStorage(context);
            this.videoAssetsManager = new VideoAssetsManager(urlManager, externalFileStorage, externalFileStorage.getPartialsTmpDir());
            this.videoManager = new VideoManager(context, videoAssetsManager);
            this.flowFactory = new FlowFactory(context, this.urlManager, this.videoManager);

            // The URL manager asks for loaded video offer ids at query time through this callback,
            // which reads the video manager's current set.
            this.urlManager.setVideoDataProvider(new UrlManager.VideoDataProvider() {
                @Override
                public Set<String> getLoadedVideoOfferIds() {
                    return videoManager.getLoadedVideoOfferIds();
                }
            });

            this.assetsManager = new AssetsManager(urlManager, internalFileStorage);
            this.offersApi = new OffersApi(assetsManager);

            this.uiController = new BaseUiController(videoManager);

            this.configuration = new Configuration(router, assetsManager, internalFileStorage);
            this.brain = new Brain(context, assetsManager);
            this.flowRunner = new FlowRunnerImpl(uiController);
            // The rewards manager receives the listener decorator rather than an app listener, so
            // a listener set later still reaches it.
            this.rewardsManager = new RewardsManager(router, uiController, urlManager, brain, flowRunner, eventListener);
            this.preferences = new Preferences(context);
            this.heartBeat = new HeartBeat(preferences, context);

            this.comBus = new ComBus();
            // Messages from the communication bus are routed through the router.
            this.comBus.addMessageListener(this.router);

            // Subscribing before the manual onChange call means later merges reach the listener;
            // the manual call with null changes forces the first full push.
            this.configuration.subscribeOnChangeListener(onConfigChanged);

            onConfigChanged.onChange(configuration.getMergedConfig(), null, null);

            // The brain can feed partial config back into the merged configuration and can name
            // events whose state is now stale; those are invalidated by full name, and dead
            // references are pruned as in onChange.
            this.brain.setBrainUpdatedListener(new Brain.BrainUpdatedListener() {
                @Override
                public void onUpdated(JSONObject newConfig, List<String> eventsToDirty) {
                    if (newConfig != null) {
                        configuration.mergePartialChanges(newConfig);
                    }

                    if (eventsToDirty != null && !eventsToDirty.isEmpty()) {
                        for (Iterator<WeakReference<Event>> it = events.iterator(); it.hasNext(); ) {
                            WeakReference<Event> wre = it.next();
                            Event e = wre.get();
                            if (e != null) {
                                String name = e.getFullName();
                                if (eventsToDirty.contains(name)) {
                                    e.invalidate();
                                }
                            } else {
                                logger.d("GC for event");
                                it.remove();
                            }
                        }
                    }
                }
            });

            // Runs after the first config push, so the sid is written into the StateBasicConfig of
            // the RootConfig built from the real config.
            populateStateBasicConfig(appId, sid);

            // The obrorio thread starts, and the UI controller is attached, only after system
            // info is known and handed to the URL manager and brain.
            populateSystemInfo(new Runnable() {
                @Override
                public void run() {
                    // Only the completion callback installs system info, which is why the thread
                    // start and UI attachment wait here.
                    urlManager.setSystemInfo(systemInfo);
                    brain.setSystemInfo(systemInfo);
                    UiControllerBufferedDecorator.getInstance().setDecorated(uiController);
                    getObrorioThread().start();
                }
            });

        } catch (Throwable t) {
            // Every failure is logged and swallowed, so initApp never throws to the caller.
            logger.e(t);
        }

    }

    /**
     * Synchronized with the rootConfig swap in onChange, so the sid is read from and written to
     * whichever RootConfig is current.
     */
    public synchronized void setSid(String sid) {
        rootConfig.getStateBasicConfig().setSid(sid);
    }

    public synchronized String getSid() {
        return rootConfig.getStateBasicConfig().getSid();
    }

    public void setRewardsListener(RewardsManager.RewardsListener rewardIssuedListener) {
        // Guards against use before initApp by logging instead of setting.
        if (rewardsManager != null)
            rewardsManager.setRewardsListener(rewardIssuedListener);
        else
            logger.e("cannot set rewardsListener, call initApp() first");
    }


    /**
     * True if there are some rewards ready to be shown;
     * False otherwise;
     */
    public boolean hasRewards() {
        // Delegates to the rewards manager created in initApp.
        return rewardsManager.hasRewards();
    }

    public void showRewards() {
        rewardsManager.showRewards();
    }

    /**
     * Stops the background thread; with removeData, both internal and external storage are also
     * cleaned, which needs the instances created by initApp.
     */
    public void shutdown(boolean removeData) {
        getObrorioThread().stop();
        if(removeData)
        {
            internalFileStorage.clean();
            externalFileStorage.clean();
        }
    }

    /**
     * Forwards event callbacks to an optional app listener; with none set, shouldOpen answers true
     * and the other callbacks do nothing. Methods are synchronized so swapping the listener and
     * dispatching to it do not interleave.
     */
    private static class EventListenerDecorator implements Event.EventListener {
        private Event.EventListener listener;

        public synchronized void setDecoratedListener(Event.EventListener listener) {
            this.listener = listener;
        }

        @Override
        public synchronized boolean shouldOpen(String eventName) {
            if (listener != null)
                return listener.shouldOpen(eventName);

            return true;
        }

        @Override
        public synchronized void onClosed(String eventName) {
            if (listener != null)
                listener.onClosed(eventName);
        }

        @Override
        public synchronized void onUnavailable(String eventName) {
            if (listener != null)
                listener.onUnavailable(eventName);
        }
    }

    /**
     * One shared instance is given to the rewards manager and to every Event, so setEventListener
     * applies to all of them, including those created earlier.
     */
    private EventListenerDecorator eventListener = new EventListenerDecorator();

    public void setEventListener(Event.EventListener listener) {
        this.eventListener.setDecoratedListener(listener);
    }

    /**
     * Returns at once. init runs later on the obrorio thread and uses the event config current at
     * that time. info must not be null, since its entries are logged here.
     */
    public ObrorioEvent createEvent(final String eventName, final Map<String, Object> info) {

        // Logs each info entry, which needs a non-null map.
        logger.d("create event");
        for (Map.Entry<String, Object> entry : info.entrySet()) {
            logger.v("info[" + entry.getKey() + "]", entry.getValue());
        }

        // Constructed synchronously so the wrapper can be returned immediately while
        // initialization is queued.
        final Event e = new Event(eventName, eventListener);
        getObrorioThread().post(new Runnable() {
            @Override
            public void run() {

                // The event config is looked up by name from whichever rootConfig is current when
                // the runnable runs on the obrorio thread.
                e.init(info,
                        brain,
                        urlManager,
                        flowRunner,
                        rootConfig.getEventConfig(eventName, flowFactory),
                        rewardsManager
                );

                registerEvent(e);

            }
        });

        // The returned ObrorioEvent wraps an Event whose init may not have run yet.
        return new ObrorioEvent(e);
    }



}
