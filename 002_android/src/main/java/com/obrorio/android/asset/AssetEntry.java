/*
 * Describes one asset as a JSON-backed record: refresh ttl, expiration ttl, last update time in
 * seconds, download strategy and a validity flag, plus nested url and download settings. The plain
 * values are read from and written to the shared storage on each call. The url and download
 * settings are built once, in the constructor, as objects over their sections and are then updated
 * in place with copyFrom. Validity is stored inverted: a missing key means valid.
 */
package com.obrorio.android.asset;

import com.obrorio.android.configuration.BaseConfiguration;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfiguration;
import com.obrorio.android.download.DownloadConfig;

import org.json.JSONObject;

public final class AssetEntry extends BaseConfiguration {
  private static final String DOWNLOAD = "download";
  private static final String DOWNLOAD_STRATEGY = "download_strategy";
  private static final String IS_VALID = "is_valid";
  private static final String TTL = "ttl";
  private static final String EXPIRATION_TTL = "expiration_ttl";
  private static final String UPDATED_ON = "updated_on";

  /**
   * Built once over either the "url" section or the entry itself; setUrlConfig copies into it
   * instead of replacing it, so references from getUrlConfig stay current.
   */
  private UrlConfiguration urlConfig;
  private DownloadConfig downloadConfig;

  @Override
  public JSONObject toJsonObject() { return null; }

  public AssetEntry(JsonInterface storage) {
    super(storage);
    reloadConfigs();
  }

  private void reloadConfigs() {
    // The url settings live either in a "url" section or directly in this entry
    JsonInterface urlSection = storage;
    if (storage.hasObject("url")) {
      urlSection = storage.getSection("url", "{}");
    }

    urlConfig = new UrlConfiguration(urlSection);

    // A missing "download" section falls back to "{}", so downloadConfig is always set after
    // construction.
    downloadConfig = new DownloadConfig(storage.getSection(DOWNLOAD, "{}"));
  }

  public Integer getTtl() { return storage.getInteger(TTL, null); }
  public void setTtl(Integer ttl) { storage.putInteger(TTL, ttl); }

  public Long getUpdatedOn() { return storage.getLong(UPDATED_ON, null); }
  public void setUpdatedOn(Long stamp) { storage.putLong(UPDATED_ON, stamp); }

  public String getDownloadStrategy() { return storage.getString(DOWNLOAD_STRATEGY, "default"); }
  public void setDownloadStrategy(String downloadStrategy) { storage.putString(DOWNLOAD_STRATEGY, downloadStrategy); }

  public Integer getExpirationTtl() { return storage.getInteger(EXPIRATION_TTL, null); }
  public void setExpirationTtl(Integer seconds) { storage.putInteger(EXPIRATION_TTL, seconds); }

  public UrlConfiguration getUrlConfig() { return urlConfig; }
  public void setUrlConfig(UrlConfiguration cnf) { urlConfig.copyFrom(cnf); }

  public AssetEntry copy() { return new AssetEntry(storage.fromJson(null)); }
  /**
   * Copies ttl, expiration ttl, url and download settings, validity and strategy, but not
   * updated_on, so the target keeps its own last update time.
   */
  public void copyFrom(AssetEntry ae) {
    storage.putInteger(TTL, ae.storage.getInteger(TTL, null));
    storage.putInteger(EXPIRATION_TTL, ae.storage.getInteger(EXPIRATION_TTL, null));
    urlConfig.copyFrom(ae.urlConfig);
    downloadConfig.copyFrom(ae.downloadConfig);

    // Goes through setValid so that a valid source removes the key here instead of writing a
    // value.
    setValid(ae.isValid());

    storage.putString(DOWNLOAD_STRATEGY, ae.storage.getString(DOWNLOAD_STRATEGY, null));
  }

  public DownloadConfig getDownloadConfig() { return downloadConfig; }
  public void setDownloadConfig(DownloadConfig cnf) { downloadConfig.copyFrom(cnf); }

  /**
   * Invalid is stored as 0 and valid as a missing key, e.g. setValid(false) then isValid() gives
   * false, and setValid(true) removes the key so the default 1 applies.
   */
  public void setValid(boolean valid) {
    if (valid) {
      storage.remove(IS_VALID);
    } else {
      storage.putInteger(IS_VALID, 0);
    }
  }

  public boolean isValid() {
    // Any non-zero stored value counts as valid.
    return storage.getInteger(IS_VALID, 1) != 0;
  }
}
