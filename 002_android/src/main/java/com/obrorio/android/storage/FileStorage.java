/*
 * Keeps cached assets and per-scope JSON configuration as files under a root directory that each
 * subclass supplies through getRootPath(). Each asset is a file in the assets directory, named by
 * AppUtils.toSafeFileName of its cache key, and every key-based method finds that path through
 * getFile. Each configuration scope is one JSON file in the config directory. After stop(), write
 * and saveScope return without touching disk and loadScope returns null. clean() deletes the
 * video-meta, assets and config directories with their content.
 */
package com.obrorio.android.storage;

import android.util.Log;

import com.obrorio.android.asset.AssetManager.Storage;
import com.obrorio.android.configuration.ConfigManager.ConfigScope;
import com.obrorio.android.configuration.ConfigManager.ConfigStore;
import com.obrorio.android.core.AppUtils;
import com.obrorio.android.core.MethodProfiler;
import com.obrorio.android.logging.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements {@link Storage} with file system.
 */
public abstract class FileStorage implements Storage, ConfigStore {
    private static final String VIDEO_META_DIR = "video-meta";
    private static final String ASSETS_DIR = "assets";
    private static final String CONFIG_DIR = "config";
    private final Logger logger = Logger.getRoot().forObject(this);

    private boolean stopped = false;

    /**
     * Returns a root path for repositories. Need be to
     * an <b>absolute</b> path.
     *
     * @return the path
     */
    protected abstract String getRootPath();

    /**
     * Stops storage.
     * Any call to {@link #saveScope} or {@link #write} after this method has no effect.
     */
    public final void stop() {
        this.stopped = true;
    }

    /**
     * Implements Storage.
     */
    public void clean() {
        Log.d("FileStorage", "Clean " + this);
        // All three directories sit directly under the root, and each is removed with its whole
        // content; a missing one leads to nothing being deleted.
        deleteRecursively(new File(getRootPath(), VIDEO_META_DIR));
        deleteRecursively(new File(getRootPath(), ASSETS_DIR));
        deleteRecursively(new File(getRootPath(), CONFIG_DIR));
    }

    @Override
    public final void write(final String cacheKey, final InputStream contentStream) {
        if (stopped) {
            return;
        }

        final MethodProfiler assetSaving = new MethodProfiler(FileStorage.class, "saveAsset");
        try {
            assetSaving.start();
            final File file = getFile(cacheKey);
            FileOutputStream fos = null;

            try {
                file.createNewFile();
                // Opening with append false truncates any earlier content for the same key, so a
                // write replaces the asset rather than adding to it.
                fos = new FileOutputStream(file, false);

                // Copies in 4 KB chunks until read returns -1. contentStream is read to its end
                // but not closed here, so closing it stays with the caller.
                byte[] buffer = new byte[4096];
                int read = -1;
                while ((read = contentStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                }
            } catch (final IOException ioe) {
                logger.logThrowable(ioe);
                // A partly written file is not kept as the asset.
                file.delete();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (final IOException ioe1) {
                        logger.logThrowable(ioe1);
                    }
                }
            }
        } finally {
            assetSaving.stop();
        }
    }

