/*
 * Uses the app's internal files directory as the storage root, resolving its absolute path on
 * first use and caching it for later calls.
 */
package com.obrorio.android.storage;

import android.content.Context;

public final class InternalFileStorage extends FileStorage {
    private String rootPath;
    private Context context;

    public InternalFileStorage(final Context context) {
        super();
        this.context = context;
    }

    @Override
    protected final String getRootPath() {
        if (rootPath == null) {
            rootPath = context.getFilesDir().getAbsolutePath();
        }

        return rootPath;
    }
}
