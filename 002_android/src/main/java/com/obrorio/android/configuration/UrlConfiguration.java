/*
 * Holds one URL setting read from storage: a "url" string and a "url_info" list of key strings.
 * parseUrlInfos turns that list into UrlInfo enum values and caches them in `urlInfos`. setUrlInfo
 * and copyFrom clear the cache, so the next getUrlInfos call parses again. UrlInfo pairs each
 * constant with a string key and resolves keys through a lookup table that is built on first use;
 * a key that cannot be resolved is logged and left out.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class UrlConfiguration extends BaseConfiguration {

    private static JSONObject defaults;
    private static final String URL_KEY = "url";
    private static final String URL_INFO_KEY = "url_info";
    /**
     * Parsed form of "url_info"; null means the next getUrlInfos call must parse it.
     */
    private UrlConfiguration.UrlInfo[] urlInfos;

    // builds the default layout but hands back null
    private static JSONObject createDefaults() {
        JSONObject object = new JSONObject();
        try {
            object.put(URL_KEY, new JSONObject());
            object.put(URL_INFO_KEY, new JSONObject());
            return null;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final JSONObject toJsonObject() {
        return createDefaults();
    }

    public UrlConfiguration(JsonInterface json) {
        super(json);
        if(json == null) {
            this.urlInfos = null;
        }

    }

    public final void setUrl(String url) {
        this.storage.putString(URL_KEY, url);
    }

    public final String getUrl() {
        // Returns "" when no URL is stored.
        return this.storage.getString(URL_KEY, "");
    }

    public final UrlConfiguration.UrlInfo[] getUrlInfos() {
        // The first call parses, and later calls return the same array until a setter or copyFrom
        // resets the cache.
        if(this.urlInfos == null) {
            this.parseUrlInfos();
        }

        return this.urlInfos;
    }

    public final void setUrlInfo(UrlConfiguration.UrlInfo urlInfo) {
        // The cache is cleared before the write so that the next read reflects the new value.
        this.urlInfos = null;
        this.storage.putObject(URL_INFO_KEY, urlInfo.key);
    }

    private void parseUrlInfos() {
        ArrayList urlInfoList = new ArrayList();
        if(this.storage.containsKey(URL_INFO_KEY)) {
            // Each element is a key string such as "os_version"; for ["app", "foo"] the result is
            // [App], and an error is logged for "foo".
            String[] arr = (String[])this.storage.getArray(URL_INFO_KEY, new String[]{}, String.class);
            int count = arr.length;

            for(int i = 0; i < count; ++i) {
                String key = arr[i];
                UrlConfiguration.UrlInfo urlInfo;
                if((urlInfo = UrlConfiguration.UrlInfo.fromKey(key)) != null) {
                    urlInfoList.add(urlInfo);
                }
            }
        }

        // The array is sized to the number of keys that resolved, so it is empty when "url_info"
        // is absent or nothing resolves.
        this.urlInfos = new UrlConfiguration.UrlInfo[urlInfoList.size()];
        urlInfoList.toArray(this.urlInfos);
    }

    public final void copyFrom(UrlConfiguration config) {
        this.setUrl(config.getUrl());
        // Copies the raw key strings rather than the parsed enums and resets the cache, so this
        // object parses them again on demand.
        this.storage.putArray(URL_INFO_KEY, config.storage.getArray(URL_INFO_KEY, new String[]{}, String.class));
        this.urlInfos = null;
    }

    private UrlConfiguration copy() {
        return new UrlConfiguration(this.storage.fromJson(createDefaults()));
    }

    public static enum UrlInfo {
        App("app"),
        Base("base"),
        Completions("completions"),
        CustomParams("custom_params"),
        DeviceIds("device_ids"),
        Display("display"),
        ExtendedApi("extended_api"),
        System("system"),
        Localization("localization"),
        Timestamp("timestamp"),
        User("user"),
        Video("video"),
        SdkVersion("sdkver"),
        UserAgent("ua"),
        Os("os"),
        OsVersion("os_version"),
        AppVersion("appver"),
        AppId("app_id"),
        Sid("sid");

        /**
         * String form of the constant, both as stored in "url_info" and as used by the lookup.
         */
        String key;
        private static HashMap<String, UrlConfiguration.UrlInfo> lookup;

        private UrlInfo(String key) {
            this.key = key;
        }

        /**
         * Synchronized so that the lazy lookup table is built by a single thread; an unknown key
         * logs an error and returns null, which callers such as parseUrlInfos skip.
         */
        public static synchronized UrlConfiguration.UrlInfo fromKey(String key) {
            if(lookup == null) {
                lookup = new HashMap();
                UrlConfiguration.UrlInfo[] vals = values();
                int count = vals.length;

                for(int i = 0; i < count; ++i) {
                    UrlConfiguration.UrlInfo info = vals[i];
                    // Every constant has a distinct key, so each key maps to exactly one constant.
                    lookup.put(info.key, info);
                }
            }

            UrlConfiguration.UrlInfo ret;
            if((ret = lookup.get(key)) == null) {
                Logger.getRoot().forObject(App).error("Unable to resolve " + key + " to UrlInfo");
            }

            return ret;
        }
    }
}
