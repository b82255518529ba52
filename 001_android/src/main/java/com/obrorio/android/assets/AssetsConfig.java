/*
 * Holds one AssetConfig per top-level key of the wrapped JSON node, each wrapping the child node
 * under that key, and builds them all once in the constructor. updateAsset, deleteAsset and remove
 * change both the map and the node, so the two stay in step. toFilteredMap selects the assets that
 * belong to one download queue.
 */
package com.obrorio.android.assets;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class AssetsConfig extends ComponentConfig {

    public static final String ASSETS_DOWNLOAD_STRATEGY_DEFAULT = "default";

    private HashMap<String, AssetConfig> assets = new HashMap<String, AssetConfig>();

    public AssetsConfig(JsonInterface node) {
        super(node);
        init();
    }

    @Override
    public JSONObject getPaths() {
        return null;
    }

    private void init() {
        Set<String> keys = node.getKeys();
        for (String key: keys) {
            assets.put(key, new AssetConfig(node.getJson(key, "{}")));
        }
    }

    public Set<String> getKeys() {
        return assets.keySet();
    }

    public AssetConfig getAssetConfig(String key) {
        return assets.get(key);
    }

    public AssetsConfig cloneConfig() {
        return new AssetsConfig(node.cloneFiltered(getPaths()));
    }

    /**
     * An existing entry is updated in place. Otherwise a child node is taken under the name and
     * filled from values. Because AssetConfig.update skips updated_on, a new entry starts with no
     * update time.
     */
    public void updateAsset(String name, AssetConfig values) {
        AssetConfig old = assets.get(name);
        if(old != null) {
            old.update(values);
        } else {
            JsonInterface newNode = node.getJson(name, "{}");
            AssetConfig newConfig = new AssetConfig(newNode);
            newConfig.update(values);
            assets.put(name, newConfig);
        }
    }

    public void deleteAsset(String name) {
        assets.remove(name);
        node.removeChild(name);
    }

    public Map<String, AssetConfig> toFilteredMap(String assetsDownloadStrategy) {
        HashMap<String, AssetConfig> ret = new HashMap<String, AssetConfig>();
        for(Map.Entry<String, AssetConfig> e: assets.entrySet()) {
            AssetConfig config = e.getValue();
            // A null queue name matches a null or "default" strategy; otherwise the names must be
            // equal. For example, an asset without the key reports "default" through getQueueName,
            // so it matches strategy "default" through the second branch and is left out when the
            // strategy is null.
            if ((config.getQueueName() == null && (assetsDownloadStrategy == null || assetsDownloadStrategy.equals(ASSETS_DOWNLOAD_STRATEGY_DEFAULT))) ||
                    (config.getQueueName() != null && config.getQueueName().equals(assetsDownloadStrategy))) {
                ret.put(e.getKey(), e.getValue());
            }
        }
        return ret;
    }

    /**
     * Does the same as deleteAsset: it drops the entry from the map and its child from the node.
     */
    public void remove(String assetId) {
        assets.remove(assetId);
        node.removeChild(assetId);
    }

}
