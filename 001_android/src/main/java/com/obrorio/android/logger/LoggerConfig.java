/*
 * Reads and writes the log level kept under "log_level" in a configuration node. A stored integer
 * is returned as is, and a stored name is mapped through levelResolve. getPaths lists that single
 * key, so cloneConfig keeps only it. isAffected reports whether a change touches the level.
 */
package com.obrorio.android.logger;

import android.util.Log;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoggerConfig extends ComponentConfig
{
	private static final String CONFIG_KEY_LOG_LEVEL = "log_level";

	/**
	 * True if either object has the key.
	 */
	public static boolean isAffected(JSONObject changes, JSONObject causedBy)
	{
		return changes.has(CONFIG_KEY_LOG_LEVEL) || causedBy.has(CONFIG_KEY_LOG_LEVEL);
	}

	private static JSONObject PATHS = null;

	/**
	 * Builds the path filter once. A JSONException from put is rethrown unchecked.
	 */
	static
	{
		PATHS = new JSONObject();
		try
		{
			PATHS.put(CONFIG_KEY_LOG_LEVEL, new JSONObject());
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public JSONObject getPaths()
	{
		return PATHS;
	}

	/**
	 * The levelResolve initializer runs after super(node) and before this body, so the map exists
	 * here.
	 */
	public LoggerConfig(JsonInterface node)
	{
		super(node);

		levelResolve.put("v", Log.VERBOSE);
		levelResolve.put("verbose", Log.VERBOSE);
		levelResolve.put("d", Log.DEBUG);
		levelResolve.put("debug", Log.DEBUG);
		levelResolve.put("i", Log.INFO);
		levelResolve.put("info", Log.INFO);
		levelResolve.put("w", Log.WARN);
		levelResolve.put("warn", Log.WARN);
		levelResolve.put("warning", Log.WARN);
		levelResolve.put("e", Log.ERROR);
		levelResolve.put("err", Log.ERROR);
		levelResolve.put("error", Log.ERROR);
	}

	private HashMap<String, Integer> levelResolve = new HashMap<String, Integer>();

	public int getLogLevel()
	{
		// A level stored by setLogLevel is an integer. Names are matched case-sensitively. A missing
		// or unknown name falls back to verbose.
		Integer stored = node.getInteger(CONFIG_KEY_LOG_LEVEL, null);
		if (stored != null) {
			return stored;
		}
		String levelName = node.getString(CONFIG_KEY_LOG_LEVEL, "verbose");
		// Example: "warn" and "w" give Log.WARN, but "WARN" finds no entry and yields VERBOSE.
		Integer resolved = levelResolve.get(levelName);

		return resolved != null ? resolved : Log.VERBOSE;
	}

	public void setLogLevel(int logLevel)
	{
		// Written as an integer, so getLogLevel returns it from its first branch.
		node.setInteger(CONFIG_KEY_LOG_LEVEL, logLevel);
	}

	public LoggerConfig cloneConfig()
	{
		return new LoggerConfig(node.cloneFiltered(getPaths()));
	}
}
