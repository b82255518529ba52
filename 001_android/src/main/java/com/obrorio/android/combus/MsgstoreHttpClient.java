/*
 * Fetches message batches from a msgstore HTTP endpoint and passes the parsed results to
 * registered listeners. downloadMsgs builds one GET URL from the app id, sid, last id, a
 * timestamp, an optional signal id and an optional ack list, then hands it to a Downloader. Each
 * client runs only one download. When the result callback receives the stream, it reads the body
 * as text and parses it as a JSON array. It separates the element carrying last_id from the
 * message objects and forwards both to every listener. The downloader field and the listener list
 * are guarded by the client's own monitor.
 */
package com.obrorio.android.combus;

import com.obrorio.android.downloader.Downloader;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.state.StateBasicConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MsgstoreHttpClient implements MsgstoreClient {
	private String host;
	private int port;
	private Downloader downloader;
	private StateBasicConfig basicConfig;
	private DownloaderConfig downloaderConfig;
	/**
	 * The child logger name is "ComBus" followed by the simple class name, for example
	 * "ComBusMsgstoreHttpClient".
	 */
	private Logger logger = Logger.getRootLogger().createChildLogger("ComBus" + getClass().getSimpleName());

	public MsgstoreHttpClient(String _host, int _port, StateBasicConfig _basicConfig,
			DownloaderConfig _downloaderConfig) {
		this.host = _host;
		this.port = _port;
		// The client keeps what cloneConfig returns, not the caller's objects.
		this.basicConfig = _basicConfig.cloneConfig();
		this.downloaderConfig = _downloaderConfig.cloneConfig();
	}

	@Override
	public synchronized void downloadMsgs(ArrayList<Long> _ackIds, double _initialDelaySecs, long _lastMessageId,
			Long _signalMsgId) {
		// A second call on the same client always throws, because downloader is set by the first
		// call and is never reset.
		if (downloader != null)
			throw new RuntimeException("already downloading, please use a new client");

		logger.d("downloadMsgs");

		String msgstoreUrl;

		String messageIdsQueryStr = "";
		// Ack ids are joined with "-", so [5, 7, 9] becomes "&ack=5-7-9". A null or empty list
		// leaves the parameter out.
		if (_ackIds != null && _ackIds.size() > 0) {
			messageIdsQueryStr = "&ack=";
			boolean first = true;
			for (Long msgId : _ackIds) {
				if (!first)
					messageIdsQueryStr += "-";
				messageIdsQueryStr += String.valueOf(msgId);
				first = false;
			}
		}

		String signalMsgIdStr = _signalMsgId == null ? "" : "&signal_message_id=" + _signalMsgId;
		// Locale.US keeps the %d fields in ASCII digits. The ts value is the current time in
		// milliseconds, so repeated requests produce different URLs.
		msgstoreUrl = String.format(Locale.US, "http://%s:%d/?app_id=%s&sid=%s&last_id=%d&ts=%d%s%s", host, port,
				basicConfig.getAppId(), basicConfig.getSid(), _lastMessageId, new Date().getTime(), signalMsgIdStr,
				messageIdsQueryStr);

		logger.v("url", msgstoreUrl);

		// The Downloader is obtained through the protected createDownloader, so a subclass can
		// supply a different instance.
		downloader = createDownloader(downloaderConfig);
		downloader.subscribeOnResultListener(new Downloader.OnDownloaderResult() {
			@Override
			public boolean onDownloaderResult(String _downloaderId, InputStream _stream) {
				// A null stream counts as a failure: listeners get onMsgstoreError and the
				// callback returns true.
				if (_stream == null) {
					onError();
					return true;
				}

				boolean responseCompleted = false;
				try {
					// have to be synchronized because could be running in
					// worker thread (downloader)
					synchronized (MsgstoreHttpClient.this) {
						BufferedReader in = new BufferedReader(new InputStreamReader(_stream));
						String inputLine;
						StringBuffer respbuf = new StringBuffer();

						// saving result into string
						while ((inputLine = in.readLine()) != null) {
							respbuf.append(inputLine);
						}
						// close inputstream
						in.close();
						// parsing result
						String tmpString = respbuf.toString();

						// The body must be a JSON array. Each element with "last_id" overwrites
						// lastMsgID, so the last one wins, and every other element is a message.
						// For example, [{"id":1},{"last_id":4}] yields one message and lastId 4.
						JSONArray jsonArray = new JSONArray(tmpString);
						ArrayList<JSONObject> msgList = new ArrayList<JSONObject>();
						Long lastMsgID = null;
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject cuttrentObject = jsonArray.getJSONObject(i);
							if (cuttrentObject.has("last_id")) {
								lastMsgID = cuttrentObject.getLong("last_id");
							} else {
								msgList.add(cuttrentObject);
							}
						}
						// Without last_id the callback returns false and notifies no listener. The
						// finally block still closes the stream.
						if (lastMsgID == null) {
							logger.e("last message id is not specified");
							return false;
						}
						JSONObject[] jsonArrayMS = new JSONObject[msgList.size()];
						msgList.toArray(jsonArrayMS);

						// onResult is also synchronized on this client; the lock is already held
						// here, and Java monitors are reentrant.
						onResult(jsonArrayMS, lastMsgID);
						responseCompleted = true;
					}
				} catch (IOException e) {
					// IO and JSON failures are logged and the callback returns false; listeners
					// are not told.
					logger.e(e);
					responseCompleted = false;
				} catch (JSONException e) {
					logger.e(e);
					responseCompleted = false;
				} finally {
					// Runs on every exit path, including the early return for a missing last_id.
					Utils.safeClose(_stream);
				}

				return responseCompleted;
			}
		});
		downloader.download("combus", msgstoreUrl, _initialDelaySecs);
	}

	protected Downloader createDownloader(DownloaderConfig _downloaderConfig) {
		return new Downloader(_downloaderConfig);
	}

	private synchronized void onResult(JSONObject[] _jsonArray, long _lastId) {
		for (EventListener l : listeners)
			l.onMsgstoreResponse(_jsonArray, _lastId);
	}

	private synchronized void onError() {
		for (EventListener l : listeners)
			l.onMsgstoreError();
	}

	/**
	 * Shared by the callbacks and shutdown; it is only touched inside synchronized methods or
	 * blocks.
	 */
	private ArrayList<EventListener> listeners = new ArrayList<MsgstoreClient.EventListener>();

	@Override
	public synchronized MsgstoreHttpClient addEventListener(EventListener _listener) {
		listeners.add(_listener);
		// Returns the client so that calls can be chained.
		return this;
	}

	@Override
	public synchronized void shutdown() {
		// Does nothing if no download was started. Clearing listeners first means a result that
		// arrives after shutdown reaches no one.
		if (downloader != null) {
			listeners.clear();
			downloader.shutdown();
		}
	}
}
