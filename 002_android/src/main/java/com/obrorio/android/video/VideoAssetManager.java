package com.obrorio.android.video;

import com.obrorio.android.asset.AssetEntry;
import com.obrorio.android.asset.AssetManager;
import com.obrorio.android.asset.AssetMap;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfiguration;
import com.obrorio.android.core.AppUtils;
import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.download.DownloadConfig;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.storage.UrlBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;


/**
 * Keeps a manifest of video assets and caps the cached set at 10 entries.
 */
public final class VideoAssetManager {
  private AssetManager storage;
  private AssetMap manifest = new AssetMap((JsonInterface)null);
  /**
   * Values are taken back from the manifest by url after each putAsset.
   */
  private Map cachedVideos = new HashMap();
  private DownloadConfig downloadConfig;
  private static String videoType = "video";
  private static final String fontAwesomeUrl = "https://assets.cdn.example/static3/css/fonts/font-awesome/fontawesome-webfont.ttf";
  private static final int MAX_CACHED = 10;
  private Logger logger = Logger.getRoot().forObject(this);

  private static TaskQueue mainThread() {
    return TaskQueue.getInstance();
  }

  public VideoAssetManager(UrlBuilder urlBuilder, AssetManager.Storage storage, File tmpDir) {
    this.mainThread().checkThread();
    this.storage = new AssetManager(urlBuilder, storage);
    this.storage.setPartialsTmpDir(tmpDir);
  }

  /**
   * A config equal to the current one, with a null or equal downloadConfig, is skipped.
   */
  public final void setConfig(AssetMap config, DownloadConfig downloadConfig) {
    this.mainThread().checkThread();
    if(config == null) {
      this.logger.debug("null config, skip");
    } else if(config.equals(this.manifest) && (downloadConfig == null || downloadConfig.equals(this.downloadConfig))) {
      this.logger.debug("config did not change, skip");
    } else {
      this.logger.debug("new config");
      // Previously cached videos are re-added after the new config is copied. They stay tracked
      // even if the new config drops them, and for a url in both the old entry is put last.
      Map oldVideos = this.cachedVideos;
      this.manifest = config == null?null:new AssetMap(config.storage.fromJson(null));
      this.downloadConfig = downloadConfig == null?null:downloadConfig.copy();
      this.cachedVideos = collectVideoAssets(this.manifest);
      Iterator it = oldVideos.entrySet().iterator();

      while(it.hasNext()) {
        Map.Entry item = (Map.Entry)it.next();
        String url = (String)item.getKey();
        AssetEntry entry = (AssetEntry)item.getValue();
        this.manifest.putAsset(url, entry);
        this.cachedVideos.put(url, this.manifest.getAsset(url));
      }

      this.storage.setConfig(this.cachedVideos, downloadConfig);
    }
  }

  /**
   * Picks only entries whose download strategy equals "video". An entry with no strategy throws
   * here.
   */
  private static Map collectVideoAssets(AssetMap config) {
    HashMap result = new HashMap();
    Iterator it = config.getAssetNames().iterator();

    while(it.hasNext()) {
      String name = (String)it.next();
      AssetEntry asset = config.getAsset(name);
      if(asset.getDownloadStrategy().equals(videoType)) {
        result.put(name, asset);
      }
    }

    return result;
  }

  /**
   * Null when the url is not in the manifest or the entry is not valid.
   */
  public final File getVideoFile(String url) {
    this.mainThread().checkThread();
    AssetEntry entry = this.manifest.getAsset(url);
    return entry != null && entry.isValid() ? this.storage.getAssetFile(url) : null;
  }

  public final void downloadFontAwesome() {
    this.mainThread().checkThread();
    File file = this.getFontAwesomeFile();
    if(file != null) {
      this.logger.debug("font awesome already downloaded, skip");
    } else {
      this.logger.debug("downloadFontAwesome");
      // Goes through addAsset with no TTL and the "video" strategy, so the font counts toward the
      // 10-entry cap.
      this.addAsset(fontAwesomeUrl, null);
      this.storage.setConfig(this.cachedVideos, this.downloadConfig);
    }
  }

