/*
 * Builds the home page: a pull-to-refresh list whose first row is an auto-advancing advertisement
 * gallery and whose other rows are per-catalog recommendation strips. onCreateView wires the
 * views, starts the adapter's load and posts a retry runnable every 10 s. That runnable reloads
 * silently until onAdvLoadFinish sets the finished flag, then notifies the network-state listener.
 * onAdvLoadFinish rebuilds paired title and video lists from the result map and starts gallery
 * auto-advance; onNetworkError swaps in an error panel whose retry and local buttons go through
 * onClick. Auto-advance stops on pause or hide and is rescheduled 5 s after every selection.
 */
package com.meltelin.fireplayer.remotemedia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.returnitem.NetworkVideoDetailInfo;
import com.meltelin.fireplayer.remotemedia.returnitem.RetrunHomeRecommandItem;
import com.meltelin.fireplayer.remotemedia.videodetail.GalleryFlow;
import com.meltelin.fireplayer.remotemedia.videodetail.NewVideoDetailActivity;
import com.meltelin.fireplayer.ui.LocalVideoListActivityBase;
import com.meltelin.fireplayer.ui.VideoPlayerActivity;
import com.meltelin.fireplayer.util.UnusedScalableHttpXMLParser;
import com.meltelin.fireplayer.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomePageFragment extends Fragment implements
		UnusedScalableHttpXMLParser.onParseEndListener,
		AdvGalleryAdapter.onAdvLoadFinishListener,
		RecommendGallary.CatalogClickListener,

		AdapterView.OnItemSelectedListener, View.OnClickListener, AdapterView.OnItemClickListener {

	 /**
	  * Period of the load-retry runnable, 10000 ms.
	  */
	 private int INTERVAL = 10000;  
	 
	private Button mRetryButton;
	private Button mLocalButton;
	private NetworkVideoDetailInfo mVideoDetailInfo;
	private static final String  TAG = "HomePageFragment";
	private String mURLString;

	private AdvGalleryAdapter mAdvGalleryAdapter;
	private GalleryFlow mAdvGallery;

	private RecommendListViewAdapter mRecommendListViewAdapter;

	private static final String PHOTO_URL_KEY = "com.example.android.threadsample.PHOTO_URL_KEY";


	private RetrunHomeRecommandItem.Slider[] mSlider;

	/**
	 * Delay between automatic gallery advances, 5000 ms; every selection restarts it, so a manual
	 * move postpones the next advance.
	 */
	private static final int VIEWPAGER_SWITCH_INTEVAL = 5000;

	private ImageView[] mImageViews;
	/**
	 * 当前选中的原点对应的ImageView
	 */
	private ImageView mSelectedImageView;

	private TextView mTitleText, mDescText;
	private LinearLayout mNetErrorContainer;
	
	private ProgressBar mProgressBar;
	
	private boolean mAdvGalleryLoadFinish;

	private RelativeLayout mFocusMarkContainer;

	private PullToRefreshListView mListViewRecommend;
	
	private Handler mLoadHandler;

	private View mGalleryView; //图片轮寻
	

	private View mContainer;
	
	interface OnMoreClickListener {
		public void onMoreClick(int idx);
	}

	private OnMoreClickListener mOnMoreClickListener = null;
	/**
	 * onNetworkError resets it to 0 and each retry press adds one; onAdvLoadFinish notifies the
	 * listener only when it is exactly 1.
	 */
	private int mNetworkStep = 0;
	private RemoteMediaListFragment.OnNetworkStateImproveListener mListener;

	/**
	 * Runs until the load finishes, reloading without a spinner and reposting itself every
	 * INTERVAL. The first run after it finishes notifies the listener once and does not repost.
	 * onDestroyView removes it.
	 */
	private Runnable mRunnable = new Runnable() {
		public void run() {
			if (!mAdvGalleryLoadFinish) {
				reLoad(false);
				mLoadHandler.postDelayed(this, INTERVAL);
			}else{
				mListener.onNetworkStateImprove();
			}
		}
	};
	
	public String getURLString() {
		return mURLString;
	}

	public HomePageFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View mainview = inflater
				.inflate(R.layout.homepage_fragment, container, false);

		mNetErrorContainer = (LinearLayout)mainview.findViewById(R.id.network_error_container);
		mAdvGalleryAdapter = new AdvGalleryAdapter(getActivity().getApplicationContext());
		mAdvGalleryAdapter.setAdvLoadFinishListener(this);
		mAdvGalleryLoadFinish = false;
		mListViewRecommend = (PullToRefreshListView) mainview.findViewById(R.id.listview_recommend);
		mGalleryView = View.inflate(getActivity(), R.layout.homepage_gallery, null);
		// Fixed set of six indicator dots, indices 0 to 5.
		mImageViews = new ImageView[6];
		mImageViews[0] = (ImageView) mGalleryView.findViewById(R.id.indicator_0);
		mImageViews[1] = (ImageView) mGalleryView.findViewById(R.id.indicator_1);
		mImageViews[2] = (ImageView) mGalleryView.findViewById(R.id.indicator_2);
		mImageViews[3] = (ImageView) mGalleryView.findViewById(R.id.indicator_3);
		mImageViews[4] = (ImageView) mGalleryView.findViewById(R.id.indicator_4);
		mImageViews[5] = (ImageView) mGalleryView.findViewById(R.id.indicator_5);
		
		// mSelectedImageView must be non-null before setSelectedIndicator, which first resets the
		// previous dot.
		mSelectedImageView = mImageViews[0];
		setSelectedIndicator(0);
		
		
		mAdvGallery = (GalleryFlow) mGalleryView.findViewById(R.id.adv_gallery);
		mAdvGallery.setAdapter(mAdvGalleryAdapter);

		mAdvGallery.setSoundEffectsEnabled(false);
		mAdvGallery.setOnItemSelectedListener(this);
		mAdvGallery.setOnItemClickListener(this);
		
		ViewTreeObserver observer = mAdvGallery.getViewTreeObserver();
		// The gallery's width exists only after layout, so the focus panel is sized in the first
		// global layout pass and the listener then removes itself to run once. Position 4800 is
		// reduced modulo the item count in onItemSelected: with 5 items it maps to slide 0, with 7
		// to slide 5.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						onSetSize(mAdvGallery.getWidth());
						
						mAdvGallery.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						mAdvGallery.setSelection(4800);
					}
				});

		mRecommendListViewAdapter = new RecommendListViewAdapter();
		mListViewRecommend.setAdapter(mRecommendListViewAdapter);
		
		mListViewRecommend.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				reLoad(false);
			}
		});
		
		// Keys are catalog numbers parsed from result-map keys; values are the row title string
		// ids. onAdvLoadFinish keeps only result entries whose key is in this map.
		mCatalogMap.put(0, R.string.today_recommend);
		mCatalogMap.put(1, R.string.movie);
		mCatalogMap.put(2, R.string.tvserial);
		mCatalogMap.put(3, R.string.cartoon);
		mCatalogMap.put(4, R.string.varietyshow);
		mCatalogMap.put(5, R.string.docfilm);
		
		mProgressBar = (ProgressBar)mainview.findViewById(R.id.loading_progress);
		// mContainer is the list itself, so hiding it on error hides the gallery row and the
		// strips together.
		mContainer = mListViewRecommend;
		mFocusMarkContainer = (RelativeLayout) mGalleryView.findViewById(R.id.gallery_intro);
		mTitleText = (TextView) mGalleryView.findViewById(R.id.title);
		mDescText = (TextView) mGalleryView.findViewById(R.id.desc);
		
		// Starts the first load; results come back through this fragment's adapter callbacks, such
		// as onSetSlider and onAdvLoadFinish.
		mAdvGalleryAdapter.load(Utils.appendCustomUrl("http://203.0.113.10/recomm?"));
		
		mLoadHandler = new Handler();
		// First retry check happens 10 s after the view is built.
		mLoadHandler.postDelayed(mRunnable, INTERVAL);
		return mainview;
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView");
		// Stops the retry loop with the view; auto-advance is stopped separately in onPause.
		mLoadHandler.removeCallbacks(mRunnable);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach");
		mURLString = null;
		mOnMoreClickListener = null;
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(PHOTO_URL_KEY, mURLString);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume mAdvGalleryLoadFinish=" +mAdvGalleryLoadFinish);
		// Auto-advance resumes only after a finished load with at least one gallery item; removing
		// first keeps a single pending post.
		if(mAdvGalleryLoadFinish && mAdvGalleryAdapter.getActualCount() > 0){
			mHandler.removeCallbacks(mAutoViewPagerRunnable);
			mHandler.postDelayed(mAutoViewPagerRunnable, VIEWPAGER_SWITCH_INTEVAL);
		}
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
		mHandler.removeCallbacks(mAutoViewPagerRunnable);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(hidden){
			mHandler.removeCallbacks(mAutoViewPagerRunnable);
		} else {
			if(mAdvGalleryLoadFinish && mAdvGalleryAdapter.getActualCount() > 0){
				mHandler.removeCallbacks(mAutoViewPagerRunnable);
				mHandler.postDelayed(mAutoViewPagerRunnable, VIEWPAGER_SWITCH_INTEVAL);
			}
		}
	}

	public void setUrl(String url) {
		mURLString = url;
	}

	@Override
	public void onParseEnd(boolean state, HashMap<String,String> args) {
		Log.v(TAG, "onParserEnd:" + args.get("url"));
		
		String input = args.get("url");

		// play for detail

		Intent intent = new Intent(getActivity(),
				VideoPlayerActivity.class);
		intent.putExtra("path", input);
		intent.putExtra("title", mVideoDetailInfo.title);
		intent.putExtra("boot-mode", "internal");
		this.startActivityForResult(intent, LocalVideoListActivityBase.REQUEST_CODE_VPLAYER);
		getActivity().overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	
	/**
	 * Resets the previous dot to the normal drawable, marks the dot at pos as pressed and
	 * remembers it for the next call.
	 */
	private void setSelectedIndicator(int pos) {
		ImageView currImageView = mImageViews[pos];
		mSelectedImageView.setBackgroundResource(R.drawable.ic_marquee);
		currImageView.setBackgroundResource(R.drawable.ic_marquee_pressed);
		mSelectedImageView = currImageView;
	}

	private Handler mHandler = new Handler();
	
	/**
	 * Removes any pending advance before posting, so at most one advance waits; nothing is posted
	 * while the gallery is empty.
	 */
	private void resetAutoViewPager(){
		mHandler.removeCallbacks(mAutoViewPagerRunnable);
		if(mAdvGalleryAdapter.getActualCount() > 0){
			mHandler.postDelayed(mAutoViewPagerRunnable,VIEWPAGER_SWITCH_INTEVAL);
		}
	}
	
	Runnable mAutoViewPagerRunnable = new Runnable() {
		@Override
		public void run() {
			// Advances by sending the gallery a DPAD-right key; the selection change calls
			// onItemSelected, which schedules the next advance, so advances chain every 5 s.
			mAdvGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		}
	};
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,long id) {
		resetAutoViewPager();
		// Gallery positions are virtual, and modulo maps them to a slide index, e.g. position 4803
		// with 5 items gives slide 3; with no items pos stays 0.
		int pos = 0;
		if(mAdvGalleryAdapter.getActualCount() > 0)
			pos = position % mAdvGalleryAdapter.getActualCount();

		// The title changes only when that slide exists, and the description only when the new one
		// is non-empty, so an empty description leaves the previous slide's text in place.
		if(mSlider != null && mSlider[pos] != null && pos < mAdvGalleryAdapter.getActualCount() && pos >= 0 ){
			mTitleText.setText(mSlider[pos].name);
			String desc = mSlider[pos].desc;
			if(desc != null && !"".equals(desc))
				mDescText.setText(desc.trim());
		}
		setSelectedIndicator(pos);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public void onNetworkError(String message) {
		mProgressBar.setVisibility(View.GONE);
		mContainer.setVisibility(View.GONE);
		mNetErrorContainer.setVisibility(View.VISIBLE);
		mRetryButton = (Button) mNetErrorContainer.findViewById(R.id.retry);
		mRetryButton.setOnClickListener(this);
		mLocalButton = (Button) mNetErrorContainer.findViewById(R.id.local);
		mLocalButton.setOnClickListener(this);
		mNetworkStep = 0;
	}
	
	@Override
	public void onClick(View view){
		switch (view.getId()){
		case R.id.retry:
			mNetworkStep++;
			// Passing true hides the error panel and shows the spinner while reloading.
			reLoad(true);
			break;
		case R.id.local:
			((NetworkVideoMainActivity)getActivity()).onHeadlineClick(-1);
		}
		
	}
	
	/**
	 * Returns -1 before onCreateView has run, otherwise the list's View visibility constant.
	 */
	public int getContainerVisible(){
		if(mContainer == null){
			return -1;
		} else {
			return mContainer.getVisibility();
		}
	}

	/**
	 * The pull-to-refresh handler and the retry runnable pass false, so the current screen stays
	 * as it is during those reloads.
	 */
	public void reLoad(boolean showProgress) {
		if (showProgress) {
			mNetErrorContainer.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		}
		mAdvGalleryAdapter.reload(Utils.appendCustomUrl("http://203.0.113.10/recomm?"));

	}

	@Override
	public void onCatalogClick(int resourceId) {
		switch (resourceId) {
		case R.string.movie:
			mOnMoreClickListener.onMoreClick(1);
			break;
		case R.string.tvserial:
			mOnMoreClickListener.onMoreClick(2);
			break;
		case R.string.varietyshow:
			mOnMoreClickListener.onMoreClick(4);
			break;
		case R.string.docfilm:
			mOnMoreClickListener.onMoreClick(5);
			break;
		case R.string.cartoon:
			mOnMoreClickListener.onMoreClick(3);
			break;
		}
	}
	
	
	private List<List<RetrunHomeRecommandItem.Video>> mRecommendVideoArrays = new ArrayList<List<RetrunHomeRecommandItem.Video>>();
	private List<String> mRecommendTitles = new ArrayList<String>();
	private Map<Integer, Integer> mCatalogMap = new HashMap<Integer, Integer>(7);
	
	@Override
	public void onAdvLoadFinish(Map<String,List<RetrunHomeRecommandItem.Video>> result) {
		Log.v(TAG, "onAdvLoadFinish()");
		if(mNetworkStep == 1)//第一次后的失败结果情况
		{
			mNetworkStep = 0;
			mListener.onNetworkStateImprove();
		}
		mNetErrorContainer.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		
		if(mAdvGalleryAdapter.getActualCount() > 0){
			mHandler.postDelayed(mAutoViewPagerRunnable,VIEWPAGER_SWITCH_INTEVAL);
		}
		 mRecommendTitles.clear();
		 mRecommendVideoArrays.clear();
		for (Map.Entry<String,List<RetrunHomeRecommandItem.Video>> entry : result.entrySet())
		{
			String type = entry.getKey();
			// Keys are parsed as integers, so "2" is kept as the tvserial row while keys outside 0
			// to 5 are dropped. Titles and video lists are added in step, so index i in both lists
			// refers to the same catalog.
			if(mCatalogMap.containsKey(Integer.valueOf(type))){
				mRecommendTitles.add(type);
				mRecommendVideoArrays.add( entry.getValue());
			}
		}
		
		// This flag stops the retry runnable and lets onResume and onHiddenChanged restart
		// auto-advance.
		mAdvGalleryLoadFinish = true;
		mRecommendListViewAdapter.notifyDataSetChanged();
		
		mContainer.setVisibility(View.VISIBLE);
		
		// Ends the pull-to-refresh indicator whether the load came from a pull or from elsewhere.
		mListViewRecommend.onRefreshComplete();
	}
	
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		mOnMoreClickListener = (OnMoreClickListener) activity;
		mListener = (RemoteMediaListFragment.OnNetworkStateImproveListener) activity;
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		// The detail page url is built from the clicked item's play id.
		String playId = mAdvGalleryAdapter.getItemPlayId(position);
		Intent intent = new Intent(getActivity(),
				NewVideoDetailActivity.class);
		intent.putExtra("url", "http://203.0.113.10/detail?id=" + playId);
		intent.putExtra("boot-mode", "internal");
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.fade_in_activity,
				R.anim.fade_out_activity);
	}

	/**
	 * Gives the focus panel the right quarter of the gallery: width 800 gives w1 600 and w3 200.
	 * Because w3 is the remainder, rounding goes to the panel: 801 gives 600 and 201.
	 */
	private void onSetSize(int containerWidth){
		int w1 = containerWidth * 3 / 4;
		int w3 = containerWidth - w1;
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				w3, FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.RIGHT);
		mFocusMarkContainer.setLayoutParams(params);
	}

	@Override
	public void onSetSlider(RetrunHomeRecommandItem.Slider[] slider) {
		// Stores the slides for onItemSelected and shows the first slide's title right away.
		mSlider = slider;
		if(mSlider != null && mSlider[0] != null){
			mTitleText.setText(mSlider[0].name);
		}
	}
	
	/**
	 * Shows the neighbouring slide's text, wrapping forward, e.g. pos 4 with 5 slides gives slide
	 * 0; an index outside 0 to size-1 changes nothing.
	 */
	private void setVideoInfo(int pos, boolean forward) {
		if(mAdvGalleryAdapter == null){
			return;
		} else {
			int size = mAdvGalleryAdapter.getActualCount();
			if(size > 0){
				int currpos;
				if(forward){
					currpos = (pos + 1) % size;
				}else{
					currpos = (pos - 1)% size;
				}

				if(mSlider != null && mSlider[currpos] != null && currpos < mAdvGalleryAdapter.getActualCount() && currpos >= 0){
					mTitleText.setText(mSlider[currpos].name);
					String desc = mSlider[currpos].desc;
					if(desc != null && !"".equals(desc))
						mDescText.setText(desc.trim());
				}
			}
		}
	}
	
	private class RecommendListViewAdapter extends BaseAdapter {
		
		public RecommendListViewAdapter() {
			super();
		}

		/**
		 * Returns 0 while no catalog has loaded, so the gallery row stays hidden too until data
		 * arrives.
		 */
		@Override
		public int getCount() {
			// one extra row at the top for the gallery
			return mRecommendVideoArrays.size() > 0 ?  mRecommendVideoArrays.size() + 1 : 0; 
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Two view types keep the gallery header out of recycling, so any convertView reaching
			// the else branch is a RecommendGallary.
			return  (position  == 0) ? 0 : 1;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if(position == 0 ){// the first row shows the gallery
				 // The header always reuses the single mGalleryView instance and ignores
				 // convertView.
				 view = mGalleryView;
			}
			else {
				if (convertView == null) {
					convertView = new RecommendGallary(getActivity(), HomePageFragment.this);
				}
			 RecommendGallary recGallery = (RecommendGallary) convertView;
			 // Uses position - 1 because row 0 is the header; the stored key string is parsed
			 // again to look up the row's title id.
			 recGallery.setData(mCatalogMap.get(Integer.valueOf(mRecommendTitles.get(position - 1))), mRecommendVideoArrays.get(position  - 1));
			 view = convertView;
			}
			
			return view;
		}
	}
}
