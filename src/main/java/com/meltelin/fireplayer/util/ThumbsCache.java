package com.meltelin.fireplayer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Thumbnails kept in memory (an LRU sized in kilobytes) and on disk (a DiskLruCache), both
 * keyed by the media path. One cache serves the whole process.
 */
public class ThumbsCache {
    private static final String TAG = "ThumbsCache";
    private static final long DISK_CACHE_SIZE = 1024 * 1024 * 10;

    public static class ImageCacheParams {
        /** Kilobytes of memory for decoded thumbnails. */
        public int memCacheSize = 1024 * 4;
        public File diskCacheDir;
    }

    private static ThumbsCache sInstance;

    private final ImageCacheParams mParams;
    private final LruCache<String, Bitmap> mMemoryCache;
    private final Object mDiskCacheLock = new Object();
    private DiskLruCache mDiskCache;
    private boolean mDiskCacheOpened;

    private ThumbsCache(ImageCacheParams params) {
        mParams = params;
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /** The process-wide cache; the first call's parameters size it. */
    public static synchronized ThumbsCache findOrCreateCache(FragmentActivity activity, ImageCacheParams params) {
        if (sInstance == null) {
            sInstance = new ThumbsCache(params);
        }
        return sInstance;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /** Opens the disk cache on first use; it does file work, so call it off the main thread. */
    private DiskLruCache getDiskCache() {
        synchronized (mDiskCacheLock) {
            if (!mDiskCacheOpened) {
                mDiskCacheOpened = true;
                try {
                    mDiskCache = DiskLruCache.open(mParams.diskCacheDir, DISK_CACHE_SIZE);
                } catch (IOException e) {
                    Log.e(TAG, "disk cache unavailable: " + e);
                }
            }
            return mDiskCache;
        }
    }

    private static String diskKey(String key) {
        return Utils.calculateMD5(key);
    }

    /** Reads a thumbnail from disk into memory (off the main thread); null when it is not there. */
    public Bitmap getBitmapFromDiskCache(String key) {
        synchronized (mDiskCacheLock) {
            DiskLruCache cache = getDiskCache();
            if (cache == null) {
                return null;
            }
            DiskLruCache.Snapshot snapshot = null;
            try {
                snapshot = cache.get(diskKey(key));
                if (snapshot == null) {
                    return null;
                }
                Bitmap bitmap = BitmapFactory.decodeStream(snapshot.getInputStream());
                if (bitmap != null) {
                    mMemoryCache.put(key, bitmap);
                }
                return bitmap;
            } catch (IOException e) {
                Log.e(TAG, "getBitmapFromDiskCache " + e);
                return null;
            } finally {
                if (snapshot != null) {
                    snapshot.close();
                }
            }
        }
    }

    /** Keeps the thumbnail in memory and, off the main thread, writes it to disk. */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        mMemoryCache.put(key, bitmap);
        synchronized (mDiskCacheLock) {
            DiskLruCache cache = getDiskCache();
            if (cache == null) {
                return;
            }
            try {
                DiskLruCache.Editor editor = cache.edit(diskKey(key));
                if (editor == null) {
                    return;
                }
                OutputStream out = editor.newOutputStream();
                boolean written;
                try {
                    written = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                } finally {
                    out.close();
                }
                if (written) {
                    editor.commit();
                } else {
                    editor.abort();
                }
            } catch (IOException e) {
                Log.e(TAG, "addBitmapToCache " + e);
            }
        }
    }
}
