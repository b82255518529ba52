/*
 * Holds a map of asset entries backed by a JSON object, one AssetEntry per top-level key, each
 * over its own section. The constructor builds the entries from the keys; putAsset merges into an
 * existing entry or adds a section, and removeAsset drops both entry and section.
 * getAssetsByStrategy filters entries by download strategy.
 */
package com.obrorio.android.asset;

import com.obrorio.android.configuration.BaseConfiguration;
import com.obrorio.android.configuration.JsonInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class AssetMap extends BaseConfiguration {
  private static String DEFAULT_STRATEGY = "default";

  /**
   * Key to AssetEntry, kept in step with the keys of storage by putAsset and removeAsset.
   */
  private HashMap assets;

  @Override
  public JSONObject toJsonObject() { return null; }

  public AssetMap(final JsonInterface storage) {
    super(storage);
    assets = new HashMap();
    loadAssets();
  }

  private void loadAssets() {
    Iterator iter = storage.keys().iterator();
    while (iter.hasNext()) {
      String assetKey = (String) iter.next();
      assets.put(assetKey, new AssetEntry(storage.getSection(assetKey, "{}")));
    }
  }

  public Set getAssetNames() { return assets.keySet(); }
  public AssetEntry getAsset(String key) { return (AssetEntry)assets.get(key); }
  public AssetMap copy() { return new AssetMap(storage.fromJson(null)); }

  /**
   * An existing entry is updated in place and keeps its updated_on; a new key gets a storage
   * section first, so its data lands under that key.
   */
  public void putAsset(String key, AssetEntry asset) {
    AssetEntry existed = (AssetEntry)assets.get(key);
    if (existed != null) {
      existed.copyFrom(asset);
    } else {
      JsonInterface assetsData = storage.getSection(key, "{}");

      AssetEntry added = new AssetEntry(assetsData);
      added.copyFrom(asset);

      assets.put(key, added);
    }
  }

  private void discardAsset(String key) {
    assets.remove(key);
    storage.remove(key);
  }

  /**
   * Returns the map's own entries, not copies; "default" also matches entries whose strategy is
   * null, e.g. strategy "default" or null selects an entry with no strategy.
   */
  public Map getAssetsByStrategy(String strategy) {
    HashMap result = new HashMap();

    Iterator iter = assets.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry e = (Map.Entry)iter.next();
      AssetEntry entry = (AssetEntry)e.getValue();
      if (
        (entry.getDownloadStrategy() == null && (strategy == null ||
                                                 strategy.equals(DEFAULT_STRATEGY))) ||
        (entry.getDownloadStrategy() != null && entry.getDownloadStrategy().equals(strategy))
        ) {
        result.put(e.getKey(), e.getValue());
      }
    }

    return result;
  }

  public void removeAsset(String asset) {
    assets.remove(asset);
    storage.remove(asset);
  }
}
