/*
 * Wraps one asset's JSON node (the inherited `node`) and reads and writes its TTL, update time,
 * queue name, expiration TTL and validity flag directly on that node, while the URL and download
 * settings live in child config objects built once by init. The update method copies another
 * config's values into this one, and cloneConfig builds a new instance from a filtered copy of the
 * node, which rebuilds both child configs.
 */
package com.obrorio.android.assets;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.downloader.DownloaderConfig;

import org.json.JSONObject;

public class AssetConfig extends ComponentConfig {

    private DownloaderConfig downloaderConfig;
    private UrlConfig url;

    private static final String CONFIG_KEY_TTL_SECS = "ttl";
    private static final String CONFIG_KEY_UPDATED_ON = "updated_on";
    private static final String CONFIG_KEY_DOWNLOAD = "download";
    private static final String CONFIG_KEY_QUEUE_NAME = "download_strategy";
    private static final String CONFIG_KEY_IS_VALID = "is_valid";
    private static final String CONFIG_KEY_EXPIRATION_TTL_SECS = "expiration_ttl";

    public AssetConfig(JsonInterface node) {
        super(node);
        // init reads `node`, so it has to run after the superclass constructor has stored it.
        init();
    }

    @Override
    public JSONObject getPaths() {
        return null;
    }

    private void init() {
        // If the node has a "url" JSON child, UrlConfig wraps that child; otherwise the URL fields
        // are read from the asset node itself.
        url = new UrlConfig(node.isJson("url") ? node.getJson("url", "{}") : node);
        downloaderConfig = new DownloaderConfig(node.getJson(CONFIG_KEY_DOWNLOAD, "{}"));
    }

    public Integer getTtlSecs() {
        return node.getInteger(CONFIG_KEY_TTL_SECS, null);
    }

    public void setTtlSecs(Integer ttl) {
        node.setInteger(CONFIG_KEY_TTL_SECS, ttl);
    }

    public Long getUpdatedOnTimestampSecs() {
        return node.getLong(CONFIG_KEY_UPDATED_ON, null);
    }

    public void setUpdatedOnTimestampSecs(Long updatedOn) {
        node.setLong(CONFIG_KEY_UPDATED_ON, updatedOn);
    }

    public String getQueueName() {
        // Falls back to "default" when the key is absent, so an asset with no queue key reports
        // the default queue.
        return node.getString(CONFIG_KEY_QUEUE_NAME, "default");
    }

    public void setQueueName(String queueName) {
        node.setString(CONFIG_KEY_QUEUE_NAME, queueName);
    }

    public Integer getExpirationTtlSecs() {
        return node.getInteger(CONFIG_KEY_EXPIRATION_TTL_SECS, null);
    }

    public void setExpirationTtlSecs(Integer expSecs) {
        node.setInteger(CONFIG_KEY_EXPIRATION_TTL_SECS, expSecs);
    }

    public UrlConfig getUrl() {
        return url;
    }

    public void updateUrl(UrlConfig cfg) {
        url.update(cfg);
    }

    public AssetConfig cloneConfig() {
        return new AssetConfig(node.cloneFiltered(getPaths()));
    }

    /**
     * Copies TTL, expiration TTL, URL, download settings, validity and queue name, but not
     * updated_on, so this config keeps its own last update time. Unlike getQueueName, the source
     * queue name is read here with a null default.
     */
    public void update(AssetConfig values) {
        node.setInteger(CONFIG_KEY_TTL_SECS, values.node.getInteger(CONFIG_KEY_TTL_SECS, null));
        node.setInteger(CONFIG_KEY_EXPIRATION_TTL_SECS, values.node.getInteger(CONFIG_KEY_EXPIRATION_TTL_SECS, null));
        url.update(values.getUrl());
        downloaderConfig.update(values.getDownloaderConfig());
        setIsValid(values.getIsValid());
        node.setString(CONFIG_KEY_QUEUE_NAME, values.node.getString(CONFIG_KEY_QUEUE_NAME, null));
    }

    public DownloaderConfig getDownloaderConfig() {
        return downloaderConfig;
    }

    public void updateDownloaderConfig(DownloaderConfig cfg) {
        downloaderConfig.update(cfg);
    }

    /**
     * Validity is stored inverted: a valid asset has no "is_valid" key and an invalid one stores
     * 0. Calling setIsValid(true) removes the key, and getIsValid then reads the default of 1.
     */
    public void setIsValid(boolean isValid) {
        if (isValid) {
            node.removeChild(CONFIG_KEY_IS_VALID);
        } else {
            node.setInteger(CONFIG_KEY_IS_VALID, 0);
        }
    }

    public boolean getIsValid() {
        // Any non-zero stored value counts as valid, not just 1.
        return node.getInteger(CONFIG_KEY_IS_VALID, 1) != 0;
    }
}
