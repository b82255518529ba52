/*
 * Wraps the root configuration node and hands out typed sub-configurations, each built lazily from
 * one key of that node on first request and then cached in a field, so later calls return the same
 * object. Most getters are paired with an is...Affected check that tests whether a change set or
 * its cause mentions the keys that sub-configuration reads, so callers can tell which parts to
 * rebuild. The assets getter can also fold the "urls" entries and the "offers_api" section into
 * asset entries named after each scope or "offers_api". Event configurations are cached per name
 * and reused when listing all events or collecting offer video data from their flows.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.assets.AssetConfig;
import com.obrorio.android.assets.AssetsConfig;
import com.obrorio.android.brain.BrainConfig;
import com.obrorio.android.combus.ComBusConfig;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.events.EventConfig;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowFactory;
import com.obrorio.android.logger.LoggerConfig;
import com.obrorio.android.rewards.RewardEventConfig;
import com.obrorio.android.state.StateBasicConfig;
import com.obrorio.android.state.StateCustomParamsConfig;
import com.obrorio.android.state.StateExtendedParamsConfig;
import com.obrorio.android.video.OfferVideoDataConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RootConfig extends ComponentConfig {
	private LoggerConfig loggerConfig;
	private StateBasicConfig stateBasicConfig;
	private StateCustomParamsConfig stateCustomParamsConfig;
	private StateExtendedParamsConfig stateExtendedParamsConfig;
	private ComBusConfig comBusConfig;
	private BrainConfig brainConfig;
	private AssetsConfig assetsConfig;
	private DownloaderConfig assetsDefaultDownloaderConfig;
	private DownloaderConfig rootDownloaderConfig;
	/**
	 * Cache of event configurations by full event name, filled by getEventConfig; nothing in this
	 * class removes entries.
	 */
	private HashMap<String, EventConfig> eventConfigs = new HashMap<String, EventConfig>();
	
	public RootConfig(JsonInterface node) {
		super(node);
	}
	
	public boolean isLogConfigAffected(JSONObject changes, JSONObject causedBy) {
		return LoggerConfig.isAffected(changes, causedBy);
	}
	
	public LoggerConfig getLoggerConfig() {
		if (loggerConfig == null) {
			loggerConfig = new LoggerConfig(node);
		}
		return loggerConfig;
	}

	public boolean isStateBasicConfigAffected(JSONObject changes, JSONObject causedBy) {
		return StateBasicConfig.isAffected(changes, causedBy);
	}

	public StateBasicConfig getStateBasicConfig() {
		if (stateBasicConfig == null) {
			stateBasicConfig = new StateBasicConfig(node);
		}
		return stateBasicConfig;
	}

	public boolean isStateCustomParamsConfigAffected(JSONObject changes, JSONObject causedBy) {
		// Only the "custom_params" key feeds this sub-configuration, so its presence in either
		// object counts as a change.
		return changes.has("custom_params") || causedBy.has("custom_params");
	}

	public StateCustomParamsConfig getStateCustomParamsConfig() {
		if (stateCustomParamsConfig == null) {
			// A missing "custom_params" key falls back to the "{}" default rather than handing a
			// null node to the constructor.
			stateCustomParamsConfig = new StateCustomParamsConfig(node.getJson("custom_params", "{}"));
		}
		return stateCustomParamsConfig;
	}

	public boolean isStateExtendedApiConfigAffected(JSONObject changes, JSONObject causedBy) {
		return StateExtendedParamsConfig.isAffected(changes, causedBy);
	}

	public StateExtendedParamsConfig getStateExtendedApiConfig() {
		if (stateExtendedParamsConfig == null) {
			stateExtendedParamsConfig = new StateExtendedParamsConfig(node);
		}
		return stateExtendedParamsConfig;
	}
	
	public boolean isComBusConfigAffected(JSONObject changes, JSONObject causedBy) {
		return changes.has("combus_config") || causedBy.has("combus_config");
	}
	
	public ComBusConfig getComBusConfig() {
		if (comBusConfig == null) {
			comBusConfig = new ComBusConfig(node.getJson("combus_config", "{}"));
		}
		return comBusConfig;
	}
	
	public boolean isBrainConfigAffected(JSONObject changes, JSONObject causedBy) {
		// Always reports a change, so callers using this check rebuild the brain configuration on
		// every update.
		return true;
	}
	
	/**
	 * The argument is used only on the first call; once a config is cached, later strings are
	 * ignored.
	 */
	public BrainConfig getBrainConfig(String jsonEncodedMergedConfig) {
		if (brainConfig == null) {
			brainConfig = new BrainConfig(jsonEncodedMergedConfig);
		}
		return brainConfig;
	}
	
	public boolean isAssetsConfigAffected(JSONObject changes, JSONObject causedBy) {
		// Assets depend on "urls" and "offers_api" as well as "assets" because getAssetsConfig
		// copies those into asset entries.
		return changes.has("assets") || changes.has("urls") || changes.has("offers_api") ||
				causedBy.has("assets") || causedBy.has("urls") || causedBy.has("offers_api");
	}
	
	/**
	 * The flag matters only on the first call; once assetsConfig is cached, it is returned
	 * unchanged whatever regenerateFromUrls is.
	 */
	public AssetsConfig getAssetsConfig(boolean regenerateFromUrls) {
		if (assetsConfig == null) {
			assetsConfig = new AssetsConfig(node.getJson("assets", "{}"));
			
			if (regenerateFromUrls) {
				//copy urls to assets config
				
				//init urls
				for (Configuration.Scope scope : new Configuration.Scope[]{Configuration.Scope.APP_CONFIG,
						Configuration.Scope.DEFAULT_CONFIG, Configuration.Scope.USER_CONFIG}) {
					// Each scope's URL sits under urls.<scope name>; a scope without one is
					// skipped and its asset entry is left as it is.
					JsonInterface urlNode = node.getJson("urls", "{}").getJson(scope.toString(), null);
					if (urlNode != null) {
						UrlConfig urlToCopy = new UrlConfig(urlNode);
						// The TTL comes from the scope's own root-level key and is null when
						// absent; it is passed to setTtlSecs either way.
						Integer ttl = node.getInteger(scope.getTtlKey(), null);
						AssetConfig oldConfig = assetsConfig.getAssetConfig(scope.toString());
						// A scope missing from "assets" first gets an empty entry, so the URL and
						// TTL always land on an entry of that name.
						if (oldConfig == null) {
							assetsConfig.updateAsset(scope.toString(), new AssetConfig(null));
							oldConfig = assetsConfig.getAssetConfig(scope.toString());
						}
						oldConfig.updateUrl(urlToCopy);
						oldConfig.setTtlSecs(ttl);
					}
				}
				
				//init offers_api
				JsonInterface offersApiUrlNode = node.getJson("urls", "{}").getJson("offers_api", null);
				JsonInterface offersApiNode = node.getJson("offers_api", null);
				// offers_api is merged only when both urls.offers_api and the top-level offers_api
				// section exist; either one alone leaves the assets untouched.
				if (offersApiUrlNode != null && offersApiNode != null) {
					UrlConfig urlToCopy = new UrlConfig(offersApiUrlNode);
					Integer ttl = offersApiNode.getInteger("ttl", null);
					// The "download" subtree of the offers_api section becomes that asset's
					// downloader settings.
					DownloaderConfig downloaderConfig = new DownloaderConfig(offersApiNode.getJson("download", "{}"));
					AssetConfig oldConfig = assetsConfig.getAssetConfig("offers_api");
					if (oldConfig == null) {
						assetsConfig.updateAsset("offers_api", new AssetConfig(null));
						oldConfig = assetsConfig.getAssetConfig("offers_api");	
					}
					oldConfig.setTtlSecs(ttl);
					oldConfig.updateUrl(urlToCopy);
					oldConfig.updateDownloaderConfig(downloaderConfig);
				}
			}
		}
		return assetsConfig;
	}
	
	public boolean isRootDownloaderConfigAffected(JSONObject changes, JSONObject causedBy) {
		return changes.has("download") || causedBy.has("download");
	}
	
	public DownloaderConfig getRootDownloaderConfig() {
		if (rootDownloaderConfig == null) {
			rootDownloaderConfig = new DownloaderConfig(node.getJson("download", "{}"));
		}
		return rootDownloaderConfig;
	}

	/**
	 * Checks the cache first; on a miss it builds from events.<fullName>, which defaults to an
	 * empty object, so an unknown name still yields and caches an empty config. Only the name
	 * "rewards" gets a RewardEventConfig.
	 */
	public EventConfig getEventConfig(String fullName, FlowFactory factory) {
		EventConfig ret = eventConfigs.get(fullName);
		if (ret == null) {
			if (fullName.equals("rewards")) {
				ret = new RewardEventConfig(node.getJson("events", "{}").getJson(fullName, "{}"), factory);
			}
			else {
				ret = new EventConfig(node.getJson("events", "{}").getJson(fullName, "{}"), factory);
			}
			eventConfigs.put(fullName, ret);
		}
		return ret;
	}
	
	private static final JSONObject eventsFilter = new JSONObject();
	static {
		try {
			eventsFilter.put("events", new JSONObject());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	

	public boolean isEventsConfigAffected(JSONObject changes, JSONObject causedBy) {
		return changes.has("events") || causedBy.has("events");
	}
	
	/**
	 * Returns a new map on each call, but its values come from the shared cache, so repeated calls
	 * hand out the same EventConfig instances; cached names no longer listed under "events" are
	 * left out.
	 */
	public HashMap<String, EventConfig> getEventConfigs(FlowFactory factory) {
		Set<String> eventNames = node.getJson("events", "{}").getKeys();
		HashMap<String, EventConfig> eventConfigs = new HashMap<String, EventConfig>();
		for (String name : eventNames) {
			eventConfigs.put(name, getEventConfig(name, factory));
		}
		return eventConfigs;
	}

	@Override
	public JSONObject getPaths() {
		return null;
	}

	/**
	 * Video data is derived entirely from event flows, so it is affected exactly when the events
	 * are.
	 */
	public boolean isVideoManagerConfigAffected(JSONObject changes, JSONObject causedBy) {
		return isEventsConfigAffected(changes, causedBy);
	}

	/**
	 * Walks every event, each of its flows and each subflow oid, collecting the non-null offer
	 * video data; the HashSet drops duplicates as judged by OfferVideoDataConfig's equals.
	 */
	public Set<OfferVideoDataConfig> getVideoManagerConfig(FlowFactory factory) {
		Set<OfferVideoDataConfig> ret = new HashSet<OfferVideoDataConfig>();
		HashMap<String, EventConfig> eventConfigs = getEventConfigs(factory);
		for (EventConfig eventConfig : eventConfigs.values()) {
			for (String flowName : eventConfig.getFlowNames()) {
				FlowConfig flowConfig = eventConfig.getFlowConfig(flowName);
				for (String oid : flowConfig.getSubflowOids()) {
					OfferVideoDataConfig meta = flowConfig.getSubflowOfferVideoDataConfig(oid);
					if (meta != null) {
						ret.add(meta);
					}
				}
			}
		}
		return ret;
	}
}
