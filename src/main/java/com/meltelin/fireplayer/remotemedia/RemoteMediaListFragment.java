/*
 * Shows a remote catalogue in one of two modes, chosen by setMovieType before the view is built.
 * In on-demand mode it pages a video grid from a query URL filtered by category, type, area, year
 * and sort order. In channel mode it shows one pull-to-refresh grid page per channel group inside
 * a ScrollLayout. Results arrive through HttpJsonLoader callbacks: onJsonLoaderFinish branches on
 * the loader type to update paging counters, adapters and the visibility of the content, empty and
 * error panels, while onNetworkError shows a retry panel. The adapters read straight from the
 * loaders, so the loaders must exist before any grid is laid out; mLoading and the page counters
 * keep requests from overlapping or running past the last page.
 */
package com.meltelin.fireplayer.remotemedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.returnitem.ChannelItem;
import com.meltelin.fireplayer.remotemedia.returnitem.ReturnCategory;
import com.meltelin.fireplayer.remotemedia.returnitem.ReturnRecommandVideoItem;
import com.meltelin.fireplayer.remotemedia.videodetail.NewVideoDetailActivity;
import com.meltelin.fireplayer.ui.LocalVideoListActivityBase;
import com.meltelin.fireplayer.ui.VideoPlayerActivity;
import com.meltelin.fireplayer.util.HorizontalScrollTextViewsLayout;
import com.meltelin.fireplayer.util.Utils;
import com.meltelin.fireplayer.widget.PageControlView;
import com.meltelin.fireplayer.widget.ScrollLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment is its own loader callback, its own grid item listener in on-demand mode, and the
 * click listener for the retry, local, sort and filter buttons.
 */
