/*
 * Only builds a named path under the app's internal cache directory; the class keeps no cache
 * state and evicts nothing.
 */
package com.meltelin.fireplayer.util;

import android.content.Context;

import java.io.File;

public final class DiskLruCache {

    /**
     * A file for uniqueName inside the app's cache directory. It is not created here: callers
     * write a single file there.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(context.getCacheDir(), uniqueName);
    }
}
