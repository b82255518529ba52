/*
 * Holds the log level under the "log_level" key, stored either as an Android Log priority number
 * or as a level name. It resolves that value to a priority for Logger.configure, which copies it
 * into the level shared by every logger. setLevel always writes the numeric form, so a later
 * getLevel reads it back directly without the name table.
 */
package com.obrorio.android.logging;

import android.util.Log;

import com.obrorio.android.configuration.BaseConfiguration;
import com.obrorio.android.configuration.JsonInterface;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogLevelConfig extends BaseConfiguration {

    private static final String LOG_LEVEL_KEY = "log_level";
    private static JSONObject DEFAULTS = null;

    /**
     * Per-instance, case-sensitive name table filled by the constructor; several spellings map to
     * one priority, e.g. "w", "warn" and "warning" all give Log.WARN.
     */
    private HashMap LEVEL_NAMES = new HashMap();

    static {
        JSONObject result = new JSONObject();
        try {
            result.put(LOG_LEVEL_KEY, new JSONObject());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean hasLogLevel(JSONObject previousConfig, JSONObject updateObject) {
        return previousConfig.has(LOG_LEVEL_KEY) || updateObject.has(LOG_LEVEL_KEY);
    }

    public LogLevelConfig(JsonInterface initial) {
        super(initial);
        LEVEL_NAMES.put("v", Log.VERBOSE);
        LEVEL_NAMES.put("verbose", Log.VERBOSE);
        LEVEL_NAMES.put("d", Log.DEBUG);
        LEVEL_NAMES.put("debug", Log.DEBUG);
        LEVEL_NAMES.put("i", Log.INFO);
        LEVEL_NAMES.put("info", Log.INFO);
        LEVEL_NAMES.put("w", Log.WARN);
        LEVEL_NAMES.put("warn", Log.WARN);
        LEVEL_NAMES.put("warning", Log.WARN);
        LEVEL_NAMES.put("e", Log.ERROR);
        LEVEL_NAMES.put("err", Log.ERROR);
        LEVEL_NAMES.put("error", Log.ERROR);
    }

    public int getLevel() {
        Integer toReturn = this.storage.getInteger(LOG_LEVEL_KEY, null);
        if (toReturn == null) {
            // A missing key yields "verbose", and a name not in the table, such as "WARN" in
            // capitals, also falls back to Log.VERBOSE.
            String levelName = this.storage.getString(LOG_LEVEL_KEY, "verbose");
            toReturn = (Integer)this.LEVEL_NAMES.get(levelName);
            if (toReturn != null) {
                return toReturn.intValue();
            }
            toReturn = Log.VERBOSE;
        }

        return toReturn.intValue();
    }

    public void setLevel(int level) {
        this.storage.putInteger(LOG_LEVEL_KEY, Integer.valueOf(level));
    }

    @Override
    public final JSONObject toJsonObject() {
        return null;
    }

    private LogLevelConfig createCopy() {
        return new LogLevelConfig(this.storage.fromJson(null));
    }
}
