package com.obrorio.android.video;

import com.obrorio.android.assets.AssetConfig;
import com.obrorio.android.assets.AssetsConfig;
import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.UrlManager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for caching video and font-awesome resources.
 *
 * If getVideoFilePath returns != null, video is downloaded, marked as valid and can be played.
 * A video that fails to play can be excluded via markVideoAsInvalid, after which
 * getVideoFilePath returns null for it.
 *
 * The download queue holds at most STORAGE_CAPACITY entries; to make room for new videos,
 * invalid or expired entries are dropped.
 */
public class VideoAssetsManager
{
    /**
     * Max number of entries to keep in the download queue. If number of videos grows,
     * we drop invalid videos and videos whose ttl has passed.
     */
    private static final int STORAGE_CAPACITY = 10;
    
    // font awesome asset url
    private static final String FONT_AWESOME_ASSET_URL =
            "http://www.video-assets.example/fonts/font-awesome/fontawesome-webfont.ttf";

    // assets queue name
    public final static String ASSETS_DOWNLOAD_STRATEGY_VIDEO = "video";

    // assets config
    private AssetsConfig config = new AssetsConfig(null);
    private Map<String, AssetConfig> downloadQueue = new HashMap<String, AssetConfig>();
    private DownloaderConfig alternativeDownloaderConfig;

    private AssetsManager assetsManager;
    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    /**
     * @param storage holds downloaded files
     */
    public VideoAssetsManager(UrlManager urlManager, AssetsManager.Storage storage, File partialsTmpDir)
    {
        // Every public method checks the obrorio thread first, so the queue and config maps are
        // only touched from that one thread.
        getObrorioThread().check();
        assetsManager = new AssetsManager(urlManager, storage);
        assetsManager.setPartialsTmpDir(partialsTmpDir);
    }

    public void setConfig(AssetsConfig config, DownloaderConfig alternativeDownloaderConfig)
    {
        getObrorioThread().check();
        logger.d("setConfig");

        if (config == null)
        {
            logger.v("nothing to do (1)");
            return;
        }

        // are old and new configs equals?
        if (config.equals(this.config) && (alternativeDownloaderConfig == null || alternativeDownloaderConfig.equals(this.alternativeDownloaderConfig)))
        {
            logger.v("nothing to do (2)");
            return;
        }

        // prepare and set new config for downloader
        Map<String, AssetConfig> oldDownloadQueue = downloadQueue;
        this.config = ( config == null ) ? null : config.cloneConfig();
        this.alternativeDownloaderConfig = ( alternativeDownloaderConfig == null ) ? null :
                alternativeDownloaderConfig.cloneConfig();
        // The new queue starts with only the "video" entries of the new config. Entries queued
        // earlier are merged in below, so videos requested before a config push are not lost.
        downloadQueue = filterVideoAssets(this.config);

        // keep previously queued assets
        for (Map.Entry<String, AssetConfig> e : oldDownloadQueue.entrySet())
        {
            String url = e.getKey();
            AssetConfig asset = e.getValue();

            // The old entry is written into the new config first. The queue then stores the entry
            // as config returns it, not the old object.
            this.config.updateAsset(url, asset);

            downloadQueue.put(url, this.config.getAssetConfig(url));
        }

        // request downloads
        assetsManager.setConfig(downloadQueue, alternativeDownloaderConfig);
    }

    private static Map<String, AssetConfig> filterVideoAssets(AssetsConfig config)
    {
        Map<String, AssetConfig> filtered = new HashMap<String, AssetConfig>();
        for (String key : config.getKeys())
        {
            AssetConfig asset = config.getAssetConfig(key);
            // Only assets on the "video" queue are managed here. Other queues in the config are
            // left to other code.
            if (asset.getQueueName().equals(ASSETS_DOWNLOAD_STRATEGY_VIDEO))
            {
                filtered.put(key, asset);
            }
        }

        return filtered;
    }

    public File getVideoFilePath(String videoUrl)
    {
        getObrorioThread().check();
        AssetConfig videoConfig = this.config.getAssetConfig(videoUrl);
        // Returns null for an unknown or invalid url. A valid url still yields null until its file
        // is downloaded.
        if (videoConfig == null || !videoConfig.getIsValid())
        {
            return null;
        }
        return assetsManager.getDownloadedAssetFilePath(videoUrl);
    }

    public void downloadFontAwesome()
    {
        getObrorioThread().check();
        logger.d("downloadFontAwesome");

        if (getFontAwesomeFile() != null)
        {
            logger.d("already downloaded");
            return;
        }
        else
        {
            // No ttl is given, so freeRoom never finds the font expired. It also takes one of the
            // STORAGE_CAPACITY slots.
            putUrlToDownloadQueue(FONT_AWESOME_ASSET_URL, null);
            assetsManager.setConfig(downloadQueue, alternativeDownloaderConfig);
        }
    }

    public File getFontAwesomeFile()
    {
        getObrorioThread().check();
        return assetsManager.getDownloadedAssetFilePath(FONT_AWESOME_ASSET_URL);
    }

