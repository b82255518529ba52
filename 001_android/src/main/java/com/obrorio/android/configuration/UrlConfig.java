/*
 * Typed view over a node that holds a URL under "url" and a list of names under "url_info"
 * selecting extra information items. The names are resolved lazily to UrlInfo constants and cached
 * in an array; addUrlInfo and update clear that cache so the next getUrlInfo rebuilds it from the
 * node. cloneConfig copies only the two keys that getPaths lists.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlConfig extends ComponentConfig {
	private static final String CONFIG_KEY_URL = "url";
	private static final String CONFIG_KEY_URL_INFO = "url_info";

	private static JSONObject PATHS;
	/**
	 * Built on the first call and kept in a static field shared by all instances.
	 */
	public static JSONObject getPathsStatic() {
		if (PATHS == null) {
			JSONObject obj = new JSONObject();
			try {
				obj.put(CONFIG_KEY_URL, new JSONObject());
				obj.put(CONFIG_KEY_URL_INFO, new JSONObject());
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			PATHS = obj;
		}

		return PATHS;
	}
	
	@Override
	public JSONObject getPaths() {
		return getPathsStatic();
	}
	
	/**
	 * Cached resolution of "url_info"; null means it has not been resolved yet or was invalidated.
	 */
	private UrlInfo[] urlInfo;
	
	public enum UrlInfo {
		App("app"),
		Base("base"),
		Completions("completions"),
		CustomParams("custom_params"),
		DeviceIds("device_ids"),
		Display("display"),
		ExtendedApi("extended_api"),
		System("system"),
		Timestamp("timestamp"),
		User("user"),
		Video("video"),
		SdkVersion("sdkver"),
		UserAgent("ua"),
		Os("os"),
		OsVersion("os_version"),
		AppVersion("appver"),
		AppId("app_id"),
		Sid("sid");
		
		String str;
		static HashMap<String, UrlInfo> resolve;
		
		UrlInfo(String str) {
			this.str = str;
		}
		
		/**
		 * Builds the string-to-constant table on first use under the class lock; an unknown string
		 * is logged as an error and returns null, so callers must skip it.
		 */
		public static synchronized UrlInfo resolve(String str) {
			if (resolve == null) {
				resolve = new HashMap<String, UrlInfo>();
				for (UrlInfo i : values()) {
					resolve.put(i.str, i);
				}
			}
			UrlInfo ret = resolve.get(str);
			if (ret == null) {
				Logger.getRootLogger().createChildLogger(App).e("Unable to resolve " + str + " to UrlInfo");
			}
			return ret;
		}
	};
	
	public UrlConfig(JsonInterface node) {
		super(node);
		if (node == null) {
			return;
		}
	}
	
	public void setUrl(String url) {
		node.setString(CONFIG_KEY_URL, url);
	}
	
	public String getUrl() {
		// Returns an empty string when "url" is absent.
		return node.getString(CONFIG_KEY_URL, "");
	}
	
	public UrlInfo[] getUrlInfo() {
		if (urlInfo == null) {
			resolveUrlInfos();
		}
		return urlInfo;
	}
	
	public void addUrlInfo(UrlInfo info) {
		urlInfo = null;
		node.appendArray(CONFIG_KEY_URL_INFO, info.str);
	}
	
	private void resolveUrlInfos() {
		ArrayList<UrlInfo> info = new ArrayList<UrlConfig.UrlInfo>();
		// Unrecognized names are dropped, so ["app","bogus","ua"] yields [App, UserAgent]; an
		// absent key yields an empty array, not null.
		if (node.contains(CONFIG_KEY_URL_INFO)) {
			String[] urlInfos = node.getArray(CONFIG_KEY_URL_INFO, new String[]{}, String.class);
			for (String urlInfo : urlInfos) {
				UrlInfo resolved = UrlInfo.resolve(urlInfo);
				if (resolved != null) {
					info.add(resolved);
				}
			}
		}
		
		
		this.urlInfo = new UrlInfo[info.size()];
		info.toArray(this.urlInfo);
	}

	public void update(UrlConfig newUrl) {
		setUrl(newUrl.getUrl());
		// Replaces the current list with newUrl's list; an absent list in newUrl becomes an empty
		// array here.
		node.setArray(CONFIG_KEY_URL_INFO, newUrl.node.getArray(CONFIG_KEY_URL_INFO, new String[0], String.class));
		urlInfo = null;
	}
	
	public UrlConfig cloneConfig() {
		return new UrlConfig(node.cloneFiltered(getPaths()));
	}	
}
