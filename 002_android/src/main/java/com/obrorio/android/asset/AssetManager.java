/*
 * Keeps a set of named assets stored and current by downloading each one again when its ttl runs
 * out. setConfig replaces the asset map with copies, deletes stored files of assets dropped from
 * it and posts a download pass. downloadNext picks the asset with the least time left, starting
 * with ones never updated, and starts a Downloader with this class as callback. onStream then
 * writes the data, stamps the entry, notifies listeners and calls downloadNext again, so downloads
 * run one after another. A cleanup runnable runs at construction and in setConfig, deletes files
 * whose expiration ttl has passed, and re-posts itself every ten minutes.
 */
package com.obrorio.android.asset;

import android.text.format.DateUtils;

import com.obrorio.android.core.AppUtils;
import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.download.DownloadConfig;
import com.obrorio.android.download.Downloader;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.storage.UrlBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public final class AssetManager
  implements Downloader.Callback {
  /**
   * Ten minutes, 600000 ms, fits in an int.
   */
  private static final int AUTO_CLEANUP_PERIOD_MS =
    (int)(10 * DateUtils.MINUTE_IN_MILLIS);

  public interface Listener {
    void onAssetUpdated(String assetId);
  }

  /**
   * Asset files are keyed by asset id.
   */
  public interface Storage {
    void write(String fileName, InputStream is);
    boolean exists(String fileName);
    byte[] readBytes(String fileName);
    File getFile(String fileName);
    long getLastModified(String fileName);
    void delete(String fileName);
  }

  private Downloader downloader;
  private Logger log = Logger.getRoot().forObject(this);
  private UrlBuilder urlResolver;
  private Storage storage;
  /**
   * Asset id to AssetEntry; null until the first setConfig, then holds copies owned by this class.
   */
  private Map assets;
  /**
   * Fallback download settings for assets whose own download config is empty; a null argument to
   * setConfig leaves the previous value in place.
   */
  private DownloadConfig config;
  private File partialsDir;
  /**
   * Asset id to a LinkedList of Listener, filled by subscribeOnAssetUpdated.
   */
  private HashMap listeners = new HashMap();

  // Deletes stored assets whose expiration ttl has passed, then reschedules itself
  private Runnable cleanupTask = new Runnable() {
      public void run() {
        getScheduler().checkThread();

        if (assets == null || storage == null) {
          log.debug("Skip assets cleanup");
        } else {
          log.debug("Assets cleanup");
          Iterator iter = assets.entrySet().iterator();
          while (iter.hasNext()) {
            Map.Entry e = (Map.Entry)iter.next();
            AssetEntry a = (AssetEntry)e.getValue();
            String aName = (String)e.getKey();

            // An entry missing either value is skipped and its file is kept.
            if (a.getExpirationTtl() == null ||
                a.getUpdatedOn() == null) {
              log.debug("* Asset " + aName + " do not expire");
              continue;
            }

            int ttl = a.getExpirationTtl().intValue();
            long lastSave = a.getUpdatedOn().longValue();
            long now = AppUtils.currentTimeSeconds();

            log.debug("* Asset " + aName + " expires " +
                      DateUtils.getRelativeTimeSpanString(
                         (ttl + lastSave) * 1000,
                         now * 1000, 0)
                );

            // Example: ttl 3600, last save 1000, now 4600 gives 4600 <= 4600, so the file is
            // deleted; the entry stays in the map.
            if (ttl + lastSave <= now) {
              storage.delete(aName);
              log.debug("*** Delete expired asset " + aName);
            }
          }
        }

        // Reached on both branches, so the periodic run continues even when the cleanup was
        // skipped.
        scheduleCleanup();
      }
    };

  private void scheduleCleanup() {
    // Removing first means a second call replaces the pending run instead of adding another one.
    getScheduler().remove(cleanupTask);
    getScheduler().postDelayed(cleanupTask, AUTO_CLEANUP_PERIOD_MS);
  }

  protected static TaskQueue getScheduler() {
    return TaskQueue.getInstance();
  }

  /**
   * A single instance, so setConfig can remove a pending pass before posting a new one.
   */
  private Runnable downloadTask = new Runnable() {
      public void run() {
        downloadNext();
      }
    };

  public AssetManager(
                      UrlBuilder urlResolver,
                      Storage storage
                      ) {
    getScheduler().checkThread();
    this.urlResolver = urlResolver;
    this.storage = storage;

    if (urlResolver == null || storage == null) {
      log.error("no services were provided");
    } else {
      log.debug("created");
    }

    // The first cleanup runs now; with no assets yet it only logs and schedules the periodic run.
    cleanupTask.run();
  }

  public void setPartialsTmpDir(File files) {
    log.debug("setPartialsTmpDir " + files.getAbsolutePath());
    partialsDir = files;
  }

  public void setConfig(Map newAssets, DownloadConfig cnf) {
    getScheduler().checkThread();

    // Nothing changes when both maps hold equal entries and the settings are both null or equal,
    // so a running download goes on.
    if (configsEqual(assets, newAssets) &&
        (cnf == null && config == null ||
         cnf != null && cnf.equals(config))) {
      log.debug("setConfig nothing to do");
      return;
    }

    log.debug("setConfig init");

    // The current download is stopped before any files are deleted or the map is replaced.
    cancelDownload();

    if (assets != null) {
      Set oldAssets = assets.keySet();
      Set newAssetsNames = newAssets.keySet();

      Iterator iter = oldAssets.iterator();
      while (iter.hasNext()) {
        String name = (String) iter.next();
        if (!newAssetsNames.contains(name)) {
          log.debug(
             "Delete asset - not on config anymore - " + name
             );
          storage.delete(name);
        }
      }
    }

    // Runs against the old map, since assets is replaced only below; it also restarts the
    // ten-minute timer.
    cleanupTask.run();

    // Copies each entry so later changes to the caller's map don't reach this state.
    assets = copyAssets(newAssets);
    if (cnf != null) {
      config = cnf.copy();
    }

    // With an empty config no pass is posted; the earlier download was already cancelled.
    if (newAssets.size() == 0) {
      log.debug("setConfig Config is empty, skip");
      return;
    }

    getScheduler().remove(downloadTask);
    getScheduler().post(downloadTask);
  }

  private static boolean configsEqual(Map left, Map right) {
    if (left == null && right != null) {
      return false;
    }
    if (right == null && left != null) {
      return false;
    }
    if (left == null && right == null) {
      return true;
    }
    // Same size plus every left key present and equal on the right means both maps hold the same
    // keys.
    if (left.size() != right.size()) {
      return false;
    }
    
    Iterator iter = left.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry e = (Map.Entry) iter.next();
      AssetEntry right2 = (AssetEntry) right.get(e.getKey());
      if (right2 == null) {
        return false;
      }
      if (!right2.equals(e.getValue())) {
        return false;
      }
    }

    return true;
  }

  private static Map copyAssets(Map assets) {
    HashMap result = new HashMap();

    Iterator iter = assets.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry e = (Map.Entry) iter.next();
      result.put(e.getKey(), ((AssetEntry) e.getValue()).copy());
    }

    return result;
  }

  // Starts downloading the asset that needs an update soonest
  private void downloadNext() {
    getScheduler().checkThread();

    // Only one Downloader is kept, so any running one is stopped before a new one is picked.
    cancelDownload();

    String nearestId = null;
    AssetEntry nearest = null;
    Integer nearestTTL = null;

    log.debug("Find the next asset download");

    int aTTL;

    long now = AppUtils.currentTimeSeconds();

    Iterator iter = assets.keySet().iterator();
    while (iter.hasNext()) {
      String aId = (String) iter.next();
      AssetEntry a = (AssetEntry) assets.get(aId);

      // A never-updated asset is taken at once with 0 seconds left; the loop stops, so the first
      // such asset in HashMap order wins.
      if (a.getUpdatedOn() == null) {
        log.debug(
                "* Asset " + aId + " was never updated, must be downloaded now!"
                );

        nearestTTL = 0;
        nearest = a;
        nearestId = aId;
        break;
      }

      // Without a ttl an asset is downloaded only while it has never been updated.
      if (a.getTtl() == null) {
        log.debug(
                "* Asset " + aId + " does not have ttl, it wont expire, skipping."
                );
        continue;
      }

      // Seconds left = ttl - elapsed; e.g. ttl 3600, updated at 1000, now 4000 gives 600, while
      // now 5000 gives -400, so overdue assets sort first.
      aTTL = a.getTtl().intValue() - (int) (now - a.getUpdatedOn());
      log.debug(
                 "* Asset " + aId + " needs update " +
                 DateUtils.getRelativeTimeSpanString( (now + aTTL) * 1000, now * 1000, 0)
                 );
      if (nearestTTL == null || aTTL < nearestTTL.intValue()) {
        nearestId = aId;
        nearest = a;
        nearestTTL = aTTL;
      }
    }

    // Reached when the map is empty or every asset has been updated and has no ttl.
    if (nearestTTL == null) {
      log.debug("No assets to download.");
      return;
    }

    DownloadConfig downloaderCfg = ((AssetEntry) assets.get(nearestId)).getDownloadConfig();
    // An empty per-asset config falls back to the config given to setConfig.
    if (downloaderCfg.isEmpty()) {
      downloaderCfg = config;
      log.debug("Use alternative downloader config for asset " + nearestId);
    }

    downloader = new Downloader(downloaderCfg);
    downloader.setPartialDir(partialsDir);
    downloader.setCallback(this);

    String url = urlResolver.buildUrl(nearest.getUrlConfig());
    log.debug("Downloading " + nearestId + " from url " + url + " " +
              DateUtils.getRelativeTimeSpanString(
                 (now + nearestTTL.intValue()) * 1000,
                  now * 1000, 0)
              );

    // The seconds left, 0 for a never-updated asset, are passed to the Downloader as its third
    // argument.
    downloader.download(nearestId, url, nearestTTL.intValue());
  }

  /**
   * Downloader callback; the work is posted to the scheduler thread, and true is returned in both
   * cases. With null data nothing is posted, so no further download is started from here.
   */
  public boolean onStream(final String assetId, final InputStream data) {
    if (data == null) {
      log.logValue("data", null);
    } else {
      getScheduler().post(new Runnable() {
          public void run() {
            try {
              log.debug("on worker result - " + assetId
              );

              storage.write(assetId, data);
              // The asset may have left the map since the download began; the file is still
              // written and listeners are still notified.
              if (assets.get(assetId) != null) {
                ((AssetEntry) assets.get(assetId)).setUpdatedOn(
                    Long.valueOf(AppUtils.currentTimeSeconds()));
              }
              notifyListeners(assetId);

              // Continues the chain; the asset just stamped now has its full ttl left, so another
              // one is usually picked.
              downloadNext();
            } finally {
              // Closes the stream even if writing throws.
              AppUtils.closeQuietly(data);
            }
          }
        });
    }

    return true;
  }

  /**
   * Writes the given bytes as the asset file; for an asset not in the map the file is written but
   * no stamp is set and no listener is called.
   */
  public void forceRewrite(final String assetId, final byte[] data) {
    getScheduler().post(new Runnable() {
        public void run() {
          log.debug("force asset rewrite - " + assetId);
          log.logValue("data", data);
          storage.write(assetId, new ByteArrayInputStream(data));

          if (assets != null && assets.get(assetId) != null) {
            ((AssetEntry) assets.get(assetId)).setUpdatedOn(
                 Long.valueOf(AppUtils.currentTimeSeconds())
                 );
          } else {
            return;
          }

          notifyListeners(assetId);
        }
      });
  }

  /**
   * Ignored for unknown assets; otherwise cancels the running download and fetches this asset with
   * null download settings and 0 seconds left, and the normal chain resumes from onStream.
   */
  public void forceDownload(final String assetId) {
    getScheduler().post(new Runnable() {
        public void run() {
          log.debug("force download - " + assetId);

          AssetEntry nearest = (AssetEntry)assets.get(assetId);

          if (nearest != null) {
            cancelDownload();

            double nearestTTL = 0;

            downloader = new Downloader(null);
            downloader.setPartialDir(partialsDir);
            downloader.setCallback(AssetManager.this);

            String url = urlResolver.buildUrl(nearest.getUrlConfig());
            downloader.download(assetId, url, nearestTTL);
          }
        }
      });
  }

  /**
   * Listeners are called in subscription order on the scheduler thread.
   */
  protected void notifyListeners(String assetId) {
    getScheduler().checkThread();

    log.debug("notifyListeners " + assetId);

    LinkedList assetListeners = (LinkedList)listeners.get(assetId);
    if (assetListeners != null) {
      Iterator iter = assetListeners.iterator();
      while (iter.hasNext()) {
        Listener l = (Listener) iter.next();
        l.onAssetUpdated(assetId);
      }
    }
  }

  public byte[] getAssetBytes(String assetId) {
    getScheduler().checkThread();
    return storage.readBytes(assetId);
  }

  public File getAssetFile(String assetId) {
    getScheduler().checkThread();
    File result = storage.getFile(assetId);
    // Returns null when no file has been stored for the id.
    if (result.exists()) {
      return result;
    }

    return null;
  }

  public boolean assetExists(String assetId) {
    getScheduler().checkThread();
    return storage.exists(assetId);
  }

  public void subscribeOnAssetUpdated(String assetId, Listener listener) {
    getScheduler().checkThread();

    log.debug("subscribeOnAssetUpdated " + assetId + " " + listener);

    LinkedList assetListeners = (LinkedList)listeners.get(assetId);
    // The list is created on first subscribe; a listener added twice is called twice.
    if (assetListeners == null) {
      assetListeners = new LinkedList();
      listeners.put(assetId, assetListeners);
    }

    assetListeners.add(listener);
  }

  /**
   * Does nothing when no download is running; otherwise aborts it and detaches this callback
   * before dropping it.
   */
  public void cancelDownload() {
    getScheduler().checkThread();

    if (downloader != null) {
      downloader.abort();
      downloader.clearCallback();
      downloader = null;
    }
  }

  /**
   * Returns null before the first setConfig, for an unknown id, or for an asset never updated.
   */
  public Long getAssetUpdatedOn(String assetId) {
    if (assets == null) {
      return null;
    }

    AssetEntry asset = (AssetEntry)assets.get(assetId);
    if (asset == null) {
      return null;
    }

    return asset.getUpdatedOn();
  }
}
