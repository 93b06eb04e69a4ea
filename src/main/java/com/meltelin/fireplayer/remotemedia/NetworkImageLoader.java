/*
 * Holds one process-wide Volley RequestQueue and ImageLoader backed by a BitmapCache, created on
 * the first getInstance call and shared by every caller.
 */
package com.meltelin.fireplayer.remotemedia;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * 网络图片加载器，提供获取缓存、加载网络图片能力
 */
public class NetworkImageLoader {
    private static final String TAG = "NetworkImageLoader";
    private  ImageLoader mImageLoader;
    private  RequestQueue mRequestQueue;
    private  BitmapCache mImageCache;
    private Context mContext;
    
    private static NetworkImageLoader mInstance;
    /**
     * 采用单例模式(singleton), 在整个应用程序中保持只有一个RequestQueue对象。
     */
    public static NetworkImageLoader getInstance(Context context) {
    	// Lazily creates the single instance, so later calls ignore the context they pass.
    	if (mInstance == null) {
    		mInstance = new NetworkImageLoader(context);
    	}
    	return mInstance;
    }
    
    NetworkImageLoader(Context context) {  	
    	// The application context keeps the long-lived singleton from holding on to an Activity.
    	mContext = context.getApplicationContext();
    	if (mImageLoader == null) {
    		mRequestQueue = Volley.newRequestQueue(mContext);
        	BitmapCache.BitmapCacheParam cacheParam = new BitmapCache.BitmapCacheParam();
        	cacheParam.mScale = false;
        	// The unscaled BitmapCache becomes the ImageLoader's memory cache, so images fetched
        	// through it land in the cache that getImageCache exposes.
        	mImageCache = new BitmapCache(cacheParam);
            mImageLoader = new ImageLoader(mRequestQueue, mImageCache);   
    	}
    }
    
    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
    
    /**
     * 获取这个Image Loader对应的RequestQueue.
     * @return an instance of {@link com.android.volley.RequestQueue}.
     */
    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
    
    public BitmapCache getImageCache() {
        return mImageCache;
    }
    
    /**
     * 清空所有缓存的图片
     */
    public void clear() {
    	// Empties the shared cache, which affects every user of the singleton.
    	if (mImageCache != null) {
    		mImageCache.clearCache(true);
    	}
    }
}
