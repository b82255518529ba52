/*
 * Typed accessors over a download-settings node covering initial retry delay, maximum delay, retry
 * count, backoff coefficient and timeout; most getters substitute a default when a key is missing
 * or out of range. isDefault records whether the node was empty when the object was built, and
 * update copies it from another config along with all five values.
 */
package com.obrorio.android.downloader;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.logger.Logger;

import org.json.JSONObject;

public class DownloaderConfig extends ComponentConfig {
	private static final String CONFIG_KEY_RETRY_INITIAL_DELAY_SECS = "retry_initial_delay";
	private static final String CONFIG_KEY_RETRY_MAX_DELAY_SECS = "retry_max_delay";
	private static final String CONFIG_KEY_RETRY_MAX_COUNT = "retry_max_count";
	private static final String CONFIG_KEY_RETRY_COEFFICIENT = "retry_coefficient";
	private static final String CONFIG_KEY_TIMEOUT = "timeout";

	private boolean isDefault = false;

	public void update(DownloaderConfig downloaderConfig) {
		// Passes null for any key missing in the source config.
		isDefault = downloaderConfig.isDefault;
		node.setDouble(CONFIG_KEY_RETRY_INITIAL_DELAY_SECS,
				downloaderConfig.node.getDouble(CONFIG_KEY_RETRY_INITIAL_DELAY_SECS, null));
		node.setInteger(CONFIG_KEY_RETRY_MAX_DELAY_SECS,
				downloaderConfig.node.getInteger(CONFIG_KEY_RETRY_MAX_DELAY_SECS, null));
		node.setInteger(CONFIG_KEY_RETRY_MAX_COUNT,
				downloaderConfig.node.getInteger(CONFIG_KEY_RETRY_MAX_COUNT, null));
		node.setDouble(CONFIG_KEY_RETRY_COEFFICIENT,
				downloaderConfig.node.getDouble(CONFIG_KEY_RETRY_COEFFICIENT, null));
		node.setInteger(CONFIG_KEY_TIMEOUT, downloaderConfig.node.getInteger(CONFIG_KEY_TIMEOUT, null));
	}

	public DownloaderConfig(JsonInterface node) {
		super(node);
		init();
	}

	private void init() {
		// Fixed at construction; the setters do not change this flag.
		isDefault = node.getKeys().size() == 0;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public double getRetryInitialDelaySecs() {
		double ret = node.getDouble(CONFIG_KEY_RETRY_INITIAL_DELAY_SECS, -1d);
		// A missing value, or any value at or below -1, falls back to 1 second.
		if (ret <= -1d) {
			ret = 1;
		}
		return ret;
	}

	public void setRetryInitialDelaySecs(double value) {
		node.setDouble(CONFIG_KEY_RETRY_INITIAL_DELAY_SECS, value);
	}

	public int getRetryMaxDelaySecs() {
		int ret = node.getInteger(CONFIG_KEY_RETRY_MAX_DELAY_SECS, -1);
		// Only -1, which is also the value when the key is absent, means unlimited; other negative
		// values pass through.
		if (ret == -1) {
			ret = Integer.MAX_VALUE;
		}
		return ret;
	}

	public void setRetryMaxDelaySecs(int value) {
		node.setInteger(CONFIG_KEY_RETRY_MAX_DELAY_SECS, value);
	}

	public int getRetryMaxCount() {
		int ret = node.getInteger(CONFIG_KEY_RETRY_MAX_COUNT, -1);
		// An unset count yields Integer.MAX_VALUE, so retries continue without limit.
		if (ret == -1) {
			ret = Integer.MAX_VALUE;
		}
		return ret;
	}

	public void setRetryMaxCount(int value) {
		node.setInteger(CONFIG_KEY_RETRY_MAX_COUNT, value);
	}

	public double getRetryCoef() {
		double ret = node.getDouble(CONFIG_KEY_RETRY_COEFFICIENT, -1d);
		// Coefficients at or below 0.001, including an unset one, become 1, which keeps the retry
		// delay constant.
		if (ret <= 0.001) {
			ret = 1;
		}
		return ret;
	}

	public void setRetryCoef(Double coefficient) {
		node.setDouble(CONFIG_KEY_RETRY_COEFFICIENT, coefficient);
	}

	public int getTimeout() {
		// No default is substituted: an unset timeout returns -1.
		return node.getInteger(CONFIG_KEY_TIMEOUT, -1);
	}

	public void setTimeout(int timeout) {
		node.setInteger(CONFIG_KEY_TIMEOUT, timeout);
	}

	@Override
	public JSONObject getPaths() {
		return null;
	}

	/**
	 * getPaths returns null here, so cloneFiltered receives a null filter.
	 */
	public DownloaderConfig cloneConfig() {
		return new DownloaderConfig(node.cloneFiltered(getPaths()));
	}

	public void logDebug(Logger logger) {
		logger.v("config", node);
	}
}
