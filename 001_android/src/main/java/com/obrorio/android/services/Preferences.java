/*
 * Keeps the heartbeat start and last timestamps in a private SharedPreferences file. Setting null
 * removes a key, and the getters turn the -1 default back into null. A stored value of -1
 * therefore reads back as null.
 */
package com.obrorio.android.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.obrorio.android.state.HeartBeat;

public class Preferences
    implements HeartBeat.Storage
{
    public Preferences(Context context) {
        preferences = context.getSharedPreferences("android_sdk3", Context.MODE_PRIVATE);
    }

    private final SharedPreferences preferences;

    private final static String KEY_HEARTBEAT_START_TS = "heartbeat_start_ts";
    private final static String KEY_HEARTBEAT_LAST_TS = "heartbeat_last_ts";

    public Long getHeartbeatStartTimestamp() {
        long ret = preferences.getLong(KEY_HEARTBEAT_START_TS, -1);
        if (ret == -1) {
            return null;
        } else {
            return ret;
        }
    }

    /**
     * commit writes synchronously before returning. Passing null removes the key, so
     * getHeartbeatStartTimestamp returns null again.
     */
    public void setHeartbeatStartTimestamp(Long value) {
        SharedPreferences.Editor e = preferences.edit();
        if (value == null) {
            e.remove(KEY_HEARTBEAT_START_TS);
        } else {
            e.putLong(KEY_HEARTBEAT_START_TS, value);
        }
        e.commit();
    }

    public Long getHeartbeatTimestamp() {
        long ret = preferences.getLong(KEY_HEARTBEAT_LAST_TS, -1);
        if (ret == -1) {
            return null;
        } else {
            return ret;
        }
    }

    /**
     * Same rule as the start timestamp: null removes the key, and commit writes it at once.
     */
    public void setHeartbeatTimestamp(Long value) {
        SharedPreferences.Editor e = preferences.edit();
        if (value == null) {
            e.remove(KEY_HEARTBEAT_LAST_TS);
        } else {
            e.putLong(KEY_HEARTBEAT_LAST_TS, value);
        }
        e.commit();
    }
}
