/*
 * Performs an HTTP GET through DefaultHttpClient on each open call, sending the headers collected
 * by addHeader. It wraps the body so that closing it also consumes the rest of the entity. The
 * status code and response headers are filled in only after a successful open; reading them
 * earlier throws IllegalStateException. abort may come from another thread: it sets a flag checked
 * before the request is built and aborts the request in flight, and open reports the resulting
 * IOException as a TransportException.
 */
package com.obrorio.android.download;

import com.obrorio.android.core.AppUtils;
import com.obrorio.android.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpTransport implements Transport  {
	/**
	 * Kept across open calls; PartialTransport adds and removes its Range header here.
	 */
	private Map headers = new HashMap();
	/**
	 * Null until setTimeout is called, in milliseconds, and applied only when positive.
	 */
	private Long timeout;
	private Logger log = Logger.getRoot().forObject(this);
	private HttpGet request;
	private Header[] responseHeaders;
	private Integer statusCode;
	/**
	 * Atomic so that open's catch block can see an abort without taking the lock.
	 */
	private AtomicBoolean aborted = new AtomicBoolean(false);

	public final void addHeader(String name, String value) {
		headers.put(name, value);
		log.debug("addRequestHeader");
		log.logValue(name, value);
	}
	
	public final void removeHeader(String name) {
		headers.remove(name);
		log.logValue("delete header", name);
	}
		
	public final void setTimeout(long timeout) {
		this.timeout = timeout;
		log.debug("setHttpTimeout");
		log.logValue("timeout", Long.valueOf(timeout));
	}
	
	public final InputStream open(String url) throws TransportException, IOException {
		log.debug("get");
		log.debug("url: " + url);
		// The flag check and the request creation share abort's lock, so an abort either is seen
		// here or finds the new request and aborts it.
		synchronized (this) {
			if (aborted.get()) {
				throw new TransportException("aborted");
			}
			request = new HttpGet(url);
			//add headers
			Iterator it = headers.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String name = (String) entry.getKey();
				String value = (String) entry.getValue();
				request.addHeader(name, value);
			}
		}

		DefaultHttpClient client = new DefaultHttpClient();
		if (timeout != null && timeout > 0) {
			HttpParams params = client.getParams();
			// Only the connection timeout is set, so a stalled read of the body is not bounded by
			// it.
			HttpConnectionParams.setConnectionTimeout(params, timeout.intValue());
		}
		
		ResponseStream stream = null;
		try {
			HttpResponse response = client.execute(request);
			HttpEntity respEntity = response.getEntity();			
			// The wrapper keeps the response so that its close can consume the entity.
			stream = new ResponseStream(respEntity.getContent(), response);		
			responseHeaders = response.getAllHeaders();
			statusCode = response.getStatusLine().getStatusCode();
			return stream;
		} catch (IOException e) {
			if (stream != null) {
				AppUtils.closeQuietly(stream);
			}
			// Aborting the request makes execute or getContent throw IOException; the flag tells
			// that case apart from a real network error.
			if (aborted.get()) {
				log.debug("aborted, close the stream");
				throw new TransportException(e);
			} else {
				throw e;
			}
		}
	}

	public synchronized final void abort() {
		log.debug("abort");
		aborted.set(true);
		if (request != null) {
			log.debug("abort the request");
			request.abort();
		}
	}
	
	public final int getStatusCode() {
		if (statusCode == null) {
			throw new IllegalStateException("must be called after get");
		} 
		return statusCode;
	}
	
	public final String getHeader(String name) {
		if (responseHeaders == null) {
			throw new IllegalStateException("must be called after get");
		}
		Header[] all = responseHeaders;
		int count = all.length;

		for (int i = 0; i < count; ++i) {
			Header h = all[i];
			// The name match is exact and case-sensitive, and the first matching header wins.
			if(h.getName().equals(name)) {
				return h.getValue();
			}
		}
		return null;
	}
	
	/**
	 * Passes every read, skip and mark call through to the entity content, and adds only the
	 * cleanup in close.
	 */
	static final class ResponseStream extends InputStream {
		private final InputStream body;
		private final HttpResponse response;

		public ResponseStream(InputStream body, HttpResponse response) {
			this.body = body;
			this.response = response;
		}

		@Override
		public final int available() throws IOException {
			return body.available();
		}

		@Override
		public final void mark(int readLimit) {
			body.mark(readLimit);
		}

		@Override
		public final boolean markSupported() {
			return body.markSupported();
		}

		@Override
		public final int read() throws IOException {
			return body.read();
		}

		@Override
		public final int read(byte[] buffer) throws IOException {
			return body.read(buffer);
		}
 
		@Override
		public final int read(byte[] buffer, int offset, int count)
				throws IOException {
			return body.read(buffer, offset, count);
		}

		@Override
		public final synchronized void reset() throws IOException {
			body.reset();
		}

		@Override
		public final long skip(long n) throws IOException {
			return body.skip(n);
		}

		@Override
		public final void close() throws IOException {
			// The entity is consumed even if closing the body throws, and errors from consuming it
			// are swallowed so they cannot hide the close failure.
			try {
				body.close();
			} finally {
				// consume the remaining entity content
				try {
					if (response.getEntity() != null) {
						response.getEntity().consumeContent();
					}
				} catch (IOException e) {
				}
			}
		}
	}
}
