/*
 * Read-only view of four localized error-dialog texts stored under the keys "1" to "4" of the
 * wrapped configuration. Each getter returns an empty string when its key is absent.
 * ErrorDialogStrings passes these to its Base64 decoder, which turns an empty value into null, so
 * getString falls back to the built-in English text.
 */
package com.obrorio.android.localization;

import com.obrorio.android.configuration.BaseConfiguration;
import com.obrorio.android.configuration.JsonInterface;

import org.json.JSONObject;

/**
 * Manage localized strings configurations.
 * This class provide access to localized configuration fields.
 */
public final class LocalizedStrings extends BaseConfiguration {

    private static final String TITLE_KEY = "1";
    private static final String QUESTION_KEY = "2";
    private static final String RELOAD_KEY = "3";
    private static final String CLOSE_KEY = "4";

    public LocalizedStrings(final JsonInterface initial) {
        super(initial);
    }

    public String getTitle() {
        return this.storage.getString(TITLE_KEY, "");
    }

    public String getQuestion() {
        return this.storage.getString(QUESTION_KEY, "");
    }

    public String getReloadLabel() {
        return this.storage.getString(RELOAD_KEY, "");
    }

    public String getCloseLabel() {
        return this.storage.getString(CLOSE_KEY, "");
    }

    @Override
    public JSONObject toJsonObject() {
        return null;
    }
}
