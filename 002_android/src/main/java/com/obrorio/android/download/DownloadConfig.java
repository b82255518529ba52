/*
 * Holds download retry and timeout settings in the inherited storage under five keys, and its
 * getters turn a missing or out-of-range value into a usable default. Downloader reads the initial
 * delay, coefficient, maximum delay and maximum count to space out its retries, and reads the
 * timeout in seconds for each attempt.
 */
package com.obrorio.android.download;

import com.obrorio.android.configuration.BaseConfiguration;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.logging.Logger;

import org.json.JSONObject;

public final class DownloadConfig extends BaseConfiguration {
	private static final String TIMEOUT_KEY = "timeout";
	private static final String COEFFICIENT_KEY = "retry_coefficient";
	private static final String MAX_COUNT_KEY = "retry_max_count";
	private static final String MAX_DELAY_KEY = "retry_max_delay";
	private static final String INITIAL_DELAY_KEY = "retry_initial_delay";

	/**
	 * Set at construction from whether storage held any keys; copyFrom copies it directly instead
	 * of recomputing it.
	 */
	private boolean empty = false;

	public final void copyFrom(DownloadConfig other) {
		empty = other.empty;
		storage.putDouble(INITIAL_DELAY_KEY,
				other.storage.getDouble(INITIAL_DELAY_KEY, null));
		storage.putInteger(MAX_DELAY_KEY,
				other.storage.getInteger(MAX_DELAY_KEY, null));
		storage.putInteger(MAX_COUNT_KEY,
				other.storage.getInteger(MAX_COUNT_KEY, null));
		storage.putDouble(COEFFICIENT_KEY,
				other.storage.getDouble(COEFFICIENT_KEY, null));
		storage.putInteger(TIMEOUT_KEY,
				other.storage.getInteger(TIMEOUT_KEY, null));
	}

	public DownloadConfig(JsonInterface jsonInterface) {
		super(jsonInterface);
		int fieldsCount = this.storage.keys().size();
		empty = fieldsCount == 0;
	}

	private void updateEmpty() {
		int fieldsCount = this.storage.keys().size();
		empty = fieldsCount == 0;
	}

	public final boolean isEmpty() {
		return empty;
	}

	public final double getInitialDelay() {
		double delay = storage.getDouble(INITIAL_DELAY_KEY, Double.valueOf(-1));
		// A stored value of -1 or less, including the -1 default used when the key is absent,
		// falls back to one second.
		if (delay <= (double) -1)
			return 1.0;
		return delay;
	}

	public final void setInitialDelay(double delay) {
		storage.putDouble(INITIAL_DELAY_KEY, Double.valueOf(delay));
	}

	public final int getMaxDelay() {
		int delay = storage.getInteger(MAX_DELAY_KEY, -1);
		// An absent key means no cap, since no computed delay in Downloader reaches
		// Integer.MAX_VALUE.
		if (delay == -1)
			return Integer.MAX_VALUE;
		return delay;
	}

	public final void setMaxDelay(int delay) {
		storage.putInteger(MAX_DELAY_KEY, Integer.valueOf(delay));
	}

	public final int getMaxCount() {
		int count = this.storage.getInteger(MAX_COUNT_KEY, -1);
		// An absent key yields Integer.MAX_VALUE, so Downloader's retryNo < maxCount check keeps
		// retrying in practice without end.
		if (count == -1) {
			return Integer.MAX_VALUE;
		} else {
			return count;
		}
	}

	public final void setMaxCount(int count) {
		this.storage.putInteger(MAX_COUNT_KEY, Integer.valueOf(count));
	}

	public final double getCoefficient() {
		double c = this.storage.getDouble(COEFFICIENT_KEY, Double.valueOf(-1.0));
		// Anything at or below 0.001, including the absent default, becomes 1 and gives a constant
		// delay; a stored 2.0 with initial delay 1.0 gives delays of 1, 2 and 4 seconds.
		if (c <= 0.001) {
			return 1;
		} else {
			return c;
		}
	}

	public final void setCoefficient(Double c) {
		this.storage.putDouble(COEFFICIENT_KEY, c);
	}

	public final int getTimeout() {
		// No fallback here: an absent key gives -1, which Downloader turns into -1000 ms and
		// HttpTransport ignores because it applies only positive timeouts.
		return this.storage.getInteger(TIMEOUT_KEY, Integer.valueOf(-1));
	}

	public final void setTimeout(int timeout) {
		this.storage.putInteger(TIMEOUT_KEY, Integer.valueOf(timeout));
	}

	@Override
	public final JSONObject toJsonObject() {
		return null;
	}

	public final DownloadConfig copy() {
		return new DownloadConfig(storage.fromJson(null));
	}

	public final void logConfig(Logger l) {
		l.logValue("config", storage);
	}
}
