/*
 * Volley's ImageLoader calls getBitmap before a request and putBitmap after decoding, and both go
 * straight to one LruCache.
 */
package com.meltelin.fireplayer.remotemedia;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of decoded pictures for Volley's ImageLoader, bounded by an eighth of the heap
 * and counted in bytes; the least recently used pictures go first.
 */
public class BitmapCache implements ImageLoader.ImageCache {

    public static class BitmapCacheParam {
        /** Not read: pictures are kept at their own size. */
        public boolean mScale;
    }

    private final LruCache<String, Bitmap> mCache;

    public BitmapCache(BitmapCacheParam param) {
        // The limit is in bytes because sizeOf counts bytes: a 256 MB heap limit gives 32 MB.
        // Math.min keeps the int cast from overflowing when maxMemory is huge.
        int maxSize = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        mCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Without this override LruCache would count entries rather than bytes, and the
                // limit would allow millions of pictures.
                return bitmap.getByteCount();
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        return mCache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        mCache.put(url, bitmap);
    }

    /** Drops every cached picture, whatever all is. */
    public void clearCache(boolean all) {
        mCache.evictAll();
    }
}
