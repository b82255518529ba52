/*
 * Fetches a URL on a new background thread for each attempt and hands the resulting stream to the
 * one subscribed listener. Each attempt waits out its delay on the object's monitor, so shutdown
 * can wake it early. It then creates an HTTP client and records it as the current one so shutdown
 * can abort it, and performs the GET. A failed attempt starts another thread with a growing,
 * capped delay until the retry count runs out, after which the listener receives a null stream.
 */
package com.obrorio.android.downloader;

import com.obrorio.android.internal.SafeThread;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class Downloader {
	/**
	 * When non-null, getHttpClient wraps the base client with partial-download support that uses
	 * this directory.
	 */
	private File tmpdir;

	public interface OnDownloaderResult {
		boolean onDownloaderResult(String downloadId, InputStream is);
	}

	private Logger logger = Logger.getRootLogger().createChildLogger(this);
	private OnDownloaderResult listener;
	/**
	 * Set only by shutdown and never cleared; attempts that see it return without fetching,
	 * retrying or notifying the listener.
	 */
	private boolean shutdownFlag;
	private DownloaderConfig config;
	private HttpClient cli;

	public Downloader(DownloaderConfig config) {
		logger.d("init");

		// A null config becomes an empty-node DownloaderConfig, for which each getter falls back
		// to its default.
		this.config = (config == null) ? new DownloaderConfig(null) : config
				.cloneConfig();
	}

	public void setPartialsTmpDir(File tmpdir) {
		this.tmpdir = tmpdir;
	}

	public void download(final String downloadId, final String url,
			final double initialDelaySecs) {

		config.logDebug(logger);

		doDownloadInNewThread(downloadId, url, initialDelaySecs, 0);
	}

	private void doDownloadInNewThread(final String downloadId,
			final String url, final double initialDelaySecs, final int retryNo) {
		new SafeThread(new Runnable() {
			public void run() {
				logger.d("thread started");

				doDownload(downloadId, url, initialDelaySecs, retryNo);
			}
		}).start();
	}

	private void doDownload(String downloadId, String url,
			double initialDelaySecs, int retryNo) {

		logger.d("doDownload");
		logger.v("downloadId", downloadId);
		logger.v("url", url);
		logger.v("initialDelaySecs", initialDelaySecs);
		logger.v("retryNo", retryNo);
		if (retryNo == 0) {
			logger.v("config", config);
			logger.v("url", url);
		}

		InputStream is = null;
		boolean ok = false;
		boolean handled = false;

		synchronized (this) {
			try {
				if (initialDelaySecs > 0) {
					logger.d("sleep");
					// Uses wait rather than sleep so that notify from shutdown can cut the delay
					// short; a delay of 2.5 s becomes 2500 ms.
					wait((long) (initialDelaySecs * 1e3d));
					logger.d("wakeup");
				}
			} catch (InterruptedException e) {
				logger.e(e);
				return;
			}

			// Checked after the wait, so a shutdown during the delay ends the attempt without a
			// retry or a listener call.
			if (shutdownFlag) {
				return;
			}
		}

		logger.d("fire");

		// This download's own client: another download on this Downloader may replace or clear cli.
		HttpClient client = null;
		try {
			synchronized (this) {
				cli = client = getHttpClient();
				// The configured timeout is in seconds and is converted to milliseconds here.
				client.setHttpTimeout(config.getTimeout() * 1000);
			}

			is = client.get(url);
			logger.d("success");
			ok = true;

			synchronized (this) {
				if (listener != null && !shutdownFlag) {
					// A false return counts as failure: the stream is closed below and a retry is
					// scheduled. A true return leaves the stream with the listener.
					ok = listener.onDownloaderResult(downloadId, is);
					handled = ok;
				} else {
					is.close();
				}
			}
		} catch (ClientProtocolException e) {
			logger.e(e);
		} catch (ConnectTimeoutException e) {
			logger.e(e);
		} catch (IOException e) {
			logger.e(e);
		} catch (HttpClient.DownloadAbortedException e) {
			logger.d("aborted!");
		} finally {

			// Closes the stream unless the listener accepted it, which covers both exceptions and
			// rejected results.
			if (!handled) {
				Utils.safeClose(is);
			}
			synchronized (this) {
				// Clears cli only if it still holds this attempt's client, so an overlapping
				// download's client stays abortable.
				if (cli == client) {
					cli = null;
				}
			}

			if (!ok) {
				int maxRetries = config.getRetryMaxCount();

				if (retryNo < maxRetries) {
					// The delay is initial × coefficient^retryNo, capped at the maximum: with 1 s,
					// coefficient 2 and a 10 s cap, retries wait 1, 2, 4, 8, 10, 10 s.
					double retryDelay = config.getRetryInitialDelaySecs()
							* Math.pow(config.getRetryCoef(), retryNo);

					if (retryDelay >= config.getRetryMaxDelaySecs()) {
						retryDelay = config.getRetryMaxDelaySecs();
					}

					doDownloadInNewThread(downloadId, url, retryDelay,
							retryNo + 1);
				} else if (listener != null) {
					listener.onDownloaderResult(downloadId, null);
				}
			}
		}
	}

	protected HttpClient getHttpClient() {
		if (tmpdir == null) {
			// no partial support
			logger.d("no partials for http transport");
			return new HttpClientBase();
		} else {
			return new HttpClientPartialSupported(new HttpClientBase(), tmpdir);
		}
	}

	public synchronized void subscribeOnResultListener(OnDownloaderResult listener) {
		this.listener = listener;
	}

	/**
	 * Aborts only the client recorded most recently and notify wakes one waiting attempt; other
	 * waiting attempts see the flag when their delay ends.
	 */
	public synchronized void shutdown() {
		logger.d("shutdown");

		if (cli != null) {
			cli.abort();
		}

		shutdownFlag = true;
		notify();
	}

	public synchronized void unsubscribeOnResultListener(
			OnDownloaderResult assetsManager) {
		// Clears whatever listener is set, whichever one is passed in.
		listener = null;
	}
}
