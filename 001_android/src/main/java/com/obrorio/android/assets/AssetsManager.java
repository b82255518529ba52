/*
 * setConfig stores a cloned map of asset configs, deletes stored data of assets no longer listed
 * and posts scheduleWorker, which picks one asset and starts a Downloader with a delay. When that
 * Downloader returns a stream, onDownloaderResult saves it through Storage on the ObrorioThread,
 * stamps the asset's update time, notifies listeners and calls scheduleWorker again, so downloads
 * run one after another in a loop. Separately, gcBlock reposts itself every 30 seconds and deletes
 * stored assets whose expiration TTL has passed. forceDownload and forceRewrite act outside this
 * schedule. The config, downloader and listener fields are shared by all of these paths, which run
 * on the ObrorioThread.
 */
package com.obrorio.android.assets;

import com.obrorio.android.downloader.Downloader;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.UrlManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Keeps per-asset configs, runs at most one Downloader at a time, saves results to Storage and
 * notifies per-asset listeners. Methods that call check() must run on the ObrorioThread.
 */
public class AssetsManager implements Downloader.OnDownloaderResult {

    /**
     * Stays null until the first setConfig; gcBlock, forceRewrite, forceDownload and
     * getAssetUpdatedOnTimestampSecs test for that. scheduleWorker reads it without a test because
     * it is only posted after setConfig has set it.
     */
    private Map<String, AssetConfig> config;
    /**
     * Listener lists keyed by asset id; entries are added but never removed.
     */
    private HashMap<String, LinkedList<OnAssetUpdatedListener>> listeners = new HashMap<String, LinkedList<OnAssetUpdatedListener>>();
    private Storage storage;
    private UrlManager urlManager;
    /**
     * The single active Downloader, or null. release shuts it down before any new one is created.
     */
    private Downloader downloader;
    private File tmpdir;
    /**
     * Used in place of an asset's own downloader config when that config reports isDefault.
     */
    private DownloaderConfig alternativeDownloaderConfig;
    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    public AssetsManager(UrlManager urlManager, Storage storage) {
        getObrorioThread().check();
        this.urlManager = urlManager;
        this.storage = storage;

        if (urlManager != null && storage != null) {
            logger.d("created");
        } else {
            logger.e("no services were provided");
        }

        // Starts the gc loop at once. config is still null here, so the first pass only logs
        // "skip" and reschedules.
        gcBlock.run();
    }

    // deletes stored assets whose expiration TTL has passed, then reschedules itself
    private Runnable gcBlock = new Runnable() {
        @Override
        public void run() {
            getObrorioThread().check();
            logger.d("gc");
            if(config != null && storage != null) {
                for(Map.Entry<String, AssetConfig> e: config.entrySet()) {
                    AssetConfig c = e.getValue();
                    String assetId = e.getKey();
                    logger.v("assetId", assetId);

                    if(c.getExpirationTtlSecs() == null || c.getUpdatedOnTimestampSecs() == null) {
                        continue;
                    }

                    int exp = c.getExpirationTtlSecs();
                    long upd = c.getUpdatedOnTimestampSecs();
                    logger.v("exp", exp);
                    logger.v("upd", upd);

                    // The sum is a long because upd is long. Example: expiration 3600 and update
                    // time 1000 mean the asset is deleted once the clock reaches 4600. Only the
                    // stored data is removed; the config entry and its update time stay.
                    if(exp + upd <= Utils.getUnixTimestampSecs()) {
                        storage.deleteAsset(assetId);
                        logger.d("gc!");
                    }
                }
            } else {
                logger.d("skip");
            }
            rescheduleGc();
        }
    };

    private void rescheduleGc() {
        // Removing before posting keeps a single pending gc run, even though gcBlock is also run
        // directly from the constructor and from setConfig.
        getObrorioThread().removeCallback(gcBlock);
        getObrorioThread().postDelayed(gcBlock, 30 * 1000);
    }

    protected ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    public void setPartialsTmpDir(File tmpdir) {
        logger.d("setPartialsTmpDir");
        logger.v("tmpdir", tmpdir.getAbsolutePath());
        this.tmpdir = tmpdir;
    }

