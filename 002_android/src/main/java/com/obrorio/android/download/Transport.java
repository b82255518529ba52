/*
 * Contract shared by HttpTransport and PartialTransport: headers and the timeout are set before
 * open, the status code and response headers are read after it, and abort may come from another
 * thread. TransportException marks a failure caused by abort.
 */
package com.obrorio.android.download;

import java.io.IOException;
import java.io.InputStream;

public interface Transport {
	void addHeader(String name, String value);
	void removeHeader(String name);
	void setTimeout(long timeout);
	InputStream open(String url) throws TransportException, IOException;
	void abort();
	int getStatusCode();
	String getHeader(String name);
	public final static class TransportException extends Exception {
		public TransportException(String msg) {
			super(msg);
		}
		TransportException(IOException ex) {
			super(ex);
		}
	}
}
