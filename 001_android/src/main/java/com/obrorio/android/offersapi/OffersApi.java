/*
 * Keeps the flow configs of each event in step with the downloaded "offers_api" asset. The
 * constructor subscribes to updates for that asset and processes any current download at once.
 * onUpdated parses the asset and keeps its "offers" object and update timestamp. setConfig
 * replaces the event configs with clones. Both paths end in syncWithConfig, which acts only once
 * both pieces exist. It gives each named flow its subflows from the response, or erases them when
 * the response has none. The constructor and onUpdated check the Obrorio thread first.
 */
package com.obrorio.android.offersapi;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.events.EventConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class OffersApi implements AssetsManager.OnAssetUpdatedListener
{
	private static final String ASSET_ID = "offers_api";

	private Logger logger = Logger.getRootLogger().createChildLogger(this);
	private AssetsManager assetsManager;
	private JSONObject lastResponse;
	/**
	 * -1 means no timestamp is known.
	 */
	private long lastUpdatedOn = -1;
	/**
	 * Null until setConfig, and syncWithConfig does nothing until then.
	 */
	private HashMap<String, EventConfig> config;

	public OffersApi(AssetsManager assetsManager)
	{
		getObrorioThread().check();
		this.assetsManager = assetsManager;

		logger.d("created");
		assetsManager.subscribeOnAssetUpdated(ASSET_ID, this);
		onUpdated(ASSET_ID);
	}

	public void setConfig(HashMap<String, EventConfig> newConfig)
	{
		// Each value is replaced by its cloneConfig() result before syncing.
		config = new HashMap<String, EventConfig>();
		for (Map.Entry<String, EventConfig> e : newConfig.entrySet())
			this.config.put(e.getKey(), e.getValue().cloneConfig());

		syncWithConfig();
	}

	@Override
	public void onUpdated(String assetId)
	{
		getObrorioThread().check();

		logger.d("on updated");
		byte[] data = assetsManager.getDownloadedAsset(assetId);

		if (data != null)
		{
			String offersApiResult = new String(assetsManager.getDownloadedAsset(assetId));
			try
			{
				JSONObject parsed = new JSONObject(offersApiResult);
				logger.v("offersApiResult(parsed)", parsed);

				JSONObject offers = parsed.optJSONObject("offers");
				Long updatedOnSecs = assetsManager.getAssetUpdatedOnTimestampSecs(ASSET_ID);
				// The timestamp is read for ASSET_ID, not for the assetId argument.
				lastUpdatedOn = updatedOnSecs == null ? -1L : updatedOnSecs;

				// A response without "offers" becomes an empty object, so syncWithConfig erases
				// every flow's subflows.
				if (offers == null)
				{
					logger.v("no subflows");
					lastResponse = new JSONObject();
				}
				else
				{
					lastResponse = offers;
				}
			}
			catch (JSONException e)
			{
				// On a parse failure, lastResponse and lastUpdatedOn keep their earlier values,
				// and the sync below reapplies them.
				logger.e("parsing failed");
				logger.e(e);
			}
		}
		else
		{
			logger.v("empty");
		}

		syncWithConfig();
	}

	private void syncWithConfig()
	{
		if (config != null && lastResponse != null)
		{
			for (Map.Entry<String, EventConfig> e : config.entrySet())
			{
				EventConfig eventConfig = e.getValue();
				Set<String> flowNames = eventConfig.getFlowNames();

				for (String flowName : flowNames)
				{
					// Looked up by flow name. A flow missing from the response has its subflows
					// erased.
					JSONObject subflows = lastResponse.optJSONObject(flowName);
					if (subflows != null)
						eventConfig.getFlowConfig(flowName).updateSubflows(subflows, lastUpdatedOn);
					else
						eventConfig.getFlowConfig(flowName).eraseSubflows();
				}
			}
		}
	}

	protected ObrorioThread getObrorioThread()
	{
		return ObrorioThread.getInstance();
	}
}
