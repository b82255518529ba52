/*
 * Wraps another HttpClient so that a download that breaks off can later be resumed from a file on
 * disk. get first deletes stale files in the temp directory. It then either resumes the existing
 * .partial file for the URL with a Range request or starts a new one. The response body is copied
 * into that file, which is renamed to .completed and returned as a stream that deletes it on
 * close. Before resuming, the last 100 bytes of the partial are compared with the server's bytes
 * at the same offset to detect a changed remote file.
 */
package com.obrorio.android.downloader;

import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class HttpClientPartialSupported implements HttpClient {

    /**
     * Number of overlapping bytes re-requested when resuming and compared with the end of the
     * partial file.
     */
    protected static final int TAIL_CHECK_LENGTH = 100;

    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    /**
     * Read under the instance lock in appendPartial to tell an abort from an ordinary I/O failure.
     */
    private boolean isAborted;
    private PartialStorage storage;
    private HttpClient http;

    public static class FileInputStreamDeleteOnClose extends FileInputStream {

        private File file;
        Logger logger;

        public FileInputStreamDeleteOnClose(File file, Logger logger) throws FileNotFoundException {
            super(file);
            this.file = file;
            this.logger = logger;
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
            } finally {
                // file is cleared after deletion so a second close does not try to delete it
                // again.
                if (file != null) {
                    logger.d("invalidate");
                    file.delete();
                    file = null;
                }
            }
        }
    }

    public HttpClientPartialSupported(HttpClient httpClient, File tmpdir) {
        this.http = httpClient;
        this.storage = new PartialStorage(tmpdir);
    }

    @Override
    public InputStream get(String url) throws DownloadAbortedException, IOException {
        logger.d("get");
        logger.v("url", url);
        /* 1. first invalidate partials if needed*/
        storage.invalidatePartials();
        /* 2. check partial for given url */
        File partial = storage.getPartial(url);
        // A .partial file exists only if an earlier download stopped before finishing, because a
        // finished one is renamed to .completed.
        if (partial != null) {
            return resumePartial(partial, url);
        }
        return initPartial(url);
    }

    @Override
    public synchronized void abort() {
        logger.d("abort");
        isAborted = true;
        // The flag is set before the wrapped client is aborted, so when the resulting I/O error
        // reaches appendPartial it is reported as DownloadAbortedException.
        http.abort();

    }

    @Override
    public int getResponseCode() {
        return http.getResponseCode();
    }

    private InputStream initPartial(String url) throws IOException, DownloadAbortedException {
        logger.d("initPartial");
        logger.v("url", url);
        File f = storage.createPartial(url);
        // Without this, a Range header left by resumePartial would make this fresh download start
        // in the middle of the file.
        http.removeRequestHeader("Range");
        return appendPartial(f, http.get(url));
    }

    private InputStream resumePartial(File partial, String url) throws IOException, DownloadAbortedException {
        logger.d("resumePartial");
        logger.v("url", url);
        long pl = partial.length();
        logger.v("pl",pl);
        InputStream is = null;
        FileInputStream partialTailIo = null;
        try {
            // A partial with fewer than 100 bytes cannot supply a tail to compare, so the download
            // restarts from zero.
            if (pl < TAIL_CHECK_LENGTH) {
                partial.delete();
                return initPartial(url);
            }
            /* check tails: make sure that the existing partial is still valid */
            http.addRequestHeader("Range", "bytes=" + (pl - TAIL_CHECK_LENGTH) + "-");
            is = http.get(url);
            /* check that partials are really supported by server: if not - return as usual */
            if (http.getResponseCode() == 200) {
                // A 200 means the server ignored Range and sent the whole body. It is returned
                // directly without being cached, and the existing partial is left in place.
                logger.d("partials not supported");
                InputStream ret = is; is = null; /*release is here, to prevent closing of this in finally block*/
                return ret;
            }
            // Example: a 1000-byte partial sends bytes=900-, so these 100 bytes should equal bytes
            // 900 to 999 of the partial. Reading them also moves the response to byte 1000,
            // exactly where appending resumes.
            byte[] tail = new byte[TAIL_CHECK_LENGTH];
            // A single read may return fewer bytes than the server sent, and any short read is
            // treated as a missing tail.
            int tailSize = is.read(tail);
            /* no complete tail in the response: start a new partial */
            if (tailSize < TAIL_CHECK_LENGTH) {
                logger.d("cannot read tail");
                // createPartial replaces the old partial here, and the finally block closes the
                // ranged response only after the new download has been copied.
                return initPartial(url);
            }
            /* read partial's tail */
            partialTailIo = new FileInputStream(partial);
            // Positions the file stream at the last 100 bytes of the partial.
            partialTailIo.skip(pl - TAIL_CHECK_LENGTH);
            byte[] ptail = new byte[TAIL_CHECK_LENGTH];
            int ptailSize = partialTailIo.read(ptail);
            /* partial's tail cannot be read: invalidate partial and init new */
            if (ptailSize != TAIL_CHECK_LENGTH) {
                logger.d("cannot read tail from partial");
                partial.delete();
                return initPartial(url);
            }
            // Only three sample positions of the tail are compared: the first, middle and last
            // byte.
            if(tail[0] != ptail[0] || tail[50] != ptail[50] || tail[99] != ptail[99]) {
                /* partial's tail doesn't match to server's tail, http file can be changed on server */
                logger.d("tails doesn't match");
                partial.delete();
                return initPartial(url);
            }
            InputStream ret = is; is = null; /*release is here, to prevent closing of this in finally block*/
            return appendPartial(partial, ret);
        } finally {
            if (partialTailIo != null) {
                Utils.safeClose(partialTailIo);
            }
            if (is != null) {
                Utils.safeClose(is);
            }
        }
    }

    /**
     * Appends the rest of the stream to the file, renames the file to .completed and returns it as
     * a stream that deletes it on close. The stream passed in is closed here in every case.
     */
    private InputStream appendPartial(File partial, InputStream is) throws IOException, DownloadAbortedException {
        logger.d("appendPartial");
        logger.v("partial", partial.getAbsolutePath());
        FileOutputStream out = new FileOutputStream(partial, true);
        File completed = null;
        boolean thecase = false; //the last case that must not invalidate partial/completed
        try {
            byte[] buffer = new byte[65535];
            int n;
            while (true) {
                try {
                    n = is.read(buffer);
                } catch (IOException ex) {
                    // a failed read keeps the partial so it can be resumed later
                    thecase = true;
                    throw new IOException(ex);
                }
                if (n == -1) {
                    break;
                }
                // A failed write leaves thecase false, so unlike a failed read it deletes the
                // partial in the finally block.
                out.write(buffer, 0, n);
            }
            // createCompleted makes an empty file with the completed name; renameTo then moves the
            // downloaded data onto that name.
            completed = storage.createCompleted(partial);
            partial.renameTo(completed);
            logger.v("completed", completed.getAbsolutePath());
            // Nulling partial keeps the cleanup in finally away from the renamed file.
            partial = null;

            thecase = true;
            return new FileInputStreamDeleteOnClose(completed, logger);
        } catch (IOException e) {
            synchronized (this) {
                // Read and write failures both end here; after abort they are rethrown as
                // DownloadAbortedException.
                if (isAborted) {
                    logger.d("aborted, stop downloading NOW");
                    throw new DownloadAbortedException(e);
                }
                throw e;
            }
        } finally {
            Utils.safeClose(out);
            Utils.safeClose(is);
            logger.v("thecase", thecase);
            // Files are deleted only when neither success nor a failed read set thecase, for
            // example after a failed write or a failure in createCompleted.
            if (!thecase) {
                if (partial != null) {
                    partial.delete();
                }
                if (completed != null) {
                    completed.delete();
                }
            }
        }
    }

    @Override
    public void addRequestHeader(String key, String value) {
        http.addRequestHeader(key, value);
    }

    @Override
    public void removeRequestHeader(String key) {
        http.removeRequestHeader(key);
    }

    @Override
    public void setHttpTimeout(long timeoutMsecs) {
        http.setHttpTimeout(timeoutMsecs);
    }

    @Override
    public String getResponseHeader(String key) {
        return http.getResponseHeader(key);
    }

    /**
     * Names files in the temp directory after the escaped URL: name.partial while downloading,
     * name.completed once done.
     */
    static class PartialStorage {

        /**
         * Ages in milliseconds, measured from last modification, after which invalidatePartials
         * deletes a partial or completed file; the instance fields can hold other limits.
         */
        static final long PARTIAL_INVALIDATE_MSECS = 216000;
        static final long COMPLETED_INVALIDATE_MSECS = 3600;
        private final File dir;
        long partialInvalidateMsecs = PARTIAL_INVALIDATE_MSECS;
        long completedInvalidateMsecs = COMPLETED_INVALIDATE_MSECS;

        PartialStorage(File partialsTmpDir) {
            dir = partialsTmpDir;
        }

        Logger logger = Logger.getRootLogger().createChildLogger(this);

        /**
         * cleanup folder from old files
         */
        void invalidatePartials() {
            logger.d("invalidatePartials");
            String[] files = dir.list();
            final long now = new Date().getTime();
            for (String file : files) {
                File f = new File(dir, file);
                long l = f.lastModified();
                logger.v("f", f.getAbsolutePath());
                logger.v("delta", now - l);
                // Example: a .partial file last modified 300000 ms ago is past 216000 and is
                // deleted, while a .completed file is deleted once it is older than 3600 ms.
                if (file.endsWith("partial") && (now - l) > partialInvalidateMsecs) {
                    logger.d("invalidated");
                    f.delete();
                } else if (file.endsWith("completed") && (now - l) > completedInvalidateMsecs) {
                    logger.d("invalidated");
                    f.delete();
                }
            }
        }

        /**
         * creates an empty partial file for the url, replacing an existing one
         */
        File createPartial(String url) throws IOException {
            // Uses the same naming scheme as getPartial, so a later get finds this file.
            File f = new File(dir, Utils.escapeFileName(url) + ".partial");
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            return f;
        }

        File getPartial(String url) {
            File f = new File(dir, Utils.escapeFileName(url) + ".partial");
            if (f.exists()) {
                return f;
            }

            return null;
        }

        File createCompleted(File partial) throws IOException {
            String fname = partial.getName();
            // Only the text before the first dot is kept, so abc.partial becomes abc.completed.
            String[] split = fname.split("\\.");
            File f = new File(dir, split[0] + ".completed");
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            return f;
        }

        /**
         * Deletes every file in the directory regardless of age or suffix.
         */
        void clear() {
            logger.d("clear");
            String[] files = dir.list();
            @SuppressWarnings("unused")
            final long now = new Date().getTime();
            for (String file : files) {
                File f = new File(dir, file);
                f.delete();
            }
        }
    }
}
