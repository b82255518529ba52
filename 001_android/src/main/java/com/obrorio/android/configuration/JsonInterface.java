/*
 * Declares a typed key-value view over JSON data: each getter takes a key and a default of the
 * same type, each setter takes a key and a value, and whole JSON subtrees can be set, removed, or
 * turned back into a JSONObject or a string.
 */
package com.obrorio.android.configuration;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public interface JsonInterface {
	public JsonInterface cloneFiltered(JSONObject filteredOut);

	String getString(String key, String def);

	void setString(String key, String val);

	boolean contains(String key);

	Integer getInteger(String key, Integer def);

	void setInteger(String key, Integer val);

	Long getLong(String key, Long def);

	void setLong(String key, Long val);

	Double getDouble(String key, Double def);

	void setDouble(String key, Double val);

	void setBoolean(String key, Boolean val);

	Boolean getBoolean(String key, Boolean def);

	/**
	 * Untyped getter, so the default is an Object and may be a value of any kind.
	 */
	Object get(String key, Object def);

	JsonInterface getJson(String key, String def);

	Set<String> getKeys();

	<T> T[] getArray(String key, T[] defaultValue, Class<T> klass);

	<T> void setArray(String key, T[] val);

	<T> void appendArray(String key, T val);

	JSONObject toJSONObject();

	void removeChild(String key);

	void setJson(String key, JSONObject val);

	void setArray(String key, JSONArray val);

	boolean isJson(String key);

	String toJSONString();

	boolean arePathsEqual(JsonInterface other, JSONObject mapping);

}
