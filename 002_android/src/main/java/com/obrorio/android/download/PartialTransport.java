/*
 * Wraps another Transport so an interrupted download can resume. The body is appended to a
 * ".partial" file in the given directory and renamed to ".completed" when the network stream ends.
 * The caller receives a stream over that file, which deletes it on close. Each open first deletes
 * stale files. If a partial file exists for the URL, a ranged request re-fetches its last 100
 * bytes and compares three of them with the file to decide whether to append the rest or start
 * over. Header, timeout and status calls go straight to the delegate.
 */
package com.obrorio.android.download;

import com.obrorio.android.core.AppUtils;
import com.obrorio.android.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.HttpStatus;

public final class PartialTransport implements Transport {
	private Logger log = Logger.getRoot().forObject(this);
	
	private boolean aborted;
	private Transport delegate;
	private PartialCache partials;
	private static int TAIL_SIZE = 100;
	
	public PartialTransport(Transport delegate, File partialDir) {
		this.delegate = delegate;	
		this.partials = new PartialCache(partialDir);
	}
	
	public final InputStream open(String url)
			throws TransportException, IOException {
		log.debug("get");
		log.debug("url: " + url);
		// Runs before the lookup so that an expired partial file is not resumed.
		partials.invalidatePartials();
		File partial = partials.findPartial(url);
		if (partial != null) {
			return resumePartial(partial, url);			
		} else {
			return openFresh(url);
		}
	}

	public synchronized final void abort() {
		log.debug("abort");
		aborted = true;
		delegate.abort();
	}

	public final int getStatusCode() {
		return delegate.getStatusCode();
	}
	
	private InputStream openFresh(String url) throws IOException, TransportException {
		log.debug("initPartial");
		log.debug("url: " + url);
		File partial = partials.createPartialFile(url);
		// resumePartial may have left a Range header on the shared delegate; a fresh download must
		// fetch the whole body.
		delegate.removeHeader("Range");
		InputStream network = delegate.open(url);
		InputStream result = null;
		result = appendPartial(partial, network);
		return result;
	}
	
	
	private InputStream resumePartial(File partial, String url) throws IOException, TransportException {
		// find tail
		log.debug("resumePartial");
		log.debug("url: " + url);
		byte[] tail = new byte[100];
		long pl = partial.length();
		log.logValue("pl", Long.valueOf(pl));
		InputStream networkStream = null;
		FileInputStream partialStream = null;
		try {
			// A file shorter than the 100-byte tail cannot be compared, so it is discarded.
			if (pl < tail.length) {		
				partial.delete();
				return openFresh(url);	
			}
			
			// read tail from server
			delegate.addHeader("Range", "bytes=" + (pl - tail.length) + "-" );
			networkStream = delegate.open(url);

			// A 200 response means the server ignored the range and sent the whole body; that body
			// is returned as is, without being cached.
			if (delegate.getStatusCode() == HttpStatus.SC_OK) {
				// range is not supported
				log.debug("partials not supported");
				InputStream fullStream = networkStream;
				networkStream = null;
				return fullStream;
			}
			
			int readBytes = networkStream.read(tail);
			// A single read may return fewer than 100 bytes; that case also starts over, and
			// createPartialFile recreates the file.
			if (readBytes < tail.length) {
				// we can't read exactly tail bytes
				log.debug("cannot read tail");
				return openFresh(url);
			}
			
			// read tail from partial
			partialStream = new FileInputStream(partial);
			// A short skip shows up as a short read below and leads to a fresh download.
			partialStream.skip(pl - tail.length);
			byte[] partialTail = new byte[tail.length];
			readBytes = partialStream.read(partialTail);	
			if (readBytes != tail.length) {
				log.debug("cannot read tail from partial");
				partial.delete();
				return openFresh(url);
			}
			
			// find out whether begin, middle & end of partialTail is equal to tail
			if ( (tail[0] != partialTail[0]) || (tail[50] != partialTail[50]) || (tail[99] != partialTail[99]) ) {
				log.debug("tails doesn't match");
				partial.delete();
				return openFresh(url);
			}

			// tail is present within partialTail
			// resume download (stream from tail's end + 1)
			InputStream remaining = networkStream;
			// Nulled so that the finally block does not close the stream that is handed on.
			networkStream = null;
			InputStream result = null;	
			result = appendPartial(partial, remaining);
			return result;
		} finally {
			if (partialStream != null) {
				AppUtils.closeQuietly(partialStream);
			}
			if (networkStream != null) {
				AppUtils.closeQuietly(networkStream);
			}
		}
	}
	
