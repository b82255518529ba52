/*
 * Builds request URLs from a UrlConfiguration. First, %key% placeholders in the configured URL are
 * filled from a cached parameter map. Then QueryBuilder appends the query parameters chosen by the
 * configuration's UrlInfo list. populateParams builds the map from device info, identity config,
 * user profile, reward completion ids and loaded video ids, and the map lives until a setter
 * clears it: setDeviceInfo rebuilds it at once, while the other setters leave the rebuild to the
 * next buildUrl. The config and reward setters, buildUrl and the map-building methods first call
 * TaskQueue's checkThread. Each built URL is added to a static set shared by all instances.
 */
package com.obrorio.android.storage;

import android.net.Uri;

import com.obrorio.android.configuration.UrlConfiguration;
import com.obrorio.android.configuration.UrlConfiguration.UrlInfo;
import com.obrorio.android.core.AppUtils;
import com.obrorio.android.core.DeviceInfo;
import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.reward.CompletionIdStore;
import com.obrorio.android.user.IdentityConfig;
import com.obrorio.android.user.PreferenceConfig;
import com.obrorio.android.user.UserProfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds url.
 */
public final class UrlBuilder {
    /**
     * Static, so it collects URLs from every instance; the shown code only ever adds to it.
     */
    private static HashSet usedUrls = new HashSet();
    private Logger logger = Logger.getRoot().forObject(this);
    private PreferenceConfig stateProvider;
    private IdentityConfig basicConfig;
    private CompletionIdStore rewardConfig;
    private UserProfile extendedParams;
    private DeviceInfo deviceInfo;
    /**
     * Raw map of parameter names to string values; null means it must be rebuilt before use.
     */
    private Map params;
    private VideoIdSource videoSource;

    private static TaskQueue guard() {
        return TaskQueue.getInstance();
    }

    public final void setConfigs(final IdentityConfig basicConfig, final PreferenceConfig stateProvider,
        final UserProfile extendedParams) {
        // Clearing params makes the next buildUrl rebuild the map with the new configs.
        guard().checkThread();
        this.basicConfig = basicConfig;
        this.stateProvider = stateProvider;
        this.extendedParams = extendedParams;
        params = null;
    }

    public final void setRewardConfig(final CompletionIdStore rewardConfig) {
        guard().checkThread();
        this.rewardConfig = rewardConfig;
        params = null;
    }

    public final void setVideoSource(final VideoIdSource videoIdSource) {
        this.videoSource = videoIdSource;
        // Forces a rebuild of params, with the new source's ids, on the next buildUrl.
        params = null;
    }

