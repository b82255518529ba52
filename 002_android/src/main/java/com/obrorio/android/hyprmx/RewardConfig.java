/*
 * Typed view over a BaseConfiguration storage keyed by snake_case JSON names, with a fallback for
 * each key the storage lacks. HyprMxManager reads the availability-check interval to pace its init
 * loop and the availability flag to gate fire. setAvailable is how prepare results flip that flag.
 */
package com.obrorio.android.hyprmx;

import com.obrorio.android.configuration.BaseConfiguration;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.core.AppUtils;

import org.json.JSONObject;

public class RewardConfig extends BaseConfiguration {
    private static final String distributorIdKey = "distributor_id";
    private static final String propertyIdKey = "property_id";
    private static final String currencyTitleKey = "currency_title";
    private static final String currencyValueKey = "currency_value";
    private static final String currencyMaxKey = "currency_max";
    private static final String availabilityCheckIntervalKey = "availability_check_interval";
    private static final String isAvailableKey = "is_available";

    public RewardConfig(JsonInterface json) {
        super(json);
    }

    @Override
    public final JSONObject toJsonObject() {
        return null;
    }

    public final String getDistributorId() {
        // Missing string keys read as the empty string.
        return storage.getString(distributorIdKey, "");
    }

    private void setDistributorId(String value) {
        storage.putString(distributorIdKey, value);
    }

    public final String getPropertyId() {
        return storage.getString(propertyIdKey, "");
    }

    private void setPropertyId(String value) {
        storage.putString(propertyIdKey, value);
    }

    public final String getCurrencyTitle() {
        return storage.getString(currencyTitleKey, "");
    }

    private void setCurrencyTitle(String value) {
        storage.putString(currencyTitleKey, value);
    }

    public final String getCurrencyValue() {
        return storage.getString(currencyValueKey, "");
    }

    private void setCurrencyValue(String value) {
        storage.putString(currencyValueKey, value);
    }

    /**
     * Falls back to Integer.MAX_VALUE when no cap is stored.
     */
    public final Integer getCurrencyMax() {
        return storage.getInteger(currencyMaxKey, Integer.MAX_VALUE);
    }

    private void setCurrencyMax(Integer value) {
        storage.putInteger(currencyMaxKey, value);
    }

    /**
     * Read in seconds; a missing key yields 60.
     */
    public final Integer getAvailabilityCheckInterval() {
        return storage.getInteger(availabilityCheckIntervalKey, 60);
    }

    private void setAvailabilityCheckInterval(Integer value) {
        storage.putInteger(availabilityCheckIntervalKey, value);
    }

    /**
     * Defaults to false, so a config without the key cannot be fired until setAvailable(true)
     * runs.
     */
    public final boolean isAvailable() {
        return AppUtils.getBooleanSetting(storage, isAvailableKey, false);
    }

    public final void setAvailable(boolean available) {
        if (available) {
            storage.putBoolean(isAvailableKey, true);
        } else {
            storage.putBoolean(isAvailableKey, false);
        }
    }

    /**
     * copyConfigs calls this for every entry it stores in the manager.
     */
    public final RewardConfig copy() {
        return new RewardConfig(storage.fromJson(null));
    }
}
