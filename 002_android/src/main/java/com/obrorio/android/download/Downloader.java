/*
 * Downloads a URL on background threads and retries on failure. download starts attempt zero, and
 * each attempt runs on its own SafeThread: it waits out its delay on this object's monitor, opens
 * a transport and hands the stream to the callback. A failed attempt starts the next one on a new
 * thread with an exponentially growing delay; once the maximum count is reached, it reports a null
 * stream instead. The monitor guards transport, aborted and callback, and abort's notify cuts
 * short a waiting attempt.
 */
package com.obrorio.android.download;

import com.obrorio.android.core.AppUtils;
import com.obrorio.android.core.SafeThread;
import com.obrorio.android.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public final class Downloader {
	public interface Callback {
		boolean onStream(String downloadId, InputStream stream);
	}

	private Logger log = Logger.getRoot().forObject(this);

	private Transport transport;
	private boolean aborted;
	private Callback callback;
	private File partialDir;
	private DownloadConfig config;
	
	public Downloader(DownloadConfig config) {
		log.debug("init");
		this.config = config == null ? new DownloadConfig(null) : config.copy();
	}
	
	public final void setPartialDir(File partialDir) {
		this.partialDir = partialDir;
	}
	
	/**
	 * initialDelaySecs applies only to the first attempt; later delays come from config.
	 */
	public final void download(final String downloadId, final String url, final double initialDelaySecs) {
		DownloadConfig c = this.config;
		c.logConfig(log);
		startDownload(downloadId, url, initialDelaySecs, 0);
	}

	private void startDownload(final String downloadId, final String url, final double initialDelaySecs,
			final int retryNo) {
		SafeThread t = new SafeThread(new Runnable() {
			public void run() {
				log.debug("thread started");
				doDownload(downloadId, url, initialDelaySecs, retryNo);
			}
		});
		t.start();
	}

	private void doDownload(final String downloadId, final String url, final double initialDelaySecs,
			final int retryNo) {
		String msg = "doDownload - downloadId: " + downloadId + " url: " + url + " initialDelaySecs: "
				+ initialDelaySecs + " retryNo: " + retryNo;
		if (retryNo == 0) {
			msg += " config: " + config;
		}
		log.debug(msg);
		// The wait runs under the same lock as abort, so abort's notify wakes it early and the
		// aborted check below then returns without opening anything.
		synchronized (this) {
			try {
				if (initialDelaySecs > 0) {
					log.debug("sleep");
					// Seconds to milliseconds, e.g. 1.5 becomes 1500.
					long timeout = (long) (initialDelaySecs * 1000);
					wait(timeout);
					log.debug("wakeup");
				}
			} catch (InterruptedException e) {
				log.logThrowable(e);
				return;
			}

			if (aborted) {
				return;
			}
		}
		log.debug("fire");
		boolean succeeded = false;
		boolean streamPassed = false;
		InputStream stream = null;
		// This download's own transport: another download on this Downloader may replace or clear
		// the field.
		Transport current = null;
		try {
			synchronized (this) {
				// Published under the lock so that abort, running on another thread, can reach the
				// request in flight.
				transport = current = createTransport();
				// The config timeout is in seconds; the transport expects milliseconds.
				current.setTimeout(config.getTimeout() * 1000);
			}
			stream = current.open(url);
			// An error status is a failed download, not a body for the callback.
			if (current.getStatusCode() >= 400) {
				throw new IOException("status " + current.getStatusCode());
			}
			log.debug("success");
			succeeded = true;
			synchronized (this) {
				// Checked under the lock so that abort or clearCallback cannot change the outcome
				// between the check and the hand-over.
				if (callback == null || aborted) {
					stream.close();
				} else {
					// the stream is left open only if the callback accepted it
					streamPassed = succeeded = callback.onStream(downloadId, stream);
				}
			}
		} catch (ClientProtocolException e) {
			log.logThrowable(e);
		} catch (ConnectTimeoutException e) {
			log.logThrowable(e);
		} catch (IOException e) {
			log.logThrowable(e);
		} catch (Transport.TransportException e) {
			log.debug("aborted!");
		} finally {
			if (!streamPassed) {
				AppUtils.closeQuietly(stream);
			}
			synchronized (this) {
				// Cleared only if it is still this attempt's transport, so a newer attempt's
				// transport stays reachable by abort.
				if (transport == current) {
					transport = null;
				}
			}
			if (!succeeded) {
				int maxCount = config.getMaxCount();
				if (retryNo < maxCount) {
					double initialDelay = config.getInitialDelay();
					double coefficient = config.getCoefficient();
					// With initial delay 1, coefficient 2 and a cap of 3, retries 0, 1 and 2 give
					// delays of 1, 2 and 4, and the last is capped to 3 seconds. A callback that
					// returns false also counts as a failure and is retried.
					double nextDelay = initialDelay * Math.pow(coefficient, retryNo);
					int maxDelay = config.getMaxDelay();
					nextDelay = nextDelay >= maxDelay ? maxDelay : nextDelay;
					startDownload(downloadId, url, nextDelay, retryNo + 1);
				} else if (callback != null) {
					// A null stream tells the callback that every allowed attempt failed.
					callback.onStream(downloadId, null);
				}
			}
		}
	}

	private Transport createTransport() {
		if (partialDir == null) {
			log.debug("no partials for http transport");
			return new HttpTransport();
		} else {
			return new PartialTransport(new HttpTransport(), partialDir);
		}
	}

	public synchronized final void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Sets the flag and notifies under the lock that attempts wait on, so a sleeping attempt wakes
	 * at once and returns.
	 */
	public synchronized final void abort() {
		log.debug("shutdown");
		if (transport != null) {
			transport.abort();
		}
		aborted = true;
		notify();
	}

	public synchronized final void clearCallback() {
		callback = null;
	}
}
