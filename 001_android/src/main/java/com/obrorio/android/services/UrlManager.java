/*
 * Builds request URLs from a UrlConfig by filling %key% placeholders and then appending query
 * parameters picked by the config's UrlInfo list. Values come from a cached params map that
 * regenerateParams builds from system info, the basic, extended and reward configs, and the video
 * data provider. setConfig and setRewardEventConfig clear the cache so the next buildUrl rebuilds
 * it, while setSystemInfo rebuilds it at once. buildUrl, those config setters and every rebuild
 * call ObrorioThread.check, so they are meant to run on that thread.
 */
package com.obrorio.android.services;

import android.net.Uri;

import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.internal.SystemInfo;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.rewards.RewardEventConfig;
import com.obrorio.android.state.StateBasicConfig;
import com.obrorio.android.state.StateCustomParamsConfig;
import com.obrorio.android.state.StateExtendedParamsConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UrlManager {

    /**
     * Supplies the offer ids that regenerateVideoParams joins into loaded_vts.
     */
    public interface VideoDataProvider {
        abstract Set<String> getLoadedVideoOfferIds();
    }

    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    private SystemInfo systemInfo;
    private StateBasicConfig basicConfig;
    private StateCustomParamsConfig customParamsConfig;
    private StateExtendedParamsConfig extendedParamsConfig;
    private RewardEventConfig rewardEventConfig;
    private VideoDataProvider videoDataProvider;

    private ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    /**
     * Clearing params defers the rebuild to the next buildUrl, which is where the new configs
     * first take effect.
     */
    public void setConfig(StateBasicConfig basicConfig, StateCustomParamsConfig customParamsConfig, StateExtendedParamsConfig extendedParamsConfig) {
        getObrorioThread().check();
        this.basicConfig = basicConfig;
        this.customParamsConfig = customParamsConfig;
        this.extendedParamsConfig = extendedParamsConfig;
        this.params = null;
    }

    /**
     * Also clears params, so completion_ids is recomputed from the new config on the next
     * buildUrl.
     */
    public void setRewardEventConfig(RewardEventConfig rewardEventConfig) {
        getObrorioThread().check();
        this.rewardEventConfig = rewardEventConfig;
        this.params = null;
    }

    /**
     * Does not clear params, so a cached loaded_vts stays until a config setter or setSystemInfo
     * causes a rebuild.
     */
    public void setVideoDataProvider(VideoDataProvider videoDataProvider) {
        this.videoDataProvider = videoDataProvider;
    }

    /**
     * Mutable URL builder split at the first '?' into a path and an existing query. Added
     * parameters follow any query text already present: "a/b?x=1" plus ("y","2") gives
     * "a/b?x=1&y=2".
     */
    public static class Url {
        private final StringBuilder path = new StringBuilder();
        private final StringBuilder queryString = new StringBuilder();

        /**
         * A null string leaves both parts empty, so toString returns "".
         */
        public Url(String urlString) {
            if (urlString != null) {
                if (urlString.contains("?")) {
                    path.append(urlString.substring(0, urlString.indexOf('?')));
                    queryString.append(urlString.substring(urlString.indexOf('?') + 1));
                } else {
                    path.append(urlString);
                }
            }
        }

        /**
         * The prefix is joined with no separator, so the caller must supply any '/'.
         */
        public Url appendPath(String prefix, boolean doEncodePrefix) {
            path.append(doEncodePrefix ? getEncodedString(prefix) : prefix);
            return this;
        }

        /**
         * A null value adds nothing. Name and value are both run through getEncodedString, so an
         * empty value gives "name=".
         */
        public Url addQueryParam(String paramName, String paramValue) {
            if (paramValue == null) return this;

            String encodedParamName = getEncodedString(paramName);
            String encodedParamValue = getEncodedString(paramValue);

            if (queryString.length() > 0) {
                queryString.append("&");
            }
            queryString.append(encodedParamName).append('=').append(encodedParamValue);
            return this;
        }

        public Url addQueryParam(String paramName, long paramValue) {
            return addQueryParam(paramName, String.valueOf(paramValue));
        }

        public Url addQueryParam(String paramName, char paramValue) {
            return addQueryParam(paramName, String.valueOf(paramValue));
        }

        @Override
        public String toString() {
            if (queryString.length() > 0) {
                return path.toString() + "?" + queryString.toString();
            } else {
                return path.toString();
            }
        }

        /**
         * Uri.encode leaves ( ) ! ' * as they are, so these five are replaced by hand to get a
         * stricter encoding. Null and empty input both give "".
         */
        public static String getEncodedString(String str) {
            if (str == null || str.equals("")) return "";
            String encoded = Uri.encode(str);
            encoded = encoded.replace("(", "%28");
            encoded = encoded.replace(")", "%29");
            encoded = encoded.replace("!", "%21");
            encoded = encoded.replace("\'", "%27");
            encoded = encoded.replace("*", "%2A");
            return encoded;
        }

        public static String getDecodedString(String str) {
            if (str == null || str.equals("")) return "";
            return Uri.decode(str);
        }
    }

    /**
     * Cached values keyed by the names used in both placeholders and query parameters. null means
     * the map must be rebuilt before use.
     */
    Map<String, String> params;

    /**
     * Starts a new map each time, so keys from a config that is now null disappear. tp_base_page
     * is always "1". A missing basic, extended or reward config only logs a warning and leaves its
     * keys out.
     */
    private void regenerateParams() {
        getObrorioThread().check();
        params = new HashMap<String, String>();
        params.put("tp_base_page", "1");
        if (systemInfo != null) {
            regenerateSystemInfoParams();
        }
        if (basicConfig == null) {
            logger.w("no basic config was provided");
        } else {
            params.put("app_id", basicConfig.getAppId());
            params.put("sid", basicConfig.getSid());
        }
        if (extendedParamsConfig == null) {
            logger.w("no extended params config was provided");
        } else {
            regenerateExtendedStateConfigParams();
        }
        if (rewardEventConfig != null) {
            // Null ids are skipped and the rest are joined in set order: {5, null, 7} gives
            // "[5,7]", and an empty set gives "[]".
            Set<Long> ids = rewardEventConfig.getIssuedCompletionIds();
            StringBuffer sb = new StringBuffer("[");
            for (Long id: ids) {
                if (id != null) {
                    if (sb.length() > 1) {
                        sb.append(",");
                    }
                    sb.append(id);
                }
            }
            sb.append("]");
            params.put("completion_ids", sb.toString());
        } else {
            logger.w("no reward event config was provided");
        }
        if (videoDataProvider != null) {
            regenerateVideoParams();
        }
    }

    private void regenerateExtendedStateConfigParams() {
        getObrorioThread().check();
        // Gender is sent as its one-character URL code. Age, level, creation time, visit
        // timestamps and visit lengths are added only when present.
        params.put("tp_gender", String.valueOf(extendedParamsConfig.getGender().getUrlChar()));
        final Integer age = extendedParamsConfig.getAge();
        if (age != null) {
            params.put("tp_age", String.valueOf(age));
        }
        final Integer level = extendedParamsConfig.getLevel();
        if (level != null) {
            params.put("current_level", String.valueOf(level));
        }
        params.put("payer_profile", extendedParamsConfig.getPayerProfile().getValue());

        // balance is added only when at least one currency is set.
        int balancesNum = extendedParamsConfig.getBalanceCurrencies().size();
        if (balancesNum > 0) {
            params.put("balance", extendedParamsConfig.getBalancesAsJsonString());
        }

        final Long created = extendedParamsConfig.getUserCreationTime();
        if (created != null) {
            params.put("user_creation_timestamp", String.valueOf(created));
        }

        final Long[] timestamps = extendedParamsConfig.getVisitTimestamps();
        if (timestamps != null && timestamps.length > 0) {
            params.put("visit_timestamps", arrayToStringReversed(timestamps));
        }

        final Integer[] lengths = extendedParamsConfig.getVisitLengths();
        if (lengths != null && lengths.length > 0) {
            params.put("visit_lengths", arrayToStringReversed(lengths));
        }
    }

    /**
     * Offer ids are joined with '-' in set order, so {"a","b"} gives "a-b". An empty set still
     * stores "", so the Video info sends "loaded_vts=".
     */
    private void regenerateVideoParams() {
        getObrorioThread().check();
        Set<String> oids = videoDataProvider.getLoadedVideoOfferIds();
        StringBuilder builder = new StringBuilder();
        for (String oid: oids) {
            if (builder.length() > 0) {
                builder.append("-");
            }
            builder.append(oid);
        }

        params.put("loaded_vts", builder.toString());
    }

    /**
     * Builds a comma list in reverse by inserting each later element at the front. For [1,2,3],
     * "1" becomes "2,1" and then "3,2,1".
     */
    private <T> String arrayToStringReversed(T[] array) {
        StringBuilder res = new StringBuilder();
        for (T value : array) {
            if (res.length() == 0) {
                res.append(value);
            } else {
                res.insert(0, ",").insert(0, value);
            }
        }
        return res.toString();
    }

    /**
     * Finds pairs of placeholderChar and replaces the key between them with its value from params.
     * An unknown key is kept with both delimiters, and scanning goes on after the closing one. An
     * opener with no partner copies the rest unchanged. With '%' and app_id=7, "x%app_id%y%zz%"
     * gives "x7y%zz%". Inserted values are neither rescanned nor encoded.
     */
    public static String replaceAllPlaceholdersInStr(String sourceStr, Map<String, String> params, char placeholderChar) {
        StringBuffer buf = new StringBuffer();
        int last = 0;
        while (last < sourceStr.length()) {
            int keyStart = sourceStr.indexOf(placeholderChar, last);
            if (keyStart == -1) { // end of string
                buf.append(sourceStr.substring(last));
                break;
            }
            buf.append(sourceStr.substring(last, keyStart));
            int keyEnd = sourceStr.indexOf(placeholderChar, keyStart + 1);
            if (keyEnd == -1) {
                buf.append(sourceStr.substring(keyStart));
                break;
            }
            String key = sourceStr.substring(keyStart + 1, keyEnd);
            String value = params.get(key);
            if (value == null) {
                buf.append(sourceStr.substring(keyStart, keyEnd + 1));
                last = keyEnd + 1;
            } else {
                buf.append(value);
                last = keyEnd + 1;
            }
        }
        return buf.toString();
    }

    /**
     * Width, height and version code are turned into strings with "" +. Other fields are stored as
     * returned, and a null one later acts like a missing key in populateUrlWithParams.
     */
    private void regenerateSystemInfoParams() {
        params.put("sdkver", systemInfo.getSdkVer());
        params.put("os", systemInfo.getOsType());
        params.put("os_version", systemInfo.getOsVersion());
        params.put("ua", systemInfo.getUserAgent());
        params.put("gaid", systemInfo.getGaid());
        params.put("gaid_en", systemInfo.isTrackingEnabled() ? "1" : "0");
        params.put("width", "" + systemInfo.getWidth());
        params.put("height", "" + systemInfo.getHeight());
        params.put("appver", systemInfo.getAppVer());
        params.put("appvercode", "" + systemInfo.getAppVerCode());
    }

    /**
     * Rebuilds params only when a setter has cleared it. Placeholder substitution happens before
     * ts is written into the cached map.
     */
    public String buildUrl(UrlConfig urlConfig) {
        getObrorioThread().check();
        logger.d("buildUrl");
        if (params == null) {
            regenerateParams();
        }

        String urlStr = urlConfig.getUrl();
        logger.v("urlStr", urlStr);
        urlStr = replaceAllPlaceholdersInStr(urlStr, params, '%');
        logger.v("urlStr(replaced)", urlStr);


        Url url = new Url(urlStr);

        UrlConfig.UrlInfo[] infos = urlConfig.getUrlInfo();

        // Refreshed on every call and kept in the shared map, so only the Timestamp info puts the
        // current value into this URL's query.
        params.put("ts", "" + Utils.getUnixTimestampSecs());


        // Infos are handled in the config's order, which sets the order of query parameters. A
        // repeated info appends its parameters again.
        for (UrlConfig.UrlInfo info : infos) {
            logger.v("info", info.toString());
            switch (info) {
                case System:
                    populateUrlWithParams(url, params, new String[]{"sdkver", "os", "os_version", "ua"});
                    break;
                case SdkVersion:
                    populateUrlWithParams(url, params, new String[]{"sdkver"});
                    break;
                case UserAgent:
                    populateUrlWithParams(url, params, new String[]{"ua"});
                    break;
                case Os:
                    populateUrlWithParams(url, params, new String[]{"os"});
                    break;
                case OsVersion:
                    populateUrlWithParams(url, params, new String[]{"os_version"});
                    break;
                // Skipped as a whole when gaid is null or empty, so gaid_en is never sent without
                // gaid.
                case DeviceIds:
                    if (params.get("gaid") == null || "".equals(params.get("gaid"))) {
                        logger.w("gaid was not provided, skip");
                    } else {
                        populateUrlWithParams(url, params, new String[]{"gaid", "gaid_en"});
                    }
                    break;
                case Completions:
                    populateUrlWithParams(url, params, new String[]{"completion_ids"});
                    break;
                case Video:
                    populateUrlWithParams(url, params, new String[]{"loaded_vts"});
                    break;
                // Custom parameters bypass the params map and are added straight from the config,
                // so a key whose value is null is dropped by addQueryParam.
                case CustomParams:
                    if (customParamsConfig == null) {
                        logger.e("state is not provided, skip");
                    } else {
                        Set<String> keys = customParamsConfig.getCustomParamKeys();
                        for (String key : keys) {
                            url.addQueryParam(key, customParamsConfig.getCustomParam(key));
                        }
                    }
                    break;
                case ExtendedApi:
                    populateUrlWithParams(url, params, new String[]{"tp_gender", "tp_age", "current_level", "payer_profile", "balance", "user_creation_timestamp", "visit_timestamps", "visit_lengths"});
                    break;
                case Timestamp:
                    populateUrlWithParams(url, params, new String[]{"ts"});
                    break;
                case Base:
                    populateUrlWithParams(url, params, new String[]{"tp_base_page"});
                    break;
                case Display:
                    populateUrlWithParams(url, params, new String[]{"width", "height"});
                    break;
                case App:
                    populateUrlWithParams(url, params, new String[]{"app_id", "appver", "appvercode"});
                    break;
                case AppVersion:
                    populateUrlWithParams(url, params, new String[]{"appver"});
                    break;
                case AppId:
                    populateUrlWithParams(url, params, new String[]{"app_id"});
                    break;
                // User and Sid both send only sid.
                case User:
                case Sid:
                    populateUrlWithParams(url, params, new String[]{"sid"});
                    break;
                default:
                    logger.e("Unknown url_info " + info + ", skip");
            }
        }
        return url.toString();
    }

    /**
     * Strict by default. Strictness only decides whether a missing key gets a verbose log, and a
     * missing key is skipped either way.
     */
    private void populateUrlWithParams(Url url, Map<String, String> params, String[] filter) {
        populateUrlWithParams(url, params, filter, true);
    }

    private void populateUrlWithParams(Url url, Map<String, String> params, String[] filter, boolean isStrict) {
        for (String key : filter) {
            String value = params.get(key);
            if (value == null) {
                if (isStrict) {
                    logger.v("Unknown param " + key + ", skip");
                }
            } else {
                url.addQueryParam(key, value);
            }
        }
    }

    /**
     * Unlike the other setters, this rebuilds params at once, and that rebuild runs the thread
     * check inside regenerateParams.
     */
    public void setSystemInfo(SystemInfo info) {
        systemInfo = info;
        regenerateParams();
    }
}
