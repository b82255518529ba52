/*
 * A DummyJson that remembers its key path from the root, caches child objects and shares one
 * listener list across every node derived from it. A successful set on any node therefore notifies
 * the same listeners, along with that node's path.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigJson extends DummyJson {
	private ArrayList<OnChangeListener> listeners = new ArrayList<OnChangeListener>();
	private HashMap<String, ConfigJson> cache = new HashMap<String, ConfigJson>();
	/**
	 * The root has an empty path. Each child gets its parent's path plus its own key.
	 */
	private String[] path = new String[0];

	public ConfigJson(JSONObject _json) {
		super(_json);
	}

	public ConfigJson(String _json) throws JSONException {
		super(_json);
	}

	public ConfigJson() {
	}

	private void notifyListeners(String _name, Object _value) {
		for (OnChangeListener l : listeners)
			l.onChanged(path, _name, _value);
	}

	public void addOnChangeListener(OnChangeListener _listener) {
		listeners.add(_listener);
	}

	public void removeOnChangeListener(OnChangeListener _listener) {
		listeners.remove(_listener);
	}

	protected ObrorioThread getObrorioThread() {
		return ObrorioThread.getInstance();
	}

	@Override
	protected boolean set(String _name, Object _value) {
		boolean isModified = super.set(_name, _value);
		if (isModified) {
			// Dropping the cached child forces the next getJson for this key to rebuild it from
			// the new value.
			cache.remove(_name);
			notifyListeners(_name, _value);
		}
		return isModified;
	}

	@Override
	public JsonInterface factory(String _data) {
		ConfigJson ret = null;
		try {
			ret = new ConfigJson(_data);
		} catch (JSONException e) {
			// Unparseable input is logged and replaced by an empty ConfigJson, so this factory
			// never returns null.
			Logger.getRootLogger().createChildLogger(this).e(e);
			ret = new ConfigJson();
		}

		// stay same listeners
		ret.listeners = listeners;
		return ret;
	}

	@Override
	protected JsonInterface factory(JSONObject _val) {
		ConfigJson ret = new ConfigJson(_val);

		// stay same listeners
		ret.listeners = listeners;

		return ret;
	}

	@Override
	public JsonInterface getJson(String _name, String _default) {
		// A cache hit returns the same child instance, including a cached null.
		if (cache.containsKey(_name))
			return cache.get(_name);

		ConfigJson ret = (ConfigJson) super.getJson(_name, _default);

		if (ret != null) {
			// The path array is copied before it is extended. A parent path of ["ui"] with name
			// "colors" gives the child ["ui", "colors"], and the parent's array stays unchanged.
			ret.path = Arrays.copyOf(path, path.length + 1);
			ret.path[path.length] = _name;
			ret.listeners = listeners;
		}

		cache.put(_name, ret);

		return ret;

	}

	@Override
	public JsonInterface cloneFiltered(JSONObject _filter) {
		ConfigJson ret = (ConfigJson) super.cloneFiltered(_filter);

		// The filtered clone shares this node's path array instead of copying it.
		ret.path = path;

		return ret;

	}

	public static interface OnChangeListener {
		public void onChanged(String[] _path, String _name, Object _value);
	}

}
