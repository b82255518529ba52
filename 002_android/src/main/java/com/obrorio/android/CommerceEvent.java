/*
 * Each builder method maps its arguments to fixed info keys and calls the inherited createEvent.
 * getPayerProfiler and setPayerProfile reach the user profile through controller.config while
 * holding the controller's monitor. GameEvent takes the same lock for the level, so profile reads
 * and writes from factories that share one controller are serialized.
 */
package com.obrorio.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds commerce events under fixed names and info keys. It also reads and writes the payer
 * profile in the user profile.
 */
public class CommerceEvent extends EventFactoryBase {
    public CommerceEvent(SdkController controller) {
        super(controller);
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

    /**
     * The keys are the same as in contentOpened, plus "duration". durationSecs is stored as given,
     * with no unit conversion.
     */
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

    /**
     * storeOpened and purchaseAbandoned carry only "level". The event name is what separates them.
     */
    public ObrorioEvent storeOpened(Integer levelId) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("level", levelId);
        return createEvent("store_opened", info);
    }

    /**
     * The event name is "purchase_success", not the method name. The keys are level, name and
     * amount, the same as AppEvent's item events.
     */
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

    public State.PayerProfile getPayerProfiler() {
        // Locks the shared controller so that config access from all factories does not interleave.
        synchronized (controller) {
            return controller.config.getUserProfile().getPayerProfile();
        }
    }

    /**
     * The write holds the controller lock, so it never interleaves with getPayerProfiler or with
     * GameEvent's level access on the same controller.
     */
    public void setPayerProfile(State.PayerProfile profile) {
        synchronized (controller) {
            controller.config.getUserProfile().setPayerProfile(profile);
        }
    }
}
