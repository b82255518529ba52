package com.obrorio.android.adcolony;

import com.obrorio.android.configuration.BaseConfiguration;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.core.AppUtils;

import org.json.JSONObject;

/**
 * Config of one AdColony zone.
 */
public final class AdColonyZoneConfig extends BaseConfiguration {

    private static final String APP_ID_KEY = "app_id";
    private static final String ZONE_ID_KEY = "zone_id";
    private static final String CLIENT_OPTIONS_KEY = "client_options";
    /**
     * These keys are also read as string literals in AdColonyManager and RewardTask, so a rename
     * has to change those too.
     */
    private static final String SHOW_PREPOPUP_KEY = "is_show_v4vc_prepopup";
    private static final String SHOW_POSTPOPUP_KEY = "is_show_v4vc_postpopup";
    private static final String NOTIFY_REWARDS_KEY = "is_notify_rewards_delegate";
    /**
     * fire() reads this key directly, and setAvailable writes it.
     */
    private static final String IS_AVAILABLE_KEY = "is_available";

    public AdColonyZoneConfig(JsonInterface storage) {
        super(storage);

    }

    /**
     * Converts object to JsonObject.
     *
     * @return Json object.
     */
    @Override
    public final JSONObject toJsonObject() {
        return null;
    }

    /**
     * Gets app id in AdColony SDK.
     * 
     * @return App id.
     */
    public final String getAppId() {
        // Returns an empty string when the storage has no app id.
        return storage.getString(APP_ID_KEY, "");
    }

    /**
     * Sets app id in AdColony SDK.
     * 
     * @param appId
     *            App id.
     */
    private void setAppId(String appId) {
        storage.putString(APP_ID_KEY, appId);
    }

    /**
     * Gets zone id in AdColony SDK.
     * 
     * @return Zone id.
     */
    public final String getZoneId() {
        return storage.getString(ZONE_ID_KEY, "");
    }

    /**
     * Sets zone id in AdColony SDK.
     * 
     * @param zoneId
     *            Zone id.
     */
    private void setZoneId(String zoneId) {
        storage.putString(ZONE_ID_KEY, zoneId);
    }

    /**
     * Gets client options in AdColony SDK.
     * 
     * @return Client options.
     */
    public final String getClientOptions() {
        // This default is used when the config carries no client options.
        return storage.getString(CLIENT_OPTIONS_KEY, "version:2.1,store:google");
    }

    /**
     * Sets client options in AdColony SDK.
     * 
     * @param clientOptions
     *            Client options.
     */
    private void setClientOptions(String clientOptions) {
        storage.putString(CLIENT_OPTIONS_KEY, clientOptions);
    }

    /**
     * Gets is showing of prepopup enabled.
     * 
     * @return True if showing of prepopup enabled.
     */
    public final boolean isShowV4vcPrepopup() {
        return AppUtils.getBooleanSetting(storage, SHOW_PREPOPUP_KEY, false);
    }

    /**
     * Sets enabling of showing of prepopup.
     * 
     * @param showV4vcPrepopup
     *            Is enabled.
     */
    private void setShowV4vcPrepopup(boolean showV4vcPrepopup) {
        // false is stored as a missing key, which reads back as the default false.
        if (showV4vcPrepopup) {
            storage.putBoolean(SHOW_PREPOPUP_KEY, true);
        } else {
            storage.remove(SHOW_PREPOPUP_KEY);
        }
    }

    /**
     * Gets is showing of postpopup enabled.
     * 
     * @return True if showing of postpopup enabled.
     */
    public final boolean isShowV4vcPostpopup() {
        return AppUtils.getBooleanSetting(storage, SHOW_POSTPOPUP_KEY, false);
    }

    /**
     * Sets enabling of showing of postpopup.
     * 
     * @param showV4vcPostpopup
     *            Is enabled.
     */
    private void setShowV4vcPostpopup(boolean showV4vcPostpopup) {
        if (showV4vcPostpopup) {
            storage.putBoolean(SHOW_POSTPOPUP_KEY, true);
        } else {
            storage.remove(SHOW_POSTPOPUP_KEY);
        }
    }

    /**
     * Are rewards delegates notification enabled.
     *
     * @return <code>true</code> if enabled, <code>false</code> otherwise.
     */
    public final boolean isNotifyRewardsDelegate() {
        return AppUtils.getBooleanSetting(storage, NOTIFY_REWARDS_KEY, true);
    }

    /**
     * Enable or disable rewards delegates notification.
     *
     * @param notifyRewardsDelegate
     *            Is enabled.
     */
    private void setNotifyRewardsDelegate(boolean notifyRewardsDelegate) {
        if (notifyRewardsDelegate) {
            storage.putBoolean(NOTIFY_REWARDS_KEY, true);
        } else {
            storage.remove(NOTIFY_REWARDS_KEY);
        }
    }

    /**
     * Gets if ad is available.
     *
     * @return True if ad is available.
     */
    public final boolean isAvailable() {
        return AppUtils.getBooleanSetting(storage, IS_AVAILABLE_KEY, false);
    }

    /**
     * Set ad is available.
     *
     * @param available
     *            Is available.
     */
    public final void setAvailable(boolean available) {
        // Unavailable is stored as a missing key. isAvailable and fire() then read the default
        // false.
        if (available) {
            storage.putBoolean(IS_AVAILABLE_KEY, true);
        } else {
            storage.remove(IS_AVAILABLE_KEY);
        }
    }

    public final AdColonyZoneConfig copy() {
        return new AdColonyZoneConfig(storage.fromJson(null));
    }
}