	/**
	 * Copies the network stream to the end of the file in 65535-byte chunks, then renames the file
	 * to its completed name and opens it. ok decides cleanup: it is true after a full copy or a
	 * network read failure, so an interrupted file survives for a later resume, while any other
	 * failure deletes both files. The network stream is closed in every case.
	 */
	private InputStream appendPartial(final File partial, final InputStream network) throws IOException, TransportException {
		log.debug("appendPartial");
		log.logValue("partial", partial.getAbsolutePath());	
		final FileOutputStream partialOS = new FileOutputStream(partial, true);		
		boolean ok = false;
		InputStream result = null;
		File completedFile = null;
		try {
			byte[] chunk = new byte[65535];
			int bytesRead;
			while (true) {
				try {
					bytesRead = network.read(chunk);
				} catch (IOException e) {
					// a read failure keeps the partial file
					ok = true;
					throw new IOException(e);
				}
				if (bytesRead == -1) {
					break;
				}
				partialOS.write(chunk, 0, bytesRead);
			}
			
			// create completed file
			completedFile = partials.createCompletedFile(partial);		
			
			// rename partial
			partial.renameTo(completedFile);
			log.logValue("completed", completedFile.getAbsolutePath());
			ok = true;
			// open completed
			result = new CompletedFileStream(completedFile, log);
			return result;
		} catch (IOException e) {			
			// An abort during the copy is reported as TransportException, which Downloader treats
			// as an abort rather than a network error.
			synchronized (this) {
				if (aborted) {
					log.debug("aborted, stop downloading NOW");
					throw new TransportException(e);
				} else {
					throw e;
				}
			}
		} finally {
			AppUtils.closeQuietly(partialOS);
			AppUtils.closeQuietly(network);
			log.logValue("thecase", Boolean.valueOf(ok));
			if (!ok) {
				if (partial != null) {
					partial.delete();
				}
				if (completedFile != null) {
					completedFile.delete();
				}
			}
		}
	}

	public final void addHeader(String name, String value) {
		delegate.addHeader(name, value);
	}

	public final void removeHeader(String name) {
		delegate.removeHeader(name);
	}

	public final void setTimeout(long timeout) {
		delegate.setTimeout(timeout);
	}

	public final String getHeader(String name) {
		return delegate.getHeader(name);
	}
	
	/**
	 * The completed file is deleted on the first close, so each download's file is read only once.
	 */
	public static final class CompletedFileStream extends FileInputStream {
		private File file;
		private Logger log;
		
		public CompletedFileStream(File file, Logger log) throws FileNotFoundException {
			super(file);
			this.file = file;
			this.log = log;
		}
		
		@Override
		public final void close() throws IOException {
			try {
				super.close();
			} finally {
				if (file != null) {
					log.debug("invalidate");
					// unconditionally invalidate
					file.delete();
					file = null;
				}
			}
		}
	}
	
	static final class PartialCache {
		/**
		 * These are compared with millisecond differences from lastModified, so the limits are
		 * 216000 ms for partial files and 3600 ms for completed ones.
		 */
		private static long DEFAULT_PARTIAL_MAX_AGE = 3600 * 60;
		private static long DEFAULT_COMPLETED_MAX_AGE = 3600 * 1;
		private final File dir;
		private long partialMaxAge = DEFAULT_PARTIAL_MAX_AGE, completedMaxAge = DEFAULT_COMPLETED_MAX_AGE;
		private Logger log = Logger.getRoot().forObject(this);
		
		PartialCache(File dir) {
			this.dir = dir;
		}

		final void invalidatePartials() {
			log.debug("invalidatePartials");
			String[] files = dir.list();
			Date now = new Date();
			long nowTm = now.getTime();
			if (files == null) {
				// nothing to delete
				return;
			}
			for (String fName : files) {
				File f = new File(dir, fName);
				long fTm = f.lastModified();
				log.logValue("f", f.getAbsolutePath());
				log.logValue("delta", Long.valueOf(nowTm - fTm));
				// Only the suffix is checked; files with any other ending in the directory are
				// left alone.
				if (fName.endsWith("partial") && (nowTm - fTm) > partialMaxAge) { 		
					// partials are old
					log.debug("invalidated");
					f.delete();
				} else if (fName.endsWith("completed") && (nowTm - fTm) > completedMaxAge) {					
					// completed are old
					log.debug("invalidated");
					f.delete();
				}
			}						
		}
		
		final File createPartialFile(String url) throws IOException {
			String safeUrl = AppUtils.toSafeFileName(url);
			// The same URL always maps to the same name, which is how findPartial locates it on a
			// later open.
			File partial = new File(dir, safeUrl + ".partial");
			if (partial.exists()) {
				partial.delete();
			} 
			partial.createNewFile();
			return partial;
		}
		
		final File findPartial(String url) {
			File partial = new File(dir,  AppUtils.toSafeFileName(url) + ".partial");
			if (partial.exists()) {
				return partial;
			}
			return null;
		}
		
		final File createCompletedFile(File partialFile) throws IOException {
			String fileName = partialFile.getName();
			// Keeps the text before the first dot, so "x.partial" becomes "x.completed"; a name
			// with more dots is cut at the first one.
			fileName = fileName.split("\\.")[0];
			File newFile = new File(dir, fileName + ".completed");
			if (newFile.exists()) {
				newFile.delete();
			} 
			newFile.createNewFile();
			return newFile;
		}
		
		private void clear() {
			log.debug("clear");
			String[] files = dir.list();
			Date now = new Date();
			long nowTm = now.getTime();
			if (files == null) {
				// nothing to delete
				return;
			}
			for (String fName : files) {
				File f = new File(dir, fName);
				f.delete();			
			}				
		}
		
	}
	
}