    public void setConfig(Map<String, AssetConfig> config, DownloaderConfig alternativeDownloaderConfig) {
        getObrorioThread().check();

        // An unchanged asset map and alternative config return early, so the running download is
        // not restarted.
        if (areConfigsEqual(this.config, config) &&
                ((alternativeDownloaderConfig == null && this.alternativeDownloaderConfig == null) ||
                        (alternativeDownloaderConfig != null && alternativeDownloaderConfig.equals(this.alternativeDownloaderConfig)))) {
            logger.d("nothing to do");
            return;
        }

        logger.d("init");

        // Shuts down any download started for the old config before the config changes.
        release();

        // Stored data of assets dropped from the new config is deleted. Every caller passes a map
        // (toFilteredMap or the video download queue), never null.
        if (this.config != null) {
            Set<String> oldKeys = this.config.keySet();
            Set<String> newKeys = config.keySet();

            for(String oldKey: oldKeys) {
                if(!newKeys.contains(oldKey)) {
                    logger.d("gc");
                    logger.v("assetId", oldKey);
                    storage.deleteAsset(oldKey);
                }

            }
        }

        // This gc pass still sees the old config, because this.config is replaced only on the next
        // line.
        gcBlock.run();

        this.config = cloneConfig(config);
        // A null argument keeps the previous alternative config rather than clearing it.
        if (alternativeDownloaderConfig != null) {
            this.alternativeDownloaderConfig = alternativeDownloaderConfig.cloneConfig();
        }

        // An empty map is stored but no worker is posted, so nothing is downloaded.
        if (config.size() == 0) {
            logger.d("nothing to do (2)");
            return;
        }

        // Removing first keeps repeated setConfig calls from queueing more than one scheduling
        // run.
        getObrorioThread().removeCallback(scheduleWorkerCallback);
        getObrorioThread().post(scheduleWorkerCallback);
    }

    private Runnable scheduleWorkerCallback = new Runnable() {
        @Override
        public void run() {
            scheduleWorker();
        }
    };

    /**
     * Two nulls are equal, and null never equals a map. Otherwise the sizes must match and every
     * key of the first must map to an equal value in the second; with equal sizes this also means
     * the key sets match.
     */
    private boolean areConfigsEqual(Map<String, AssetConfig> config, Map<String, AssetConfig> config1) {
        if (config == null && config1 != null) return false;
        if (config1 == null && config != null) return false;
        if (config == null && config1 == null) return true;

        if (config.size() != config1.size()) return false;

        for (Map.Entry<String, AssetConfig> item: config.entrySet()) {
            AssetConfig value1 = config1.get(item.getKey());
            if (value1 == null) return false;
            if (!value1.equals(item.getValue())) return false;
        }

        return true;
    }

    private Map<String, AssetConfig> cloneConfig(Map<String, AssetConfig> config) {
        HashMap<String, AssetConfig> cloned = new HashMap<String, AssetConfig>();

        for (Map.Entry<String, AssetConfig> item: config.entrySet()) {
            String key = item.getKey();
            // Each value goes through AssetConfig.cloneConfig, so the stored entries are new
            // AssetConfig objects rather than the caller's.
            AssetConfig value = item.getValue().cloneConfig();
            cloned.put(key, value);
        }

        return cloned;
    }

    // picks a never-downloaded asset, or else the one whose TTL runs out soonest, and downloads it after that delay
    private void scheduleWorker() {
        getObrorioThread().check();

        // Shuts down the previous Downloader, if any, before a new one is created below.
        release();

        logger.d("schedule worker");
        Set<String> keys = config.keySet();
        AssetConfig bestMatch = null;
        String assetId = null;
        Integer minDelta = null;

        for(String key: keys) {
            logger.v("key", key);
            AssetConfig candidate = config.get(key);

            // An asset never downloaded is taken at once with zero delay and ends the search. If
            // several have no update time, the map's iteration order decides which one comes
            // first.
            if(candidate.getUpdatedOnTimestampSecs() == null) {
                bestMatch = candidate;
                assetId = key;
                minDelta = 0;
                break;
            }

            // Once an asset has an update time, having no TTL means it is never chosen again.
            if(candidate.getTtlSecs() == null) {
                logger.v("ttl", null);
                continue;
            }

            int timeSinceLastUpdateSecs = (int) (Utils.getUnixTimestampSecs() - candidate.getUpdatedOnTimestampSecs());
            // Example: TTL 600 and last update 100 seconds ago give a delta of 500. An overdue
            // asset gives a negative delta, so it wins over any asset that is not yet due.
            int delta = candidate.getTtlSecs() - timeSinceLastUpdateSecs;
            if(minDelta == null || delta < minDelta) {
                bestMatch = candidate;
                minDelta = delta;
                assetId = key;
            }
        }

        // Reached when every asset has an update time but no TTL. No Downloader is started, and
        // the loop waits for setConfig or forceDownload.
        if(minDelta == null) {
            return;
        }

        DownloaderConfig downloaderConfig = config.get(assetId).getDownloaderConfig();

        // If no alternative config was ever given, the Downloader gets null, as it also does in
        // forceDownload.
        if (downloaderConfig.isDefault()) {
            downloaderConfig = alternativeDownloaderConfig;
            logger.d("use alternative downloader config");
        }

        downloader = new Downloader(downloaderConfig);
        downloader.setPartialsTmpDir(tmpdir);
        downloader.subscribeOnResultListener(AssetsManager.this);
        String url = urlManager.buildUrl(bestMatch.getUrl());
        logger.v("assetId", assetId);
        logger.v("url", url);
        logger.v("minDelta", minDelta);
        // The smallest delta found is passed as the delay, and it can be negative for an overdue
        // asset.
        downloader.download(assetId, url, minDelta.intValue());
    }

