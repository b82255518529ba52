/*
 * Keeps two string settings, the sid and the app id, in a JsonInterface node behind synchronized
 * getters and setters, and a missing key reads as an empty string. PATHS names both keys, so
 * cloneConfig copies only those, and isAffected lets a caller test whether a change touches either
 * one.
 */
package com.obrorio.android.state;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class StateBasicConfig extends ComponentConfig {
    private static final String CONFIG_KEY_SID = "sid";
    private static final String CONFIG_KEY_APP_ID = "app_id";

    /**
     * The node tree defining which parts of the config are persisted
     */
    public static final JSONObject PATHS;

    static {
        PATHS = new JSONObject();
        try {
            PATHS.put(CONFIG_KEY_SID, new JSONObject());
            PATHS.put(CONFIG_KEY_APP_ID, new JSONObject());
        } catch (JSONException e)
        {
            // never happens
            throw new RuntimeException(e);
        }
    }

    /**
     * Ignores every other key. Example: changes holding only "sid" and an empty causedBy give
     * true; changes holding only "level" give false.
     */
    public static boolean isAffected(JSONObject changes, JSONObject causedBy) {
        return changes.has(CONFIG_KEY_SID) || changes.has(CONFIG_KEY_APP_ID)
                || causedBy.has(CONFIG_KEY_SID) || causedBy.has(CONFIG_KEY_APP_ID);
    }

    public StateBasicConfig(JsonInterface node) {
        super(node);
    }

    public synchronized String getAppId() {
        return node.getString(CONFIG_KEY_APP_ID, "");
    }

    public synchronized void setAppId(String appId) {
        node.setString(CONFIG_KEY_APP_ID, appId);
    }

    public synchronized String getSid() {
        return node.getString(CONFIG_KEY_SID, "");
    }

    public synchronized void setSid(String sid) {
        node.setString(CONFIG_KEY_SID, sid);
    }

    @Override
    public JSONObject getPaths() {
        return PATHS;
    }

    public StateBasicConfig cloneConfig() {
        // The copy is filtered by PATHS, so any keys other than sid and app_id are not carried
        // over.
        return new StateBasicConfig(node.cloneFiltered(getPaths()));
    }
}