    public void requestVideoDownloads(Map<String, Integer> videoUrls)
    {
        getObrorioThread().check();
        logger.d("downloadVideo");
        logger.v("videoUrls", videoUrls);

        int added = 0;

        // update video addresses that we know of
        for (Map.Entry<String, Integer> e : videoUrls.entrySet())
        {
            String assetId = e.getKey();
            Integer expire = e.getValue();

            // Only entries already in the queue are refreshed here. Their timestamp restarts the
            // ttl only if the file is already on disk; otherwise it is cleared.
            AssetConfig old = downloadQueue.get(e.getKey());

            // we only need to update existing assets
            if (old != null)
            {
                added++;
                old.setExpirationTtlSecs(expire);
                if (assetsManager.getDownloadedAssetFilePath(assetId) != null)
                {
                    old.setUpdatedOnTimestampSecs(Utils.getUnixTimestampSecs());
                }
                else
                {
                    old.setUpdatedOnTimestampSecs(null);
                }
            }
        }

        // add whatever is left to download queue
        Iterator<Map.Entry<String, Integer>> i = videoUrls.entrySet().iterator();
        // When every requested url was already queued, this check skips the second pass entirely.
        while (added < videoUrls.size() && i.hasNext())
        {
            Map.Entry<String, Integer> e = i.next();
            String url = e.getKey();

            // If we already have that URL it means we either have the asset
            // or are about to download it. Either way no need to bother further.
            if (downloadQueue.containsKey(url))
            {
                continue;
            }

            Integer exp = e.getValue();

            // additional check for capacity
            if (downloadQueue.size() >= STORAGE_CAPACITY)
            {
                // The urls of the current request are protected, so one request never evicts its
                // own videos.
                boolean ok = freeRoom(videoUrls.keySet());
                if (!ok)
                {
                    // we cannot fit the new asset into the storage
                    break;
                }
            }

            // New entries have no updated timestamp, so they cannot expire until a later request
            // refreshes them.
            putUrlToDownloadQueue(url, exp);
        }

        // request downloads
        assetsManager.setConfig(downloadQueue, alternativeDownloaderConfig);
    }

    /**
     * Drops invalid and expired assets from the download queue, skipping the given urls,
     * until the queue is below STORAGE_CAPACITY.
     *
     * @return true if there is room for another asset
     */
    private boolean freeRoom(Set<String> urlsToSkip)
    {
        // Removal goes through the iterator so the map is not changed under the loop. Each drop is
        // also applied to config, so the two stay in step.
        Iterator<Map.Entry<String, AssetConfig>> i = downloadQueue.entrySet().iterator();
        while (downloadQueue.size() >= STORAGE_CAPACITY && i.hasNext())
        {
            Map.Entry<String, AssetConfig> next = i.next();
            String url = next.getKey();

            // the asset is requested again, keep it
            if (urlsToSkip.contains(url))
            {
                continue;
            }

            AssetConfig cfg = next.getValue();

            // drop invalid assets
            if (!cfg.getIsValid())
            {
                config.remove(url);
                i.remove();
                continue;
            }

            if (cfg.getUpdatedOnTimestampSecs() == null || cfg.getExpirationTtlSecs() == null)
            {
                // not downloaded yet or no ttl, cannot decide on expiration
                continue;
            }

            // expiration timestamp vs current time
            boolean expired = cfg.getUpdatedOnTimestampSecs() + cfg.getExpirationTtlSecs() < Utils.getUnixTimestampSecs();
            if (expired)
            {
                config.remove(url);
                i.remove();
            }
        }

        // False when only protected, still-valid or undated entries remain.
        return downloadQueue.size() < STORAGE_CAPACITY;
    }

    private void putUrlToDownloadQueue(String url, Integer expSecs)
    {
        UrlConfig urlConfig = new UrlConfig(null);
        urlConfig.setUrl(url);
        AssetConfig cfg = new AssetConfig(null);
        cfg.setIsValid(true);
        cfg.setExpirationTtlSecs(expSecs);
        cfg.updateUrl(urlConfig);
        cfg.setQueueName(ASSETS_DOWNLOAD_STRATEGY_VIDEO);
        config.updateAsset(url, cfg);
        // The entry is stored in config first and the queue keeps the instance config returns for
        // the url.
        downloadQueue.put(url, config.getAssetConfig(url));
    }

    public void markVideoAsInvalid(String videoDownloadUrl)
    {
        getObrorioThread().check();
        logger.d("set video is valid");
        logger.v("videoDownloadUrl", videoDownloadUrl);

        AssetConfig videoConfig = config.getAssetConfig(videoDownloadUrl);
        if (videoConfig == null)
        {
            logger.e("cannot find asset for the video, should never happen");
        }
        else
        {
            // After this, getVideoFilePath returns null for the url, and freeRoom may drop it when
            // room is needed.
            videoConfig.setIsValid(false);
        }
    }

    public ObrorioThread getObrorioThread()
    {
        return ObrorioThread.getInstance();
    }

}