    @Override
    public boolean onDownloaderResult(final String assetId, final InputStream stream) {
        // A null stream is only logged and nothing is rescheduled, so the download loop stops
        // here. The method returns true in both cases.
        if(stream == null) {
            logger.v("data", null);
        } else {
            // Handled on the ObrorioThread. The stream is closed in finally even if saving
            // throws.
            getObrorioThread().post(new Runnable() {

                @Override
                public void run() {
                    try {
                        logger.d("on worker result");
                        logger.v("assetId", assetId);

                        storage.saveAsset(assetId, stream);
                        // setConfig may have replaced the config and dropped this asset while the
                        // download was running, so the entry is looked up again.
                        if (config.get(assetId) != null) {
                            config.get(assetId).setUpdatedOnTimestampSecs(Utils.getUnixTimestampSecs());
                        }
                        notifyListeners(assetId);

                        // The saved asset now has a fresh update time, so the next pass chooses by
                        // the remaining TTLs.
                        scheduleWorker();
                    } finally {
                        Utils.safeClose(stream);
                    }
                }

            });
        }

        return true;
    }

    /**
     * Saves the given bytes without downloading them. The update time and listeners change only if
     * the asset is in the current config.
     */
    public void forceRewrite(final String assetId, final byte[] data) {

        getObrorioThread().post(new Runnable() {
            @Override
            public void run() {
                logger.d("force asset rewrite");
                logger.v("assetId", assetId);
                logger.v("data", data);

                storage.saveAsset(assetId, new ByteArrayInputStream(data));
                if (config != null && config.get(assetId) != null) {
                    config.get(assetId).setUpdatedOnTimestampSecs(Utils.getUnixTimestampSecs());
                    notifyListeners(assetId);
                }
            }
        });
    }

    /**
     * Replaces any scheduled download with an immediate one for this asset. Its result goes
     * through onDownloaderResult, which then calls scheduleWorker and resumes the normal schedule.
     */
    public void forceDownload(final String assetId) {

        getObrorioThread().post(new Runnable() {
            @Override
            public void run() {
                logger.d("force download");
                logger.v("assetId", assetId);
                AssetConfig asset = config != null ? config.get(assetId) : null;
                if(asset != null) {
                    release();

                    downloader = new Downloader(null);
                    downloader.setPartialsTmpDir(tmpdir);
                    downloader.subscribeOnResultListener(AssetsManager.this);
                    String url = urlManager.buildUrl(asset.getUrl());
                    downloader.download(assetId, url, 0.0);
                }
            }
        });
    }

    protected void notifyListeners(String assetId) {
        getObrorioThread().check();
        LinkedList<OnAssetUpdatedListener> list = listeners.get(assetId);
        if(list != null) {
            // Listeners run synchronously, in the order they subscribed.
            for(OnAssetUpdatedListener l: list) {
                l.onUpdated(assetId);
            }
        }
    }

    public byte[] getDownloadedAsset(String assetId) {
        getObrorioThread().check();
        return storage.getAsset(assetId);
    }

    public File getDownloadedAssetFilePath(String assetId) {
        getObrorioThread().check();
        File f = storage.getAssetFile(assetId);

        // Returns null rather than a path when Storage has no file for the asset.
        if (f.exists()) {
            return f;
        } else {
            return null;
        }
    }

    public boolean hasDownloadedAsset(String assetId) {
        getObrorioThread().check();
        return storage.hasAsset(assetId);
    }

    public void subscribeOnAssetUpdated(String assetId, OnAssetUpdatedListener listener) {
        getObrorioThread().check();
        LinkedList<OnAssetUpdatedListener> list = listeners.get(assetId);
        if(list == null) {
            list = new LinkedList<OnAssetUpdatedListener>();
            listeners.put(assetId, list);
        }

        // The same listener added twice is called twice for each update.
        list.add(listener);
    }

    public void release() {
        getObrorioThread().check();

        if (downloader != null) {
            downloader.shutdown();
            // Unsubscribes after shutting down, so this object is no longer registered as a
            // listener on the discarded Downloader.
            downloader.unsubscribeOnResultListener(this);
            downloader = null;
        }
    }

    public interface Storage {
        void saveAsset(String assetId, InputStream stream);
        boolean hasAsset(String assetId);
        File getAssetFile(String assetId);
        byte[] getAsset(String assetId);
        long getAssetLastModifiedTime(String assetId);
        void deleteAsset(String assetId);
    }

    public interface OnAssetUpdatedListener {
        void onUpdated(String assetId);
    }

    /**
     * Returns null when there is no config yet, when the asset is unknown, or when it has never
     * been updated.
     */
    public Long getAssetUpdatedOnTimestampSecs(String assetId) {
        if (config == null) return null;

        AssetConfig asset = config.get(assetId);
        if (asset == null) return null;

        return asset.getUpdatedOnTimestampSecs();
    }
}