    /**
     * Deletes a file, or a directory after all its children, because File.delete fails on a
     * directory that is not empty. Failures are not reported.
     */
    static void deleteRecursively(final File file) {
        if (file == null) {
            return;
        }
        if (file.isFile()) {
            file.delete();
        } else {
            // listFiles returns null when the path does not exist or cannot be listed; in that
            // case only a delete of the path itself is tried.
            File[] children = file.listFiles();

            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }

            file.delete();
        }
    }

    @Override
    public final File getFile(final String cacheKey) {
        // Makes sure the assets directory exists on every lookup, so even exists, delete and
        // getLastModified can create it. mkdir creates only that one level, so the root must
        // already exist.
        getOrCreateDir(ASSETS_DIR);
        return new File(new File(getRootPath(), ASSETS_DIR), AppUtils.toSafeFileName(cacheKey));
    }

    @Override
    public final void delete(final String cacheKey) {
        final File file = getFile(cacheKey);
        file.delete();
    }

    @Override
    public final long getLastModified(final String cacheKey) {
        final File file = getFile(cacheKey);

        if (file.exists()) {
            return getFile(cacheKey).lastModified();
        }

        // -1 marks a missing file, where File.lastModified would return 0.
        return -1;
    }

    @Override
    public final boolean exists(final String cacheKey) {
        return getFile(cacheKey).exists();
    }

    @Override
    public final byte[] readBytes(final String cacheKey) {
        final File file = getFile(cacheKey);
        byte[] result = null;

        if (!file.exists()) {
            return null;
        }

        ByteArrayOutputStream out = null;
        InputStream fis = null;
        boolean read = false;

        try {
            final byte[] buffer = new byte[4096];
            out = new ByteArrayOutputStream();
            fis = new FileInputStream(file);
            int r;
            while ((r = fis.read(buffer)) != -1) {
                out.write(buffer, 0, r);
            }
            // Set only once the loop reaches end of file, so a failed or partial read yields null
            // rather than truncated bytes.
            read = true;
        } catch (final IOException e) {
            logger.logThrowable(e);
        } finally {
            if (read) {
                result = out.toByteArray();
            }

            if (out != null) {
                try {
                    out.close();
                } catch (final IOException e) {
                    // Silently skip
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (final IOException e) {
                    // Silently skip
                }
            }
        }

        return result;
    }

    /**
     * Return a dir.
     * Creates if needed.
     */
    final File getOrCreateDir(final String dirName) {
        // Only the last path level is created, and the File is returned even if mkdir failed, so
        // it may not exist.
        final File dir = new File(getRootPath(), dirName);
        if (!dir.exists()) {
            dir.mkdir();
        }

        return dir;
    }

    private File getConfigDir() {
        return new File(getRootPath(), CONFIG_DIR);
    }

    @Override
    public final boolean isReady() {
        final File cacheDir = getConfigDir();

        if (!cacheDir.exists()) {
            return false;
        }

        for (final ConfigScope scope : ConfigScope.values()) {
            // A scope file is named by the scope's toString() in lower case plus .json, the same
            // rule that saveScope and loadScope use.
            final File file = new File(cacheDir, scope.toString().toLowerCase() + ".json");
            if (file.exists()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final void saveScope(final ConfigScope scope, JSONObject config) throws IOException {
        if (stopped) {
            return;
        }

        final File cacheDir = getConfigDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        // A null config is saved as an empty JSON object, so the scope's file still exists and
        // isReady can return true.
        if (config == null) {
            config = new JSONObject();
        }

        final File file = new File(cacheDir, scope.toString().toLowerCase() + ".json");

        // createNewFile returns false when the file already exists, which is the normal case on a
        // second save; the PrintWriter below truncates it either way.
        final boolean fileCreated = file.createNewFile();
        if (!fileCreated) {
            logger.debug("could not create file " + file + ". Keep trying");
        }

        PrintWriter output;
        try {
            output = new PrintWriter(file);
        } catch (final Exception e) {
            logger.logThrowable(e);

            return;
        }

        try {
            output.write(config.toString());
            logger.debug("saveConfigScope " + scope);
        } catch (final Exception e) {
            logger.logThrowable(e);
        } finally {
            try {
                output.close();
            } catch (final Throwable t) {
                // Silently skip
            }
        }
    }

    @Override
    public final JSONObject loadScope(final ConfigScope scope) throws IOException, JSONException {
        if (stopped) {
            return null;
        }

        final File cacheDir = getConfigDir();

        if (!cacheDir.exists()) {
            return null;
        }

        final File file = new File(cacheDir, scope.toString().toLowerCase() + ".json");

        if (!file.exists()) {
            return null;
        }
        BufferedInputStream reader = null;
        JSONObject result = null;
        try {
            reader = new BufferedInputStream(new FileInputStream(file));

            // The buffer is sized from the file length. The loop keeps reading because one read
            // call may fill only part of the buffer, and it stops early at end of file.
            byte[] buffer = new byte[(int) file.length()];
            int i = 0;

            while (i < buffer.length) {
                int r = reader.read(buffer, i, buffer.length - i); // Read as many as we can.
                if (r == -1) {
                    break;
                }
                i += r;
            }

            String s = new String(buffer, "UTF-8");
            logger.debug("readConfigScope " + scope);
            // Any failure here, including text that is not valid JSON, is caught and logged and
            // leaves result null. A caller therefore sees null for a missing, unreadable or
            // malformed scope.
            result = new JSONObject(s);
        } catch (final Exception e) {
            logger.logThrowable(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable t) {
                    // Silently skip
                }
            }
        }

        return result;
    }
}
