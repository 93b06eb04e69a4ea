/*
 * Fetches a video-detail JSON document and keeps it parsed as a ReturnVideoDetail. Each load uses
 * a fresh parser and AsyncHttplLoader, with this object as listener; onDataLoadFinish stores the
 * parse result. The listener hears 1 from onPostExecute and 0 from onNetworkError, and reads the
 * result through getNetworkVideoDetailInfo.
 */
package com.meltelin.fireplayer.remotemedia;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.meltelin.fireplayer.remotemedia.returnitem.ReturnVideoDetail;
import com.meltelin.fireplayer.util.AsyncHttplLoader;
import com.meltelin.fireplayer.util.JsonParser;

import java.io.IOException;

public class VideoDetailLoader implements AsyncHttplLoader.onLoadFinishListener{

    private static final String TAG = "VideoDetailLoader";
    private Uri mUrl;
    AsyncHttplLoader mAsyncHttplLoader;
    private JsonParser mJsonParser;
    private ReturnVideoDetail mReturnVideoDetail;
    private onLoadFinishListener mListener;
    public int mSize;
    public VideoDetailLoader(Context context) {
    }
    
    public static interface onLoadFinishListener {
        void onLoadFinish(int result);
    }



    public void load(String url) {
        Log.v(TAG, "load url=" + url);
        // Created before the request starts because onDataLoadFinish parses with it.
        mJsonParser = new JsonParser();
        mAsyncHttplLoader = new AsyncHttplLoader();
        mAsyncHttplLoader.setLoadFinishListener(this);
        mAsyncHttplLoader.load(url);
    }


    public void setLoadFinishListener(onLoadFinishListener listener) {
        mListener = listener;
    }


    public ReturnVideoDetail getNetworkVideoDetailInfo() {
        return mReturnVideoDetail;
    }


    @Override
    public void onDataLoadFinish(boolean sucess, String data) {
        // When the load fails, the previous result stays in mReturnVideoDetail.
        if(sucess) {
            try {
                mReturnVideoDetail = mJsonParser.parserReturnVideoDetail(data);
            } catch (IOException e) {
                e.printStackTrace();
                // a malformed reply gives no detail, not the previous load's
                mReturnVideoDetail = null;
            }
        }
    }


    @Override
    public void onPostExecute(boolean sucess) {
        // The listener may be null because VideoDetailFragment clears it in onDestroyView.
        if (mListener != null) {
            Log.v(TAG, "load onLoadFinish");
            mListener.onLoadFinish(1);
        }
        
    }

    @Override
    public void onNetworkError(String e) {
        if (mListener != null) {
            mListener.onLoadFinish(0);
        }
    }

}
