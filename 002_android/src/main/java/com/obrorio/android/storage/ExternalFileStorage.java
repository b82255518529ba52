/*
 * Stores files under the app's external files directory, adding a partials directory that
 * getPartialsDir() creates on demand and clean() removes along with the base class's directories.
 */
package com.obrorio.android.storage;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * {@link FileStorage} based on {@link Context#getExternalFilesDir(String)}.
 */
public final class ExternalFileStorage extends FileStorage {
    private static final String PARTIALS_DIR_NAME = "partials";

    private final Context context;

    public ExternalFileStorage(final Context context) {
        super();
        this.context = context;
    }

    @Override
    @Nullable
    protected final String getRootPath() {
        // getExternalFilesDir returns null when shared storage is unavailable, so the root path is
        // null in that case.
        final File el = context.getExternalFilesDir(null);
        return el != null ? el.getAbsolutePath() : null;
    }

    @Override
    public final void clean() {
        super.clean();
        deleteRecursively(new File(getRootPath(), PARTIALS_DIR_NAME));
    }

    /**
     * Returns the dir. Creates the dir if needed.
     *
     * @return the partials dir
     */
    public final File getPartialsDir() {
        return getOrCreateDir(PARTIALS_DIR_NAME);
    }
}
