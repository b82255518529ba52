/*
 * Merges the subflows from the "offers_api" asset into the event configs and publishes the result
 * as the OFFERS_API_CONFIG scope of the ConfigManager. The constructor subscribes to the asset and
 * parses it at once, so offers can be set before setConfigs runs. setConfigs stores copies of the
 * event configs, and syncWithConfig sets or clears each flow's subflows from offers. Each asset
 * update reparses offers. Once both offers and configs are present, it also rebuilds the scope
 * JSON per event and flow.
 */
package com.obrorio.android.offers;

import com.obrorio.android.asset.AssetManager;
import com.obrorio.android.configuration.ConfigManager;
import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.event.EventConfig;
import com.obrorio.android.logging.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Builds the offers api configuration scope from the "offers_api" asset and the event configs.
 */

public final class OffersApiScope implements AssetManager.Listener {
    private static final String OFFERS_API_SCOPE = "offers_api";

    private ConfigManager configuration;
    private AssetManager scopeSource;

    private Logger log = Logger.getRoot().forObject(this);

    // copies of the event configs, by event id
    private HashMap configs;

    /**
     * Update time of the parsed asset; -1 until an asset is parsed, or when the asset manager
     * reports no time for it.
     */
    private long offersVersion = -1L;

    // subflows by flow id, taken from the asset
    private JSONObject offers;

    private static TaskQueue getConfigInstance() {
        return TaskQueue.getInstance();
    }

    /**
     * OffersApiScope constructor.
     * @param configuration configuration manager
     * @param scopeSource AssetManager
     */
    public OffersApiScope(ConfigManager configuration, AssetManager scopeSource) {
        getConfigInstance().checkThread();

        this.configuration = configuration;
        this.scopeSource = scopeSource;

        log.debug("created");
        scopeSource.subscribeOnAssetUpdated(OFFERS_API_SCOPE, this);
        // Subscribing alone reacts only to later updates; the direct call reads the asset that is
        // already present.
        onAssetUpdated(OFFERS_API_SCOPE);
    }

    /**
     * Stores copies of the given event configs and syncs them with the offers.
     * @param others event configs by event id
     */
    public final void setConfigs(HashMap others) {
        // The map is replaced, not merged, and holds each config's copy(); the subflow changes
        // below and in onAssetUpdated act on these stored values.
        configs = new HashMap();
        for (Object entry : others.entrySet()) {
            Object eventId = ((Map.Entry) entry).getKey();
            EventConfig cfg = (EventConfig) ((Map.Entry) entry).getValue();
            configs.put(eventId, cfg.copy());
        }

        syncWithConfig();
    }

    // called when the asset has been updated
    public final void onAssetUpdated(String assetName) {
        getConfigInstance().checkThread();
        log.debug("on updated " + this);

        // parse the asset and keep its offers
        byte[] data = scopeSource.getAssetBytes(assetName);
        // With no bytes, the previous offers and offersVersion stay as they were.
        if (data != null) {
            String content = new String(scopeSource.getAssetBytes(assetName));
            try {
                JSONObject offersApiResult = new JSONObject(content);
                log.logValue("offersApiResult(parsed)", offersApiResult);

                offers = offersApiResult.optJSONObject("offers");
                Long installTime = scopeSource.getAssetUpdatedOn(OFFERS_API_SCOPE);
                offersVersion = installTime == null ? -1L : installTime.longValue();
                // A missing or non-object "offers" key becomes an empty object, so the rebuild
                // still runs and every flow ends up without subflows.
                if (offers == null) {
                    log.debug("no subflows");
                    offers = new JSONObject();
                }
            } catch (JSONException e) {
                // A parse failure leaves offers and offersVersion unchanged.
                log.error("parsing failed");
                log.logThrowable(e);
            }
        } else {
            log.verbose("empty");
        }

        // rebuild the offers api scope from the event configs and the offers
        if (configs != null && offers != null) {

            // Nothing is published until setConfigs has run and an asset has parsed.
            log.debug("Rebuilding offers api scope, reset configuration scope");
            try {
                // Resulting shape: {"events": {"<eventId>": {"flows": {"<flowId>": {"subflows":
                // {...}}}}}}.
                JSONObject offers2 = new JSONObject();
                JSONObject events = new JSONObject();
                offers2.put("events", events);

                for (Object id : configs.keySet())
                {
                    EventConfig cfg;
                    cfg = (EventConfig) configs.get(id.toString());
                    if (cfg != null) {
                        JSONObject oneEvent = new JSONObject();
                        JSONObject eventFlows = new JSONObject();
                        // Every event with a config gets an entry, even if none of its flows have
                        // subflows.
                        events.put(id.toString(), oneEvent);
                        oneEvent.put("flows", eventFlows); // append "flows": {}

                        Set<String> flowIds = cfg.getFlowIds();

                        for (String flowId : flowIds) {
                            JSONObject dynamic = new JSONObject();
                            JSONObject subflows = offers.optJSONObject(flowId);
                            // In this path the config's own subflows are cleared, and the asset's
                            // subflows go only into the JSON.
                            if (cfg.getFlow(flowId) != null) {
                                // remove all subflows
                                cfg.getFlow(flowId).clearSubflows();

                                // A flow missing from offers is left out of the JSON.
                                if (subflows != null) {
                                    log.debug(" * " + id.toString() + ", vic: " + flowId + ", subflows : " + subflows.names());
                                    eventFlows.put(flowId, dynamic);
                                    dynamic.put("subflows", subflows);
                                } else {
                                    log.debug(" * " + id.toString() + ", vic: " + flowId + ", NO SUBFLOWS");
                                }
                            }
                        }
                    }
                }

                configuration.updateScope(ConfigManager.ConfigScope.OFFERS_API_CONFIG, offers2);
            }
            catch (JSONException e) {
                // A put failure is only logged; updateScope is not called for this update.
                log.logThrowable(e);
            }
        }
    }

    // if flows and offers are defined, fill in all flows from offers
    private void  syncWithConfig() {
        // Does nothing before both are set, so calling setConfigs before any asset has parsed
        // leaves the copies untouched.
        if (configs != null && offers != null)
        {
            log.debug("syncWithConfig");
            Iterator iterator = configs.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();

                EventConfig cfg = (EventConfig) pair.getValue();
                Set<String> flowIds = cfg.getFlowIds();
                for (String flowId : flowIds)
                {
                    // Example: offers {"f1": {...}} with flows f1 and f2 sets f1's subflows and
                    // clears f2's, so each flow mirrors the current offers.
                    JSONObject subflows = offers.optJSONObject(flowId);
                    if (subflows != null) {
                        if (cfg != null && cfg.getFlow(flowId) != null) {
                            cfg.getFlow(flowId).setSubflows(subflows);
                        }
                    } else {
                        if (cfg != null && cfg.getFlow(flowId) != null) {
                            cfg.getFlow(flowId).clearSubflows();
                        }
                    }
                }
            }
        }
    }
}
