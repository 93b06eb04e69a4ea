/*
 * Loads the home page recommendation data and the online configuration. The home data is kept as a
 * raw string for a listener, and the config values are written into AppConfig. preLoadData starts
 * both requests at once on the instance shared through getHomepageDataInstance. A listener
 * attached after a network error still receives that error once. The stored data becomes readable
 * through getHomepageData only after onPostExecute marks the load successful. A config response
 * that names a splash image starts a background download that only fills the image disk cache.
 */
package com.meltelin.fireplayer.remotemedia.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.meltelin.fireplayer.remotemedia.NetworkImageLoader;
import com.meltelin.fireplayer.remotemedia.returnitem.ReturnOnlineConfig;
import com.meltelin.fireplayer.ui.AppConfig;
import com.meltelin.fireplayer.util.AsyncHttplLoader;
import com.meltelin.fireplayer.util.JsonParser;
import com.meltelin.fireplayer.util.Utils;

import java.io.IOException;

public class HomePageDataLoader implements AsyncHttplLoader.onLoadFinishListener{
	private static final String TAG="HomePageData";
	private String mHomepageData;
	private Context mContext;
	/**
	 * Set only in onPostExecute; until then getHomepageData returns null.
	 */
	public boolean mLoadSucess;
	AsyncHttplLoader mAsyncHttplLoader;
	/**
	 * Error held for a listener that registers after the failure; cleared when it is replayed or
	 * when a new load starts.
	 */
	private String mMessage = null;
	private onHomepageDataLoadFinishListener mListener;
	private static HomePageDataLoader mInstance;
	private JsonParser mJsonParser;

	
	public HomePageDataLoader(Context context) {
		mContext = context;
		mLoadSucess = false;
		mJsonParser = new JsonParser();
	}
	

	
	public interface onHomepageDataLoadFinishListener{
		public void onHomepageDataLoadFinish(boolean success,String homepageData);
		public void onPrepareNetworkError(String message);
	}	
	
	/**
	 * Every caller gets the same instance, built with the first context passed in; later contexts
	 * are ignored.
	 */
	public static HomePageDataLoader getHomepageDataInstance(Context context){
		if(null == mInstance){
			mInstance = new HomePageDataLoader(context);
		}
		return mInstance;
	}
	
	public void preLoadData() {
		load(Utils.appendCustomUrl("http://203.0.113.10/recomm?"));
		getOnlineConfig();
	}
	
	public void load(String url) {
		Log.v(TAG, "load url=" + url);
		// Each call creates a new loader whose callbacks come back to this object.
		mAsyncHttplLoader = new AsyncHttplLoader();
		mAsyncHttplLoader.setLoadFinishListener(this);
		mMessage = null;
		mAsyncHttplLoader.load(url);
	}
	
	public void setHomepageDataLoadFinishListener(onHomepageDataLoadFinishListener listener){
		mListener = listener;
		// Replays a failure that happened before any listener existed, then clears it so it is
		// delivered only once here.
		if (mMessage != null){
			mListener.onPrepareNetworkError(mMessage);
			mMessage = null;
		}
	}
	
	public String getHomepageData(){
		if(!mLoadSucess){
			return null;
		}else{
			return mHomepageData;
		}
	}
	private ReturnOnlineConfig.HttpParam mHttpParam;
	public ReturnOnlineConfig.HttpParam getHttpParam() {
		return mHttpParam;
	}

	@Override
	public void onDataLoadFinish(boolean sucess, String data) {
		if(sucess){
			// Failed loads leave mHomepageData as it was, which is null if no load has succeeded.
			mHomepageData = data;
		}
	}

	@Override
	public void onPostExecute(boolean sucess) {
		mLoadSucess = sucess;
		if(null != mListener){
			mListener.onHomepageDataLoadFinish(sucess,mHomepageData);
		}
	}
	@Override
	public void onNetworkError(String message) {
		mMessage = message;
		if (mListener != null){
			mListener.onPrepareNetworkError(mMessage);
		}
	}

	private void getOnlineConfig() {
		final String url = Utils.appendCustomUrl("http://203.0.113.10/onlineconfig");
		Log.v(TAG, "load url=" + url);
		StringRequest stringRequest = new StringRequest(url,
		        new Response.Listener<String>() {
		            @Override
		            public void onResponse(String response) {
		                try {
		                	Log.d("jordan", "response : " + response);
							final ReturnOnlineConfig onlineConfig = mJsonParser.parserOnlineConfig(response);
							// Stays null until a config response has been parsed.
							mHttpParam = onlineConfig.httpparam;
							if(null != onlineConfig.umengupdate){
								AppConfig.getInstance(mContext).
								setUmengUpdate(onlineConfig.umengupdate.equals("yes")?true:false);//用来客户端友盟升级功能的开关
							}
							// Only ever sets the flag to true; any other value leaves the stored
							// setting as it is.
							if(null != onlineConfig.forceupdate && onlineConfig.forceupdate.equals("yes")){
								AppConfig.getInstance(mContext).setForceUpdate(true);
							}
							if(onlineConfig.homepicdur > 0) {
								// Capped at 5: a value of 8 is stored as 5, 3 as 3, and 0 or
								// negative values are not stored.
								AppConfig.getInstance(mContext).setHomePicDur(Math.min(5, onlineConfig.homepicdur));
							}
							if(onlineConfig.declare_url != null) {
								AppConfig.getInstance(mContext).setServerDeclareUrl(onlineConfig.declare_url);
							}
							if(onlineConfig.homepicurl != null) {
								AppConfig.getInstance(mContext).setHomePicUrl(onlineConfig.homepicurl);
								// here, we should preload the splash image.
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										// Runs off the thread that delivers the Volley response.
										downloadSplashImage(onlineConfig.homepicurl);
									}
								}).start();
							} else {
								Log.w("AD", "ELSE, " + onlineConfig.homepicurl + ", " + AppConfig.getInstance(mContext).getHomePicUrl());
							}
						} catch (JsonParseException e) {
							// A parse failure is thrown before any setting is written, so
							// AppConfig keeps all its earlier values.
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}	
		            }
		        }, new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		            	Log.e(TAG, error.getMessage(), error);
		            }
		        });
		// Queued on the request queue shared through NetworkImageLoader; Volley delivers the
		// response callbacks on the main thread.
		NetworkImageLoader.getInstance(mContext).getRequestQueue().add(stringRequest);
	}
	
	private void downloadSplashImage(String homepicurl) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Downloads only when the URL is in neither the memory cache nor the disk cache. The
		// options cache on disk only, and no listener is passed, so the only result is a cached
		// file.
		if(imageLoader.getMemoryCache().get(homepicurl) == null 
				&& imageLoader.getDiskCache().get(homepicurl) == null) {
			// not exist, load;
			DisplayImageOptions options = new DisplayImageOptions.Builder()  
		    .cacheInMemory(false)  
		    .cacheOnDisk(true)  
		    .considerExifParams(true)  
		    .bitmapConfig(Bitmap.Config.RGB_565)
		    .build(); 
			imageLoader.loadImage(homepicurl, options, null);
		}
	}
}
