/*
 * Covers the app-level part of the event vocabulary. Each method pairs one fixed event name with
 * one to three info keys and hands both to the inherited createEvent. The SdkController given to
 * the constructor is kept by EventFactoryBase. Apart from the HashMap it fills, no method here
 * keeps state of its own, so the methods can be called in any order.
 */
package com.obrorio.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds app, user, menu, UI and item events. Each method packs its arguments into a fresh map
 * under fixed keys and returns the event without firing it.
 */
public class AppEvent extends EventFactoryBase {
    /**
     * The controller goes to EventFactoryBase, where it becomes the inherited controller field.
     */
    public AppEvent(SdkController controller) {
        super(controller);
    }

    /**
     * The key "time_since_last" is shared with appResumed and signIn. A null argument is stored as
     * a null entry.
     */
    public ObrorioEvent appLoaded(Integer secsSinceLast) {
        // Each call fills a new map, so no two calls write into the same info map.
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("time_since_last", secsSinceLast);
        return createEvent("app_loaded", info);
    }

    /**
     * appResumed has the same payload shape as appLoaded. For example, appResumed(30) gives
     * "app_resumed" with {time_since_last=30}.
     */
    public ObrorioEvent appResumed(Integer secsSinceLast) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("time_since_last", secsSinceLast);
        return createEvent("app_resumed", info);
    }

    /**
     * The Boolean is stored boxed as given, and null is not replaced by false.
     */
    public ObrorioEvent signUp(Boolean isKnownUser) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("is_known_user", isKnownUser);
        return createEvent("user_sign_up", info);
    }

    /**
     * signIn passes the value on as given, with no unit conversion.
     */
    public ObrorioEvent signIn(Integer secsSinceLast) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("time_since_last", secsSinceLast);
        return createEvent("user_sign_in", info);
    }

    /**
     * The menu id is sent under the generic key "id", the same key menuClosed uses.
     */
    public ObrorioEvent menuOpened(Integer menuId) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("id", menuId);
        return createEvent("menu_opened", info);
    }

    public ObrorioEvent menuClosed(Integer menuId) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("id", menuId);
        return createEvent("menu_closed", info);
    }

    /**
     * itemGained and itemUsed send identical keys, so only the event name tells them apart.
     */
    public ObrorioEvent itemGained(Integer levelId, String itemName, Integer amount) {
        // For example, itemGained(2, "coin", 5) gives "item_gained" with {level=2, name=coin,
        // amount=5}.
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("level", levelId);
        info.put("name", itemName);
        info.put("amount", amount);
        return createEvent("item_gained", info);
    }

    public ObrorioEvent itemUsed(Integer levelId, String itemName, Integer amount) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("level", levelId);
        info.put("name", itemName);
        info.put("amount", amount);
        return createEvent("item_used", info);
    }

    /**
     * showUI, hideUI and buttonClicked all put their string under "name". The event name is the
     * only thing that tells them apart.
     */
    public ObrorioEvent showUI(String name) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("name", name);
        return createEvent("show_ui", info);
    }

    public ObrorioEvent hideUI(String name) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("name", name);
        return createEvent("hide_ui", info);
    }

    public ObrorioEvent buttonClicked(String buttonName) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("name", buttonName);
        return createEvent("button_clicked", info);
    }

}