    private void populateParams() {
        guard().checkThread();
        params = new HashMap();

        // Always present with the value 1, so the Base info always has something to add.
        params.put("tp_base_page", "1");
        // Without device info none of the device keys are set, and the UrlInfo cases that need
        // them add nothing.
        if (deviceInfo != null) {
            // Device info
            params.put("sdkver", deviceInfo.getLibraryVersion());
            params.put("os", deviceInfo.getPlatform());
            params.put("os_version", deviceInfo.getSdkVersion());
            params.put("ua", deviceInfo.getUserAgent());
            params.put("gaid", deviceInfo.getGaid());
            params.put("gaid_en", deviceInfo.isLimitAdTracking() ? "1" : "0");
            params.put("width", deviceInfo.getScreenWidth() + "");
            params.put("height", deviceInfo.getScreenHeight() + "");
            params.put("appver", deviceInfo.getAppVersionName());
            params.put("appvercode", deviceInfo.getAppVersionCode() + "");
            params.put("localization", deviceInfo.getLocale());
        }

        if (basicConfig == null) {
            logger.warn("no basic config was provided");
        } else {
            params.put("app_id", basicConfig.getAppId());
            params.put("sid", basicConfig.getSid());
        }

        if (extendedParams == null) {
            logger.warn("no extended params config was provided");
        } else {
            putExtendedParams();
        }

        // Reward completion ids
        if (rewardConfig != null) {
            final Set<Long> completionIds = rewardConfig.getIssued();

            // Produces a bracketed, comma-separated list in set order and skips null ids. For ids
            // 5, null and 9 it gives [5,9], and an empty set gives []. The length check compares
            // against 1 because the opening bracket is already in the buffer.
            StringBuffer sb = new StringBuffer("[");

            for (final Long id : completionIds) {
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
            logger.warn("no reward event config was provided");
        }

        // With no video source the loaded_vts key is absent, so the Video info adds nothing.
        if (videoSource != null) {
            putLoadedVts();
        }
    }

    private void putExtendedParams() {
        guard().checkThread();
        final UserProfile extendedParams = this.extendedParams;
        // Gender and payer profile are always written. Age, level, creation time and the visit
        // arrays are written only when present, and balance only when there is at least one
        // balance entry.
        params.put("tp_gender", String.valueOf(extendedParams.getGender().getUrlChar()));
        final Integer age = extendedParams.getAge();
        if (age != null) {
            params.put("tp_age", String.valueOf(age.intValue()));
        }
        final Integer level = extendedParams.getLevel();
        if (level != null) {
            params.put("current_level", String.valueOf(level.intValue()));
        }
        params.put("payer_profile", extendedParams.getPayerProfile().getValue());
        if (extendedParams.getBalanceEntries().size() > 0) {
            params.put("balance", extendedParams.getBalanceJson());
        }
        final Long creationTime = extendedParams.getCreationTime();
        if (creationTime != null) {
            params.put("user_creation_timestamp", String.valueOf(creationTime.longValue()));
        }
        final Long[] visitTimestamps = extendedParams.getVisitTimestamps();
        if (visitTimestamps != null && visitTimestamps.length > 0) {
            params.put("visit_timestamps", join(visitTimestamps));
        }
        final Integer[] visitLengths = extendedParams.getVisitLengths();
        if (visitLengths != null && visitLengths.length > 0) {
            params.put("visit_lengths", join(visitLengths));
        }
    }

    private void putLoadedVts() {
        guard().checkThread();
        final Set ids = videoSource.getLoadedVideoIds();
        final StringBuilder idsSb = new StringBuilder();
        // Ids are joined with dashes in set order; for example, a and b give a-b. An empty set
        // still stores an empty string, which later appears as loaded_vts= with no value.
        for (final String id : (Set<String>) ids) {
            if (idsSb.length() > 0) {
                idsSb.append("-");
            }
            idsSb.append(id);
        }
        params.put("loaded_vts", idsSb.toString());
    }

    private static String join(final Object[] objects) {
        final StringBuilder sb = new StringBuilder();

        for (final Object o : objects) {
            if (sb.length() == 0) {
                sb.append(o);
            } else {
                sb.insert(0, ",").insert(0, o);
            }
        }

        return sb.toString();
    }

    private static String replacePlaceholders(final String url, final Map params, final char ex) {
        StringBuffer sb = new StringBuffer();
        int index = 0;
        while (index < url.length()) {
            final int startIndex = url.indexOf(ex, index);
            if (startIndex == -1) {
                sb.append(url.substring(index));
                break;
            } else {
                sb.append(url.substring(index, startIndex));
            }
            final int stopIndex = url.indexOf(ex, startIndex + 1);
            // A delimiter with no closing partner is copied out, together with the rest of the
            // URL, unchanged.
            if (stopIndex == -1) {
                sb.append(url.substring(startIndex));
                break;
            }

            final String key = url.substring(startIndex + 1, stopIndex);
            final String value = (String) params.get(key);

            // An unknown key is kept verbatim with both delimiters, and scanning resumes after the
            // closing one, so pairing continues from there. In %x%y%app_id% with only app_id
            // known, %x% stays, y is copied and %app_id% is replaced.
            if (value == null) {
                sb.append(url.substring(startIndex, stopIndex + 1));
                index = stopIndex + 1;
                continue;
            }

            sb.append(value);
            index = stopIndex + 1;
        }

        return sb.toString();
    }

    private void putDeviceParams() {
        params.put("sdkver", deviceInfo.getLibraryVersion());
        params.put("os", deviceInfo.getPlatform());
        params.put("os_version", deviceInfo.getSdkVersion());
        params.put("ua", deviceInfo.getUserAgent());
        params.put("gaid", deviceInfo.getGaid());
        params.put("gaid_en", deviceInfo.isLimitAdTracking() ? "1" : "0");
        params.put("width", deviceInfo.getScreenWidth() + "");
        params.put("height", deviceInfo.getScreenHeight() + "");
        params.put("appver", deviceInfo.getAppVersionName());
        params.put("appvercode", deviceInfo.getAppVersionCode() + "");
        params.put("localization", deviceInfo.getLocale());
    }

    public final String buildUrl(final UrlConfiguration config) {
        guard().checkThread();
        logger.debug("buildUrl");

        // The map is built once and reused across calls until a setter clears it.
        if (params == null) {
            populateParams();
        }

        String urlStr = config.getUrl();

        logger.debug("urlStr: " + urlStr);

        // Placeholders are filled before the query is built, so values placed in the URL this way
        // come from the cached map and are not encoded.
        urlStr = replacePlaceholders(urlStr, params, '%');

        logger.debug("urlStr(replaced): " + urlStr);

        final QueryBuilder builder = new QueryBuilder(urlStr);

        final UrlInfo[] urlInfo = config.getUrlInfos();

        // The timestamp in seconds is refreshed on every call and written into the cached map, so
        // it stays there for later calls.
        params.put("ts", AppUtils.currentTimeSeconds() + "");

        // Infos are applied in the configured order, and a key requested twice is appended twice
        // (for example appver by both App and AppVersion). Keys missing from the map are skipped.
        for (final UrlInfo info : urlInfo) {
            logger.logValue("info", info.toString());
            switch (info) {
                case Base:
                    appendParams(builder, params, new String[]{"tp_base_page"});
                    break;

                case Timestamp:
                    appendParams(builder, params, new String[]{"ts"});
                    break;

                case Display:
                    appendParams(builder, params, new String[]{"width", "height"});
                    break;

                case App:
                    appendParams(builder, params, new String[]{"app_id", "appver", "appvercode"});
                    break;

                case AppVersion:
                    appendParams(builder, params, new String[]{"appver"});
                    break;

                case AppId:
                    appendParams(builder, params, new String[]{"app_id"});
                    break;

                case User:
                case Sid:
                    appendParams(builder, params, new String[]{"sid"});
                    break;

                case System:
                    appendParams(builder, params, new String[]{"sdkver", "os", "os_version", "ua"});
                    break;

                case Localization:
                    appendParams(builder, params, new String[]{"localization"});
                    break;

                case SdkVersion:
                    appendParams(builder, params, new String[]{"sdkver"});
                    break;

                case Os:
                    appendParams(builder, params, new String[]{"os"});
                    break;

                case OsVersion:
                    appendParams(builder, params, new String[]{"os_version"});
                    break;

                case UserAgent:
                    appendParams(builder, params, new String[]{"ua"});
                    break;

                case DeviceIds:
                    // Device ids are added only when gaid is non-empty; gaid_en is added with it
                    // or not at all.
                    if (params.get("gaid") == null || "".equals(params.get("gaid"))) {
                        logger.warn("gaid was not provided, skip");
                    } else {
                        appendParams(builder, params, new String[]{"gaid", "gaid_en"});
                    }
                    break;

                case Completions:
                    appendParams(builder, params, new String[]{"completion_ids"});
                    break;

                case Video:
                    appendParams(builder, params, new String[]{"loaded_vts"});
                    break;

                case CustomParams:
                    if (stateProvider == null) {
                        logger.error("state is not provided, skip");
                    } else {
                        // Every key of the preference config is added with its current value, and
                        // addParam drops keys whose value is null.
                        final Set keys = stateProvider.getKeys();
                        for (Object key : keys) {
                            final String k = (String) key;
                            final String str = stateProvider.getValue(k);
                            builder.addParam(k, str);
                        }
                    }

                    break;

                case ExtendedApi:
                    appendParams(builder, params,
                        new String[]{"tp_gender", "tp_age", "current_level", "payer_profile", "balance",
                            "user_creation_timestamp", "visit_timestamps", "visit_lengths"});
                    break;

                default:
                    logger.error("Unknown url_info, skip");
                    logger.debug("url_info: " + info);
                    break;
            }
        }

        // The same string is recorded in the static set and returned.
        usedUrls.add(builder.toString());

        return builder.toString();
    }

    private static HashSet snapshotUsedUrls() {
        return (HashSet) usedUrls.clone();
    }

    /**
     * Adds each named key that has a value in params, in the given order, and skips the rest.
     */
    private void appendParams(final QueryBuilder builder, final Map params, final String[] keys) {
        appendParamsOpt(builder, params, keys, true);
    }

    private void appendParamsOpt(final QueryBuilder builder, final Map params, final String[] keys,
                                 final boolean logMissing) {
        for (final String key : keys) {
            final String value = (String) params.get(key);

            if (value == null) {
                logger.verbose("Unknown param " + key + ", skip");
            } else {
                builder.addParam(key, value);
            }
        }
    }

    public final void setDeviceInfo(final DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        // Unlike the other setters, this rebuilds the map immediately, so any config already set
        // is read again now.
        this.populateParams();
    }

    /**
     * Supplies the ids that putLoadedVts joins into loaded_vts; the set is cast to String elements
     * there.
     */
    public interface VideoIdSource {
        Set getLoadedVideoIds();
    }

    public static final class QueryBuilder {
        private final StringBuilder base = new StringBuilder();
        private final StringBuilder query = new StringBuilder();
        private Logger logger = Logger.getRoot().forObject(this);

        /**
         * Splits at the first question mark: the part before becomes the base, and the part after
         * is kept as the starting query, so later params are joined after it with &. A null URL
         * leaves both empty.
         */
        public QueryBuilder(final String url) {
            if (url != null) {
                if (url.contains("?")) {
                    this.base.append(url.substring(0, url.indexOf('?')));
                    this.query.append(url.substring(url.indexOf('?') + 1));
                } else {
                    this.base.append(url);
                }
            }
        }

        private QueryBuilder appendPart(final String part, final boolean encode) {
            this.base.append(encode ? encode(part) : part);
            return this;
        }

        public final QueryBuilder addParam(final String name, final String value) {
            if (value == null) {
                return this; //do not add null value
            }

            final String name1 = encode(name);
            final String value1 = encode(value);
            if (query.length() > 0) {
                query.append("&");
            }
            query.append(name1).append('=').append(value1);

            return this;
        }

        private QueryBuilder addParam(final String name, final long value) {
            return addParam(name, String.valueOf(value));
        }

        private QueryBuilder addParam(final String name, final char value) {
            return addParam(name, String.valueOf(value));
        }

        @Override
        public final String toString() {
            final String spec;

            // The question mark is added only when there is a query, so a URL without params is
            // returned as its base alone.
            if (query.length() > 0) {
                spec = base.toString() + "?" + query.toString();
            } else {
                spec = base.toString();
            }
            logger.debug("URL: " + spec);

            return spec;
        }

        private static String encode(final String s) {
            if (s == null || s.equals("")) {
                return "";
            }

            // Uri.encode leaves parentheses, !, ' and * unescaped, so they are escaped here by
            // hand.
            String encoded = Uri.encode(s);

            encoded = encoded.replace("(", "%28");
            encoded = encoded.replace(")", "%29");
            encoded = encoded.replace("!", "%21");
            encoded = encoded.replace("'", "%27");
            encoded = encoded.replace("*", "%2A");

            return encoded;
        }

        /**
         * Empty and null both decode to an empty string.
         */
        public static String decode(final String s) {
            if (s == null || s.equals("")) {
                return "";
            }

            return Uri.decode(s);
        }
    }
}
