/*
 * Holds one process-wide LRU map from a media path to its decoded thumbnail, measured in kilobytes
 * so the limit set by ImageCacheParams is a memory budget rather than an entry count; thumbnail
 * workers read it on the main thread and fill it from their pool threads.
 */
package com.meltelin.fireplayer.util;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.util.LruCache;

/**
 * Thumbnails kept in memory (an LRU sized in kilobytes), keyed by the media path. One cache
 * serves the whole process.
 */
public class ThumbsCache {

    public static class ImageCacheParams {
        /** Kilobytes of memory for decoded thumbnails. */
        public int memCacheSize = 1024 * 4;
    }

    private static ThumbsCache sInstance;

    private final LruCache<String, Bitmap> mMemoryCache;

    /**
     * The LruCache counts each entry at its sizeOf weight. A 256x144 ARGB_8888 bitmap costs 147456
     * bytes, which is 144 units, so the default 4096 KB holds about 28 such thumbnails before the
     * least recently used entry is evicted.
     */
    private ThumbsCache(ImageCacheParams params) {
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The floor of 1 keeps a bitmap under 1 KB from weighing 0, which would let such
                // entries pile up without ever counting toward the limit.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /** The process-wide cache; the first call's parameters size it. */
    public static synchronized ThumbsCache findOrCreateCache(FragmentActivity activity, ImageCacheParams params) {
        // Only the first call builds the cache, so later params are ignored and every caller
        // shares the same size.
        if (sInstance == null) {
            sInstance = new ThumbsCache(params);
        }
        return sInstance;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /** Keeps the thumbnail in memory. */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        // Null keys or bitmaps are dropped silently here, because LruCache.put throws on null.
        if (key == null || bitmap == null) {
            return;
        }
        mMemoryCache.put(key, bitmap);
    }
}
