/*
 * Runs the detail page for one network video with an inline player that can switch to full screen.
 * onCreate reads the page URL and any saved bookmark, then starts VideoDetailLoader. onLoadFinish
 * passes the detail to PlaylistController, builds the tabs and info text, and calls startPlay,
 * which sends the episode link to UriParseEngine. onUriParsed opens the resolved stream in the
 * controller, or falls back to the next source through autoChangeSource. Player callbacks move
 * mSmallScreenPlayState, which gates gestures and buttons, while mHandler runs the timed hide,
 * seek-time and network-speed loops, and collection state round-trips through a content provider
 * via QueryHandler.
 */
package com.meltelin.fireplayer.remotemedia.videodetail;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.mediamanager.PlaylistController;
import com.meltelin.fireplayer.remotemedia.DlnaPlayerActivity;
import com.meltelin.fireplayer.remotemedia.UriParseEngine;
import com.meltelin.fireplayer.remotemedia.VideoDetailLoader;
import com.meltelin.fireplayer.remotemedia.provider.DataProviderContract;
import com.meltelin.fireplayer.remotemedia.returnitem.IntentVideoInfo;
import com.meltelin.fireplayer.remotemedia.returnitem.ReturnVideoDetail;
import com.meltelin.fireplayer.share.ShareModule;
import com.meltelin.fireplayer.ui.AppConfig;
import com.meltelin.fireplayer.ui.PresentationProcess;
import com.meltelin.fireplayer.util.AsyncHttplLoader;
import com.meltelin.fireplayer.util.Utils;
import com.meltelin.fireplayer.videoplayerui.AbstractVideoView;
import com.meltelin.fireplayer.videoplayerui.BookmarkManage;
import com.meltelin.fireplayer.videoplayerui.VideoDetailGestureListener;
import com.meltelin.fireplayer.videoplayerui.VideoSurface;
import com.meltelin.fireplayer.videoplayerui.VideoViewSurface;
import com.meltelin.fireplayer.widget.MediaPlayerInterface;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TabPageIndicator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity itself receives loader, parser, player, seek bar and playlist events, and all of
 * them write the same fields. onUriParsed and onParseError post their work to the UI thread before
 * touching views or the playlist.
 */
