package com.obrorio.android.localization;

import android.util.Base64;

import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Manage localized strings configurations which should be used in error dialog US English should be default fallback localization
 */
public final class ErrorDialogStrings {

    public static String TITLE_KEY = "webViewErrorDialogTitle";
    public static String QUESTION_KEY = "webViewErrorDialogQuestion";
    public static String RELOAD_KEY = "webViewErrorDialogReload";
    public static String CLOSE_KEY = "webViewErrorDialogClose";

    private LocalizedStrings localized;

    /**
     * Both maps are static, so they are shared by every instance and read by the static getString;
     * each constructor call replaces DEFAULT_STRINGS.
     */
    private static HashMap overrideStrings;
    private static HashMap DEFAULT_STRINGS;

    private Logger log = Logger.getRoot().forObject(this);

    public ErrorDialogStrings() {
        // Filling default strings map
        DEFAULT_STRINGS = new HashMap();
        DEFAULT_STRINGS.put(TITLE_KEY, "There seems to be a problem with your internet connection.");
        DEFAULT_STRINGS.put(QUESTION_KEY, "Would you like to try to reload the page?");
        DEFAULT_STRINGS.put(RELOAD_KEY, "Reload");
        DEFAULT_STRINGS.put(CLOSE_KEY, "Close");
    }

    public void setConfig(LocalizedStrings localizedStrings) {
        // Must be called on the TaskQueue thread; the check runs before any shared state changes.
        TaskQueue.getInstance().checkThread();
        this.localized = localizedStrings;

        // A null config leaves the previous overrides in place rather than clearing them.
        if (this.localized != null) {
            overrideStrings = new HashMap();
            // Configured values are Base64 text; an empty value decodes to null, which makes
            // getString fall back to the default.
            overrideStrings.put(TITLE_KEY, decodeBase64(this.localized.getTitle()));
            overrideStrings.put(QUESTION_KEY, decodeBase64(this.localized.getQuestion()));
            overrideStrings.put(RELOAD_KEY, decodeBase64(this.localized.getReloadLabel()));
            overrideStrings.put(CLOSE_KEY, decodeBase64(this.localized.getCloseLabel()));
        }
    }

    /**
     * Rebuild overrideStrings HashMap from the current configuration
     */
    private void refreshOverrides() {
        if (this.localized != null) {
            overrideStrings = new HashMap();
            overrideStrings.put(TITLE_KEY, decodeBase64(this.localized.getTitle()));
            overrideStrings.put(QUESTION_KEY, decodeBase64(this.localized.getQuestion()));
            overrideStrings.put(RELOAD_KEY, decodeBase64(this.localized.getReloadLabel()));
            overrideStrings.put(CLOSE_KEY, decodeBase64(this.localized.getCloseLabel()));
        }
    }

    /**
     * Decode incoming string as Base64, then convert resulted bytes to a UTF-8 String.
     *
     * @param initial the string for decoding as Base64.
     * @return the decoded string, null for an empty input.
     */
    private String decodeBase64(String initial) {
        // Empty input returns null so the default is used; invalid Base64 returns "" instead,
        // which getString shows as an empty override.
        if (initial.isEmpty()) {
            return null;
        }
        String result = "";
        byte[] decoded;
        try {
            decoded = Base64.decode(initial, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            log.error(e.getMessage());
            log.logException(e);
            return result;
        }
        try {
            result = new String(decoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage());
            log.logException(e);
        }
        return result;
    }

    /**
     * Fill DEFAULT_STRINGS HashMap with string representations.
     */
    private static void loadDefaults() {
        // Filling default strings map
        DEFAULT_STRINGS = new HashMap();
        DEFAULT_STRINGS.put(TITLE_KEY, "There seems to be a problem with your internet connection.");
        DEFAULT_STRINGS.put(QUESTION_KEY, "Would you like to try to reload the page?");
        DEFAULT_STRINGS.put(RELOAD_KEY, "Reload");
        DEFAULT_STRINGS.put(CLOSE_KEY, "Close");
    }

    /**
     * Returns a requested string by key from the related table
     *
     * @return the previously set strings or the default strings specified above if requested key was not found.
     */
    public static String getString(String key) {
        // An override wins only when its entry is non-null; a key found in neither map returns
        // null.
        if (overrideStrings != null && overrideStrings.get(key) != null) {
            return (String)overrideStrings.get(key);
        }
        return (String)DEFAULT_STRINGS.get(key);
    }

    private static TaskQueue getManagerInstance() {
        return TaskQueue.getInstance();
    }
}
