/*
 * Contract for the HTTP transport the downloader uses: a GET that returns the body stream, request
 * headers, response code and headers, a timeout and abort. A get that is cancelled signals it with
 * DownloadAbortedException.
 */
package com.obrorio.android.downloader;

import java.io.IOException;
import java.io.InputStream;

public interface HttpClient {

	InputStream get(String url) throws DownloadAbortedException, IOException;

	void abort();
	
	void addRequestHeader(String header, String value);
	
	void removeRequestHeader(String header);

	int getResponseCode();

	String getResponseHeader(String header);

	void setHttpTimeout(long timeout);
	
	class DownloadAbortedException extends Exception {
		DownloadAbortedException(IOException e) {
			super(e);
		}
		
		public DownloadAbortedException(String msg) {
			super(msg);
		}
	}
}
