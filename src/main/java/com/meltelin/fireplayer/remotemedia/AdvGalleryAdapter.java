/*
 * Fetches the home page JSON, parses it with Jackson, keeps at most six slides for a Gallery, and
 * passes the slides and the per-category rows to one listener. load prefers data
 * HomePageDataLoader already fetched and falls back to an AsyncHttplLoader request. That request's
 * callbacks land in onDataLoadFinish or onNetworkError, and both paths end in deliver. The
 * listener is called without null checks, so setAdvLoadFinishListener must run before load or
 * reload.
 */
package com.meltelin.fireplayer.remotemedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.data.HomePageDataLoader;
import com.meltelin.fireplayer.remotemedia.returnitem.RetrunHomeRecommandItem;
import com.meltelin.fireplayer.util.AsyncHttplLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页轮播图的数据与视图：取/recomm，轮播图（最多6张）由本适配器显示，各分类推荐行交给监听者。
 * 轮播循环显示：getCount()很大，第position项显示第position % getActualCount()张图。
 */
@SuppressWarnings("deprecation")
public class AdvGalleryAdapter extends BaseAdapter implements AsyncHttplLoader.onLoadFinishListener {
	private static final String TAG = "AdvGalleryAdapter";
	/** 首页只有6个指示点，轮播图最多6张 */
	private static final int MAX_SLIDER_COUNT = 6;

	public interface onAdvLoadFinishListener {
		public void onAdvLoadFinish(Map<String, List<RetrunHomeRecommandItem.Video>> result);
		public void onSetSlider(RetrunHomeRecommandItem.Slider[] slider);
		public void onNetworkError(String message);
	}

	private Context mContext;
	private onAdvLoadFinishListener mListener;
	/**
	 * Starts empty, so getCount is 0 and getView is never asked for a view before data arrives.
	 */
	private RetrunHomeRecommandItem.Slider[] mSlider = new RetrunHomeRecommandItem.Slider[0];
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mOptions;
	private ObjectMapper mMapper;

	public AdvGalleryAdapter(Context context) {
		mContext = context;
		mMapper = new ObjectMapper();
		// Extra fields in the reply are ignored rather than failing the parse.
		mMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Loading, empty and failed images all show the same placeholder; RGB_565 stores 2 bytes
		// per pixel instead of the 4 of ARGB_8888.
		mOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.empty_thumb)
		.showImageForEmptyUri(R.drawable.empty_thumb)
		.showImageOnFail(R.drawable.empty_thumb)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	public void setAdvLoadFinishListener(onAdvLoadFinishListener listener) {
		mListener = listener;
	}

	/**
	 * 启动时已预取的首页数据可用时直接使用（在返回前通知监听者，轮播图在首次布局前就有数据），
	 * 否则从网络取。
	 */
	public void load(String url) {
		String preloaded = HomePageDataLoader.getHomepageDataInstance(mContext).getHomepageData();
		// Unparsable preloaded data makes deliver return false and falls through to a network
		// fetch.
		if (preloaded != null && deliver(preloaded)) {
			return;
		}
		reload(url);
	}

	/** 总是从网络重新取 */
	public void reload(String url) {
		Log.v(TAG, "reload url=" + url);
		AsyncHttplLoader loader = new AsyncHttplLoader();
		loader.setLoadFinishListener(this);
		loader.load(url);
	}

	private boolean deliver(String data) {
		RetrunHomeRecommandItem item;
		try {
			// Jackson's parse errors are IOExceptions, so both malformed JSON and mismatched types
			// return false, letting the caller fall back or report.
			item = mMapper.readValue(data, RetrunHomeRecommandItem.class);
		} catch (IOException e) {
			Log.e(TAG, "bad /recomm data", e);
			return false;
		}
		if (item == null) {
			return false;
		}
		// A missing slider or recommend becomes an empty value, so the listener never receives
		// null.
		RetrunHomeRecommandItem.Slider[] slider = item.slider != null ? item.slider : new RetrunHomeRecommandItem.Slider[0];
		// Keeps at most MAX_SLIDER_COUNT slides, e.g. 9 slides keep the first 6; copyOf always
		// makes a new array.
		mSlider = Arrays.copyOf(slider, Math.min(slider.length, MAX_SLIDER_COUNT));
		notifyDataSetChanged();
		Map<String, List<RetrunHomeRecommandItem.Video>> recommend = item.recommend != null ? item.recommend
				: new HashMap<String, List<RetrunHomeRecommandItem.Video>>();
		mListener.onSetSlider(mSlider);
		mListener.onAdvLoadFinish(recommend);
		return true;
	}

	@Override
	public void onDataLoadFinish(boolean sucess, String data) {
		// A failed fetch does nothing here. Fetched data that cannot be parsed is reported as a
		// network error with the message bad data.
		if (sucess && !deliver(data)) {
			mListener.onNetworkError("bad data");
		}
	}

	@Override
	public void onPostExecute(boolean sucess) {
	}

	@Override
	public void onNetworkError(String message) {
		mListener.onNetworkError(message);
	}

	public int getActualCount() {
		return mSlider.length;
	}

	/** 轮播位置对应视频的id */
	public String getItemPlayId(int position) {
		// With no slides the modulo divides by zero, so call this only while getActualCount() is
		// above 0. For example, with 4 slides, position 10 gives slide 2.
		return mSlider[position % mSlider.length].id;
	}

	@Override
	public int getCount() {
		// Integer.MAX_VALUE positions let the Gallery keep scrolling one way; each position maps
		// back to a real slide by modulo.
		return mSlider.length > 0 ? Integer.MAX_VALUE : 0;
	}

	@Override
	public Object getItem(int position) {
		return mSlider[position % mSlider.length];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// Only an ImageView is reused; anything else is replaced by a new centre-cropped view with
		// the Gallery.LayoutParams a Gallery expects.
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		mImageLoader.displayImage(mSlider[position % mSlider.length].img, imageView, mOptions);
		return imageView;
	}
}
