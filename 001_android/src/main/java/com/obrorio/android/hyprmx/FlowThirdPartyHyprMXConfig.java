/*
 * Typed view over a JSON config node for one HyprMX entry. Each getter reads a fixed key from the
 * shared node and falls back to a default, and each setter writes the same key back, so all state
 * lives in the node and not in fields. HyprMXManager keeps these configs per vic, flips
 * is_available on them, and copies them through cloneConfig.
 */
package com.obrorio.android.hyprmx;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.internal.Utils;

import org.json.JSONObject;

public class FlowThirdPartyHyprMXConfig extends ComponentConfig {

    /** Config key for {@link FlowThirdPartyHyprMXConfig#getDistributorId()} */
    private static final String CONFIG_KEY_DISTRIBUTOR_ID = "distributor_id";

    /** Config key for {@link FlowThirdPartyHyprMXConfig#getPropertyId()} */
    private static final String CONFIG_KEY_PROPERTY_ID = "property_id";

    /** Config key for {@link FlowThirdPartyHyprMXConfig#getCurrencyTitle()} */
    private static final String CONFIG_KEY_CURRENCY_TITLE = "currency_title";

    /** Config key for {@link FlowThirdPartyHyprMXConfig#getCurrencyValue()} */
    private static final String CONFIG_KEY_CURRENCY_VALUE = "currency_value";

    /** Config key for {@link FlowThirdPartyHyprMXConfig#getCurrencyMax()} */
    private static final String CONFIG_KEY_CURRENCY_MAX = "currency_max";

    /** Config key for {@link FlowThirdPartyHyprMXConfig#getAvailabilityInterval()} */
    private static final String CONFIG_KEY_AVAILABILITY_INTERVAL = "availability_check_interval";

    /**
     * Unlike the other keys, this one is read through Utils.parseBooleanKey rather than through a
     * node getter, and setIsAvailable writes it as a real boolean.
     */
    private static final String CONFIG_KEY_IS_AVAILABLE = "is_available";


    public FlowThirdPartyHyprMXConfig(JsonInterface node) {
        super(node);
    }

    @Override
    public JSONObject getPaths() {
        // No path map is offered here, so callers of getPaths get null and must handle that.
        return null;
    }

    public String getDistributorId() {
        return this.node.getString(CONFIG_KEY_DISTRIBUTOR_ID,"");
    }

    public void setDistributorId(String distributorId) {
        this.node.setString(CONFIG_KEY_DISTRIBUTOR_ID, distributorId);
    }

    public String getPropertyId() {
        return this.node.getString(CONFIG_KEY_PROPERTY_ID, "");
    }

    public void setPropertyId(String propertyId) {
        this.node.setString(CONFIG_KEY_PROPERTY_ID, propertyId);
    }

    public String getCurrencyTitle() {
        return this.node.getString(CONFIG_KEY_CURRENCY_TITLE, "");
    }

    public void setCurrencyTitle(String currencyTitle) {
        this.node.setString(CONFIG_KEY_CURRENCY_TITLE, currencyTitle);
    }

    public String getCurrencyValue() {
        return this.node.getString(CONFIG_KEY_CURRENCY_VALUE, "");
    }

    public void setCurrencyValue(String currencyValue) {
        this.node.setString(CONFIG_KEY_CURRENCY_VALUE, currencyValue);
    }

    public Integer getCurrencyMax() {
        // Defaults to Integer.MAX_VALUE when currency_max is absent, and HyprMXWrapper passes the
        // value straight into its HyprMXReward.
        return this.node.getInteger(CONFIG_KEY_CURRENCY_MAX, Integer.MAX_VALUE);
    }

    public void setCurrencyMax(Integer currencyMax) {
        this.node.setInteger(CONFIG_KEY_CURRENCY_MAX, currencyMax);
    }

    public Integer getAvailabilityInterval() {
        // The value is in seconds: HyprMXManager multiplies it by 1000 for its re-init delay, so
        // the default 60 means a re-run every 60000 ms.
        return this.node.getInteger(CONFIG_KEY_AVAILABILITY_INTERVAL, 60);
    }

    public void setAvailabilityInterval(Integer availabilityInterval) {
        this.node.setInteger(CONFIG_KEY_AVAILABILITY_INTERVAL, availabilityInterval);
    }

    public boolean isAvailable() {
        // Defaults to false, so a config counts as unavailable until something sets the key, and
        // HyprMXManager.fire refuses to show an offer while this is false.
        return Utils.parseBooleanKey(node, CONFIG_KEY_IS_AVAILABLE, false);
    }

    public void setIsAvailable(boolean newVal) {
        if (newVal) {
            this.node.setBoolean(CONFIG_KEY_IS_AVAILABLE,true);
        } else {
            this.node.setBoolean(CONFIG_KEY_IS_AVAILABLE,false);
        }
    }


    public FlowThirdPartyHyprMXConfig cloneConfig() {
        // Wraps the node returned by node.cloneFiltered(null) in a new config, and HyprMXManager
        // stores these results in place of the entries of the map it was given.
        return new FlowThirdPartyHyprMXConfig(node.cloneFiltered(null));
    }

}
