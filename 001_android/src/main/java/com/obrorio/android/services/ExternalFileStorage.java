/*
 * Puts the shared file layout under the app's external files directory and adds a "partials"
 * subdirectory. clean removes that subdirectory along with the base class's directories, and the
 * Context is kept to resolve the path on each call.
 */
package com.obrorio.android.services;

import android.content.Context;

import java.io.File;

public class ExternalFileStorage extends FileStorage {
    private final Context context;

    public ExternalFileStorage(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected String getStorageDir() {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    @Override
    public void clean() {
        super.clean();
        deleteRecoursive(new File(getStorageDir(), DIR_TMP_PARTIALS));
    }

    private final static String DIR_TMP_PARTIALS = "partials";

    public File getPartialsTmpDir() {
        return initSubdir(DIR_TMP_PARTIALS);
    }
}
