package com.obrorio.android;

import com.obrorio.android.logger.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds commerce events under fixed names and info keys. It also reads and writes the payer
 * profile in the manager's extended API config.
 */
public class CommerceShortcut extends Shortcut {
    /**
     * Each constant carries the string used for that profile, and resolveByValue maps the string
     * back to the constant.
     */
    public static enum PayerProfile {
        UNKNOWN("unknown"),
        PAYER("payer"),
        NONPAYER("non-payer"),
        WHALE("whale");

        private String value;
        PayerProfile(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matching is exact and case-sensitive. A null or unmatched string is logged as an error
         * and yields UNKNOWN, while "unknown" itself yields UNKNOWN without a log.
         */
        public static PayerProfile resolveByValue(String s) {
            PayerProfile[] values = PayerProfile.values();
            for (PayerProfile v : values) {
                if (v.getValue().equals(s)) {
                    return v;
                }
            }
            Logger.getRootLogger().createChildLogger(PayerProfile.UNKNOWN).e(String.format("Can't resolve '%s' to PayerProfile", s));

            return PayerProfile.UNKNOWN;
        }
    }

    public CommerceShortcut(BaseObrorioManager manager) {
        super(manager);
    }

    /**
     * HashMap accepts nulls, so a null argument is passed on as a null entry in info.
     */
    public ObrorioEvent contentOpened(String contentName, Boolean isFirstTime) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("content_name", contentName);
        info.put("is_first_time", isFirstTime);
        return createEvent("content_opened", info);
    }

    public ObrorioEvent contentClosed(String contentName, Boolean isFirstTime, Integer durationSecs) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("content_name", contentName);
        info.put("is_first_time", isFirstTime);
        info.put("duration", durationSecs);
        return createEvent("content_closed", info);
    }

    /**
     * The reward id goes under the key "name", as item names do elsewhere.
     */
    public ObrorioEvent iapFailed(String rewardId, Integer amount) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("name", rewardId);
        info.put("amount", amount);
        return createEvent("iap_failed", info);
    }

    public ObrorioEvent storeOpened(Integer levelId) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("level", levelId);
        return createEvent("store_opened", info);
    }

    public ObrorioEvent storePurchaseSuccess(Integer levelId, String itemName, Integer amount) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("level", levelId);
        info.put("name", itemName);
        info.put("amount", amount);
        return createEvent("purchase_success", info);
    }

    public ObrorioEvent purchaseAbandoned(Integer levelId) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("level", levelId);
        return createEvent("purchase_abandoned", info);
    }

    public PayerProfile getPayerProfiler() {
        // Locks the shared manager so that config access from all shortcuts does not interleave.
        synchronized (manager) {
            return manager.rootConfig.getStateExtendedApiConfig().getPayerProfile();
        }
    }

    public void setPayerProfile(PayerProfile profile) {
        synchronized (manager) {
            manager.rootConfig.getStateExtendedApiConfig().setPayerProfile(profile);
        }
    }
}
