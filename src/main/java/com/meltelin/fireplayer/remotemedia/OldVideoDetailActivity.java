/*
 * Shows the details of one remote video whose address arrives in the launching intent's "url"
 * extra. onCreate sets up the views and asks a VideoDetailLoader to fetch that address, and the
 * loader answers through onLoadFinish. On failure onLoadFinish shows the network error panel; on
 * success it fills the text fields and poster image and builds a ViewPager of one or two pages.
 * Episode taps, through tagged views in onClick or the series grid's onItemClick, go to
 * playNetworkStream, which records the play through DataProviderService and opens
 * VideoPlayerActivity. Every play path reads mReturnVideoDetail, so playback depends on a
 * successful load having stored it.
 */
package com.meltelin.fireplayer.remotemedia;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.provider.DataProviderService;
import com.meltelin.fireplayer.remotemedia.returnitem.ReturnVideoDetail;
import com.meltelin.fireplayer.ui.VideoPlayerActivity;
import com.meltelin.fireplayer.util.Utils;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class OldVideoDetailActivity extends FragmentActivity implements VideoDetailLoader.onLoadFinishListener, View.OnClickListener, AdapterView.OnItemClickListener
{
	private static final String TAG = "VideoDetailActivity";

	/**
	 * Comes from the intent extra or from setUrl; loadDetail does nothing while it is null.
	 */
	private String			mURLString;
	
	// ViewPager 相关
	private List<View>		mViewPageList	= new ArrayList<View>();
	/**
	 * The adapter reads mViewPageList and mTitleList only when the pager calls it, so it can be
	 * built before mTitleList is initialised. Both lists must stay the same length and order,
	 * since one position indexes both.
	 */
	private PagerAdapter	mPagerAdapter	= createAdaptor();
	private List<String>	mTitleList		= new ArrayList<String>();
	private ViewPager		mViewPager;

	private ProgressBar		mLoadingProgressBar;

	private Context			mContext;
	/**
	 * Holds the one series button shown as selected, so the next tap can clear it.
	 */
	private View			mLastClickedSeriesButton;

	private TextView		mButtonPlay;

	private LinearLayout	mMainPage;

	private VideoDetailLoader			mVideoDetailLoader;	// 负责载入并解析视频详情
	/**
	 * Null until onLoadFinish gets a parsed result; playNetworkStream and SeriesGridAdapter
	 * dereference it.
	 */
	private ReturnVideoDetail	mReturnVideoDetail;
	// 网络故障页面相关
	private LinearLayout				mNetworkErrorContainer;
	/**
	 * Looked up from the error panel only when a load fails.
	 */
	private Button						mRetry;
	private Button						mLocal;

	private ImageLoader					imageLoader		= ImageLoader.getInstance();
	private ImageView					mPhotoView;
	private Drawable					mEmptyDrawable;
	/**
	 * Index of the last episode picked from the series grid.
	 */
	private int							mSetNum;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videodetail_activity);

		// ActionBar
		View actionbarCustomView = getLayoutInflater().inflate(R.layout.sw_actionbar_simple_title, null);
		getActionBar().setCustomView(actionbarCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

		// 返回
		View backBtn = actionbarCustomView.findViewById(R.id.activity_back);
		backBtn.setOnClickListener(this);
		// Title
		TextView title = (TextView) actionbarCustomView.findViewById(R.id.activity_title);
		title.setText("详情");

		mMainPage = (LinearLayout) findViewById(R.id.main_page);

		mNetworkErrorContainer = (LinearLayout) findViewById(R.id.network_error_container);
		mButtonPlay = (TextView) findViewById(R.id.button_play);
		mButtonPlay.setOnClickListener(this);
		mLoadingProgressBar = (ProgressBar) findViewById(R.id.loading_progress);

		Intent it = getIntent();
		if(it != null)
		{
			mURLString = it.getStringExtra("url");
		}
		// String.valueOf lets a missing extra be logged as "null".
		Log.v(TAG, String.valueOf(mURLString));
		mVideoDetailLoader = new VideoDetailLoader(mContext);
		mVideoDetailLoader.setLoadFinishListener(this);
		// With no URL no load starts here; setUrl followed by loadDetail or reLoad can start one
		// later.
		if(mURLString != null)
			loadDetail();
		mEmptyDrawable = getResources().getDrawable(R.drawable.empty_thumb_vertical);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
	}

	public void loadDetail()
	{
		Log.v(TAG, "loadDetail " + mURLString);
		if(mURLString != null)
		{
			// The address goes through Utils.appendCustomUrl first; the result comes back later
			// through onLoadFinish.
			mVideoDetailLoader.load(Utils.appendCustomUrl(mURLString));
		}
	}

	public String getURLString()
	{
		return mURLString;
	}

	/**
	 * Starts DataProviderService with action insertplayinfo, carrying the stream URL plus the
	 * video name and image read from mReturnVideoDetail, then opens the player with the path and
	 * boot-mode extras.
	 */
	void playNetworkStream(String soureURI, int setIdx)
	{
		Intent it = new Intent(this, VideoPlayerActivity.class);
		it.setAction("shenzhouPlay");
		Log.v(TAG, "url:" + soureURI);
		it.putExtra("path", soureURI);
		it.putExtra("boot-mode", "internal");
		Intent serviceIntent = new Intent(this, DataProviderService.class);
		serviceIntent.setAction("insertplayinfo");
		serviceIntent.putExtra("playurl", soureURI);
		serviceIntent.putExtra("videoname", mReturnVideoDetail.name);
		serviceIntent.putExtra("img_url", mReturnVideoDetail.img);
		startService(serviceIntent);
		startActivity(it);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.retry:
			reLoad();
			break;
		// These ids stop here, so their views never reach the default branch, which reads a tag as
		// an episode index.
		case R.id.local:
		case R.id.button_play:
		case R.id.button_download:
			break;

		case R.id.activity_back:
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		default:
			// Tagged views carry an Integer episode index: tag 2 marks that view selected,
			// unselects the previous one and plays videos[2].purl. The cast below means tagged
			// views must be TextViews.
			if(v.getTag() != null)
			{
				int idx = (Integer) v.getTag();
				// 有期节目
				if(mLastClickedSeriesButton != null)
					mLastClickedSeriesButton.setSelected(false);
				v.setSelected(true);
				mLastClickedSeriesButton = (TextView) v;
				// 点击播放
				playNetworkStream(mReturnVideoDetail.videos[idx].purl, idx);
			}
			break;
		}
	}

	public void setUrl(String zb_url)
	{
		mURLString = zb_url;
	}

	/**
	 * Appends each entry followed by a space, so {"A","B"} gives "A B ". A null or empty array
	 * gives the placeholder text instead.
	 */
	private String checkStringUnkown(String[] str)
	{
		if(str == null)
			return "不详";
		if(str.length == 0)
			return "不详";
		else
		{
			StringBuilder builder = new StringBuilder();
			for(String string : str)
			{
				builder.append(string + " ");
			}
			return builder.toString();
		}
	}

	/**
	 * A null or empty string falls back to the same placeholder as the array version.
	 */
	private String checkStringUnkown(String str)
	{

		if(str == null || str.length() == 0)
			return "不详";
		return str;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
		// When finishing, the listener is dropped so a late load result cannot call back into this
		// activity.
		if(isFinishing())
		{
			mVideoDetailLoader.setLoadFinishListener(null);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		// The system back key uses the app's own fade animations, while the action bar back button
		// uses the platform fades.
		overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
	}

	private PagerAdapter createAdaptor()
	{
		return new PagerAdapter()
		{

			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				// Each page object is its view, because instantiateItem returns the view, so
				// identity comparison is enough.
				return view == object;
			}

			@Override
			public int getCount()
			{
				return mViewPageList.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				// Only detaches the view; it stays in mViewPageList so the pager can add it again
				// later.
				container.removeView(mViewPageList.get(position));
			}

			@Override
			public int getItemPosition(Object object)
			{
				// The base implementation returns POSITION_UNCHANGED, so existing pages stay in
				// place when the data set changes.
				return super.getItemPosition(object);
			}

			@Override
			public CharSequence getPageTitle(int position)
			{
				return mTitleList.get(position);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				container.addView(mViewPageList.get(position));
				return mViewPageList.get(position);
			}
		};
	}

	public void reLoad()
	{
		// Puts the screen back into its loading state and hides the error panel before asking for
		// the data again.
		mMainPage.setVisibility(View.VISIBLE);
		mLoadingProgressBar.setVisibility(View.VISIBLE);
		mNetworkErrorContainer.setVisibility(View.GONE);
		loadDetail();
	}

	@Override
	// 数据载入完成, 0 表示网络失败
	public void onLoadFinish(int seturl_response)
	{
		// Only 0 counts as failure; any other value is treated as success.
		if(seturl_response == 0)
		{
			mMainPage.setVisibility(View.GONE);
			mLoadingProgressBar.setVisibility(View.GONE);
			mNetworkErrorContainer.setVisibility(View.VISIBLE);
			mRetry = (Button) mNetworkErrorContainer.findViewById(R.id.retry);
			mRetry.setOnClickListener(this);
			mLocal = (Button) mNetworkErrorContainer.findViewById(R.id.local);
			mLocal.setOnClickListener(this);
		}
		else
		{
			// If the loader has no parsed detail, nothing on screen changes and the spinner keeps
			// showing.
			mReturnVideoDetail = mVideoDetailLoader.getNetworkVideoDetailInfo();
			if(mReturnVideoDetail != null)
			{
				TextView videoTitle = (TextView) findViewById(R.id.video_title);
				videoTitle.setText(mReturnVideoDetail.name);
				TextView videoActor = (TextView) findViewById(R.id.videodetail_actor);
				// With acts {"A","B"} the line reads the actors label, a space, then "A B ".
				videoActor.setText(getResources().getString(R.string.actors) + " " + checkStringUnkown(mReturnVideoDetail.roles.acts));
				TextView videoDirector = (TextView) findViewById(R.id.videodetail_director);
				videoDirector.setText(getResources().getString(R.string.director) + " " + checkStringUnkown(mReturnVideoDetail.roles.dirs));
				TextView videoType = (TextView) findViewById(R.id.videodetail_type);
				videoType.setText(getResources().getString(R.string.catalog) + " " + checkStringUnkown(mReturnVideoDetail.type));
				TextView videoArea = (TextView) findViewById(R.id.videodetail_area);
				videoArea.setText(getResources().getString(R.string.area_text) + " " + checkStringUnkown(mReturnVideoDetail.area));
				TextView videoSource = (TextView) findViewById(R.id.videodetail_source);
				videoSource.setText(getResources().getString(R.string.source) + " " + checkStringUnkown(mReturnVideoDetail.vendor));
				mPhotoView = (ImageView) findViewById(R.id.videodetailimage);
				imageLoader.displayImage(mReturnVideoDetail.img, mPhotoView);

				LayoutInflater lf = LayoutInflater.from(this);

				// set list in first view here
				if(mReturnVideoDetail.cat != 1)
				{
					mViewPageList.add(lf.inflate(R.layout.remote_video_detail_viewpager_series, null));
					mTitleList.add("剧集列表");
				}

				mViewPageList.add(lf.inflate(R.layout.remote_video_detail_viewpager_intro, null));
				mTitleList.add("详情简介");
				// 设置Adapter
				mViewPager.setAdapter(mPagerAdapter);

				TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
				// 将其与ViewPager关联起来
				indicator.setViewPager(mViewPager);
				// This must use the same cat test as the page list above: the grid only exists inside
				// the series page, which the pager has not attached yet, so it is looked up there.
				if(mReturnVideoDetail.cat != 1)
				{
					GridView index_grid_view = (GridView) mViewPageList.get(0).findViewById(R.id.series_gridview);
					SeriesGridAdapter adapter = new SeriesGridAdapter(this);
					index_grid_view.setAdapter(adapter);
					index_grid_view.setOnItemClickListener(this);
				}

				// The intro page is always the last one: index 0 for category 1, index 1
				// otherwise.
				TextView videoIntro = (TextView) mViewPageList.get(mViewPageList.size() - 1).findViewById(R.id.videodetail_intro_text);
				videoIntro.setText("  " + mReturnVideoDetail.desc);

				// The spinner hides and the main page fades in only after every field and page has
				// been filled.
				mLoadingProgressBar.setVisibility(View.GONE);
				mMainPage.setVisibility(View.VISIBLE);
				mMainPage.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		mSetNum = position;
		// A grid position is used directly as the videos index, because the buttons are numbered
		// in array order.
		playNetworkStream(mReturnVideoDetail.videos[position].purl, position);
	}

	/**
	 * Shows one numbered button per entry of mReturnVideoDetail.videos; item and id are both just
	 * the position.
	 */
	private class SeriesGridAdapter extends BaseAdapter
	{
		private LayoutInflater	mLayoutInflater;

		public SeriesGridAdapter(Context context)
		{
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			// A null videos array gives an empty grid instead of an exception.
			return mReturnVideoDetail.videos == null ? 0 : mReturnVideoDetail.videos.length;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				// Recycled views are reused as they are; only the label text changes per position.
				convertView = mLayoutInflater.inflate(R.layout.serials_button, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.serials_button);
			// Labels start at 1, so position 0 shows "1".
			tv.setText(String.valueOf(position + 1));
			return convertView;
		}
	}

}
