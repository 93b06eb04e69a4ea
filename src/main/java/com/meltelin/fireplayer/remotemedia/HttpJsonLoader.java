/*
 * Fetches a JSON document over HTTP and parses it into one of three results, chosen by the type
 * given at construction: a growing list of recommended videos, a category description, or a live
 * channel item. loadUrl starts an AsyncHttplLoader with this object as its listener. The loader
 * reports back through onDataLoadFinish, which parses and stores the result, and through
 * onPostExecute, which forwards the type and the count of newly added items to the registered
 * onJsonLoaderFinishListener. Video pages accumulate across loads until clearVideoList resets
 * them, and network errors pass straight through to the listener.
 */
package com.meltelin.fireplayer.remotemedia;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.meltelin.fireplayer.remotemedia.returnitem.ChannelItem;
import com.meltelin.fireplayer.remotemedia.returnitem.ReturnCategory;
import com.meltelin.fireplayer.remotemedia.returnitem.ReturnRecommandVideoItem;
import com.meltelin.fireplayer.util.AsyncHttplLoader;
import com.meltelin.fireplayer.util.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HttpJsonLoader implements AsyncHttplLoader.onLoadFinishListener {

    private static final String TAG = "HttpJsonLoader";


    public interface onJsonLoaderFinishListener {
        public void onJsonLoaderFinish(int type, int addedSize);
        public void onNetworkError(String err);
    }

    /*获取媒体信息List*/
    public static final int JSON_TYPE_MEDIA_LIST = 0;
    /*获取服务器端分类信息*/
    public static final int JSON_TYPE_CATEGORY_LIST = 1;
    /*获取live视频的信息*/
    public static final int JSON_TYPE_CHANNEL = 2;

    AsyncHttplLoader mAsyncHttplLoader;

    private JsonParser mJsonParser;

    public List<ReturnRecommandVideoItem.RecommamdVideoItem> mRecommamdVideoItemList = new ArrayList<ReturnRecommandVideoItem.RecommamdVideoItem>();
    public ReturnCategory mReturnCategory;


    private ChannelItem mLiveItem;

    private Uri mUrl;
    /**
     * Selects the parse branch in onDataLoadFinish and is echoed back to the listener; it is fixed
     * at construction.
     */
    private int mType;
    /**
     * Running count of video items appended since the last clearVideoList; for example, pages of
     * 54 and 30 items leave it at 84.
     */
    private int mSize = 0;
    /**
     * Items added by the most recent media-list parse, and zero after a parse error; onPostExecute
     * reports this value.
     */
    private int mAddedSize;
    private int mTotalCount; // remote if has
    private onJsonLoaderFinishListener mListener;

    /**
     * The context is not kept; only the type is stored.
     */
    public HttpJsonLoader(Context context, int type) {
        mType = type;
    }

    /**
     * Resets the list and mSize together, so mSize keeps matching the list length.
     */
    public void clearVideoList() {
        mSize = 0;
        mRecommamdVideoItemList.clear();
    }

    /**
     * Each call creates a fresh AsyncHttplLoader but reuses one JsonParser, and later results
     * append to the video list rather than replace it.
     */
    public void loadUrl(String url) {
        mUrl = Uri.parse(url);
        if(mJsonParser == null) {
            mJsonParser = new JsonParser();
        }
        mAsyncHttplLoader = new AsyncHttplLoader();
        mAsyncHttplLoader.setLoadFinishListener(this);
        mAsyncHttplLoader.load(mUrl.toString());
    }

    /**
     * Throws IndexOutOfBoundsException for a location outside 0 to getSize()-1.
     */
    public ReturnRecommandVideoItem.RecommamdVideoItem getItem(int location) {
        return mRecommamdVideoItemList.get(location);
    }

    /**
     * 外部获取已经加载的item总数
     * @return 已经加载的item数目
     */
    public int getSize() {
        return mSize;
    }

    /**
     * 返回网络上item总个数
     */
    public int getTotalCount() {
        return mTotalCount;
    }

    public void setJsonLoaderFinishListener(onJsonLoaderFinishListener listener) {
        mListener = listener;
    }

    public ChannelItem getChannelItem() {
        return mLiveItem;
    }

    @Override
    public void onDataLoadFinish(boolean sucess, String data) {

        try {
            if (sucess) {

                if(mType == JSON_TYPE_MEDIA_LIST) {
                    mJsonParser.parserVideoListJsonString(data);
                    if(mJsonParser.getRecommamdVideoItemList()!=null) {
                        // Appending keeps earlier pages, so positions of items already shown do
                        // not shift.
                        mRecommamdVideoItemList.addAll(mJsonParser.getRecommamdVideoItemList());
                        mAddedSize = mJsonParser.getRecommamdVideoItemList().size();
                    } else {
                        mAddedSize = 0;
                    }
                    // Server-side total, overwritten on every page; comparing it with getSize
                    // tells callers whether more pages remain.
                    mTotalCount = mJsonParser.getTotalCount();
                    mSize += mAddedSize;
                } else if(mType == JSON_TYPE_CATEGORY_LIST){
                    mReturnCategory = mJsonParser.parserCategoryInfo(data);
                }  else if(mType == JSON_TYPE_CHANNEL) {
                    mLiveItem = mJsonParser.parserLiveItem(data);
                }

            }
        } catch (IOException e) {
            // A parse failure leaves earlier pages and mSize as they were.
            e.printStackTrace();
            // a malformed page adds nothing
            mAddedSize = 0;
        }

    }

    @Override
    public void onPostExecute(boolean sucess) {
        if (mListener != null) {
            mListener.onJsonLoaderFinish(mType, mAddedSize);
        }
    }

	@Override
	public void onNetworkError(String message) {
        Log.d(TAG,"onNetworkError ");
		if (mListener != null) {
			mListener.onNetworkError(message);
		}
	}
}
