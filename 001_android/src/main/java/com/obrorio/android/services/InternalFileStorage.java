/*
 * Roots the shared file layout in the app's internal files directory, resolving that path from the
 * Context once and caching it.
 */
package com.obrorio.android.services;

import android.content.Context;

public class InternalFileStorage extends FileStorage {

    public InternalFileStorage(Context context) {
        super();
        this.context = context;
    }

    public Context context;
    private String resolvedDir = null;

    @Override
    protected String getStorageDir() {
        if (resolvedDir == null) {
            resolvedDir = context.getFilesDir().getAbsolutePath();
        }
        return resolvedDir;
    }
}