  public final File getFontAwesomeFile() {
    this.mainThread().checkThread();
    return this.storage.getAssetFile(fontAwesomeUrl);
  }

  /**
   * Takes a map of url to expiry TTL. The first pass refreshes entries already cached, setting
   * updatedOn to now if the file exists and null otherwise. The second pass adds unknown urls.
   */
  public final void downloadVideos(Map downloadUrl) {
    this.mainThread().checkThread();
    this.logger.debug("downloadVideo url " + downloadUrl);
    int availableCounter = 0;
    Iterator requested = downloadUrl.entrySet().iterator();

    AssetEntry assetEntry;
    String key;
    Integer expTime;
    while(requested.hasNext()) {
      Map.Entry item = (Map.Entry)requested.next();
      key = (String)item.getKey();
      expTime = (Integer)item.getValue();
      assetEntry = (AssetEntry)this.cachedVideos.get(item.getKey());
      if(assetEntry != null) {
        ++availableCounter;
        assetEntry.setExpirationTtl(expTime);
        File file = this.storage.getAssetFile(key);
        if(file != null) {
          assetEntry.setUpdatedOn(Long.valueOf(AppUtils.currentTimeSeconds()));
        } else {
          assetEntry.setUpdatedOn(null);
        }
      }
    }

    // Stops early once every requested url is already cached.
    for(Iterator toAdd = downloadUrl.entrySet().iterator(); availableCounter < downloadUrl.size() && toAdd.hasNext(); ) {
      Map.Entry item = (Map.Entry)toAdd.next();
      key = (String)item.getKey();
      if(!this.cachedVideos.containsKey(key)) {
        Integer ttl = (Integer)item.getValue();
        // When full, tries to evict entries not requested now. If no room is freed, the remaining
        // urls are not added.
        if(this.cachedVideos.size() >= MAX_CACHED && !this.evictStale(downloadUrl.keySet())) {
          break;
        }

        this.addAsset(key, ttl);
      }
    }

    this.storage.setConfig(this.cachedVideos, this.downloadConfig);
  }

  /**
   * Removes entries whose expiry has passed, never urls in urlToKeep or entries missing updatedOn or
   * TTL. Returns whether the cache is below 10.
   */
  private boolean evictStale(Set urlToKeep) {
    Iterator it = this.cachedVideos.entrySet().iterator();

    while(this.cachedVideos.size() >= MAX_CACHED && it.hasNext()) {
      Map.Entry item = (Map.Entry)it.next();
      String key = (String)item.getKey();
      if(!urlToKeep.contains(key)) {
        AssetEntry asset = (AssetEntry)item.getValue();
        if(asset.getUpdatedOn() != null && asset.getExpirationTtl() != null && asset.getUpdatedOn().longValue() + (long)asset.getExpirationTtl().intValue() < AppUtils.currentTimeSeconds()) {
          this.manifest.removeAsset(key);
          // Removal goes through the iterator so the loop stays valid. The manifest is updated
          // too, keeping both in step.
          it.remove();
        }
      }
    }

    return this.cachedVideos.size() < MAX_CACHED;
  }

  /**
   * Marks the new entry valid with the "video" strategy, so collectVideoAssets picks it up later.
   * It does not check the cap; callers do.
   */
  private void addAsset(String url, Integer expTime) {
    UrlConfiguration urlConfig = new UrlConfiguration((JsonInterface)null);
    urlConfig.setUrl(url);
    AssetEntry entry = new AssetEntry((JsonInterface)null);
    entry.setValid(true);
    entry.setExpirationTtl(expTime);
    entry.setUrlConfig(urlConfig);
    entry.storage.putString("download_strategy", videoType);
    this.manifest.putAsset(url, entry);
    this.cachedVideos.put(url, this.manifest.getAsset(url));
  }

  public final void markVideoInvalid(String url) {
    this.mainThread().checkThread();
    AssetEntry entry = this.manifest.getAsset(url);
    if(entry == null) {
      this.logger.error("cannot find asset for the video, should never happen");
      this.logger.debug("loggerurl " + url);
    } else {
      this.logger.debug("set video is invalid url " + url);
      entry.setValid(false);
    }
  }
}
