/*
 * Performs HTTP GET requests through the Apache DefaultHttpClient and returns the response body
 * wrapped so that closing it also releases the entity. Request headers and the timeout are stored
 * on the instance and applied when get builds the request. The status code and headers of the last
 * response are kept for the getters, which throw until a get has succeeded. abort may be called
 * from another thread: it shares a lock with the request setup in get, so an abort either stops
 * the live request or makes the next get fail with DownloadAbortedException.
 */
package com.obrorio.android.downloader;

import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientBase implements HttpClient {

	/**
	 * Copied onto each new request inside get, so headers added or removed afterwards only affect
	 * later calls.
	 */
	private Map<String,String> headers = new HashMap<String, String>();
	/**
	 * Null or a non-positive value means no timeout is set; only the connection timeout is given
	 * this value.
	 */
	private Long timeoutMsecs;
	private Logger logger = Logger.getRootLogger().createChildLogger(this);
	private Integer responseCode;
	private Header[] responseHeaders;
	/**
	 * Set by abort and never cleared in this class, so every later get on this instance throws
	 * DownloadAbortedException.
	 */
	private AtomicBoolean isAborted = new AtomicBoolean(false);
	private HttpGet request;
	
	@Override
	public void addRequestHeader(String key, String value) {
		headers.put(key, value);
		logger.d("addRequestHeader");
		logger.v(key, value);
	}

    @Override
    public void removeRequestHeader(String key) {
        headers.remove(key);
        logger.v("delete header", key);
    }

	@Override
	public void setHttpTimeout(long timeoutMsecs) {
		this.timeoutMsecs = timeoutMsecs;
		logger.d("setHttpTimeout");
		logger.v("timeout", timeoutMsecs);
	}

	@Override
	public InputStream get(String url) throws DownloadAbortedException, IOException {
		logger.d("get");
		logger.v("url", url);
		// The flag check and the publishing of request share abort's lock. An abort either happens
		// before this block, and get throws, or finds the new request and aborts it.
		synchronized (this) {
			if (isAborted.get()) {
				throw new DownloadAbortedException("aborted");
			}
			request = new HttpGet(url);
			for (final Map.Entry<String, String> entry : headers.entrySet()) {
				request.addHeader(entry.getKey(), entry.getValue());
			}
		}
		final DefaultHttpClient client = new DefaultHttpClient();
		// Example: setHttpTimeout(5000) gives the connection attempt a 5000 ms limit; the long is
		// narrowed to int.
		if (timeoutMsecs != null && timeoutMsecs > 0) {
			HttpParams httpParameters = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, (int)timeoutMsecs.longValue());
		}
		
		InputStream stream = null;
		try {
			final HttpResponse execute = client.execute(request);
			final HttpEntity entity = execute.getEntity();
			// The content is wrapped so the caller's close also consumes the entity; headers and
			// status code are recorded only after the body stream exists.
			stream = new ShutdownOnCloseStream(entity.getContent(), execute);
			responseHeaders = execute.getAllHeaders();
			responseCode = execute.getStatusLine().getStatusCode();
			return stream;
		} catch(IOException e) {
			if (stream != null) {
				Utils.safeClose(stream);
			}
			// If abort ran, the IOException is reported as DownloadAbortedException so callers can
			// tell cancellation from a network error.
			if (isAborted.get()) {
				logger.d("aborted, close the stream");
				throw new DownloadAbortedException(e);
			}
			
			throw e;
		}
	}
	
	
	@Override
	public synchronized void abort() {
		logger.d("abort");
		isAborted.set(true);
		if (request != null) {
			logger.d("abort the request");
			request.abort();
		}
	}

	@Override
	public int getResponseCode() {
		if (responseCode == null) {
			throw new IllegalStateException("must be called after get");
		}
		return responseCode;
	}

	@Override
	public String getResponseHeader(String key) {
		if (responseHeaders == null) {
			throw new IllegalStateException("must be called after get");
		}
		for(Header h: responseHeaders) {
			if (h.getName().equals(key)) {
				return h.getValue();
			}
		}
		return null;
	}
	
	/**
	 * Every read, mark, reset and skip call is passed straight to the entity content; only close
	 * adds behavior.
	 */
	private static class ShutdownOnCloseStream extends InputStream {
		
		private final InputStream stream;
		private final HttpResponse response;

		public ShutdownOnCloseStream(InputStream stream, final HttpResponse response) {
			this.stream = stream;
			this.response = response;
		}

		@Override
		public int available() throws IOException {
			return stream.available();
		}

		@Override
		public void mark(int readlimit) {
			stream.mark(readlimit);
		}

		@Override
		public boolean markSupported() {
			return stream.markSupported();
		}

		@Override
		public int read() throws IOException {
			return stream.read();
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			return stream.read(buffer);
		}

		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount)
				throws IOException {
			return stream.read(buffer, byteOffset, byteCount);
		}

		@Override
		public synchronized void reset() throws IOException {
			stream.reset();
		}

		@Override
		public long skip(long byteCount) throws IOException {
			return stream.skip(byteCount);
		}
		
		/**
		 * The entity is consumed even when closing the content throws, so the response is still
		 * released; errors from that release are dropped.
		 */
		@Override
		public void close() throws IOException {
			try {
				stream.close();
			} finally {
				try {
	                if (response.getEntity() != null) {
	                    response.getEntity().consumeContent();
	                }
                } catch (IOException e) {
	                // failures while releasing the entity are ignored
                }
			}
		}
		
	}
}