public class NewVideoDetailActivity extends FragmentActivity implements  SeekBar.OnSeekBarChangeListener,
VideoDetailLoader.onLoadFinishListener, 
AbstractVideoView.OnPreparedListener ,AbstractVideoView.OnInfoListener ,
AbstractVideoView.OnBufferingUpdateListener, AbstractVideoView.OnCompletionListener,
AbstractVideoView.OnErrorListener,
AbstractVideoView.onControlPannelEvent,
UriParseEngine.onUriParsedListener , AdapterView.OnItemClickListener,
AbstractVideoView.PlayPauseListener, PresentationProcess.PresentationCallback,
PlaylistController.onPlaylistControllerEvent
{
	private final String TAG = "NewVideoDetailActivity";
	private VideoSurface mVideoView;
	private RelativeLayout mVideoDetailPlaybackLayout;
	private RelativeLayout mVideoDetailProgressLayout;
	private RelativeLayout mVideoDetailProgressBar;
	private View DetailVideoViewLayout;
	private RelativeLayout mVideoDetailPlaybackControlLayout;
	private LinearLayout mVideoDetailTabLayout;
	private RelativeLayout mVideoDetailInfoLayout;
	private RelativeLayout mRightPart;
	private TextView mVideoDetailMiddleLine;
	private LinearLayout mBackupBtn;
	private ImageView mPauseBtn;
	private ImageView mShareBtn;
	private ImageView mCollectButton;
	private ImageView mExpandBtn;
	private View mVideoContainer;

	private SeekBar mSeekBar;
	private TextView mCurTimeTv;
	private TextView mTotalTimeTv;
	private TextView mVideoNameTitleText;
	private TextView mVideoName;
	private TextView mSourceSelectBtn;
	private LinearLayout mVideoInfoLayout;

	private LinearLayout mVideoDetailScrollviewContainer;
	private RelativeLayout mVideoInfoDetailFunctionLayout;
	private RelativeLayout mVideoDetailTitleLayout;
	private TextView mLoadingInfo;

	/**
	 * Width comes from the display metrics in onCreate. The small-screen size is captured lazily
	 * in setVideoScreen, once the layout has been measured, and mInitSmallScreenHeigth makes that
	 * capture happen a single time.
	 */
	private int mFullScreenWidth;
	private int mSmallScreenWidth;
	private int mSmallScreenHeigth;
	private boolean mInitSmallScreenHeigth = false;
	/**
	 * Mirrors the last isShow passed to showLoadingProgressBar. The volume, brightness and seek
	 * overlays use it to hide the centre spinner while they show and to bring it back afterwards.
	 */
	private boolean isLoadingState = false;

	private final int MSG_HIDE_UI = 0;
	/**
	 * Once started, MSG_UPDATE_SEEK_TIME reposts itself every 1000 ms until onPause clears the
	 * queue or a pause click removes it.
	 */
	private final int MSG_UPDATE_SEEK_TIME = 1;

	/**
	 * MSG_START_NETWORK_SPEED takes a fresh byte-counter baseline. MSG_UPDATE_NETWORK_SPEED then
	 * repeats every second while the loading spinner is shown.
	 */
	private final int MSG_START_NETWORK_SPEED = 2;
	private final  int MSG_UPDATE_NETWORK_SPEED = 3;
	private final int MSG_HIDE_VOL_BRI_BAR = 4;

	/**
	 * Counter value from the previous speed sample, used as the base of the next delta.
	 */
	private long mLastRecvBytes;
	/**
	 * Delay before the control bar hides itself, re-armed by resetHideTimeOut. The next value is
	 * the delay before the volume and brightness overlay disappears.
	 */
	private int HIDE_TIME_OUT = 6000;
	private int HIDE_VOL_BRI_BAR_TIMEOUT = 2000;
	/**
	 * Position to resume at, taken from a bookmark, a DLNA result or the current position during a
	 * source switch. onUriParsed hands it to the controller and then zeroes it, so each value is
	 * applied once.
	 */
	private int mSeekWhenPrepared = 0;

	private Dialog mSourceChooseDialog = null;
	private TabPagerAdapter mPagerAdapter;
	public final int REQUEST_CODE_VDETAIL = 101;
	/**
	 * Stays true until the first error report is sent, so onError reports at most once per
	 * activity instance.
	 */
	boolean mReportErrorOnly = true;

	/**
	 * True while the player sits inside the page and false in full screen. Overlay updates in the
	 * player callbacks only happen while it is true.
	 */
	private boolean mSmallScreen = true;

	private Resources mResources;
	private ProgressBar mRightPartLoadingLayout;
	private ProgressBar mVideoInfoLoadingLayout;
	/**
	 * Passed as the timeout argument of parseUri. Its unit is whatever UriParseEngine expects.
	 */
	private int UriPareTimeout = 10;
	/**
	 * Drawable array of known source sites. getSourceListView reloads and recycles it, and
	 * toChangeSourceIndex and the source list rows read icons from it by
	 * SourceSiteInfo.mImageIndex.
	 */
	private TypedArray images = null;

	private VideoDetailLoader mVideoDetailLoader;
	private String mUrl;
	private PlaylistController mPlaylistController;
	private IntentVideoInfo mIntentVideoInfo;
	private UriParseEngine mUriParseEngine;
	private ReturnVideoDetail mReturnVideoDetail;
	private PresentationProcess mPresentationProcess;
	private AbstractVideoView mVideoController;
	/**
	 * True while the user drags the seek bar, so the one-second refresh does not move the thumb
	 * under the finger.
	 */
	private boolean mDragging;
	/**
	 * Set in onPause. onLoadFinish, startPlay and onUriParsed drop their work while it is true,
	 * and onResume restarts playback itself.
	 */
	private boolean mActivityPaused;
	/**
	 * First positive duration seen by updateSeekBar. It is written into every bookmark saved on
	 * release.
	 */
	private long mDuration;

	private ShareModule mShareModule;
	/**
	 * The surface view's parent and grandparent are resized together with the surface in
	 * scaleVideoViewSize.
	 */
	private ViewGroup mVideoViewGradParent;
	private ViewGroup mVideoViewParent;
	private String mTitleName;
	private String mVendorName;
	private String mShareVideoThumbTitle;
	private String mShareVideoThumbUrl;
	private GestureDetector mGestureDetector;
	/**
	 * Taken from the incoming IntentVideoInfo. It must be set before initView, because initView
	 * uses it to choose the decoder argument of the controller, and onCreate also uses it to show
	 * the decoder-change layout.
	 */
	private boolean isTemporaryDecoder;
	/**
	 * Whether the current video has a row in the collection table. The query, insert and delete
	 * callbacks keep it current, and screen switches copy it to the page button or to the
	 * full-screen panel.
	 */
	private boolean mIsCollect;
	private DisplayMetrics mMetric;
	private int mSeekSecondStep;
	private View mSeeStepContainer;
	private View mProgressContainerVolume;
	private ImageView mSeekStepTypeView;
	private ImageView mProgressTypeView;
	private TextView mSeekStepTarget;
	private TextView mSeekStepTotal;
	private ImageView mProgressLevelView;
	/**
	 * Created lazily by collect or isCollectInDb. unCollect and reInsertCollect use it directly,
	 * which works because both run only after a query has already completed.
	 */
	private QueryHandler mQueryHandler;
	/**
	 * Receives the results of the asynchronous collection queries and writes. A launch from the
	 * collection list (boot-from equal to "collect") turns the found row into a rewrite and
	 * silences the toasts, because those writes are not user actions.
	 */
	private QueryHandler.AsyncQueryCompleteListener mCompleteListener = new QueryHandler.AsyncQueryCompleteListener() {
		@Override
		public void onQueryComplete(Cursor cursor) {
			// The collect button ignores clicks until this first query answer arrives.
			mLoadFinish = true;
			if(cursor != null && cursor.getCount() > 0){
				if(!mCollectButton.isSelected())
					mCollectButton.setSelected(true);
				boolean mNeedInsert = (mBootFrom != null 
						&& mBootFrom.equals("collect")) ? true : false;
				// The cursor came from the wider projection in isCollectInDb, which is the only
				// one that holds the columns reInsertCollect reads.
				if(mNeedInsert)
					reInsertCollect(cursor);
				cursor.close();
				mIsCollect = true;
			}else if(cursor != null){
				cursor.close();
			}
		}
		@Override
		public void onInsertComplete(Uri uri) {
			boolean mNeedInsert = (mBootFrom != null 
					&& mBootFrom.equals("collect")) ? true : false;
			// mIsCollect becomes true even when the insert returned a null uri. Only the toast
			// depends on the uri.
			mIsCollect = true;
			if(uri != null && !mNeedInsert)
				Toast.makeText(NewVideoDetailActivity.this, R.string.collect_succ, Toast.LENGTH_SHORT).show();
		}
		@Override
		public void onDeleteComplete(int result) {
			boolean mNeedInsert = (mBootFrom != null 
					&& mBootFrom.equals("collect")) ? true : false;
			mIsCollect = false;
			// result is the number of deleted rows. The toast appears only when at least one row
			// went away and the delete was user-driven.
			if(result > 0 && !mNeedInsert){
				Toast.makeText(NewVideoDetailActivity.this, R.string.cancel_collect, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Samples the counter from Utils.getNetworkSpeed and treats the change since the previous
	 * sample as bytes per second, because samples are about 1000 ms apart. Integer math keeps one
	 * decimal place: a delta of 153600 gives 153600*10/1024 = 1500, divided by 10 that is 150.0
	 * KB/s, and a delta of 1000 gives 9, that is 0.9. The method queues the next sample before
	 * updating the text.
	 */
	private void updateNetworkSpeed() {
		long currBytes =  Utils.getNetworkSpeed();
		long bytesPerSecond = ((currBytes - mLastRecvBytes) * 10)/1024 ;
		double s = bytesPerSecond;
		s = s/10;
		mLastRecvBytes = currBytes;
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_NETWORK_SPEED), 1000);
		String willPlayStr = mResources.getString(R.string.willplay);
		StringBuilder sb = new StringBuilder();
		sb.append(willPlayStr).append(s).append("KB/s");
		String info=sb.toString();
		mLoadingInfo.setText(info);
	}

	/**
	 * Every timed UI task runs through this handler. onPause clears all of its messages at once,
	 * which stops every loop.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_HIDE_UI:
				hideControlBar();
				break;

			case MSG_UPDATE_SEEK_TIME:
				updateSeekTime();
				sendMessageDelayed(obtainMessage(MSG_UPDATE_SEEK_TIME), 1000);
				break;
			case MSG_START_NETWORK_SPEED:
				mLastRecvBytes = Utils.getNetworkSpeed();
				// Removing any pending update first keeps a second loop from starting when the
				// spinner is shown again while a loop is still running.
				mHandler.removeMessages(MSG_UPDATE_NETWORK_SPEED);
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_NETWORK_SPEED), 1000);
				break;
			case MSG_UPDATE_NETWORK_SPEED:
				updateNetworkSpeed();
				break;
			case MSG_HIDE_VOL_BRI_BAR:
				mProgressContainerVolume.setVisibility(View.GONE);
				// The volume and brightness overlay hides the loading spinner while it is up, so
				// the spinner is restored here if loading is still in progress.
				if(isLoadingState){
					mVideoDetailProgressBar.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Seventeen icons for levels 0 to 16. getProgressDrawable indexes this array directly with the
	 * level reported by the control panel.
	 */
	final int[] ProgressDrawables = new int[]{
		    R.drawable.ic_volume_level_0,
			R.drawable.ic_volume_level_1,
			R.drawable.ic_volume_level_2,
			R.drawable.ic_volume_level_3,
			R.drawable.ic_volume_level_4,
			R.drawable.ic_volume_level_5,
			R.drawable.ic_volume_level_6,
			R.drawable.ic_volume_level_7,
			R.drawable.ic_volume_level_8,
			R.drawable.ic_volume_level_9,
			R.drawable.ic_volume_level_10,
			R.drawable.ic_volume_level_11,
			R.drawable.ic_volume_level_12,
			R.drawable.ic_volume_level_13,
			R.drawable.ic_volume_level_14,
			R.drawable.ic_volume_level_15,
			R.drawable.ic_volume_level_16};
	
	/**
	 * Sets the same starting values that the field initializers already hold.
	 */
	public NewVideoDetailActivity(){
		mReportErrorOnly = true;
		mSeekWhenPrepared = 0;
		mInitSmallScreenHeigth = false;
		isLoadingState = false;
		mSourceChooseDialog = null;
	
		mSmallScreen = true;
		UriPareTimeout = 10;
		images = null;
		mSiteArrayList = null;

	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The bookmark manager must exist before the intent is read, because the bookmark is
		// looked up by the page URL.
		mBookmarkManage = new BookmarkManage(this);
		mBookmarkManage.setBookmarkType(BookmarkManage.BOOKMARK_TYPE_NETWORK_VIDEO);
		// The no-title feature and the full-screen flag are set before setContentView, which is
		// when the framework requires window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video_detail_activity);
		Intent it = getIntent();
		if(it != null) {
			mBootFrom = it.getStringExtra("boot-from");
			mIntentVideoInfo = (IntentVideoInfo) it.getSerializableExtra("IntentVideoInfo");
			// The decoder restart in onChangeDecoderRestart passes a whole IntentVideoInfo whose
			// videoUrl holds the page URL. Normal launches pass only a "url" extra.
			if(mIntentVideoInfo  != null){
				mUrl  = mIntentVideoInfo.videoUrl;
				isTemporaryDecoder = mIntentVideoInfo.isTemporaryDecoder;
			}else{
				mUrl = it.getStringExtra("url");
			}
			Log.d(TAG, "mUrl : "+mUrl );
			// The bookmark saved for this page URL supplies the series, the resume position and
			// the source name.
			mBookmark = mBookmarkManage.getBookmark(mUrl);
			if(mBookmark != null){
				mPlayedSeriesIndex = mBookmark.mSeriesIndex;
				mSeekWhenPrepared = mBookmark.mCurrentTime;
				mSource = mBookmark.mSourceName;
			}
			// The object read from the intent is replaced with an empty one, which startPlay later
			// fills for the current episode.
			mIntentVideoInfo = new IntentVideoInfo();
		}
		mVideoDetailLoader = new VideoDetailLoader(null);
		mVideoDetailLoader.setLoadFinishListener(this);
		if(mUrl != null){
			mVideoDetailLoader.load(Utils.appendCustomUrl(mUrl));
		}

		// initView creates mVideoController, so all listener registrations below must come after
		// it.
		initView();

		mPlaylistController = new PlaylistController(this);
		mPlaylistController.setOnPlaylistControllerEventListenner(this);
		mPlaylistController.setBookmark(mBookmark);
		
		mVideoController.setOnPreparedListener(this);
		mVideoController.setOnInfoListener(this);
		mVideoController.setOnControlPannelEventListenner(this);
		mVideoController.setOnBufferingUpdateListener(this);
		mVideoController.setOnCompletionListener(this);
		mVideoController.setOnErrorListener(this);
		mVideoController.setPlayPauseListener(this);
		// GestureDetector has no callback for a finger lifting, so ACTION_UP is forwarded to the
		// listener's onUp by hand in the touch handler below.
		gestureListener = new VideoDetailGestureListener(mVideoController, this);
		mGestureDetector = new GestureDetector(this, gestureListener);
		DetailVideoViewLayout.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				boolean result = true;
				// gestures are ignored until playback is prepared
				if( mSmallScreenPlayState < AbstractVideoView.STATE_PREPARED)
					return true;
				result = mGestureDetector.onTouchEvent(event);
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if(gestureListener != null)
						gestureListener.onUp(event);
					break;
				}
				return result;
			}
		});
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mVideoDetailPlaybackLayout.getLayoutParams();
		mResources = getResources();
		DisplayMetrics displayMetrics = mResources.getDisplayMetrics();
		mFullScreenWidth = displayMetrics.widthPixels;
		// The playback area gets a 16:9 height derived from the screen height, dividing first: 720
		// pixels gives 720/16 = 45, times 9 = 405.
		layoutParams.height = displayMetrics.heightPixels / 16 * 9;
		mVideoDetailPlaybackLayout.setLayoutParams(layoutParams);

		mExpandBtn=(ImageView) findViewById(R.id.video_detail_playcontrol_fullscreen);
		mExpandBtn.setOnClickListener(mToFullscreenListener);
		mVideoDetailTitleLayout = (RelativeLayout) findViewById(R.id.video_detail_title_layout);
		mSeekBar = (SeekBar) findViewById(R.id.video_detail_seekbar);
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekBar.setMax(SEEKBAR_MAX);
		mCurTimeTv = (TextView) findViewById(R.id.video_detail_play_current_time);
		mTotalTimeTv = (TextView) findViewById(R.id.video_detail_play_total_time);
		// A relaunch after a decoder change shows the decoder-change container. Its extra info
		// line appears only when the app is configured for software decoding.
		if (isTemporaryDecoder) {
			if (AppConfig.getInstance(getApplicationContext())
					.useSoftwareDecoder()) {
				findViewById(R.id.decoder_change_info).setVisibility(
						View.VISIBLE);
			}
			mDecoderChangeLayout.setVisibility(View.VISIBLE);
		}
		// Until onPrepared, the area shows the loading overlay with logo and black background, and
		// both time labels read zero.
		showLoadingProgressBar(true,true,true);
		resetProgressTime();
		mShareModule = new ShareModule(this);
		mPresentationProcess = new PresentationProcess(this);
		mPresentationProcess.setPresentationEventListener(this);
		// Navigation-bar hiding stays off in the small view. setVideoScreen turns it on when going
		// full screen.
		mVideoController.setNavigationBarGoneEnable(false);
		// The screen density is used to turn gesture distance into seek steps in
		// changeSeekProgress.
		mMetric = getApplicationContext().getResources().getDisplayMetrics();
	}

	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
		Log.v(TAG, "dbg ---------------- onPause");
		// Set before the controller pauses, so parse or load results that arrive later are
		// ignored.
		mActivityPaused = true;
		mVideoController.onPause();
		// Clears every pending message, which stops the seek-time, network-speed and hide loops
		// together. onResume restarts only the seek-time loop.
		mHandler.removeCallbacksAndMessages(null);
	}

	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
		mActivityPaused = false;
		mVideoController.onResume();
		Log.v(TAG, "dbg ---------------- onResume: isSurfaceAvailable=" + mVideoController.isSurfaceAvailable());
		// If the surface survived, playback simply continues. Otherwise the player is reset and
		// the episode is parsed again, but only once the detail has loaded; before that,
		// onLoadFinish starts playback.
		if( mVideoController.isSurfaceAvailable() ) {
			mVideoController.play();
		}
		else {	
			Log.v(TAG, "dbg ---------------- need parser");
			if(mReturnVideoDetail != null) {
				mVideoController.reset();
				mBookmark = mBookmarkManage.getBookmark(mUrl);
				// After DLNA, mSeekWhenPrepared already holds the DLNA position, so the bookmark
				// must not overwrite it; the flag is consumed here. With no bookmark, the old
				// value is kept.
				if(mReturnFromDlna || mBookmark == null){
					mReturnFromDlna  = false;
				}else{
					mSeekWhenPrepared = mBookmark.mCurrentTime;
				}
				startPlay(mPlaylistController.getPlayUrl());
			}
		}
		// Restarts the seek-time loop that onPause removed.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_SEEK_TIME), 1000);
	}

	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.v(TAG, "dbg ---------------- onActivityResult: int1=" + requestCode+" int2=" + resultCode);  
		super.onActivityResult(requestCode, resultCode, intent);
		// returned from DLNA playback with the last position
		if(resultCode == DlnaPlayerActivity.DLNA_RESULT){
			int pos = intent.getIntExtra("pos",0);
			Log.v(TAG, "dlna ret pos " + pos);
			mSeekWhenPrepared = pos;
			mReturnFromDlna = true;
		}else{
			mShareModule.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	public void showControlBar() {
		mVideoDetailPlaybackControlLayout.setVisibility(View.VISIBLE);

	}

	public void hideControlBar() {
		mVideoDetailPlaybackControlLayout.setVisibility(View.GONE);
	}

	/**
	 * Does nothing before the player is prepared. Showing the bar also re-arms its hide timer.
	 */
	public void toogleControlBar(){
		if( mSmallScreenPlayState >= AbstractVideoView.STATE_PREPARED ){
			if(mVideoDetailPlaybackControlLayout.getVisibility() == View.VISIBLE) {
				hideControlBar();
			}
			else {
				showControlBar();
				resetHideTimeOut();
			}
		}
	}

	private View.OnClickListener mVideoOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			toogleControlBar();
		}

	};

	private void startOtherActivity(Intent intent) {
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}

	/**
	 * Used by the pause button when the player is idle. It re-parses the current episode link
	 * behind the loading overlay and does nothing if there is no play URL.
	 */
	private void rePlayCurrentVideo(){
		if(mPlaylistController.getPlayUrl() != null){
			mHandler.sendMessage(mHandler.obtainMessage(MSG_HIDE_UI));
			showLoadingProgressBar(true,true,true);
			startPlay(mPlaylistController.getPlayUrl());
		}
	}
	
	public boolean isCollect(){
		return mIsCollect;
	}

	/**
	 * Copies the first row read through the wider projection and writes it back. With upsort 1 the
	 * flag is only cleared in place; otherwise the row is deleted and inserted again with the same
	 * values. Both paths match rows by vid.
	 */
	private void reInsertCollect(Cursor cursor) {
		cursor.moveToFirst();
		String name = cursor.getString(cursor.getColumnIndex("videoname"));
		String vid =cursor.getString(cursor.getColumnIndex("vid"));
		String img_url = cursor.getString(cursor.getColumnIndex("img_url"));
		String seri_index = cursor.getString(cursor.getColumnIndex("seri_index"));
		int videocat = cursor.getInt(cursor.getColumnIndex("video_cat"));
		String scov = cursor.getString(cursor.getColumnIndex("scov"));
		int finupdate = cursor.getInt(cursor.getColumnIndex("finupdate"));
		int upsort = cursor.getInt(cursor.getColumnIndex("upsort"));

		ContentValues values = new ContentValues();
		values.put("videoname", name);
		values.put("vid", vid);
		values.put("img_url", img_url);
		values.put("seri_index", seri_index);
		values.put("video_cat", videocat);
		values.put("scov", scov);
		values.put("finupdate", finupdate);

		if(upsort == 1){
			upsort = 0;
			String where = "vid = ?";
			ContentValues val = new ContentValues();
			val.put("upsort", upsort);
			mQueryHandler.startUpdate(0, null, DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, val, where, new String[]{String.valueOf(vid)});
		}else{
			values.put("upsort", upsort);
			String where = "vid = ?"; 
			mQueryHandler.startDelete(0, null, DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, where, new String[]{String.valueOf(vid)});
			mQueryHandler.startInsert(0, null, DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, values);
		}
	}

	public void unCollect(){
		// Deletes every collection row for the loaded video's id. The callback then clears
		// mIsCollect and shows the toast.
		String where = "vid=?";
		mQueryHandler.startDelete(0, null, DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, where, new String[]{String.valueOf(mReturnVideoDetail.id)});
	}

	/**
	 * Builds a collection row from the loaded detail. seri_index stores the playlist's current
	 * video name, and upsort always starts at 0.
	 */
	public void collect(){
		if(mQueryHandler == null)
			mQueryHandler = new QueryHandler(getContentResolver(), mCompleteListener);
		ContentValues initialValues = new ContentValues();
		initialValues.put("videoname", mReturnVideoDetail.name);
		initialValues.put("vid",mReturnVideoDetail.id);
		initialValues.put("img_url", mReturnVideoDetail.img);
		initialValues.put("seri_index", mPlaylistController.getVideoName());
		initialValues.put("video_cat", mReturnVideoDetail.cat);
		if(mReturnVideoDetail.scov != null)
			initialValues.put("scov", mReturnVideoDetail.scov.trim());

		// finupdate is 1 when the category is 1 or the scov text contains the marker character,
		// and 0 otherwise.
		if(mReturnVideoDetail.cat == 1
				|| (mReturnVideoDetail.scov != null && mReturnVideoDetail.scov.contains("全")))
			initialValues.put("finupdate", 1);
		else
			initialValues.put("finupdate", 0);
		initialValues.put("upsort", 0);

		mQueryHandler.startInsert(0, null,DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, initialValues);
	}

	/**
	 * Zeroes both time labels and both seek bar progress values. Each view is checked for null, so
	 * it can run before initView or after a failed lookup.
	 */
	private void resetProgressTime(){
		if(mTotalTimeTv != null){
			mTotalTimeTv.setText(Utils.stringForTime(0));
		}
		if(mCurTimeTv != null){
			mCurTimeTv.setText(Utils.stringForTime(0));
		}
		if(mSeekBar != null){
			mSeekBar.setProgress(0);
			mSeekBar.setSecondaryProgress(0);
		}
	}

	@Override
	public void toChangeSourceIndex(int i){
		// Returning to STATE_CREATING blocks gestures and controls until the new source is prepared. The
		// current position is kept so the new source resumes at the same point.
		mSmallScreenPlayState = AbstractVideoView.STATE_CREATING;
		// When setSeriesIndex triggered this switch, mSeriesChanging is true, and
		// toChangeSeriesIndex owns both the position and the parse.
		closeDialog();
		if(mPlaylistController.openPlaylist(i)){
			mVideoNameTitleText.setText(mPlaylistController.getVideoName());
			if(!mSeriesChanging)
				mSeekWhenPrepared = mVideoController.getCurrentPosition();
			resetProgressTime();
			if(mSmallScreen){
				mLoadingInfo.setText(R.string.loading);
				showLoadingProgressBar(true,true,true);
			}
			// The old player is released before a new parse starts. Its release callback saves the
			// bookmark through onVideoViewRelease. A switch asked for by setSeriesIndex leaves the
			// parse to toChangeSeriesIndex, which plays the new episode from its start.
			mVideoController.release();
			if(!mSeriesChanging)
				startPlay(mPlaylistController.getPlayUrl());
			mHandler.sendMessage(mHandler.obtainMessage(MSG_HIDE_UI));
			mPagerAdapter.notifiySeriesAdapterChange(mPlaylistController.getSelectSourceIndex(), mPlaylistController.getSeriesIndex());
			// getSourceListView rebuilds the site list and reloads the icon array that the lookup
			// below reads. The list position equals the source index i.
			if(mSiteArrayList == null)
				getSourceListView();
			if(mSiteArrayList.size() >= i){
				SourceSiteInfo info = mSiteArrayList.get(i);
				Drawable drawable;
				// An mImageIndex of -1 marks a site missing from the known list, which gets the
				// default icon.
				if(-1 != info.mImageIndex)
					drawable = images.getDrawable(info.mImageIndex);
				else
					drawable = mResources.getDrawable(R.drawable.site_default);
				// setCompoundDrawables draws nothing without bounds, so each drawable is sized to
				// its minimum size first.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				Drawable mSourceSelectIndicator = mResources.getDrawable(R.drawable.source_select_indicator);
				mSourceSelectIndicator.setBounds(0, 0, mSourceSelectIndicator.getMinimumWidth(), mSourceSelectIndicator.getMinimumHeight());
				mSourceSelectBtn.setCompoundDrawables(drawable, null, mSourceSelectIndicator, null);
				mSourceSelectBtn.setText(info.mName);
				mVideoController.setSourceName(info.mName);
			}
		}
	}

	private boolean mDisableNextSeriesBtn;
	private boolean mSeriesChanging;
	@Override
	public void toChangeSeriesIndex(int position){	
		// The flag stays raised only during setSeriesIndex, so a source change it triggers neither
		// keeps the old position nor starts its own parse.
		mSeriesChanging = true;
		boolean changed = mPlaylistController.setSeriesIndex(position);
		mSeriesChanging = false;
		if(changed){
			mSmallScreenPlayState = AbstractVideoView.STATE_CREATING;
			mVideoController.release();
			mTitleName = mPlaylistController.getVideoName();
			mVideoNameTitleText.setText(mTitleName);
			// For video types 2 and 3, the end of the series is judged against the up-to-date site
			// index; for other types it is judged against the selected source.
			if( mPlaylistController.getVideoType() == 2 || mPlaylistController.getVideoType() == 3)
				mDisableNextSeriesBtn = mPlaylistController.isUpToDateSiteIndexEnd();
			else
				mDisableNextSeriesBtn = mPlaylistController.isSelectSourceIndexEnd();
			mVideoController.setNextSeriesBtnEnable(!mDisableNextSeriesBtn);
			resetProgressTime();
			if(mSmallScreen){
				mLoadingInfo.setText(R.string.loading);
				showLoadingProgressBar(true,true,true);
				hideControlBar();
			}
			mPagerAdapter.notifiySeriesAdapterChange(mPlaylistController.getSelectSourceIndex(), mPlaylistController.getSeriesIndex());
			startPlay(mPlaylistController.getPlayUrl());
		}
	}

	/**
	 * Full screen is refused until playback is prepared. The loading layout is hidden first so it
	 * does not cover the enlarged video.
	 */
	private View.OnClickListener mToFullscreenListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v){
			if(mSmallScreenPlayState >= AbstractVideoView.STATE_PREPARED){
				setProgressLoadingVisibility(View.GONE);
				toggleVideoScreen();
			}
		}
	};
	
	/**
	 * Holds the "boot-from" extra. The value "collect" marks a launch from the collection list and
	 * changes how the collection callbacks behave.
	 */
	private String mBootFrom = null;

	/**
	 * Looks up every view and creates the URI parser and the video controller, so it must run
	 * before anything that registers listeners on them.
	 */
	private void initView() {
		mDecoderChangeLayout = (FrameLayout) findViewById(R.id.decoder_change_container);
		DetailVideoViewLayout = findViewById(R.id.video_detail_video_view_layout);
		mVideoView = (VideoSurface)findViewById(R.id.video_surface_view);
		mVideoViewParent = (ViewGroup) mVideoView.getParent();
		mVideoViewGradParent = (ViewGroup) mVideoViewParent.getParent();
		mVideoDetailPlaybackLayout = (RelativeLayout) findViewById(R.id.video_detail_playback_layout);
		mVideoDetailPlaybackLayout.setOnClickListener(mVideoOnClickListener);
		
		mSeeStepContainer = findViewById(R.id.seek_status_container);
		mProgressContainerVolume = findViewById(R.id.progress_container_volume);

		mSeekStepTypeView = (ImageView) findViewById(R.id.seek_step_progress_type);
		mSeekStepTarget = (TextView) findViewById(R.id.seek_step_target_time);
		mSeekStepTotal = (TextView) findViewById(R.id.seek_step_total_time);
		mProgressLevelView =  (ImageView) findViewById(R.id.progress_level);
		mProgressTypeView = (ImageView) findViewById(R.id.progress_type);
		
		mVideoDetailProgressLayout = (RelativeLayout) findViewById(R.id.video_detail_progress_layout);
		mVideoDetailProgressBar = (RelativeLayout)findViewById(R.id.video_detail_loading_center);
		mVideoDetailPlaybackControlLayout = (RelativeLayout) findViewById(R.id.video_detail_playback_control_layout);
		mVideoDetailTabLayout = (LinearLayout) findViewById(R.id.video_detail_tab_layout);
		mVideoDetailInfoLayout = (RelativeLayout) findViewById(R.id.video_detail_info_layout);
		mRightPart = (RelativeLayout) findViewById(R.id.right_part);
		mVideoDetailMiddleLine = (TextView) findViewById(R.id.video_detail_middle_line);
		mVideoInfoLayout = (LinearLayout) findViewById(R.id.video_info_layout);
		mVideoContainer = findViewById(R.id.video_container);

		View rootView = findViewById(R.id.video_detail_root);
		mUriParseEngine = new UriParseEngine(this);
		mUriParseEngine.setOnUriParsedListener(this);

		// The controller starts with a fixed path extra. The real stream arrives later through
		// setVideoInfo and openSource in onUriParsed.
		Intent intent = new Intent();
		intent.putExtra("path", "http://async");
		// The last argument is the negation of the software-decoder setting. After a decoder
		// restart (isTemporaryDecoder) it is forced to false.
		if(!isTemporaryDecoder){
			mVideoController = new VideoViewSurface(this, rootView,-1,intent,AbstractVideoView.WINDOW_EXT_VIDEOVIEW,!AppConfig.getInstance(getApplicationContext()).useSoftwareDecoder() );
		}else{
			mVideoController = new VideoViewSurface(this, rootView,-1,intent,AbstractVideoView.WINDOW_EXT_VIDEOVIEW,false );
		}
		mVideoController.onCreate(null);

		mBackupBtn = (LinearLayout)findViewById(R.id.video_detail_back_arrow);
		mBackupBtn.setOnClickListener(mImageBtnClickListener);

		mVideoNameTitleText = (TextView)findViewById(R.id.video_detail_title_textview);
		
		mPauseBtn = (ImageView)findViewById(R.id.video_detail_playcontrol_pause);
		mPauseBtn.setOnClickListener(mImageBtnClickListener);

		mShareBtn =(ImageView)findViewById(R.id.video_detail_share_function);
		mShareBtn.setOnClickListener(mImageBtnClickListener);

		mVideoName = (TextView) findViewById(R.id.video_info_detail_video_name);
		mSourceSelectBtn = (TextView) findViewById(R.id.source_select_btn);
		findViewById(R.id.source_select_layout).setOnClickListener(mImageBtnClickListener);
		mVideoInfoLoadingLayout = (ProgressBar) findViewById(R.id.video_info_loading_layout);
		mVideoDetailScrollviewContainer = (LinearLayout) findViewById(R.id.video_detail_scrollview_container);
		mVideoInfoDetailFunctionLayout = (RelativeLayout) findViewById(R.id.video_info_detail_function_layout);
		mRightPartLoadingLayout = (ProgressBar) findViewById(R.id.right_part_loading_layout);

		mLoadingInfo = (TextView) findViewById(R.id.loading_info);
		mCollectButton = (ImageView) findViewById(R.id.video_detail_collect_function);
		mCollectButton.setOnClickListener(mImageBtnClickListener);

	}

	private View.OnClickListener mImageBtnClickListener = new View.OnClickListener() {  

		public void onClick(View v) {  
			int id = v.getId();
			switch (id) {  
			case R.id.video_detail_back_arrow:  
				// The player is released before finishing so that its release callback can save
				// the bookmark.
				mVideoController.release();
				finish();
				break; 
			case R.id.video_detail_playcontrol_pause:
				// STATE_IDLE restarts the current episode from the parse step. Otherwise pause
				// and play also stop or restart the seek loop and the hide timer.
				if(mVideoController.getPlayerState() == AbstractVideoView.STATE_IDLE){
					rePlayCurrentVideo();
				}else{
					mVideoController.setPauseClick();
					if(mVideoController.isPlaying()){
						mVideoController.pause();
						mHandler.removeMessages(MSG_UPDATE_SEEK_TIME);
						mHandler.removeMessages(MSG_HIDE_UI);
					}else{
						mVideoController.play();
						mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_SEEK_TIME), 1000);
						resetHideTimeOut();
					}
				}
				break;
			case  R.id.source_select_layout:
				// The source dialog opens only when there is more than one site to choose from.
				if(mPlaylistController != null 
				&&  1<mPlaylistController.getSourceSitesLength()){
					showSourceListDialog();
				}
				break;
			case R.id.video_detail_collect_function:
				// Clicks count only after the player is prepared and the first collection query
				// has answered. The button flips at once, and mIsCollect follows when the write
				// completes.
				if(mSmallScreenPlayState >= AbstractVideoView.STATE_PREPARED && mLoadFinish){
					if(!mCollectButton.isSelected()){
						mCollectButton.setSelected(true);
						collect();
					}else{
						mCollectButton.setSelected(false);
						unCollect();
					}
				}
				break;
			case R.id.video_detail_share_function:
				// Sharing waits for a prepared player. It shares the current play URL with the
				// thumbnail and title recorded by startPlay.
				if(mSmallScreenPlayState >= AbstractVideoView.STATE_PREPARED){
					mShareModule.setShareVideoInfo(mPlaylistController.getPlayUrl(), mShareVideoThumbUrl, mShareVideoThumbTitle);
					mShareModule.showPlatSelectWindowAtLocation(v, true);
				}
				break;
			default:
				break;
			}  
		}   
	};  

	/**
	 * Routes an episode tap in the series tab to the same path as the next-episode button.
	 */
	private SeriesFragment.OnSerieseClickListener mOnSerieseClickListener 
	= new SeriesFragment.OnSerieseClickListener()
	{
		@Override
		public void onOneSerieseClick(int index)
		{
			NewVideoDetailActivity.this.toChangeSeriesIndex(index);
		}
	};

	private RelevantFragment.OnRelativeVideoClickListener mOnRelativeVideoClickListener 
	= new RelevantFragment.OnRelativeVideoClickListener()
	{
		@Override
		public void onRelativeVideoClick(int index, String path, String name)
		{		
			// Tapping the video already shown does nothing. Otherwise the page returns to its
			// loading state, the playlist resets to series 0 and source 0, and a new detail load
			// begins; playback then starts from onLoadFinish.
			if(mUrl == null || !mUrl.equals(path)){
				mSmallScreenPlayState = AbstractVideoView.STATE_CREATING;
				showLoadingProgressBar(true,true,true);
				resetProgressTime();
				mVideoController.release();
				mVideoDetailScrollviewContainer.setVisibility(View.GONE);
				mVideoInfoDetailFunctionLayout.setVisibility(View.GONE);
				mVideoDetailTabLayout.setVisibility(View.GONE);
				mVideoInfoLoadingLayout.setVisibility(View.VISIBLE);
				mRightPartLoadingLayout.setVisibility(View.VISIBLE);
				mPlaylistController.setSeriesIndex(0);
				mPlaylistController.openPlaylist(0);
				
				mVideoNameTitleText.setText(name);
				mUrl = path;
				mBookmark = mBookmarkManage.getBookmark(mUrl);	
				// The new video's own bookmark, or none, picks its series, source and position.
				mPlaylistController.setBookmark(mBookmark != null ? mBookmark : new BookmarkManage.Bookmark());
				mSeekWhenPrepared = 0;
				if(mBookmark != null){
					mPlayedSeriesIndex = mBookmark.mSeriesIndex;
					mSeekWhenPrepared = mBookmark.mCurrentTime;
					mSource = mBookmark.mSourceName;
				}
				if(mUrl != null){
					mVideoDetailLoader.load(Utils.appendCustomUrl(mUrl));
				}
				hideControlBar();
				// Clearing the site list makes getSourceListView rebuild it for the new video's
				// sites. The collect state is cleared until isCollectInDb queries again after the
				// load.
				mSiteArrayList = null;
				mIsCollect = false;
				if(mCollectButton != null)
					mCollectButton.setSelected(false);
			}
		}
	};

	/**
	 * View.GONE means full screen: the page parts hide and the full-screen container shows. Any
	 * other value restores the page and hides that container.
	 */
	private void scaleVideoViewSize(int visible, int width, int height){
		mVideoDetailTabLayout.setVisibility(visible);
		mVideoDetailTitleLayout.setVisibility(visible);
		mVideoDetailInfoLayout.setVisibility(visible);
		mRightPart.setVisibility(visible);
		mVideoDetailMiddleLine.setVisibility(visible);
		mVideoDetailPlaybackControlLayout.setVisibility(visible);
		if(visible == View.GONE){
			mVideoContainer.setVisibility(View.VISIBLE);
			// Full screen disables the next-episode button for video type 1 and when the last
			// episode is playing.
			if(mPlaylistController.getVideoType() == 1 
					|| mDisableNextSeriesBtn)
				mVideoController.setNextSeriesBtnEnable(false);
			else if(!mDisableNextSeriesBtn)
				mVideoController.setNextSeriesBtnEnable(true);
		}else{
			mVideoContainer.setVisibility(View.GONE);
		}
		// The surface, its parent and its grandparent all get the same size. A smaller parent
		// would clip the enlarged surface.
		mVideoViewGradParent.getLayoutParams().width = width;
		mVideoViewGradParent.getLayoutParams().height = height;
		mVideoViewParent.getLayoutParams().width = width;
		mVideoViewParent.getLayoutParams().height = height;
		mVideoView.getLayoutParams().width = width;
		mVideoView.getLayoutParams().height = height;
	}

	/**
	 * Rebuilds the tab pager for freshly loaded detail. On a reload, the previous adapter's
	 * fragments are removed first.
	 */
	private void initRightPart(){
		mVideoDetailTabLayout.setVisibility(View.VISIBLE);
		FragmentManager fm = getSupportFragmentManager();

		if(mPagerAdapter != null){
			ArrayList<Fragment> mFragmentList = mPagerAdapter.getFragmentArray();
			for(Fragment fragment : mFragmentList){
				// Old fragments are removed before the new adapter replaces them, at once, so the
				// new adapter cannot find them by their page tags and attach them again.
				// AllowingStateLoss avoids the exception that commit throws after the state has been
				// saved.
				fm.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
			}	
		}	
		mPagerAdapter = new TabPagerAdapter(this,
				fm,
				mOnSerieseClickListener,
				mOnRelativeVideoClickListener,
				mPlaylistController);
		
		// The played series index is passed only when it is not 0.
		if(mPlaylistController.getSeriesIndex() != 0){
			mPagerAdapter.setPlayedSeriexIndex(mPlaylistController.getSeriesIndex());
		}
		ViewPager pager = (ViewPager)findViewById(R.id.view_pager);
		// Removes the old pages from the pager before the new adapter is attached.
		pager.removeAllViews();
		pager.setAdapter(mPagerAdapter);
		mPagerAdapter.notifyDataSetChanged();
		TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.tab_page_indicator);
		indicator.setViewPager(pager);
		indicator.notifyDataSetChanged();
	}

	/**
	 * Sets the titles and source button, then inflates the info block. Each detail field is
	 * cleared to null once shown, so a second call on the same object would print the fallback
	 * text.
	 */
	private void inflateVideoInfoText(){	
		mTitleName = mPlaylistController.getVideoName();
		mVideoNameTitleText.setText(mTitleName);
		mVideoName.setText(mPlaylistController.getSeriesName().trim());
		String[] nameEn = mResources.getStringArray(R.array.source_arr_en);
		String defaulSite = null;
		if(mPlaylistController.getSelectSourceSite() != null)
			defaulSite = mPlaylistController.getSelectSourceSite().site;
		// source_arr_en, source_arr_ch and source_site_drawable_arr are parallel arrays. i is the
		// matching index, or the array length when the site is missing, and in that case the raw
		// site key, or an empty string, is shown with the default icon.
		int i=0;
		for(String n: nameEn){
			if(n.equals(defaulSite))
				break;
			i++;
		}
		Drawable drawable;
		String name;
		if(i<nameEn.length){
			TypedArray images = mResources.obtainTypedArray(R.array.source_site_drawable_arr);
			drawable = images.getDrawable(i);
			images.recycle();
			String[] nameCh = mResources.getStringArray(R.array.source_arr_ch);
			name = nameCh[i];
		}else{
			drawable =  mResources.getDrawable(R.drawable.site_default);
			if(defaulSite != null)
				name = defaulSite;
			else
				name = "";
		}

		mSourceSelectBtn.setText(name);
		mVideoController.setSourceName(name);
		Drawable mSourceSelectIndicator = mResources.getDrawable(R.drawable.source_select_indicator);
		// The dropdown indicator appears only when more than one source site exists.
		if(1 == mPlaylistController.getSourceSitesLength()){
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			mSourceSelectBtn.setCompoundDrawables(drawable, null, null, null);
		}else{
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			mSourceSelectIndicator.setBounds(0, 0, mSourceSelectIndicator.getMinimumWidth(), mSourceSelectIndicator.getMinimumHeight());
			mSourceSelectBtn.setCompoundDrawables(drawable, null, mSourceSelectIndicator, null);
		}
		
		View viewRoot = LayoutInflater.from(this).inflate(R.layout.video_detail_video_info, null);
		TextView video_info_text_1_1 = (TextView)viewRoot.findViewById(R.id.video_info_text_1_1);
		video_info_text_1_1.setText(getResources().getString(R.string.catalog)+" "+checkStringUnkown(mReturnVideoDetail.type));
		mReturnVideoDetail.type = null;
		TextView video_info_text_1_2 = (TextView)viewRoot.findViewById(R.id.video_info_text_1_2);
		video_info_text_1_2.setText(getResources().getString(R.string.area_text)+" "+checkStringUnkown(mReturnVideoDetail.area));
		mReturnVideoDetail.area = null;
		TextView video_info_text_2_1 = (TextView)viewRoot.findViewById(R.id.video_info_text_2_1);
		String rdate = null;
		if(mReturnVideoDetail.rdate != null){
			rdate = String.valueOf(mReturnVideoDetail.rdate.year);
			mReturnVideoDetail.rdate = null;
		}
		video_info_text_2_1.setText(getResources().getString(R.string.releasetime)+" "+checkStringUnkown(rdate));
		TextView video_info_text_2_2 = (TextView)viewRoot.findViewById(R.id.video_info_text_2_2);
		video_info_text_2_2.setText(getResources().getString(R.string.duration)+" "+checkStringUnkown(mReturnVideoDetail.dur));
		mReturnVideoDetail.dur = null;
		TextView video_info_text_3_1 = (TextView)viewRoot.findViewById(R.id.video_info_text_3_1);
		video_info_text_3_1.setText(getResources().getString(R.string.actors)+" "+checkStringUnkown(mReturnVideoDetail.roles.acts));
		mReturnVideoDetail.roles.acts = null;
		JustifiedTextView video_info_detail = (JustifiedTextView)viewRoot.findViewById(R.id.video_info_detail);
		video_info_detail.setText(checkStringUnkown(mReturnVideoDetail.desc.trim()));	
		mReturnVideoDetail.desc = null;
		mVideoInfoLayout.removeAllViews();
		mVideoInfoLayout.addView(viewRoot);
	}

	/**
	 * A null or empty value becomes the fixed fallback string.
	 */
	private String checkStringUnkown(String str){
		if(str == null)
			str = "不详";
		else if(str.length() == 0)
			str = "不详";
		return str;
	}

	/**
	 * Joins the entries with a space after each one, trailing space included: {"A","B"} gives "A B
	 * ". A null or empty array returns the fallback string.
	 */
	private String checkStringUnkown(String[] str){
		if(str == null)
			return "不详";
		if(str.length == 0)
			return "不详";
		StringBuilder sb = new StringBuilder();
		for(String s : str){
			sb.append(s).append(" ");
		}
		return sb.toString();
	}

	boolean mLoadFinish = false;
	@Override
	public void onLoadFinish(int result) {
		// While paused the result is dropped, and the loading spinners keep showing.
		if(mActivityPaused){
			Log.w(TAG, "activity has been paused");
			return;
		}
		mRightPartLoadingLayout.setVisibility(View.GONE);
		mVideoInfoLoadingLayout.setVisibility(View.GONE);
		// A result of 0 is a load failure and shows net-error layouts on the video, left and right
		// parts. The refresh listener is attached to them only the first time. Results other than
		// 0 and 1 only hide the spinners.
		if(result == 0){
			RelativeLayout noPlayLayout = playVideoError();
			RelativeLayout leftNetErrorLayout = (RelativeLayout)findViewById(R.id.left_part_net_error_layout);
			leftNetErrorLayout.setVisibility(View.VISIBLE);
			mVideoDetailInfoLayout.setVisibility(View.GONE);
			RelativeLayout rightNetErrorLayout = (RelativeLayout)findViewById(R.id.right_part_net_error_layout);
			rightNetErrorLayout.setVisibility(View.VISIBLE);
			if(mRefreshListener == null){
				mRefreshListener = new NetErrorRefreshListener(this);
				noPlayLayout.findViewById(R.id.no_play_layout_image).setOnClickListener(mRefreshListener);
				leftNetErrorLayout.findViewById(R.id.left_part_net_error_image).setOnClickListener(mRefreshListener);
				rightNetErrorLayout.findViewById(R.id.right_part_net_error_image).setOnClickListener(mRefreshListener);
			}
		}else if(1 == result){
			mVideoDetailScrollviewContainer.setVisibility(View.VISIBLE);
			mVideoInfoDetailFunctionLayout.setVisibility(View.VISIBLE);
			mReturnVideoDetail = mVideoDetailLoader.getNetworkVideoDetailInfo();
			if(mReturnVideoDetail == null) {
				Toast.makeText(this,"链接失效!",Toast.LENGTH_SHORT).show();
				return;
			}
			// The playlist must hold the detail before the tabs, the info text and startPlay read
			// from it. isCollectInDb runs last because it queries by the detail's id.
			mPlaylistController.setReturnVideoDetail(mReturnVideoDetail);
			initRightPart();
			inflateVideoInfoText();	
			startPlay(mPlaylistController.getPlayUrl());
			if(mPlaylistController.getVideoType() == 2 || mPlaylistController.getVideoType() == 3)
				mDisableNextSeriesBtn = mPlaylistController.isUpToDateSiteIndexEnd();
			else
				mDisableNextSeriesBtn = mPlaylistController.isSelectSourceIndexEnd();
			isCollectInDb();
		}
	}

	private boolean mReturnFromDlna = false;

	/**
	 * Asks whether the video id is already collected. A launch from the collection list requests
	 * every column, because reInsertCollect copies the whole row.
	 */
	private void isCollectInDb(){
		if(mQueryHandler == null){
			mQueryHandler = new QueryHandler(getContentResolver(), mCompleteListener);
		}
		boolean mNeedInsert = (mBootFrom != null 
				&& mBootFrom.equals("collect")) ? true : false;
		
		String[] projection_query = new String[]{"seri_index"};
		String[] projection_insert = new String[]{"videoname",
				"vid","img_url","seri_index",
				"video_cat","scov","finupdate",
				"upsort"
		};
		String where = "vid=?"; 
		mQueryHandler.startQuery(0, null, DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, mNeedInsert ? projection_insert : projection_query, where, new String[]{String.valueOf(mReturnVideoDetail.id)}, null);
	}

	/**
	 * Display name of one source site and its index in the drawable array. The index is -1 for
	 * sites missing from the known list.
	 */
	private class SourceSiteInfo{
		public String mName;
		public int mImageIndex;
	}

	private ArrayList<SourceSiteInfo> mSiteArrayList = null;

	/**
	 * Maps each English key to its array index, then turns every site into a localized name and
	 * icon index, in the same order as the playlist's sites. An unknown key keeps its raw name and
	 * gets -1. A null or empty sites array leaves mSiteArrayList unchanged.
	 */
	private void initSiteMap(TypedArray images, ReturnVideoDetail.Sites[] sites) {
		if(sites == null || sites.length == 0){
			return;
		}
		String[] name = mResources.getStringArray(R.array.source_arr_ch);
		String[] nameEn = mResources.getStringArray(R.array.source_arr_en);
		int len = nameEn.length;
		mSiteArrayList = new ArrayList<SourceSiteInfo>();
		HashMap<String, Integer> indexMap = new HashMap<String, Integer>();
		for(int i = 0; i < len; i++){
			indexMap.put(nameEn[i], i);
		}
		for(ReturnVideoDetail.Sites site : sites){
			SourceSiteInfo ssi = new SourceSiteInfo();
			Integer index = indexMap.get(site.site);
			if(index != null){
				ssi.mName = name[index];
				ssi.mImageIndex = indexMap.get(site.site);
				mSiteArrayList.add(ssi);
			}else{
				ssi.mName = site.site;
				ssi.mImageIndex = -1;
				mSiteArrayList.add(ssi);
			}			
		}
	}

	/**
	 * Needs an unpaused activity and a loaded detail, and otherwise returns quietly. It fills
	 * mIntentVideoInfo for this episode, which onUriParsed later hands to the controller, and
	 * starts an asynchronous parse with parse type 0, a fixed user agent and the detail's
	 * definition.
	 */
	private void startPlay(String selectEpisodeUrl) {
		if(mActivityPaused){
			Log.w(TAG, "start play fail! activity paused");
			return;
		}
		if(mReturnVideoDetail == null){
			Log.w(TAG, "mReturnVideoDetail is null");
			return;
		}
		mIntentVideoInfo.videoUrl = mUrl;
		mIntentVideoInfo.videoName = mTitleName;
		mIntentVideoInfo.vendorName = mVendorName;
		mIntentVideoInfo.path_link1 = selectEpisodeUrl;
		mIntentVideoInfo.useragent = "Mozilla/5.0 (iPad;U;CPU OS 5_1_1 like Mac OS X; zh-cn)AppleWebKit/534.46.0(KHTML, like Gecko)CriOS/19.0.1084.60 Mobile/9B206 Safari/7534.48.3";
		mIntentVideoInfo.definition = mReturnVideoDetail.qxd;
		mIntentVideoInfo.isNetworkStream = true;
		mIntentVideoInfo.parseType = 0;
		mIntentVideoInfo.timeout = UriPareTimeout;
		mShareVideoThumbUrl = mReturnVideoDetail.img;
		mShareVideoThumbTitle = mReturnVideoDetail.name;
		mUriParseEngine.parseUri(mIntentVideoInfo.path_link1,    //url to be parse
				mIntentVideoInfo.parseType,       //parse type
				mIntentVideoInfo.useragent,      //user agent
				mIntentVideoInfo.definition,      //definition
				mIntentVideoInfo.timeout);        //timeout
	}

	@Override
	public void onUriParsed(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mActivityPaused){
					Log.w(TAG, "start play fail! activity paused. 2");
					return;
				}
				// A resolved link beginning with "http" counts as success. Anything else falls
				// through to the next source, and when autoChangeSource returns -1 the error path
				// runs.
				if(url.startsWith("http")){  //parsed success
					mIntentVideoInfo.path_link2 = url;
					mVideoController.setVideoInfo(mIntentVideoInfo);
					if(mPlaylistController.getSelectSeriesLength() != 0){
						mVideoController.setSeriesInfo(mPlaylistController.getSeriesIndex(),
								mPlaylistController.getUpToDateSiteLength(),
								mPlaylistController.getVideoType(),
								mPlaylistController.getSelectSourceSite());
					}
					// A resume position is handed over only when it is positive, then zeroed so
					// the next parse starts fresh.
					if(mSeekWhenPrepared > 0 ){
						mVideoController.setSeekWhenPrepared(mSeekWhenPrepared);
						mSeekWhenPrepared = 0;
					}
					View noPlayLayout = findViewById(R.id.no_play_layout);
					if(noPlayLayout.getVisibility() == View.VISIBLE)
						noPlayLayout.setVisibility(View.GONE);
					if(DetailVideoViewLayout.getVisibility() == View.GONE)
						DetailVideoViewLayout.setVisibility(View.VISIBLE);
					// Runs after the no-play layout is hidden and the video area is shown again,
					// which also recovers from an earlier error.
					mVideoController.openSource(url);
				}else{
					int val = mPlaylistController.autoChangeSource();
					if(-1 != val){
						 NewVideoDetailActivity.this.toChangeSourceIndex(val);
					}else{
						onError();
						Toast.makeText(NewVideoDetailActivity.this, "parse error!", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	@Override
	public void onParseError(final int errorType) {
		// The crack page's bridge calls in on its own thread, so, as in onUriParsed, the error is
		// handled on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				parseError(errorType);
			}
		});
	}

	/**
	 * Tries the next source first. Only when none is left does it show a message: error types 1, 2
	 * and 3 pick specific texts, type 3 an empty one, and any other type keeps the generic text.
	 */
	private void parseError(int errorType) {
		int val = mPlaylistController.autoChangeSource();
		if(-1 != val){
			NewVideoDetailActivity.this.toChangeSourceIndex(val);
		}else{
			String error = "解析错误!";
			Log.e(TAG,"onParseError:"+errorType);
			if(errorType == 1){
				error = "解析超时!";
			}else if(errorType == 2){
				error = "资源不可用，请选择其他视频源！";
			}else if(errorType == 3){
				error = "";
			}
			Toast.makeText(this, error,Toast.LENGTH_LONG).show();	
			onError();
		}
	}	

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		mDragging = true;
	}
	
	/**
	 * Target position computed while dragging. It is applied only when the finger lifts, so
	 * intermediate moves do not seek.
	 */
	private float newPosition;
	@Override 
	public void onStopTrackingTouch(SeekBar bar) {
		mDragging = false;
		mVideoController.seekTo(Math.round(newPosition));
		resetHideTimeOut();
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
		if(fromuser){
			int duration = mVideoController.getDuration();
			// Progress is a fraction of SEEKBAR_MAX: with a duration of 600000 and progress 250,
			// the target is 600000*250/1000 = 150000.
			newPosition = (duration * (progress/(float) SEEKBAR_MAX));

			if (mCurTimeTv != null)
				mCurTimeTv.setText(Utils.stringForTime((int) newPosition));
			resetHideTimeOut();
		}
	}

	/**
	 * Skipped while dragging or when not playing, so a paused or buffering player keeps the last
	 * shown position.
	 */
	private void updateSeekTime() {
		if(!mDragging && mVideoController.isPlaying()){
			int position = mVideoController.getCurrentPosition();
			updateSeekBar(position);
		}
	}

	/**
	 * Seek bar resolution is one thousandth of the duration.
	 */
	private final int SEEKBAR_MAX = 1000;

	/**
	 * Converts a position to seek bar progress, for example 90000 of 3600000 gives
	 * round(1000*0.025) = 25. A duration of 0 or less zeroes both progress values. It also resets
	 * the seek-step target label, so changeSeekProgress writes its own target after calling this.
	 */
	public void updateSeekBar(int position) {
		long duration = mVideoController.getDuration();

		if (mSeekBar != null) {
			if (duration > 0) {
				float pos = SEEKBAR_MAX * ((float) position / duration);
				mSeekBar.setProgress(Math.round(pos));
				if (mInitDuration){
					mDuration = duration;
					mInitDuration = false;
				}
			}else{
				mSeekBar.setProgress(0);
				mSeekBar.setSecondaryProgress(0);
			}
		}

		if (mTotalTimeTv != null) {
			String time = Utils.stringForTime((int) duration);
			mTotalTimeTv.setText(time);
			if(mSeekStepTotal != null){
				mSeekStepTotal.setText(time);
				mSeekStepTarget.setText(Utils.stringForTime(0));
			}
		}

		if (mCurTimeTv != null) 
			mCurTimeTv.setText(Utils.stringForTime(position));
	}

	/**
	 * Re-arms the 6000 ms auto-hide only while playing. A paused player keeps its controls on
	 * screen.
	 */
	private void resetHideTimeOut() {
		if( mVideoController.isPlaying() ){
			mHandler.removeMessages(MSG_HIDE_UI);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_HIDE_UI), HIDE_TIME_OUT);
		}
	}

	/**
	 * Starts at STATE_CREATING and returns to it on every source, series or video switch.
	 * Gestures, full screen, collect and share compare it with STATE_PREPARED.
	 */
	private int mSmallScreenPlayState = AbstractVideoView.STATE_CREATING;

	@Override
	public void onPrepared(MediaPlayerInterface mp) {	
		mSmallScreenPlayState = AbstractVideoView.STATE_PREPARED;
		// In full screen only the state changes. The page overlay, seek loop and control bar are
		// updated only in the small view.
		if(mSmallScreen){
			showLoadingProgressBar(false,false,false);
			mHandler.sendEmptyMessage(MSG_UPDATE_SEEK_TIME);
			showControlBar();
			updateSeekBar(mVideoController.getCurrentPosition());
			resetHideTimeOut();
		}
	}

	@Override
	public boolean onInfo(MediaPlayerInterface mp, int what, int extra) {
		switch (what){
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			mSmallScreenPlayState = AbstractVideoView.STATE_BUFFERING;
			if(mSmallScreen){
				showLoadingProgressBar(true,false,false);
			}
			// When buffering first starts after a decoder restart, the decoder-change notice is
			// closed and the view toggles screens once.
			if(isTemporaryDecoder && mDecoderChangeLayout.getVisibility() == View.VISIBLE){
				mDecoderChangeLayout.setVisibility(View.GONE);
				setProgressLoadingVisibility(View.GONE);
				toggleVideoScreen();
			}
			return true;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			mSmallScreenPlayState = AbstractVideoView.STATE_PLAYING;
			if(mSmallScreen){
				showLoadingProgressBar(false,false,false);
				resetHideTimeOut();
			}
			return true;
		default:
			return false;
		}
	}

	public void toggleVideoScreen(){
		setVideoScreen(!mSmallScreen);
	}

	boolean mInitDuration = true;
	/**
	 * true goes to the small view and false to full screen; asking for the current mode does
	 * nothing. Full screen uses the real screen height from getScreentHeight, so the system bars
	 * are covered.
	 */
	public void setVideoScreen(boolean toSmallScreen){  //true: to small screen,   false: to full screen
		if(!mInitSmallScreenHeigth){
			mSmallScreenWidth = mVideoDetailPlaybackLayout.getWidth();
			mSmallScreenHeigth= mVideoDetailPlaybackLayout.getHeight();
			mInitSmallScreenHeigth = true;
		}
		if( mSmallScreen != toSmallScreen ){
			if( mSmallScreen ) {	
				scaleVideoViewSize(View.GONE, mFullScreenWidth, getScreentHeight());
				mPagerAdapter.changeSelectSeriesBtn(mPlaylistController.getSeriesIndex(), false);
				mVideoController.setNavigationBarGoneEnable(true);
				mVideoController.setCollectBtnSelect(mIsCollect);
				mSmallScreen = false;
			}
			else{
				mVideoController.setNavigationBarGoneEnable(false);
				scaleVideoViewSize(View.VISIBLE, mSmallScreenWidth, mSmallScreenHeigth);

				// The small view restores the loading spinner for a state that is still buffering
				// or creating. A player that is still creating also keeps its controls hidden.
				if(mSmallScreenPlayState == AbstractVideoView.STATE_BUFFERING){
					showLoadingProgressBar(true,false,false);
				}else if(mSmallScreenPlayState == AbstractVideoView.STATE_CREATING ){
					showLoadingProgressBar(true,false,false);
					hideControlBar();
				}
				mPagerAdapter.changeSelectSeriesBtn(mPlaylistController.getSeriesIndex(), true);
				mCollectButton.setSelected(mIsCollect);
				mSmallScreen = true;	
			}
			resetHideTimeOut();
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the decoder notice first, then leaves full screen, and only then finishes
		// the activity and releases the player.
		if(mDecoderChangeLayout.getVisibility() == View.VISIBLE){
			mDecoderChangeLayout.setVisibility(View.GONE);
		}else if( !mSmallScreen )
			toggleVideoScreen();
		else
		{
			super.onBackPressed();
			mVideoController.release();
		}
	}

	private void showSourceListDialog(){
		// Each opening builds a new dialog. The dismiss listener clears the field, so closeDialog
		// later does nothing.
		mSourceChooseDialog = new Dialog(this, R.style.SimpleDialog);
		mSourceChooseDialog.setContentView(getSourceListView());
		mSourceChooseDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(mSourceChooseDialog != null){
					mSourceChooseDialog.dismiss();
					mSourceChooseDialog = null;
				}
			}
		});
		mSourceChooseDialog.show();
	}

	/**
	 * The tapped row position is used directly as the source index, which works because the site
	 * list keeps the playlist's site order.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			toChangeSourceIndex(position);
		}
	};

	/**
	 * Builds the source picker on top of mSiteArrayList and the icon array, and marks the
	 * playlist's current source as checked.
	 */
	private View getSourceListView(){
		
		// The image array is loaded again on every call, and the previous one is recycled. The
		// site list is only built when it is missing.
		if(images != null)
			images.recycle();
		images = mResources.obtainTypedArray(R.array.source_site_drawable_arr);
		if(mSiteArrayList == null)
			initSiteMap(images, mPlaylistController.getSourceSites());
		BaseAdapter adapter = new BaseAdapter(){
			@Override
			public int getCount() {
				return mSiteArrayList.size();
			}
			@Override
			public Object getItem(int position) {
				return null;
			}
			@Override
			public long getItemId(int position) {
				return 0;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				if(view == null){
					view = LayoutInflater.from(NewVideoDetailActivity.this).inflate(R.layout.sourece_list_item_layout, null);
				}
				ImageView sourceImage = (ImageView)view.findViewById(R.id.source_img);
				TextView sourceName = (TextView)view.findViewById(R.id.source_name);
				SourceSiteInfo info = mSiteArrayList.get(position);
				Drawable drawable;
				if(-1 != info.mImageIndex)
					drawable = images.getDrawable(info.mImageIndex);
				else
					drawable = mResources.getDrawable(R.drawable.site_default);
				sourceImage.setBackgroundDrawable(drawable);
				sourceName.setText(info.mName);
				return view;
			}
		};
		View view = View.inflate(this, R.layout.sourece_select_dialog_layout, null);
		ListView listView = (ListView)view.findViewById(R.id.source_select_list);
		listView.setAdapter(adapter);
		listView.setItemChecked(mPlaylistController.getSelectSourceIndex(), true);
		listView.setOnItemClickListener(mOnItemClickListener);

		return view;
	}

	public void closeDialog(){
		if(mSourceChooseDialog != null)
			mSourceChooseDialog.dismiss();
	}

	@Override
	public boolean onError(MediaPlayerInterface mp, int what, int extra) {
		// Tries the next source before reporting anything. With none left, the error code picks
		// the toast text and the shared error path runs.
		int val = mPlaylistController.autoChangeSource();
		if(-1 != val){
			NewVideoDetailActivity.this.toChangeSourceIndex(val);
		}else{
			int messageId;
			if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
				messageId = android.R.string.VideoView_error_text_invalid_progressive_playback;
			} else if (what == MediaPlayerInterface.MEDIA_ERROR_OUT_OF_MEMORY) {
				messageId = R.string.VideoView_error_system_busy;
			} else {
				messageId = android.R.string.VideoView_error_text_unknown;
			}
			Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
			onError();
		}
		return false;
	}

	/**
	 * Sends one report with the video id, at most once per activity. It then shows the no-play
	 * layout, and tapping it restores the video area and parses the current episode again.
	 */
	private void onError(){
		if(mReportErrorOnly){
			AsyncHttplLoader loader = new AsyncHttplLoader();
			StringBuilder sb = new StringBuilder();
			Log.d("devtag","@@@@@@@@error report");
			sb.append("http://203.0.113.10/error").append("?id=").
					append(mReturnVideoDetail.id);
			String url = sb.toString();
			loader.load(url);
			mReportErrorOnly = false;
		}
		RelativeLayout noPlayLayout = playVideoError();
		noPlayLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				refresh(false);
				startPlay(mPlaylistController.getPlayUrl());
			}
		});
	}

	/**
	 * Hides the video, the loading overlay and the controls, and returns the no-play layout so the
	 * caller can attach its click action.
	 */
	private RelativeLayout playVideoError(){
		DetailVideoViewLayout.setVisibility(View.GONE);
		RelativeLayout noPlayLayout = (RelativeLayout)findViewById(R.id.no_play_layout);
		noPlayLayout.setVisibility(View.VISIBLE);
		mVideoDetailProgressLayout.setVisibility(View.GONE);
		mVideoDetailPlaybackControlLayout.setVisibility(View.GONE);
		return noPlayLayout;
	}

	@Override
	public void onCompletion(MediaPlayerInterface mp) {
		// The playlist answers false when it has nothing further to play. The page then returns to
		// the small view with the play icon, zeroed times and the logo overlay without a spinner.
		if(!mPlaylistController.onCompletion()){
			resetProgressTime();
			if(mPauseBtn != null){
				mPauseBtn.setImageResource(R.drawable.video_detail_play_selector);
			}
			setVideoScreen(true);
			showLoadingProgressBar(false,true,true);
			setProgressLoadingVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayerInterface mp, int percent) {
	}

	private void setProgressLoadingVisibility(int visibility){
		mVideoDetailProgressLayout.setVisibility(visibility);
	}

	/**
	 * isShow drives the spinner and the network-speed readout, isShowLogo drives the logo and
	 * instructions, and the last flag picks a black or transparent background. Hiding leaves the
	 * overlay layout itself visible, so after onPrepared it stays up but transparent.
	 */
	private void showLoadingProgressBar(boolean isShow,boolean isShowLogo,boolean isShowBlackBackgroup){	
		isLoadingState = isShow;
		if(isShow){
			mHandler.sendMessage(mHandler.obtainMessage(MSG_START_NETWORK_SPEED));
			mVideoDetailProgressBar.setVisibility(View.VISIBLE);
			setProgressLoadingVisibility(View.VISIBLE);
		}else{
			mHandler.removeMessages(MSG_UPDATE_NETWORK_SPEED);
			mVideoDetailProgressBar.setVisibility(View.GONE);
		}

		if(!isShowLogo){
			findViewById(R.id.video_detail_loading_logo).setVisibility(View.GONE);
			findViewById(R.id.operating_instruction).setVisibility(View.GONE);
		}else{
			findViewById(R.id.video_detail_loading_logo).setVisibility(View.VISIBLE);
			findViewById(R.id.operating_instruction).setVisibility(View.VISIBLE);
		}

		if(isShowBlackBackgroup)
			mVideoDetailProgressLayout.setBackgroundResource(android.R.color.black);
		else
			mVideoDetailProgressLayout.setBackgroundResource(android.R.color.transparent);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}	

	/**
	 * Returns null until the detail has loaded, so an early release saves nothing. The series
	 * field stores the playlist's video name, and the source field stores the selected site key or
	 * null.
	 */
	private BookmarkManage.Bookmark getBookMark(int currentPosition){
		BookmarkManage.Bookmark bookmark = null;
		if(mReturnVideoDetail != null){
			bookmark = new BookmarkManage.Bookmark();
			bookmark.mUrl = mUrl;
			bookmark.mName = mReturnVideoDetail.name;
			bookmark.mImgUrl = mReturnVideoDetail.img;
			bookmark.mCurrentTime = currentPosition;
			bookmark.mDuration = mDuration;
			bookmark.mCatalog = mReturnVideoDetail.cat;		
			bookmark.mSeriesIndex = mPlaylistController.getVideoName();
			bookmark.mSourceName = (mPlaylistController.getSelectSourceSite() != null? mPlaylistController.getSelectSourceSite().site:null);
		}
		return bookmark;
	}
	
	private BookmarkManage mBookmarkManage;
	private BookmarkManage.Bookmark mBookmark;
	private String mPlayedSeriesIndex;
	private String mSource;

	@Override
	public void onSerieseClickListener(int index) {
		this.toChangeSeriesIndex(index);
	}

	private FrameLayout mDecoderChangeLayout;

	@Override
	public BookmarkManage.Bookmark onVideoViewRelease(int currentPosition) {
		BookmarkManage.Bookmark bookmark = getBookMark(currentPosition);
		if(bookmark !=  null){
			mBookmarkManage.setBookmark(bookmark);
		}
		return bookmark;
	}

	@Override
	public void onChangeDecoderRestart() {
		mVideoController.release();
		Intent intent = new Intent(this, NewVideoDetailActivity.class);	
		if(mIntentVideoInfo != null){
			mIntentVideoInfo.isTemporaryDecoder = true;
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("IntentVideoInfo", mIntentVideoInfo);
			intent.putExtras(mBundle);
			intent.putExtra("boot-mode", "internal");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			finish();
			startActivity(intent);
		}
	}

	@Override
	public void updatePlayPause(boolean isPlaying) {
		mPauseBtn.setImageResource(isPlaying ? R.drawable.video_detail_pause_selector : R.drawable.video_detail_play_selector);
	}
	
	@Override
	public void onControlPannelClick(int id) {
		switch (id) {
		case R.id.next_bttn:
			// The next button asks for the following series index. toChangeSeriesIndex does
			// nothing if the playlist rejects that index.
			this.toChangeSeriesIndex(mPlaylistController.getSeriesIndex() + 1);
			break;
		case R.id.share_video_bttn:
			mShareModule.setShareVideoInfo(mPlaylistController.getPlayUrl(), mShareVideoThumbUrl, mShareVideoThumbTitle);
			// Sharing from the full-screen panel anchors the platform picker to the first child of
			// the content view.
			mShareModule.showPlatSelectWindowAtLocation(((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0), true);
			break;
		case R.id.unfullscreen_bttn:
			this.toggleVideoScreen();
			break;
		case R.id.share_image_bt:
			mShareModule.showPlatSelectWindowAtLocation(((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0), false);
			break;
		default:
			break;
		}
	}
	
	private NetErrorRefreshListener mRefreshListener = null;
	
	/**
	 * true also reloads the detail and swaps the net-error layouts for spinners. Both cases
	 * restore the video area and the loading overlay.
	 */
	public void refresh(boolean refreshall){
		if(refreshall){
			mVideoDetailInfoLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.left_part_net_error_layout).setVisibility(View.GONE);
			mRightPartLoadingLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.right_part_net_error_layout).setVisibility(View.GONE);
			if(mUrl != null){
				mVideoDetailLoader.load(Utils.appendCustomUrl(mUrl));
			}
		}
		DetailVideoViewLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.no_play_layout).setVisibility(View.GONE);
		mVideoDetailProgressLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPresentationStateChage(int state) {
	}

	@Override
	public boolean onPresentationDisplayChanged(Display presentationDisplay) {
		return true;
	}
	
	/**
	 * Returns the full physical height, bars included, when the platform allows it: getRawHeight
	 * on API levels 14 to 16 and getRealSize from 17 on, both through reflection. Any failure
	 * keeps the metrics height.
	 */
	public int getScreentHeight() {
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();       
		d.getMetrics(metrics);
		int ret = metrics.heightPixels;
		if(Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17){
			try {     
					Method mGetRawH = Display.class.getMethod("getRawHeight");        
					ret = (Integer) mGetRawH.invoke(d);        
			} catch (Exception e) {
			}   
		}else if(Build.VERSION.SDK_INT >= 17){
			try{
				Point realSize = new Point();    
			    Display.class.getMethod("getRealSize", Point.class).invoke(d, realSize);    
			    ret = realSize.y;    
			  } catch (Exception e){}  
		}
		return ret;
	}
	
	/**
	 * Mode 0 starts a drag by recording the start position and duration and pausing the player.
	 * Mode 1 seeks to the target and resumes. Mode 2 updates the target from the drag distance.
	 */
	public void changeSeekProgress(int mode, float delta){
		if(mode == 0){
			mSeekStartPos = mSeekToPos = mVideoController.getCurrentPosition();
			mMovieDuration = mVideoController.getDuration();
			mVideoController.pause();
			mProgressContainerVolume.setVisibility(View.GONE);
			if(isLoadingState)
				mVideoDetailProgressBar.setVisibility(View.GONE);
		}else if(mode == 1){
			mVideoController.seekTo(mSeekToPos);
			mVideoController.play();
			mSeeStepContainer.setVisibility(View.GONE);
			hideControlBar();
			if(isLoadingState)
				mVideoDetailProgressBar.setVisibility(View.VISIBLE);
		}else if(mode == 2){
			showControlBar();
			// Each 10 density-independent pixels of drag count as one step: at density 2.0, a
			// delta of 250 gives (int)(250/20) = 12, so the target moves 12*1000 past the start.
			mSeekSecondStep = (int)(delta / (10 * mMetric.density));
			mSeekToPos = mSeekStartPos + mSeekSecondStep * 1000;		
			// The target is kept at 1 or more, and at most the duration when a duration is known.
			mSeekToPos = Math.max(1, mSeekToPos);
			if (mMovieDuration > 0) 
				mSeekToPos = Math.min(mMovieDuration, mSeekToPos);
			updateSeekBar(mSeekToPos);
			if(mSeekSecondStep >= 0){
				mSeekStepTypeView.setBackgroundResource(R.drawable.ic_vplay_forward);
			}else{
				mSeekStepTypeView.setBackgroundResource(R.drawable.ic_vplay_backward);
				mSeekSecondStep = -mSeekSecondStep;
			}
			mSeekStepTarget.setText(Utils.stringForTime(mSeekToPos));
			mSeeStepContainer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows the volume icon and level, hides the spinner while the overlay is up, and restarts the
	 * 2000 ms timer whose message hides the overlay and restores the spinner.
	 */
	public void changeVolume(float delta){
		mVideoController.getMovieControlPanel().changeVolume(delta);
		int level = mVideoController.getMovieControlPanel().getVolumeLevel();
		mProgressTypeView.setBackgroundResource(level==0?R.drawable.ic_sound_off:R.drawable.ic_sound_on);	
	    mProgressLevelView.setBackgroundResource(getProgressDrawable(level));	
	    resetHideTimeOut();
	    mHandler.removeMessages(MSG_HIDE_VOL_BRI_BAR);
	    mProgressContainerVolume.setVisibility(View.VISIBLE);
	    if(isLoadingState)
			mVideoDetailProgressBar.setVisibility(View.GONE);
	    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_HIDE_VOL_BRI_BAR), HIDE_VOL_BRI_BAR_TIMEOUT);
	}

	/**
	 * Same flow as changeVolume, using the brightness level and icons.
	 */
	public void changeBrightness(float delta){
		mVideoController.getMovieControlPanel().changeBrightness(delta);
		int level = mVideoController.getMovieControlPanel().getBrightnessLevel();
		mProgressTypeView.setBackgroundResource(level==0? R.drawable.ic_brightness_off:R.drawable.ic_brightness_on);	
	    mProgressLevelView.setBackgroundResource(getProgressDrawable(level));	
		resetHideTimeOut();
		mHandler.removeMessages(MSG_HIDE_VOL_BRI_BAR);
	    mProgressContainerVolume.setVisibility(View.VISIBLE);
	    if(isLoadingState)
			mVideoDetailProgressBar.setVisibility(View.GONE);
	    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_HIDE_VOL_BRI_BAR), HIDE_VOL_BRI_BAR_TIMEOUT);
	}

	/**
	 * The level indexes the seventeen-entry table directly, so it must be between 0 and 16.
	 */
	private int getProgressDrawable(int level){
		return ProgressDrawables[level];
	}
	
	private VideoDetailGestureListener gestureListener;
	/**
	 * Duration, target and start position of the current seek gesture. Mode 0 sets them, and modes
	 * 1 and 2 read them.
	 */
	private int mMovieDuration;
	private int mSeekToPos;
	private int mSeekStartPos;
}
