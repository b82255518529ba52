/*
 * Stores assets, config scopes and a video-meta directory as plain files under a root that each
 * subclass supplies through getStorageDir. Assets live in an "assets" subdirectory, one file per
 * escaped asset id. Config scopes are JSON files in a "config" subdirectory, each named after the
 * lower-cased scope. getAssetFile creates the assets directory on demand, so every asset method
 * goes through it, while the config methods check or create the config directory themselves. clean
 * deletes all three trees, and subclasses extend it with their own.
 */
package com.obrorio.android.services;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.internal.Profiler;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;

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

public abstract class FileStorage
    implements AssetsManager.Storage, Configuration.Storage {

    private final static String DIR_VIDEO_META = "video-meta";

    public FileStorage()
    {
    }

    /**
     * Removes whole subtrees, not just their files. The directories come back lazily through
     * getAssetFile, initSubdir or saveConfigScope on next use.
     */
    public void clean()
    {
        deleteRecoursive(new File(getStorageDir(), DIR_VIDEO_META));
        deleteRecoursive(new File(getStorageDir(), DIR_ASSETS));
        deleteRecoursive(new File(getStorageDir(), DIR_CONFIG));
    }

    /**
     * Root path for every subdirectory, called on each access, so a subclass may compute it each
     * time or cache it.
     */
    protected abstract String getStorageDir();

    public void saveAsset(String assetId, InputStream stream) {
        Profiler profiler = new Profiler(FileStorage.class, "saveAsset");
        try {
            profiler.start();


            File f = getAssetFile(assetId);
            FileOutputStream fs = null;
            try {
                // Truncates any existing file. An IOException is logged, not thrown, and the partly
                // written file is deleted. The input stream is read to its end but left open for
                // the caller.
                f.createNewFile();
                fs = new FileOutputStream(f, false);
                byte[] buffer = new byte[4096];
                int n;
                while ((n = stream.read(buffer)) != -1) {
                    fs.write(buffer, 0, n);
                }
            } catch (IOException e) {
                Logger.getRootLogger().createChildLogger(this).e(e);
                f.delete();
            } finally {
                if (null != fs) {
                    try {
                        fs.close();
                    } catch (IOException e) {
                        Logger.getRootLogger().createChildLogger(this).e(e);
                    }
                }
            }
        } finally {
            profiler.end();
        }
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete does nothing
     * on a non-empty directory. For a missing path, isFile is false and listFiles returns null, so
     * only the final delete runs, and it does nothing.
     */
    static void deleteRecoursive(File f) {
        if (f == null) {
            return;
        }
        if (f.isFile()) {
            f.delete();
        } else {
            File[] list = f.listFiles();
            if (list != null) {
                for (File child : list) {
                    deleteRecoursive(child);
                }
            }
            f.delete();
        }
    }


    private final static String DIR_ASSETS = "assets";

    /**
     * The id goes through Utils.escapeFileName before it becomes a file name. The assets directory
     * is created first, so saveAsset can open the file straight away.
     */
    public File getAssetFile(String assetId) {
        initSubdir(DIR_ASSETS);
        return new File(new File(getStorageDir(), DIR_ASSETS), Utils.escapeFileName(assetId));
    }

    /**
     * Reads the whole file into memory in 4096-byte chunks. Returns null both when the file is
     * missing and when reading fails.
     */
    public byte[] getAsset(String assetId) {
        File f = getAssetFile(assetId);
        if (!f.exists()) {
            return null;
        }
        ByteArrayOutputStream out = null;
        InputStream in = null;
        boolean ok = false;
        byte[] ret = null;
        try {
            byte[] buffer = new byte[4096];
            int n;
            out = new ByteArrayOutputStream();
            in = new FileInputStream(f);
            while ( (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            ok = true;
        } catch (IOException ex) {
            Logger.getRootLogger().createChildLogger(this).e(ex);
        } finally {
            // Taken in finally and guarded by ok, which is set only after the loop finishes, so a
            // failed read yields null rather than a partial buffer.
            ret = ok ? out.toByteArray() : null;
            if (null != out) {
                try { out.close(); } catch (IOException ex) { } //ignore
            }
            if (null != in) {
                try { in.close(); } catch (IOException ex) { }//ignore
            }
        }
        return ret;
    }

    public void deleteAsset(String assetId) {
        File f = getAssetFile(assetId);
        f.delete();
    }

    /**
     * Returns -1 for a missing asset, otherwise File.lastModified in milliseconds since the epoch.
     */
    public long getAssetLastModifiedTime(String assetId) {
        File f = getAssetFile(assetId);
        if (f.exists()) {
            return getAssetFile(assetId).lastModified();
        } else {
            return -1;
        }
    }

    public boolean hasAsset(String assetId) {
        return getAssetFile(assetId).exists();
    }

    /**
     * mkdir creates only one level, so this needs the storage root to exist already.
     */
    File initSubdir(String subdirName) {
        File f = new File(getStorageDir(), subdirName);
        if (!f.exists()) {
            f.mkdir();
        }
        return f;
    }


    private final static String DIR_CONFIG = "config";

    private File getConfigDir() {
        return new File(getStorageDir(), DIR_CONFIG);
    }

    /**
     * True as soon as any scope's file exists, checking scopes in enum order. A missing or empty
     * config directory gives false.
     */
    public boolean hasConfigData() {
        File configDir = getConfigDir();
        if (!configDir.exists()) {
            return false;
        }
        for (Configuration.Scope s: Configuration.Scope.values()) {
            File f = new File(configDir, s.toString().toLowerCase() + ".json");
            if (f.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null json is stored as "{}", so a later readConfigScope returns an empty JSONObject, not
     * null. The PrintWriter replaces any earlier content, and errors on close are swallowed.
     */
    public void saveConfigScope(Configuration.Scope scope, JSONObject json) throws IOException {
        File configDir = getConfigDir();
        if (!configDir.exists()) {
            configDir.mkdir();
        }
        if (json == null) {
            json = new JSONObject();
        }
        File f = new File(configDir, scope.toString().toLowerCase() + ".json");
        f.createNewFile();
        PrintWriter w = null;
        try {
            w = new PrintWriter(f);
            w.write(json.toString());
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Returns null when the directory or the scope file is absent. Otherwise it reads up to the
     * file's length, looping because read may return fewer bytes than asked, and decodes the bytes
     * as UTF-8. Malformed JSON reaches the caller as a JSONException.
     */
    public JSONObject readConfigScope(Configuration.Scope scope) throws IOException, JSONException {
        File configDir = getConfigDir();
        if (!configDir.exists()) {
            return null;
        }
        File f = new File(configDir, scope.toString().toLowerCase() + ".json");
        if (!f.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(f));
            byte[] b = new byte[(int) f.length()];
            int len = b.length;
            int total = 0;
            while (total < len) {
                int result = in.read(b, total, len - total);
                if (result == -1) {
                    break;
                }
                total += result;
            }
            return new JSONObject(new String(b, "UTF-8"));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable t) {
                }
            }
        }
    }
}
