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
        /**
         * true stores each picture at half its width and height, to keep four times as many.
         */
        public boolean mScale;
    }

    private final BitmapCacheParam mParam;
    private final LruCache<String, Bitmap> mCache;

    public BitmapCache(BitmapCacheParam param) {
        mParam = param != null ? param : new BitmapCacheParam();
        int maxSize = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        mCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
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
        if (mParam.mScale && bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
        }
        mCache.put(url, bitmap);
    }

    /**
     * Drops every cached picture when all is true, else only the older half of them (by size).
     */
    public void clearCache(boolean all) {
        if (all) {
            mCache.evictAll();
        } else {
            mCache.trimToSize(mCache.size() / 2);
        }
    }
}
