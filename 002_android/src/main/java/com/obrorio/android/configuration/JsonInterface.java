/*
 * Contract for a key-value store over a JSON object: typed getters take a default for missing
 * keys, put methods write values, getSection returns a nested store, and isEqualTo compares
 * stores.
 */
package com.obrorio.android.configuration;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public interface JsonInterface {
    JsonInterface fromJson(JSONObject object);

    String getString(String key, String defaultValue);

    void putString(String key, String value);

    boolean containsKey(String key);

    Integer getInteger(String key, Integer defaultValue);

    void putInteger(String key, Integer value);

    Long getLong(String key, Long defaultValue);

    void putLong(String key, Long value);

    Double getDouble(String key, Double defaultValue);

    void putDouble(String key, Double value);

    void putBoolean(String key, Boolean value);

    Boolean getBoolean(String key, Boolean defaultValue);

    Object getObject(String key, Object defaultValue);

    /**
     * In ObservableJsonConfiguration the returned section is cached per key and inherits the
     * parent's path and listeners.
     */
    JsonInterface getSection(String key, String defaultValue);

    Set<String> keys();

    Object[] getArray(String key, Object[] defaultValue, Class theClass);

    void putArray(String key, Object[] value);

    void putObject(String key, Object value);

    JSONObject getJsonObject();

    void remove(String key);

    void putJsonObject(String key, JSONObject value);

    void putJsonArray(String key, JSONArray value);

    boolean hasObject(String key);

    String toJsonString();

    /**
     * BaseConfiguration.equals calls this on the other object's store, passing its own store and
     * its own toJsonObject() result.
     */
    boolean isEqualTo(JsonInterface jsonInterface, JSONObject jsonObject);
}
