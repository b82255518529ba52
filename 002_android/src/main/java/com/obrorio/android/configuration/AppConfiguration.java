/*
 * Wraps the app configuration held in the inherited `storage` and builds typed child
 * configurations from its sections on demand. Each child is cached in a field on its first call,
 * so later calls return the same object. Most of the static `has…Changed` predicates report
 * whether either of two JSON objects holds the top-level key that a child reads, and the rest
 * delegate to the child class. Events are read from the "events" section one name at a time and
 * cached in `eventCache`. The collection methods walk events, then flows, then subflows or
 * ad-network configs, to gather what the players need. `loadAssets` joins the "assets" section
 * with URL settings taken from "urls" and "offers_api".
 */
package com.obrorio.android.configuration;

import com.obrorio.android.adcolony.AdColonyZoneConfig;
import com.obrorio.android.asset.AssetEntry;
import com.obrorio.android.asset.AssetMap;
import com.obrorio.android.download.DownloadConfig;
import com.obrorio.android.event.EventConfig;
import com.obrorio.android.flow.ContainerConfig;
import com.obrorio.android.flow.FlowFactory;
import com.obrorio.android.hyprmx.RewardConfig;
import com.obrorio.android.localization.LocalizedStrings;
import com.obrorio.android.logging.LogLevelConfig;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.messaging.SessionConfig;
import com.obrorio.android.user.IdentityConfig;
import com.obrorio.android.user.PreferenceConfig;
import com.obrorio.android.user.UserProfile;
import com.obrorio.android.reward.CompletionIdStore;
import com.obrorio.android.video.OfferConfig;
import com.obrorio.android.webbridge.FlowConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppConfiguration extends BaseConfiguration {

    //Child configurations
    private IdentityConfig deviceConfig;
    private PreferenceConfig customParams;
    private UserProfile sessionConfig;
    private SessionConfig combusConfig;
    private LocalizedStrings localization;
    private AssetMap assets;
    private DownloadConfig downloadConfig;
    private LogLevelConfig loggingConfig;
    private FlowConfig storage2;
    /**
     * Cache of event configs keyed by event name, filled only by getEvent; the value for "rewards"
     * is a CompletionIdStore and every other value is a plain EventConfig.
     */
    private HashMap eventCache = new HashMap();
    /**
     * Logger bound to this instance, used when event parsing fails and when a flow has no config.
     */
    private Logger log = Logger.getRoot().forObject(this);
    private static final JSONObject defaults = new JSONObject();

    static {
        try {
            defaults.put("events", new JSONObject());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the raw config is stored here; no child is built until its getter is first called.
     */
    public AppConfiguration(JsonInterface config) {
        super(config);
    }

    public static boolean isLoggingChanged(JSONObject config1, JSONObject config2) {
        return LogLevelConfig.hasLogLevel(config1, config2);
    }

    /**
     * Returns true unconditionally, so any caller that checks it always refreshes.
     */
    public static boolean shouldRefresh() {
        return true;
    }

    public final LogLevelConfig getLoggingConfig() {
        // Built from the whole storage rather than from a sub-section, so LogLevelConfig picks out
        // its own keys.
        if(loggingConfig == null) {
            loggingConfig = new LogLevelConfig(storage);
        }
        return loggingConfig;
    }

    public static boolean isDeviceConfigChanged(JSONObject config1, JSONObject config2) {
        return IdentityConfig.hasIdentity(config1, config2);
    }

    public final IdentityConfig getDeviceConfig() {
        if(deviceConfig == null) {
            deviceConfig = new IdentityConfig(storage);
        }
        return deviceConfig;
    }

    public static boolean hasCustomParamsChanged(JSONObject config1, JSONObject config2) {
        // Only presence is tested, not the value, so two identical "custom_params" sections still
        // count as a change; false only when neither object has the key.
        return config1.has("custom_params") || config2.has("custom_params");
    }

    public final PreferenceConfig getCustomParams() {
        if(customParams == null) {
            // "{}" is the fallback passed for a missing section, so the PreferenceConfig is
            // created even when the config has no custom params.
            customParams = new PreferenceConfig(storage.getSection("custom_params", "{}"));
        }
        return customParams;
    }

    public static boolean isSessionConfigChanged(JSONObject config1, JSONObject config2) {
        return UserProfile.hasProfileKey(config1, config2);
    }

    public final UserProfile getUserProfile() {
        // The field is named sessionConfig but holds the UserProfile, which is built from the
        // whole storage.
        if(sessionConfig == null) {
            sessionConfig = new UserProfile(storage);
        }
        return sessionConfig;
    }

    public static boolean hasCombusConfigChanged(JSONObject config1, JSONObject config2) {
        return config1.has("combus_config") || config2.has("combus_config");
    }

    public final SessionConfig getCombusConfig() {
        if(combusConfig == null) {
            combusConfig = new SessionConfig(storage.getSection("combus_config", "{}"));
        }
        return combusConfig;
    }

    public static boolean hasLocalizationChanged(JSONObject config1, JSONObject config2) {
        return config1.has("localization") || config2.has("localization");
    }

    public final LocalizedStrings getLocalization() {
        if(localization == null) {
            localization = new LocalizedStrings(storage.getSection("localization", "{}"));
        }
        return localization;
    }

    public static boolean hasAssetsChanged(JSONObject config1, JSONObject config2) {
        // All three keys count because loadAssets reads "assets", "urls" and "offers_api".
        return config1.has("assets") || config1.has("urls") || config1.has("offers_api") || config2.has("assets") || config2.has("urls") || config2.has("offers_api");
    }

    public final AssetMap loadAssets(boolean addUrls) {
        // The addUrls flag matters only on the first call: once `assets` is cached it is returned
        // as is, so calling loadAssets(false) and then loadAssets(true) attaches no URL settings.
        if(assets == null) {
            assets = new AssetMap(storage.getSection("assets", "{}"));
            if(addUrls) {
                // Each scope's toString() is used both as the key under "urls" and as the asset
                // name, and the scopes are handled in this fixed order.
                for (ConfigManager.ConfigScope scope : new ConfigManager.ConfigScope[]{ConfigManager.ConfigScope.APP_CONFIG, ConfigManager.ConfigScope.DEFAULT_CONFIG, ConfigManager.ConfigScope.USER_CONFIG}) {
                    JsonInterface urlConfigJson;
                    // A scope with no entry under "urls" is skipped and gets no asset entry.
                    if ((urlConfigJson = storage.getSection("urls", "{}").getSection(scope.toString(), null)) != null) {
                        UrlConfiguration urlConfig = new UrlConfiguration(urlConfigJson);
                        // The TTL comes from a top-level key named by the scope and stays null
                        // when that key is absent.
                        Integer ttl = storage.getInteger(scope.getTtlKey(), null);
                        AssetEntry assetEntry;
                        // When the asset map has no entry for the scope, an empty AssetEntry is
                        // stored and then fetched back, so the URL config and TTL are set on the
                        // instance the map holds.
                        if ((assetEntry = assets.getAsset(scope.toString())) == null) {
                            assets.putAsset(scope.toString(), new AssetEntry(null));
                            assetEntry = assets.getAsset(scope.toString());
                        }

                        assetEntry.setUrlConfig(urlConfig);
                        assetEntry.setTtl(ttl);
                    }
                }

                //offers api
                JsonInterface urlConfigJson = storage.getSection("urls", "{}").getSection("offers_api", null);
                JsonInterface offersApiConfig = storage.getSection("offers_api", null);
                // The offers_api asset is added only when both "urls.offers_api" and the top-level
                // "offers_api" section exist; if either is missing, no entry is created.
                if(urlConfigJson != null && offersApiConfig != null) {
                    UrlConfiguration urlConfig = new UrlConfiguration(urlConfigJson);
                    Integer ttl = offersApiConfig.getInteger("ttl", null);
                    // This local variable shadows the field, so the offers download settings never
                    // reach getDownloadConfig.
                    DownloadConfig downloadConfig = new DownloadConfig(offersApiConfig.getSection("download", "{}"));

                    AssetEntry assetEntry;
                    if ((assetEntry = assets.getAsset("offers_api")) == null) {
                        assets.putAsset("offers_api", new AssetEntry(null));
                        assetEntry = assets.getAsset("offers_api");
                    }

                    assetEntry.setTtl(ttl);
                    assetEntry.setUrlConfig(urlConfig);
                    assetEntry.setDownloadConfig(downloadConfig);
                }
            }
        }
        return this.assets;
    }

    public static boolean hasDownloadChanged(JSONObject config1, JSONObject config2) {
        return config1.has("download") || config2.has("download");
    }

    public final DownloadConfig getDownloadConfig() {
        if(downloadConfig == null) {
            downloadConfig = new DownloadConfig(storage.getSection("download", "{}"));
        }
        return downloadConfig;
    }

    public final FlowConfig openStorage(String key) {
        // The FlowConfig is created from the key of the first call only; later calls return it
        // whatever key they pass.
        if(storage2 == null) {
            storage2 = new FlowConfig(key);
        }
        return storage2;
    }

    @Override
    public final JSONObject toJsonObject() {
        return null;
    }

    public final EventConfig getEvent(String name, FlowFactory flowFactory) {
        EventConfig eventConfig;
        // A cache hit returns the earlier instance, which keeps the FlowFactory it was first built
        // with; `name` must be non-null because of the equals call below.
        if((eventConfig = (EventConfig)eventCache.get(name)) == null) {
            if(name.equals("rewards")) {
                // An event missing from the config still gets a config, built from the "{}"
                // fallback.
                eventConfig = new CompletionIdStore(storage.getSection("events", "{}").getSection(name, "{}"), flowFactory);
            }
            else {
                eventConfig = new EventConfig(storage.getSection("events", "{}").getSection(name, "{}"), flowFactory);
            }
            eventCache.put(name, eventConfig);
        }

        return eventConfig;
    }

    public static boolean hasEventsChanged(JSONObject config1, JSONObject config2) {
        return config1.has("events") || config2.has("events");
    }

    public final boolean hasEvent(JSONObject config, String eventName) {
        boolean found = false;
        JSONObject eventsConfig = null;

        try{
            // Returns false when config is null or has no "events"; a JSONException is logged and
            // also gives false.
            if(config != null && config.has("events")) {
                eventsConfig = (JSONObject)config.get("events");
                found = eventsConfig.has(eventName);
            }
        }catch(JSONException e) {
            log.error(e.getMessage());
            log.logException(e);
        }

        return found;
    }

    public final boolean isEventsChanged(JSONObject config1, JSONObject config2) {
        return hasEventsChanged(config1, config2);
    }

    public final Set getEventNames() {
        // Each key is an event name that getEvent accepts.
        return this.storage.getSection("events", "{}").keys();
    }

    public final HashMap getAllEvents(FlowFactory flowFactory) {
        Set eventNames = this.getEventNames();
        HashMap configs = new HashMap();

        String eventName;
        // The update clause runs after next() has set eventName, so every name is paired with its
        // cached or new EventConfig.
        for(Iterator eventIter = eventNames.iterator(); eventIter.hasNext(); configs.put(eventName, this.getEvent(eventName, flowFactory))) {
            eventName = (String)eventIter.next();
        }

        return configs;
    }

    public final Set getVideoManagerConfigs(FlowFactory flowFactory) {
        // A HashSet drops duplicates as judged by OfferConfig's equals and hashCode.
        Set videoConfigs = new HashSet();
        HashMap configs = this.getAllEvents(flowFactory);

        Iterator eventIter = configs.values().iterator();
        while(eventIter.hasNext()) {
            EventConfig eventConfig = (EventConfig)eventIter.next();
            for(String flowId : (Set<String>)eventConfig.getFlowIds()) {
                ContainerConfig flowConfig = eventConfig.getFlow(flowId);
                // A flow id with no config is skipped after a debug log, so the other flows are
                // still collected.
                if(flowConfig == null) {
                    log.debug("flowConfig was null - getVideoManagerConfig");
                    continue;
                }

                // each subflow of a flow may carry its own video configuration
                JsonInterface subflows = flowConfig.storage.getSection("subflows", null);
                // A flow with no "subflows" section gives an empty id set and adds nothing.
                Set subflowIds = subflows == null ? new HashSet() : subflows.keys();
                for(Iterator subflowIter = subflowIds.iterator(); subflowIter.hasNext();) {
                    String subflowId = (String)subflowIter.next();
                    OfferConfig videoConfig = flowConfig.getSubflow(subflowId);
                    // Subflow ids come from the raw keys, so getSubflow can return null for an id,
                    // and such ids are skipped.
                    if(videoConfig != null) {
                        videoConfigs.add(videoConfig);
                    }
                }
            }
        }

        return videoConfigs;
    }

    public final boolean isVideoConfigChanged(JSONObject config1, JSONObject config2) {
        // Video settings live inside events, so a change in "events" is treated as a video change.
        return hasEventsChanged(config1, config2);
    }

    public final boolean isOffersChanged(JSONObject config1, JSONObject config2) {
        // Offers are read from the same event flows, so this reuses the events check.
        return hasEventsChanged(config1, config2);
    }

    /**
     * Results are keyed by the flow's vic, which the flow fires with. If two flows share a vic, one
     * overwrites the other, and which one wins depends on HashMap iteration order.
     */
    public final Map getAdColonyConfigs(FlowFactory flowFactory) {
        // Only flows whose AdColony config is non-null add an entry.
        HashMap configs = new HashMap();
        HashMap events = this.getAllEvents(flowFactory);

        Iterator eventIter = events.values().iterator();
        while(eventIter.hasNext()) {
            EventConfig eventConfig = (EventConfig)eventIter.next();
            for(String flowId : (Set<String>)eventConfig.getFlowIds()) {
                ContainerConfig flowConfig = eventConfig.getFlow(flowId);
                if(flowConfig == null) {
                    log.debug("flowConfig was null - getAdColonyConfig");
                    continue;
                }

                // Flows with no AdColony zone are left out, not mapped to null.
                AdColonyZoneConfig adConfig = flowConfig.getAdColonyConfig();
                if(adConfig != null) {
                    configs.put(flowConfig.getVic(), adConfig);
                }
            }
        }

        return configs;
    }

    /**
     * Keyed by vic as in getAdColonyConfigs, with the same overwrite behaviour for shared vics.
     */
    public final Map getHyprMXConfigs(FlowFactory flowFactory) {
        HashMap configs = new HashMap();
        HashMap events = this.getAllEvents(flowFactory);

        Iterator eventIter = events.values().iterator();
        while(eventIter.hasNext()) {
            EventConfig eventConfig = (EventConfig)eventIter.next();
            for(String flowId : (Set<String>)eventConfig.getFlowIds()) {
                ContainerConfig flowConfig = eventConfig.getFlow(flowId);
                if(flowConfig == null) {
                    log.debug("flowConfig was null - getHyprMXConfig");
                    continue;
                }

                RewardConfig hmxConfig = flowConfig.getHyprMxConfig();
                // Flows with no HyprMX config are left out, as in the AdColony walk.
                if(hmxConfig != null) {
                    configs.put(flowConfig.getVic(), hmxConfig);
                }
            }
        }

        return configs;
    }
}