public class RemoteMediaListFragment extends Fragment
implements HttpJsonLoader.onJsonLoaderFinishListener, AdapterView.OnItemClickListener, View.OnClickListener{
	
	private static final String TAG = "RemoteMediaListFragment";
	
	/** Defines the name of the image cache directory */
    public static final String IMAGE_CACHE_DIR = "thumbs";
	
	private LayoutInflater mLayoutInflater;
	private View mLayoutView;
	private LinearLayout mContainer;
	private LinearLayout mNetErrorContainer;
	private RelativeLayout mNoVideoUnderFilter;
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView mGridView;
	private RemoteMediaListAdapter mAdapter;
	private LinearLayout mLoadingProgressBar;
	private RelativeLayout mTop;
	private Button mRetryButton;
	private Button mLocalButton;
	private Button mFilterButton;
	private PopupWindow mPopupWindow;
	private HorizontalScrollTextViewsLayout mHSTVCategory;
	private HorizontalScrollTextViewsLayout mHSTVArea;
	private HorizontalScrollTextViewsLayout mHSTVYear;
	private int mHSTVCategoryPosition;
	private int mHSTVAreaPosition;
	private int mHSTVYearPosition;
	private int mFilterSelectedCategory;
	private TextView mCurrentPressButton;
	/**
	 * Shared image loader singleton; its memory cache is cleared in onPause.
	 */
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mOptions;
	private String mSelectedCategoryTag;
	private String mSelectedAreaTag;
	private String mSelectedYearTag;
	private String mSelectedPopularTag;
	private int mSelectedCategory;
	/**
	 * Number of on-demand items received so far. Zero means nothing has loaded yet, and
	 * onCreateView uses that to decide whether to start the first request.
	 */
	private int mLoadStartIndex = 0;
	private static final int LOAD_STEP = 54;
	/**
	 * True while a list request is outstanding. The scroll listener will not start another load
	 * while it is set.
	 */
	private boolean mLoading = false;
	/**
	 * Set at the end of the first onCreateView. Loaders and the on-demand adapter are created only
	 * before that point, so a recreated view reuses them and the data they already hold.
	 */
	private boolean mInited = false;
	/**
	 * Set only by setMovieType. It selects the layout and the loading branch, so it must be set
	 * before onCreateView runs.
	 */
	private boolean isChannelType = false;    //是否是频道类型
	private HttpJsonLoader mVideoListsLoader;
	private HttpJsonLoader mChannelLoader;      //直播频道加载
	private HttpJsonLoader mCategoryLoader;
	/**
	 * Pages received so far in on-demand mode. The next request asks for page mPageNo + 1.
	 */
	private int mPageNo = 0;
	/**
	 * Total page count derived from the server's total. It stays 0 until the first non-empty
	 * result, and 0 switches off the last-page check.
	 */
	private int mPageCount = 0;
	/**
	 * Incremented by each retry click and reset to 0 by onNetworkError. A successful load that
	 * finds it at 1 notifies the host activity once and resets it.
	 */
	private int mNetworkStep = 0;
	/**
	 * The host activity, cast in onAttach.
	 */
	private OnNetworkStateImproveListener mListener;
	
	//频道控制
	private ChannelPageViemManager mChannelPageViemManager;
	private ScrollLayout mScrollLayout;
	private PageControlView pageControl;
    
	// ----------------------------- inner class ------------------------
    public static class ChannelCache {
    	public ReturnCategory mReturnCategory;
		public List<ReturnRecommandVideoItem.RecommamdVideoItem> mRecommamdVideoItemList;
    }
	
	// ------------------------------ override -----------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Log.v(TAG, "onCreate..." + this.toString());
		// A fragment restored by the manager takes back the category setMovieType gave it.
		if (savedInstanceState != null) {
			setMovieType(savedInstanceState.getInt("movie_type"));
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mLayoutInflater = inflater;
		int layout;
		
		Log.d(TAG, ">>>>>>>>>>>>>>>>isChannelType:"+isChannelType);
		
		// Layout choice depends on isChannelType, so setMovieType has to run before the view is
		// created.
		if(isChannelType)
			layout = R.layout.remote_channel_gridview;
		else
			layout = R.layout.remote_video_gridview;
		
		mLayoutView = inflater.inflate(layout, container, false);
		
		mContainer = (LinearLayout) mLayoutView.findViewById(R.id.container);
		mNetErrorContainer = (LinearLayout) mLayoutView.findViewById(R.id.network_error_container);
		
		if(isChannelType) //频道
		{
			 // Only the loader is created here. The channel request itself is started by the
			 // loadMore call near the end of this method.
			 if(!mInited) {
		         mChannelLoader = new HttpJsonLoader(getActivity(), HttpJsonLoader.JSON_TYPE_CHANNEL);
		         mChannelLoader.setJsonLoaderFinishListener(this);		        
		      }
			 
		}
		else    //点播
		{
			
			mNoVideoUnderFilter = (RelativeLayout) mLayoutView.findViewById(R.id.no_media);
			mPullRefreshGridView = (PullToRefreshGridView) mLayoutView.findViewById(R.id.remote_video_gridview);
			mGridView = mPullRefreshGridView.getRefreshableView();
			// Pull-down refresh restarts the on-demand list from page one.
			mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
				@Override
				public void onRefresh(PullToRefreshBase<GridView> refreshView) {
					
					reLoadDataFromStart();
					
				}
			});
			
			 if(!mInited) {
		         // The types given to the loaders come back in onJsonLoaderFinish and pick the
		         // branch there.
		         mVideoListsLoader = new HttpJsonLoader(getActivity(), HttpJsonLoader.JSON_TYPE_MEDIA_LIST);
		         mVideoListsLoader.setJsonLoaderFinishListener(this);
		         
		         mCategoryLoader = new HttpJsonLoader(getActivity(), HttpJsonLoader.JSON_TYPE_CATEGORY_LIST);
			     mCategoryLoader.setJsonLoaderFinishListener(this);
			     // Category filter data is fetched once, at first creation. Its callback fills the
			     // filter popup through updateCategoryView.
			     mCategoryLoader.loadUrl(Utils.appendCustomUrl("http://203.0.113.10/classfy"));
			   
			     // The adapter holds no data of its own; it reads mVideoListsLoader, so keeping it
			     // across view recreations keeps the grid's contents.
			     mAdapter = new RemoteMediaListAdapter(getActivity());
		      }
			   
			mGridView.setAdapter(mAdapter);
			mGridView.setOnItemClickListener(this);
			mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				private Boolean isLastVisibleItemIndex;
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// The next page loads only when scrolling stops with the last item visible and
					// no request pending.
					if (scrollState == SCROLL_STATE_IDLE && isLastVisibleItemIndex
							&& !mLoading) {
						Log.i(TAG, "loading more...");
						loadMore();
					}
					
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// True when the visible window reaches the end: for example, first 10 plus 12
					// visible equals a count of 22.
					isLastVisibleItemIndex = firstVisibleItem + visibleItemCount == mAdapter.getCount();
					
				}
			});
	        Log.v(TAG, "onCreateView mLoadStartIndex=" + mLoadStartIndex + " mInited=" + mInited);
	        
	        TextView mostNew = (TextView) mLayoutView.findViewById(R.id.most_recent);
	        mostNew.setOnClickListener(this);
	        
	        TextView mostHot = (TextView) mLayoutView.findViewById(R.id.most_popular);
	        mostHot.setOnClickListener(this);
	        // "Most popular" starts as the selected sort, and its label becomes the status
	        // parameter of the first query.
	        mCurrentPressButton = mostHot; 
	        mSelectedPopularTag = mCurrentPressButton.getText().toString();
	        
	        mFilterButton = (Button) mLayoutView.findViewById(R.id.more_category);
	        mFilterButton.setOnClickListener(this);
	        
		}
		
		 mLoadingProgressBar = (LinearLayout) mLayoutView.findViewById(R.id.loading_progress);
		
		//点播首次加载数据，直播一直加载
		 if (mLoadStartIndex == 0 || isChannelType){
				loadMore();
		}
        
         // From here on, reload() may start searches and the loaders are not rebuilt.
         mInited = true;
         mTop = (RelativeLayout) mLayoutView.findViewById(R.id.top);
	
		return mLayoutView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		// Cast before super, so an activity that does not implement OnNetworkStateImproveListener
		// fails with ClassCastException on attach.
		mListener = (OnNetworkStateImproveListener)activity;
		super.onAttach(activity);
		Log.v(TAG, "onAttach..." + this.toString());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.v(TAG, "onDestroyView..." + this.toString());
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.v(TAG, "onDetach..." + this.toString());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.v(TAG, "onSaveInstanceState!");
		super.onSaveInstanceState(outState);
		// Channel mode saves 6, not mSelectedCategory. setMovieType(6) rewrites the category to 2,
		// so saving 2 would bring the fragment back in on-demand mode.
		outState.putInt("movie_type", isChannelType ? 6 : mSelectedCategory);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause..." + this.toString());
		super.onPause();
		// In-memory bitmaps are dropped while paused, and covers are decoded again when the grid
		// is shown next.
		mImageLoader.clearMemoryCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	@Override
	public void onStart() {
		Log.v(TAG, "onStart..." + this.toString());
		super.onStart();
		
	}

	/**
	 * Starts the next request for the current mode unless the last page has already been reached;
	 * either way the result lands in onJsonLoaderFinish.
	 */
	private void loadMore() {
		if(!isChannelType)   //点播判断
		{
			// Example: a total of 95 gives mPageCount 4. After four pages mPageNo is 4, so a toast
			// is shown and no request is sent.
			if( (mPageNo >= mPageCount) && (mPageCount > 0)){
				String toastString = getResources().getString(R.string.str_last_page);
				if(toastString != null){
					Toast.makeText(getActivity(), toastString, Toast.LENGTH_SHORT).show();
				}
				return;
			}
			// Cleared again in onJsonLoaderFinish after a non-empty result, or in onNetworkError.
			mLoading = true;
			mLoadingProgressBar.setVisibility(View.VISIBLE);
			Log.v(TAG, "loadMore url mSelectedCategory=" + mSelectedCategory);
			mVideoListsLoader.loadUrl(Utils.appendCustomUrl(generateSearchUrl(mLoadStartIndex, LOAD_STEP)));
		}else   //直播判断
		{
			// The page manager is null before the first channel result, so the first channel load
			// always goes out. After that, the check uses the page currently on screen.
			if( mChannelPageViemManager != null && (mChannelPageViemManager.getSelectPageView().mPageNo >= mChannelPageViemManager.getSelectPageView().mPageCount) && (mChannelPageViemManager.getSelectPageView().mPageCount > 0)){
				String toastString = getResources().getString(R.string.str_last_page);
				if(toastString != null){
					Toast.makeText(getActivity(), toastString, Toast.LENGTH_SHORT).show();
				}
				return;
			}
			
			mLoading = true;
			mLoadingProgressBar.setVisibility(View.VISIBLE);
			Log.v(TAG, "loadMore url mSelectedCategory=" + mSelectedCategory);
			// The whole channel list is fetched each time, with no paging parameter.
			mChannelLoader.loadUrl(Utils.appendCustomUrl("http://203.0.113.10/live"));
		}
     }

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
		Intent it = new Intent(getActivity(), NewVideoDetailActivity.class);
		// Grid positions match the loader's list because the adapter takes its count from the same
		// loader.
		ReturnRecommandVideoItem.RecommamdVideoItem videoItem = mVideoListsLoader.getItem(position);
		// Detail page URL is built from the item id.
		it.putExtra("url", "http://203.0.113.10/detail?id=" + videoItem.id );
		it.putExtra("boot-mode", "internal");
		startActivity(it);
		getActivity().overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
		
	}

	@Override
	public void onJsonLoaderFinish(int type, int addedSize) {
		// After an error, a single retry followed by success brings the counter to exactly 1.
		if(mNetworkStep == 1){
			mNetworkStep = 0;
			mListener.onNetworkStateImprove();
		}
		
		// Any successful callback hides the error panel, whatever its type.
		mNetErrorContainer.setVisibility(View.GONE);
		
		if(type == HttpJsonLoader.JSON_TYPE_MEDIA_LIST)
		{        
	        mLoadingProgressBar.setVisibility(View.GONE);
	        // An empty result replaces the grid with the "no media" panel, and the paging counters
	        // are left as they were.
	        if(addedSize == 0) {
	        	mPullRefreshGridView.setVisibility(View.GONE);
	        	mNoVideoUnderFilter.setVisibility(View.VISIBLE);
	        } else {
	        	
		        mLoadStartIndex += addedSize;
		        // Rounds up at 30 per page: a total of 61 gives (61 + 29) / 30 = 3.
		        mPageCount = (mVideoListsLoader.getTotalCount() + 30 - 1) / 30;
	            mAdapter.notifyDataSetChanged();
	            // Fades the container in whenever it becomes visible again, for example after a
	            // network error hid it.
	            if(mContainer.getVisibility() != View.VISIBLE) {
	            	mContainer.setVisibility(View.VISIBLE);
	    	        Context context = getActivity();
	    	        if(context != null) {
	    	        	Animation anima = AnimationUtils.loadAnimation(context, 
	    	        			android.R.anim.fade_in);
	    	        	if(anima != null)
	    	        		mContainer.startAnimation(anima);
	    	        }
	            }
	            // Brings the grid back if an earlier empty result had hidden it.
	            if(mPullRefreshGridView.getVisibility() == View.GONE) {
	            	mPullRefreshGridView.setVisibility(View.VISIBLE);
    	        	mNoVideoUnderFilter.setVisibility(View.GONE);
	            }
	            // mPageNo advances only on a non-empty result, so the next generateSearchUrl asks
	            // for the following page.
	            mPageNo++;
		        mLoading = false;
		        mPullRefreshGridView.onRefreshComplete();
	        }
		}
		else if(type == HttpJsonLoader.JSON_TYPE_CATEGORY_LIST)
		{
			// Refreshes the filter lists only if the popup has already been created.
			updateCategoryView();
		}
		else if( type == HttpJsonLoader.JSON_TYPE_CHANNEL)
		{
		    int noVideoCount = 0;  //无视频频道数量统计
			// A null result leaves the progress bar showing and mLoading unchanged.
			ChannelItem channelItem = mChannelLoader.getChannelItem();
			
			if(channelItem != null)
			{
				// Builds a fresh page manager and one grid page for each channel name the
				// PageControlView supports. The groups from the server are then matched to those
				// pages by name.
				initChannelView(this.getActivity(),mLayoutView);
				mLoadingProgressBar.setVisibility(View.GONE);
				
				for(ChannelItem.ChannelGroup channelGroup:channelItem.livechannel)
				{
					
					for(ChannelPageGridView pageView:mChannelPageViemManager.getChannelPageGridViews())
					{
						// A group with no matching page is not shown. A page with no matching
						// group stays empty, because its adapter counts 0.
						if(channelGroup.name.equals(pageView.channelName))
						{
							//无视频分类统计
							if(channelGroup.channels.length == 0)
							{
								pageView.pullToRefreshGridView.setVisibility(View.GONE);
								pageView.noVideoUnderFilter.setVisibility(View.VISIBLE);
								noVideoCount++;
								break;
							}	
							
							//总页数计算							
							pageView.mPageCount = (int) Math.ceil(channelGroup.channels.length * 1.0f / 30);
							pageView.channelGroup = channelGroup;
							pageView.adapter.notifyDataSetChanged();
				            if(mContainer.getVisibility() != View.VISIBLE) {
				            	mContainer.setVisibility(View.VISIBLE);
				    	        Context context = getActivity();
				    	        if(context != null) {
				    	        	Animation anima = AnimationUtils.loadAnimation(context, 
				    	        			android.R.anim.fade_in);
				    	        	if(anima != null)
				    	        		mContainer.startAnimation(anima);
				    	        }
				            }
				            if(pageView.pullToRefreshGridView.getVisibility() == View.GONE) {
				            	pageView.pullToRefreshGridView.setVisibility(View.VISIBLE);
				            	pageView.noVideoUnderFilter.setVisibility(View.GONE);
				            }
				            
				            pageView.mPageNo++;
				            pageView.pullToRefreshGridView.onRefreshComplete();
							
						}
					}
				}
				
				
				
				// mLoading is cleared only when at least one group has channels.
				if(noVideoCount < channelItem.livechannel.length)
				     mLoading = false;
				return;
			}
		}

	}

	/**
	 * Rebuilds the three filter lists only when the popup exists and the category differs from the
	 * one the lists were last built for; mFilterSelectedCategory records that category. Afterwards
	 * the selected tags take each list's current selection, so the next search filters by them.
	 */
	private void updateCategoryView(){
		if( mPopupWindow != null && mSelectedCategory != mFilterSelectedCategory ){
			if( mCategoryLoader.mReturnCategory != null ){
				mFilterSelectedCategory = mSelectedCategory;
				ArrayList<String> categoryTypeList = new ArrayList<String>();
				ArrayList<String> categoryAreaList = new ArrayList<String>();
				ArrayList<String> categoryYearList = new ArrayList<String>();
				for(ReturnCategory.CategoryInfo categoryInfo: mCategoryLoader.mReturnCategory.category){
					// Category entries are matched by an int id, and the first match wins. With no
					// match, all three lists are empty.
					if( categoryInfo.name == mSelectedCategory){
						categoryTypeList.addAll(Arrays.asList(categoryInfo.type));
						categoryAreaList.addAll(Arrays.asList(categoryInfo.area));
						categoryYearList.addAll(Arrays.asList(categoryInfo.year));
						break;
					}
				}
				// The stored positions keep the earlier selection when the lists are rebuilt.
				// reload() resets them to 0.
				mHSTVCategory.setContent(getActivity(), R.layout.remote_video_category_item, categoryTypeList, mHSTVCategoryPosition);  
				mHSTVArea.setContent(getActivity(), R.layout.remote_video_category_item, categoryAreaList, mHSTVAreaPosition);
				mHSTVYear.setContent(getActivity(), R.layout.remote_video_category_item, categoryYearList, mHSTVYearPosition);
				mHSTVCategory.setTitle(R.string.category);
				mHSTVArea.setTitle(R.string.area);
				mHSTVYear.setTitle(R.string.year);
				mSelectedCategoryTag = mHSTVCategory.getSelectionItemText(); 
				mSelectedAreaTag = mHSTVArea.getSelectionItemText(); 
				mSelectedYearTag = mHSTVYear.getSelectionItemText(); 
			}
		}
	}

	/**
	 * Before the view exists this only stores the category, and the first load in onCreateView
	 * uses it. Afterwards the filter lists are rebuilt for it from their first entries.
	 */
	public void reload(int movieType) {
		mSelectedCategory = movieType;
		if(mInited) {
			// A new category starts every filter list at its first entry.
			mHSTVCategoryPosition = mHSTVAreaPosition = mHSTVYearPosition = 0;
			updateCategoryView();
			loadNewSearch();
		}
	}
	
	/**
	 * Resets paging and clears the loader's list before the request, so the new results replace
	 * the old rather than append to them. The request asks for page 1, since mPageNo is 0.
	 */
	private void loadNewSearch() {
		mLoadStartIndex = 0;
		mPageNo = 0;
		mPageCount = 0;
		mVideoListsLoader.clearVideoList();
		mAdapter.notifyDataSetChanged();
		mLoading = true;
		mLoadingProgressBar.setVisibility(View.VISIBLE);
		mVideoListsLoader.loadUrl(Utils.appendCustomUrl(generateSearchUrl(mLoadStartIndex, LOAD_STEP)));
	}
	
	/**
	 * UTF-8 support is required on every Java platform, so the catch branch is not reached in
	 * practice. URLEncoder encodes spaces as '+'.
	 */
	private String urlEnc(String in) {
		String enc = null;
		try {
			enc = URLEncoder.encode(in, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return enc;
	}
	
	/**
	 * The page number comes from mPageNo, at 30 items per page. Each filter parameter is appended
	 * only when its tag is non-null; for example, category 1 with only the sort tag set yields
	 * category=1&pageNo=1&pageSize=30&status= followed by the encoded label.
	 */
	private String generateSearchUrl(int start, int size) {
		String url = "http://203.0.113.10/query?category=" + 
			mSelectedCategory + "&pageNo=" + (mPageNo + 1) + "&pageSize=30";
		if(mSelectedCategoryTag != null){
			url += "&type=" + urlEnc(mSelectedCategoryTag);
		}
		if(mSelectedAreaTag != null){
			url += "&area=" + urlEnc(mSelectedAreaTag);
		}
		if(mSelectedYearTag != null){
			url += "&year=" + urlEnc(mSelectedYearTag);
		}
		if(mSelectedPopularTag != null){
			url += "&status=" + urlEnc(mSelectedPopularTag);
		}
		Log.v(TAG, "url is:" + url);
		return url;
	}
	
	/**
	 * Implemented by the host activity. It is called when a load succeeds after a retry.
	 */
	interface OnNetworkStateImproveListener {
		public void onNetworkStateImprove();
	}

	/**
	 * Pressing the already selected sort button does nothing. Otherwise the old button is
	 * re-enabled, the new one is disabled to mark the selection, its label becomes the status
	 * parameter, and the search restarts.
	 */
	private void toggleSimpleFilterButton(View v) {
		Log.v(TAG, "mCurrentPressButton=" + mCurrentPressButton + " v=" + v);
		if (mCurrentPressButton != v) {

			mCurrentPressButton.setEnabled(true);
			// Set the state of the button which pressed currently
			mCurrentPressButton = (TextView) v;
			mCurrentPressButton.setEnabled(false);
			mSelectedPopularTag = mCurrentPressButton.getText().toString();
			loadNewSearch();
		}
	}
		
		
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.retry:
			Log.d(TAG, "@@@@@@@@@@@ retry ");
			mNetErrorContainer.setVisibility(View.GONE);
			// Counts retries since the last error, for the improvement notice in
			// onJsonLoaderFinish.
			mNetworkStep++;
			loadMore();
			break;
		case R.id.local:
			((NetworkVideoMainActivity)getActivity()).onHeadlineClick(-1);
			break;
		case R.id.most_recent:  //最新
			toggleSimpleFilterButton(v);
			break;
		case R.id.most_popular:  //最热
			toggleSimpleFilterButton(v);
			break;
		case R.id.more_category:  //分类
			// The popup drops down under the top bar.
			showPopwindow(mTop);
			break;
		default:
			break;
	
		}
		
	}

	/**
	 * Type 6 switches to channel mode and stores category 2; every other value is an on-demand
	 * category. Calling this after the view exists does not change the layout already inflated.
	 */
	public void setMovieType(int selectedCategory) {
		mSelectedCategory = selectedCategory;
		if(mSelectedCategory == 6){
			mSelectedCategory = 2;
			isChannelType = true;
		}else{
			isChannelType = false;
		}
	}

	
	private void showPopwindow(View parent) {
		// The popup and its three filter lists are built on first open and reused after that. Each
		// list's click stores the selected text and position, then restarts the search.
		if (mPopupWindow == null) {
			View v = LayoutInflater.from(getActivity()).inflate(
					R.layout.category_filter_layout, null);
			mHSTVCategory = (HorizontalScrollTextViewsLayout) v.findViewById(R.id.hstv_category);
			mHSTVCategory.setOnItemClickListener(new HorizontalScrollTextViewsLayout.OnItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					mSelectedCategoryTag = mHSTVCategory.getSelectionItemText();
					mHSTVCategoryPosition = position;
				    loadNewSearch();
				}
			});
			mHSTVArea = (HorizontalScrollTextViewsLayout) v.findViewById(R.id.hstv_area);
			mHSTVArea.setOnItemClickListener(new HorizontalScrollTextViewsLayout.OnItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					mSelectedAreaTag = mHSTVArea.getSelectionItemText();
					mHSTVAreaPosition = position;
				    loadNewSearch();
				}
			});
			mHSTVYear = (HorizontalScrollTextViewsLayout) v.findViewById(R.id.hstv_year);
			mHSTVYear.setOnItemClickListener(new HorizontalScrollTextViewsLayout.OnItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					mSelectedYearTag = mHSTVYear.getSelectionItemText();
					mHSTVYearPosition = position;
				    loadNewSearch();
				}
			});
			// The popup is as wide as the fragment's root view at the moment it is first opened.
			mPopupWindow = new PopupWindow(v, getView().getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
			mPopupWindow.setAnimationStyle(R.style.popwindow_anim);
			// Fills the lists at once if category data has already arrived; otherwise the category
			// callback fills them later.
			updateCategoryView();
		}
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mFilterButton.setSelected(false);
			}
		});
		// A background drawable is needed for setOutsideTouchable to dismiss the popup on older
		// Android versions.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.showAsDropDown(parent, 0, 0);
		// The filter button stays in its selected state while the popup is open; the dismiss
		// listener clears it.
		mFilterButton.setSelected(true);
	}

	@Override
	public void onNetworkError(String message) {
		mContainer.setVisibility(View.GONE);
		mLoadingProgressBar.setVisibility(View.GONE);
		mNetErrorContainer.setVisibility(View.VISIBLE);
		mRetryButton = (Button)mNetErrorContainer.findViewById(R.id.retry);
		mRetryButton.setOnClickListener(this);
		mLocalButton = (Button)mNetErrorContainer.findViewById(R.id.local);
		mLocalButton.setOnClickListener(this);
		mNetworkStep = 0;
		mLoading = false;
	}
	
	
	public void reLoadDataFromStart()
	{
		mNetErrorContainer.setVisibility(View.GONE);
		mPageNo=0 ;
		// Clearing the list before the request means the refresh result replaces the grid. The
		// pull-to-refresh indicator is ended in onJsonLoaderFinish.
		mVideoListsLoader.clearVideoList();
		mAdapter.notifyDataSetChanged();
		
		if( (mPageNo >= mPageCount) && (mPageCount > 0)){
			String toastString = getResources().getString(R.string.str_last_page);
			if(toastString != null){
				Toast.makeText(getActivity(), toastString, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		mLoading = true;
		Log.v(TAG, "loadMore url mSelectedCategory=" + mSelectedCategory);
		mVideoListsLoader.loadUrl(Utils.appendCustomUrl(generateSearchUrl(mLoadStartIndex, LOAD_STEP)));
		
	}
	
	//加载上一次数据
	public void reLoadDataLastPage()
	{
		mNetErrorContainer.setVisibility(View.GONE);
		loadMore();
	}
	
	/**
	 * Returns -1 before onCreateView; otherwise returns the container's View visibility constant.
	 */
	public int getContainerVisible()
	{
		if(mContainer == null)
			return -1;  //表示没有加载完成
		else
		    return mContainer.getVisibility();
	}

	
	// ------------------------------- 内部适配器 ------------------------
	private class RemoteMediaListAdapter extends BaseAdapter{
		
        private int mMediaListCount;

        public RemoteMediaListAdapter(Context context) {

        }

        public int getCount() {
        	// The count is recomputed on every call, so notifyDataSetChanged after a loader update
        	// is enough to refresh the grid.
        	mMediaListCount = mVideoListsLoader.getSize();
            return mMediaListCount;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup container) {
            ViewHold viewHold = null;
            View view = convertView;
            // Recycles row views and keeps their child views in a holder stored as the tag.
            if(view == null){
                view = mLayoutInflater.inflate(R.layout.remote_video_item, null);
                viewHold = new ViewHold();
                viewHold.tv = (TextView) view
                        .findViewById(R.id.video_title);
                viewHold.infoTxt = (TextView) view
            		.findViewById(R.id.video_score_or_update);
                viewHold.imgQuality = (ImageView) view
                        .findViewById(R.id.source_quality);
                viewHold.iv = (ImageView) view
                        .findViewById(R.id.video_cover);
                view.setTag(viewHold);
            }
            else{
                viewHold = (ViewHold) view.getTag();
            }
            
            ReturnRecommandVideoItem.RecommamdVideoItem videoItem = mVideoListsLoader.getItem(position);
            viewHold.tv.setText(videoItem.name);
            String scoreOrUpdate = videoItem.scov;
            // Category 5 never shows the info line. Category 1 gets a styled score, and other
            // categories show the text as it is.
            if(mSelectedCategory != 5 && scoreOrUpdate != null && !"".equals(scoreOrUpdate)) {
            	viewHold.infoTxt.setVisibility(View.VISIBLE);
            	if(mSelectedCategory == 1) {
            		String score = null;
            		// Takes the first decimal number in the text. Example: "Score 8.5" gives score
            		// "8.5" at index 6, which falls in the high colour range.
            		Pattern pattern = Pattern.compile("[\\d]+\\.[\\d]+");
            		Matcher matcher = pattern.matcher(scoreOrUpdate);
            		if (matcher.find()) {
            		    score = matcher.group(0);
            		}
            		if(score != null){
            			float fScore = Float.valueOf(score);
	            		int index = scoreOrUpdate.indexOf(score);
	            		ForegroundColorSpan fcs = null;
	            		// Scores in (0, 4], (4, 7] and (7, 10] get the low, medium and high
	            		// colours; 0, negative values or values above 10 are black.
	            		if(  0 < fScore && fScore <= 4) {
	            			fcs = new ForegroundColorSpan(getActivity().getResources().getColor(R.color.score_low));
	            		}else if(  4 < fScore && fScore <= 7) {
	            			fcs = new ForegroundColorSpan(getActivity().getResources().getColor(R.color.score_medium));
	            		}else if(  7 < fScore && fScore <= 10) {
	            			fcs = new ForegroundColorSpan(getActivity().getResources().getColor(R.color.score_hight));
	            		} else {
	            			fcs = new ForegroundColorSpan(Color.BLACK);
	            		}
	            		SpannableStringBuilder style = new SpannableStringBuilder(scoreOrUpdate);
	            		style.setSpan(fcs, index, scoreOrUpdate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	            		AbsoluteSizeSpan ass = new AbsoluteSizeSpan(18,true);
	            		AbsoluteSizeSpan ass1 = new AbsoluteSizeSpan(16,true);
	            		// Only the first character of the score is set at 18sp, and everything
	            		// after it at 16sp, so for "10.0" only the "1" is larger.
	            		style.setSpan(ass, index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	            		style.setSpan(ass1, index + 1, scoreOrUpdate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	            		style.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), index, scoreOrUpdate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	            		viewHold.infoTxt.setText(style);
            		}else{
            			viewHold.infoTxt.setText(scoreOrUpdate);
            		}
            	}else{
            		viewHold.infoTxt.setText(scoreOrUpdate);
            	}
            }else{
        		viewHold.infoTxt.setVisibility(View.GONE);
        	}
            // The quality label is compared with three fixed strings, each with its own badge.
            // Anything else gets a transparent background, so a recycled view loses its old badge.
            if(videoItem.qxd.equals("高清")) {
            	viewHold.imgQuality.setBackgroundResource(R.drawable.qxd_high_def);
            } else if(videoItem.qxd.equals("超清")) {
            	viewHold.imgQuality.setBackgroundResource(R.drawable.qxd_ultra_high);
            } else if(videoItem.qxd.equals("蓝光")) {
            	viewHold.imgQuality.setBackgroundResource(R.drawable.qxd_blu_ray);
            } else {
            	viewHold.imgQuality.setBackgroundResource(R.drawable.transparent);
            }
            // The cover image loads asynchronously into the recycled ImageView.
            mImageLoader.displayImage(videoItem.img, viewHold.iv);
            
        	return view;
        }

        
        private class ViewHold
        {
            public TextView tv;
            public ImageView imgQuality;
            public ImageView iv;
            public TextView infoTxt;
        }

    }
    
    //频道适配器
    private class RemoteChannelAdapter extends BaseAdapter{
    	
    	private String name;
        private int mChannelListCount;
        private ChannelItem.ChannelGroup mChannelGroup;    	

        public RemoteChannelAdapter(Context context,String pageViewName) {
        	this.name = pageViewName;
        }

        public int getCount() {

        	// The group is looked up by name on every count and kept for getView, which relies on
        	// getCount having run first. A page whose group the server did not send stays empty.
        	mChannelGroup = getChannelList(name);
        	mChannelListCount = mChannelGroup == null ? 0 : mChannelGroup.channels.length;
            
            return mChannelListCount;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup container) {
            ViewHold viewHold = null;
            View view = convertView;
            if(view == null){
                view = mLayoutInflater.inflate(R.layout.remote_channel_item, null);
                viewHold = new ViewHold();
                viewHold.tv = (TextView) view
                        .findViewById(R.id.video_title);
                viewHold.infoTxt = (TextView) view
            		.findViewById(R.id.video_score_or_update);
                viewHold.imgQuality = (ImageView) view
                        .findViewById(R.id.source_quality);
                viewHold.iv = (ImageView) view
                        .findViewById(R.id.video_cover);
                view.setTag(viewHold);
            }
            else{
                viewHold = (ViewHold) view.getTag();
            }
            
            // Relies on mChannelGroup having been set by the preceding getCount call.
            ChannelItem.Channel channelItem = mChannelGroup.channels[position];
            viewHold.tv.setText(channelItem.name);
            viewHold.infoTxt.setVisibility(View.GONE);
            // Channels carry no quality, so the badge is always cleared.
            viewHold.imgQuality.setBackgroundResource(R.drawable.transparent);
            mImageLoader.displayImage(channelItem.icon, viewHold.iv);
            
        	return view;
        }

        
        private class ViewHold
        {
            public TextView tv;
            public ImageView imgQuality;
            public ImageView iv;
            public TextView infoTxt;
        }

    }
    
    
	/**
	 * Per-page state. Its paging fields are separate from the fragment's on-demand counters.
	 */
	private class ChannelPageGridView{
		
		public String channelName;
		public RelativeLayout noVideoUnderFilter;
		public PullToRefreshGridView pullToRefreshGridView;
		public RemoteChannelAdapter adapter;
		public ChannelItem.ChannelGroup channelGroup;
		public int mPageNo = 0;
        public int mPageCount = 0;
		
		
	}
	
	
	/**
	 * Shared by every channel page. It resolves the channel from the page currently on screen, not
	 * from the AdapterView passed in.
	 */
	public AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			
			Log.d(TAG, ">>>>>>channelListSize="+mChannelPageViemManager.getSelectPageView().channelGroup.channels.length);
			
			Log.d(TAG, ">>>>>>OnItemClick: "+"getCurScreen():"+mChannelPageViemManager.getSelectScreenNumber()+"    "+"ChannelGroup="+mChannelPageViemManager.getSelectPageView().channelGroup.name+
					   "    channelName:"+mChannelPageViemManager.getSelectPageView().channelGroup.channels[position].name+
			           "    position="+position+"    channelId="+mChannelPageViemManager.getSelectPageView().channelGroup.channels[position].id );
			
			for(String path:mChannelPageViemManager.getSelectPageView().channelGroup.channels[position].urllist)
			{
				Log.d(TAG, ">>>>>>>>>>>path:"+path);
			       
			}
			
			Intent i = new Intent(getActivity(), VideoPlayerActivity.class);       
			i.putExtra("channelId", mChannelPageViemManager.getSelectPageView().channelGroup.channels[position].id);
            // The channel's full URL list is passed as the play path, with channelMode set to
            // true.
            i.putExtra("path", mChannelPageViemManager.getSelectPageView().channelGroup.channels[position].urllist);
            i.putExtra("channelMode", true);
			i.putExtra("boot-mode", "internal");
			startActivityForResult(i, LocalVideoListActivityBase.REQUEST_CODE_VPLAYER);
			getActivity().overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
	
			
		}
	
	};
	
	// --------频道组件添加------------------	
	private void initChannelView(Context context,View layoutView)
	{
		mScrollLayout = (ScrollLayout) layoutView.findViewById(R.id.ScrollLayoutView);
        mChannelPageViemManager = new ChannelPageViemManager(mScrollLayout);
        pageControl = (PageControlView) layoutView.findViewById(R.id.pageControl);
        pageControl.bindScrollViewGroup(mScrollLayout); //绑定滑动控制
        
		String[] remoteChannelList =pageControl.getRemoteChannelList();  //取得支持的频道
		
		for(int i=0; i<remoteChannelList.length;i++)
		{
			final ChannelPageGridView pageView = new ChannelPageGridView();
			View gridViewLayout = LayoutInflater.from(context).inflate(
					                  R.layout.pull_to_refresh_gridview, null);  //添加gridView布局
			pageView.channelName = remoteChannelList[i];
			
			pageView.noVideoUnderFilter = (RelativeLayout) gridViewLayout.findViewById(R.id.no_media);
			pageView.pullToRefreshGridView = (PullToRefreshGridView) gridViewLayout.findViewById(R.id.remote_video_gridview);
			pageView.pullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
				@Override
				public void onRefresh(PullToRefreshBase<GridView> refreshView) {
					// Pull-down on a channel page only ends the refresh animation; nothing is
					// reloaded.
					refreshView.onRefreshComplete();
				}
			});
			
			GridView pageGridView=	pageView.pullToRefreshGridView.getRefreshableView();
			
			RemoteChannelAdapter adapter = new RemoteChannelAdapter(context,pageView.channelName);
			
			pageGridView.setAdapter(adapter);
			pageView.adapter = adapter;
			
			pageGridView.setOnItemClickListener(listener);
			mScrollLayout.addView(gridViewLayout);  //加载一个组件gridView
			
			mChannelPageViemManager.addPageView(pageView);  //管理gridView信息
		}
		
	}
	
	
	/**
	 * Keeps channel pages in the same order as the ScrollLayout screens.
	 */
	private class ChannelPageViemManager{
		
		private ScrollLayout scrollLayout;
		private ArrayList<ChannelPageGridView> mChannelPageGridViews;
		
		ChannelPageViemManager(ScrollLayout layout)
		{
			this.scrollLayout = layout;
			this.mChannelPageGridViews = new ArrayList<ChannelPageGridView>();
		}
		
		public ArrayList<ChannelPageGridView> getChannelPageGridViews() {
			return mChannelPageGridViews;
		}
		
		public void addPageView(ChannelPageGridView view)
		{
			mChannelPageGridViews.add(view);
		}
		
		public void delePageView(int index)
		{
			mChannelPageGridViews.remove(index);
		}
		
		public int getChannelPageGridViewSize()
		{
			return mChannelPageGridViews.size();
		}
		
		public ChannelPageGridView getIndexPageView(int index)
		{
			return mChannelPageGridViews.get(index);
		}
		
		public ChannelPageGridView getSelectPageView()
		{
			// Maps the current screen index to its page. It throws if the screen index is beyond
			// the number of pages added.
			return getIndexPageView(scrollLayout.getCurScreen());
		}
		
		public int getSelectScreenNumber()
		{
			return scrollLayout.getCurScreen();
		}
		
		public void snapToPageView(int index)
		{
			scrollLayout.ChannelToAimScreen(index);
		}
	
	}
	
	/**
	 * Linear search by name in the loader's latest channel result; the first match is returned, or
	 * null if none matches. Adapters are created only after a non-null result, so getChannelItem
	 * is set by the time this runs.
	 */
	private ChannelItem.ChannelGroup getChannelList(String name)
	{
		ChannelItem.ChannelGroup[] livechannel = mChannelLoader.getChannelItem().livechannel;	  //取全部频道
		
		for(ChannelItem.ChannelGroup channelGroup:livechannel)
		{
			if(name.equals(channelGroup.name))
			{				
				return channelGroup;          //返回一个对应频道
			}
		}	
		
		return null;
	}
	

}
