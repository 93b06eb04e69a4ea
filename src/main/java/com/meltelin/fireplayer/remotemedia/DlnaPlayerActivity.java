/*
 * Plays one video on a remote DLNA renderer and mirrors the renderer's state on screen. onCreate
 * reads the launch intent, builds the views, registers as the DMC listener and sends the URI;
 * paths under /mnt/sdcard are first turned into a URL served by a local DMS. DMC results come back
 * through the listener callbacks, which update mDLNAState, mDura, mPos and mVolume. DLNAHandler
 * polls position and transport info once a second and shows an error unless a renderer result
 * cancels its 30-second timer. Gestures, keys and buttons change seek, volume, play state or
 * episode, and finish returns the last position and episode index.
 */
package com.meltelin.fireplayer.remotemedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.dlna.DLNAManager;
import com.meltelin.fireplayer.dlna.DMC;
import com.meltelin.fireplayer.dlna.DMS;
import com.meltelin.fireplayer.remotemedia.returnitem.ReturnVideoDetail;
import com.meltelin.fireplayer.util.Utils;
import com.meltelin.fireplayer.videoplayerui.MovieControlPanel;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class DlnaPlayerActivity extends Activity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener, DMC.OnDMCListener,
		UriParseEngine.onUriParsedListener {
	/**
	 * Message codes handled by DLNAHandler; each what value is distinct so removeMessages can
	 * cancel one kind without touching the others.
	 */
	private static final int DELAYED_GET_POS = 0x3;
	private static final int DELAYED_GET_TRANSPORT_INFO = 0x4;
	private static final int GET_POS_STATE_START = 0x5;
	private static final int DLNA_SEEK = 0x8;
	/**
	 * Result code passed to setResult in finish, with the extras "pos" and "index".
	 */
	public static final int DLNA_RESULT = 0x457;
	private static final String TAG = "DlnaPlayerActivity";
	/**
	 * Volume scale shared by the gestures, the volume keys and the level icon; mVolume is kept
	 * within 0..MAX_DLNA_VOL.
	 */
	private static final int MAX_DLNA_VOL = 100;
	private static final int SHOW_ERROR = 7;
	/**
	 * Handler delay in milliseconds before the failure hint is shown, unless a renderer result
	 * removes the pending SHOW_ERROR first.
	 */
	private static final int SHOW_ERROR_DELAY = 30*1000;
	/**
	 * The seek bar runs 0..1000, so progress is the position in thousandths of the duration: pos
	 * 30000 of dura 120000 gives 250.
	 */
	private static final int SEEKBAR_MAX = 1000;
	/**
	 * Gestures act only in states 1 or 2; state 2 takes togglePlayButton's pause branch and shows
	 * the pause icon, state 3 shows the loading bar.
	 */
	private int mDLNAState = 0;// 当前DLNA的播放状态
	private int mDura = 0;// 当前视频时长
	private int mPos = 0; // 当前播放位置
	private DLNAGestureListener mDLNAGestureListener;
	private GestureDetector mGestureDetector;
			
	/**
	 * Created with no Looper argument while the activity is constructed, so its messages run on
	 * the main thread and may touch views.
	 */
	private Handler mDLNAHandler = new DLNAHandler();
	/**
	 * Local copy of the renderer volume, overwritten by onGetVolumeResult and onMRVolumeChanged
	 * and sent back by onUp and the volume keys.
	 */
	private int mVolume = 0;
	private View mProgressContainerVolume;
	private ImageView mProgressTypeView;
	private ImageView mProgressLevelView;

	private View mSeeStepContainer;
	private ImageView mSeekStepTypeView;
	private TextView mSeekStepTarget;
	private TextView mSeekStepTotal;

	private DisplayMetrics mMetric;
	/**
	 * Set to true each time a URI is sent from onCreate or try_again; the first state 3 afterwards
	 * shows the address hint, later ones the buffering hint.
	 */
	private boolean mFirstTime = true;
	
	
	
	private DMC mDMC; // 数字媒体控制端
	private DMS mDMS;

	private View mVPlayerAll; // 主页面layout

	private String mUrl; // 视频url
	private int mCatalog; // 视频类别
	private int mIndex;// 当前集数索引
	private String mVideoTitle; // 视频标题
	private String mSource; // 视频来源

	/**
	 * Filled by initData only for catalogs other than 0 and 1; setSerialIndex and nextSerialIndex
	 * read episode URLs and names from it.
	 */
	private ReturnVideoDetail.Sites mSites = new ReturnVideoDetail.Sites(); // 连播列表

	private View mBackButton; // 返回按钮
	private View mButtonSwitchToLocal; // 切换到本地按钮
	private View mButtonTryAgain; // 重试按钮
	private View mButtonPlayPause; // 播放／暂停按钮
	private View mButtonNext; // 下一集按钮
	private View mMenuButton; // 视频列表按钮
	private TextView mTitle;

	private View mMiscPanel; // 视频列表所在面板
	private GridView mVideoListViewList; // 视频列表
	private MovieControlPanel.SeriesViewAdapter mSeriesViewAdapter;
	private TextView mVendorName;

	private UriParseEngine mUriParseEngine;

	private View mLoadingProgressBar;
	private TextView mLoadingHint;

	private SeekBar mSeekBar; // 进度条
	private TextView mCurrTimeTv; // 当前时间
	private TextView mDurationTv; // 总时长
	private Boolean mIsPlaying; // 是否正在播放

	/**
	 * Position from the intent; onGetPositionInfoResult applies it with one seek and then zeroes
	 * it so it is never applied twice.
	 */
	private int mStartPosition;

	/**
	 * Catalogs 0 and 1 carry no episode list. For any other catalog the "sites_urls" array sets
	 * the list length, and names are copied at the same index only when "sites_names" is present.
	 */
	private void initData() {
		Intent intent = getIntent();
		mUrl = intent.getStringExtra("url");
		mStartPosition = intent.getIntExtra("position", 0);
		Log.w(TAG, "start pos " + mStartPosition);
		
		mVideoTitle = intent.getStringExtra("title");
		mCatalog = intent.getIntExtra("catagory", 1);
		mIndex = intent.getIntExtra("index", 0);
		mSource = intent.getStringExtra("source");
		String[] urlsSites = intent.getStringArrayExtra("sites_urls");
		String[] namesSites = intent.getStringArrayExtra("sites_names");
		if(mCatalog == 0 || 1 == mCatalog) {
		} else {
			// 连播需要
			int len = urlsSites.length;
			ReturnVideoDetail.SitesList[] listSites = new ReturnVideoDetail.SitesList[len];
			for (int i = 0; i < listSites.length; i++) {
				listSites[i] = new ReturnVideoDetail.SitesList();
				listSites[i].url = urlsSites[i];
				if (namesSites != null)
					listSites[i].name = namesSites[i];
			}
			mSites.list = listSites;
			mSites.site = mSource;
		}
	}

	/**
	 * initView reads mSource, mVideoTitle, mCatalog and mSites, so it must run after initData.
	 */
	private void initView() {
		mDLNAGestureListener = new DLNAGestureListener();
		mGestureDetector = new GestureDetector(this, mDLNAGestureListener);
		mVPlayerAll = findViewById(R.id.vplayer_page);
		// GestureDetector reports no finger-up after a scroll, so ACTION_UP is forwarded to onUp
		// by hand before the detector sees the event. Returning true keeps this view receiving the
		// rest of the gesture.
		mVPlayerAll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				Log.i(TAG, "onTouch " + event.getAction());
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mDLNAGestureListener.onUp(event);
				}
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		});
		mMetric = new DisplayMetrics();
		mMetric = getApplicationContext().getResources().getDisplayMetrics();
			
		mSeeStepContainer =  findViewById(R.id.seek_status_container);
		mSeekStepTypeView = (ImageView) findViewById(R.id.seek_step_progress_type);
		mSeekStepTarget = (TextView) findViewById(R.id.seek_step_target_time);
		mSeekStepTotal = (TextView) findViewById(R.id.seek_step_total_time);
		mProgressLevelView = (ImageView) findViewById(R.id.progress_level);
		mProgressTypeView = (ImageView) findViewById(R.id.progress_type);
		mProgressContainerVolume = findViewById(R.id.progress_container_volume);
		mVendorName = (TextView) findViewById(R.id.vendor_name);
		mVendorName.setText(mSource);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(mVideoTitle);
		mBackButton = findViewById(R.id.back_bttn);
		mBackButton.setOnClickListener(this);
		mButtonSwitchToLocal = findViewById(R.id.switch_to_local);
		mButtonSwitchToLocal.setOnClickListener(this);
		mButtonTryAgain = findViewById(R.id.try_again);
		mButtonTryAgain.setOnClickListener(this);
		mButtonPlayPause = findViewById(R.id.dlna_playpause_bttn);
		mButtonPlayPause.setBackgroundResource(R.drawable.bttn_vplayer_play);
		mButtonPlayPause.setOnClickListener(this);
		mButtonNext = findViewById(R.id.next_bttn);
		mMiscPanel = findViewById(R.id.misc_container);
		mVideoListViewList = (GridView) findViewById(R.id.listview_videolist_list);

		mMenuButton = findViewById(R.id.ic_menu_bttn);
		// Catalogs 0 and 1 dim the menu and next buttons and attach no click listener, so tapping
		// them does nothing.
		if(mCatalog == 0 || 1 == mCatalog) {
			mMenuButton.setAlpha(0.2f);
			mButtonNext.setAlpha(0.2f);
		} else {
			mMenuButton.setAlpha(1.0f);
			mMenuButton.setOnClickListener(this);
			mButtonNext.setAlpha(1.0f);
			mButtonNext.setOnClickListener(this);

			// Catalogs 2 and 3 get a five-column grid built from the episode count; 4 and 5 get a
			// single column built from the site list. Any other catalog leaves mSeriesViewAdapter
			// null.
			if (mCatalog == 2 || mCatalog == 3) {
				mSeriesViewAdapter = new MovieControlPanel.SeriesViewAdapter(this,
						mSites.list.length, mCatalog);
				mVideoListViewList.setNumColumns(5);
				
			} else if (mCatalog == 4 || mCatalog == 5) {
				if (mSites != null) {
					mSeriesViewAdapter = new MovieControlPanel.SeriesViewAdapter(this, mSites,
							mCatalog);
				}
				mVideoListViewList.setNumColumns(1);
			}
			mVideoListViewList.setAdapter(mSeriesViewAdapter);
			mVideoListViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					setSerialIndex(position);
				}
			});
			// Marks the episode the activity was started with.
			mVideoListViewList.setItemChecked(mIndex, true);
		}
		
		mSeekBar = (SeekBar) findViewById(R.id.dlna_seekbar);
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekBar.setMax(SEEKBAR_MAX);

		mCurrTimeTv = (TextView) findViewById(R.id.dlna_cur_time);
		mCurrTimeTv.setText(Utils.stringForTime(0));
		mDurationTv = (TextView) findViewById(R.id.dlna_total_time);
		mDurationTv.setText(Utils.stringForTime(0));

		mLoadingProgressBar = findViewById(R.id.dlna_progressbar);
		mLoadingHint = (TextView) findViewById(R.id.dlna_loading_hint);
				
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlna_activity);
		initData();
		initView();
		mUriParseEngine = new UriParseEngine(this);
		mUriParseEngine.setOnUriParsedListener(this);
		mDLNAManager = DLNAManager.getInstance();
		mDMC = mDLNAManager.mDMC;
		// A current index of -1 means no renderer is selected, so mDMRs is only read when it is
		// not -1.
		if (mDMC.mCurrentIndex != -1)
			Log.i(TAG, "dmr " + mDMC.mDMRs.get(mDMC.mCurrentIndex).name
				+ ", uri " + mUrl);
		mDMC.SetOnDMCListerner(this);
		// The local DMS is created and added to the manager once; later launches reuse the one the
		// manager already holds.
		if(mUrl.startsWith("/mnt/sdcard")) {
			if(mDLNAManager.mDMS == null) {
				mDMS = new DMS("/", "laikan");
				mDLNAManager.AddDMS(mDMS);
			} else {
				mDMS = mDLNAManager.mDMS;
			}
			// 本地文件需通过本机DMS提供的URL投屏
			mUrl = mDMS.GetURLFromPath(mUrl);
		}
		
		mDMC.SetAVTransportURI(mUrl, 0x1);
		mFirstTime = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		mDLNAHandler.removeMessages(GET_POS_STATE_START);
		mDLNAHandler.sendEmptyMessage(GET_POS_STATE_START);
		acquireWakeLock();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		releaseWakeLock();
	}

	@Override
	public void onDestroy() {
		mDLNAHandler.removeMessages(GET_POS_STATE_START);
		mDMC.SetOnDMCListerner(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.switch_to_local:
		case R.id.back_bttn:
			this.finish();
			break;
		// The list's visibility decides whether this tap shows or hides the panel, and the
		// button's selected state follows it.
		case R.id.ic_menu_bttn:
			boolean status = mVideoListViewList.getVisibility()
					== View.GONE;
			if (status) {
				Log.w("AD", "SHOW");
				v.setSelected(true);
				mMiscPanel.setVisibility(View.VISIBLE);
				mVideoListViewList.setVisibility(View.VISIBLE);
			} else {
				Log.w("AD", "HIDE");
				v.setSelected(false);
				mMiscPanel.setVisibility(View.GONE);
				mVideoListViewList.setVisibility(View.GONE);
			}
			break;
		// Resends the current mUrl; the new state-3 hint will again be the address hint because
		// mFirstTime is reset.
		case R.id.try_again:
			mButtonTryAgain.setVisibility(View.GONE);
			mDMC.SetAVTransportURI(mUrl, 0x1);
			mFirstTime = true;
			break;
		case R.id.dlna_playpause_bttn:
			togglePlayButton();
			break;
		case R.id.next_bttn:
			nextSerialIndex();
			break;
		default:
			break;
		}
	}

	@Override
	public void finish() {
		try {
			mDMC.Stop();
		} catch (Exception e) {

		}
		
		Intent it = new Intent();
		it.putExtra("pos", mPos);
		it.putExtra("index", mIndex);
		setResult(DLNA_RESULT, it);
		super.finish();
	}
		
	/**
	 * Turns horizontal drag distance into whole steps of 10 dp, each worth 1000 position units.
	 * With density 2 a 100 px drag gives 100/20 = 5 steps and returns 5000; from mPos 60000 the
	 * preview shows 65000, clamped to 0..mDura. A -45 px drag gives -2.25, truncated to -2.
	 */
	private int changeSeekProgress(float change) {
		mSeeStepContainer.setVisibility(View.VISIBLE);
		mProgressContainerVolume.setVisibility(View.GONE);
		int seekStep = (int) (change / (10 * mMetric.density));
		int tmpPos = mPos + seekStep * 1000;
		if (tmpPos < 0) {
			tmpPos = 0;
		} else if (tmpPos > mDura) {
			tmpPos = mDura;
		}
		Log.i(TAG, "seekStep " + seekStep);
		String seekText = "";
		seekText = seekText + " [ ";
		if (seekStep >= 0) {
			seekText = seekText + "+";
			mSeekStepTypeView.setBackgroundResource(R.drawable.ic_vplay_forward);
		}
		
		else {
			mSeekStepTypeView.setBackgroundResource(R.drawable.ic_vplay_backward);
		}
		mSeekStepTarget.setText(Utils.stringForTime(tmpPos));
		mSeekStepTotal.setText(Utils.stringForTime(mDura));
		updateSeekBar(tmpPos);
		return seekStep*1000;
	}

	/**
	 * change is three times the scroll's share of screen height, so a 40 px scroll on a 1200 px
	 * screen adds 0.1 * 100 = 10. Moves below one unit are truncated away. The level index is
	 * mVolume * 16 / 100, so 50 picks icon 8. Only the local value changes here; onUp sends it.
	 */
	private void changeVolume(float change) {
		mSeeStepContainer.setVisibility(View.GONE);
		mProgressContainerVolume.setVisibility(View.VISIBLE);
		mVolume = (int) (mVolume + change * 100);
		if (mVolume < 0) {
			mVolume = 0;
		} else if (mVolume > MAX_DLNA_VOL) {
			mVolume = MAX_DLNA_VOL;
		}
		int level = mVolume * (ProgressDrawables.length - 1) / MAX_DLNA_VOL;
		if (mVolume == 0) {
			mProgressTypeView.setBackgroundResource(R.drawable.ic_sound_off);
		} else {
			mProgressTypeView.setBackgroundResource(R.drawable.ic_sound_on);
		}
		mProgressLevelView.setBackgroundResource(ProgressDrawables[level]);
	}

	// 切换播放暂停按钮
	public void togglePlayButton() {
		mIsPlaying = mDLNAState == 2;
		if (mIsPlaying) {
			mDMC.Pause();
			mButtonPlayPause.setBackgroundResource(R.drawable.bttn_vplayer_play);
		} else {
			mDMC.Play();
			mButtonPlayPause.setBackgroundResource(R.drawable.bttn_vplayer_pause);
		}
		mDLNAHandler.removeMessages(GET_POS_STATE_START);
		mDLNAHandler.sendEmptyMessage(GET_POS_STATE_START);
	}

	/**
	 * GET_POS_STATE_START re-posts itself every second, forming the polling loop. get_count goes
	 * to 1 and is reset to 0 each tick, so every tick queries both position and transport info.
	 * SHOW_ERROR is queued only when none is pending; when it fires it stops the loop until
	 * onResume, togglePlayButton or a DMC result restarts it.
	 */
	class DLNAHandler extends Handler {
		private final int AUTO_SEEKBAR_STEP = 1000;
		private final int AUTO_GET_POS_STATE_DELAY = 1000;
		private int get_count = 0;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// arg1 carries the target position passed straight to Seek.
			case DLNA_SEEK:
				int pos = msg.arg1;
				mDMC.Seek(pos);
				break;
			case SHOW_ERROR:
				Log.e(TAG, "SHOW_ERROR");
				this.removeMessages(GET_POS_STATE_START);
				mLoadingProgressBar.setVisibility(View.GONE);
				mLoadingHint.setText("视频资源获取失败，点击返回本地并重试");
				break;
			case DELAYED_GET_POS:
				mDMC.GetPositionInfo();
				break;
			case DELAYED_GET_TRANSPORT_INFO:
				mDMC.GetTransportInfo();
				break;
			case GET_POS_STATE_START:
				Log.i(TAG, "GET_POS_STATE_START");
				get_count++;
				if (1 == get_count) {
					mDMC.GetPositionInfo();
					mDMC.GetTransportInfo();
					get_count = 0;
				}
				// 超时未收到设备响应则显示错误
				if (!this.hasMessages(SHOW_ERROR))
					this.sendEmptyMessageDelayed(SHOW_ERROR,
							SHOW_ERROR_DELAY);
				this.sendEmptyMessageDelayed(GET_POS_STATE_START,
						AUTO_GET_POS_STATE_DELAY);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	private DLNAManager mDLNAManager;

	/**
	 * The product is taken in long because pos * 1000 passes the int limit once pos exceeds about
	 * 2.1 million; 3,000,000 gives 3e9. A zero duration leaves progress at 0.
	 */
	private void updateSeekBar(int pos) {
		long temp = (long) pos * SEEKBAR_MAX;
		int progress = 0;
		if (0 != mDura) {
			progress = (int) (temp / mDura);	
		}
		if (0 != pos && pos >= mDura && 2 == mDLNAState) {
			Log.w(TAG, "seekbar out");
		}
		mSeekBar.setProgress(progress);
		mCurrTimeTv.setText(Utils.stringForTime(pos));
		mDurationTv.setText(Utils.stringForTime(mDura));
	}

	/**
	 * A partial wake lock keeps the CPU running but not the screen; it is held from onResume to
	 * onPause, and the null check stops it being acquired twice.
	 */
	PowerManager.WakeLock mWakeLock = null;

	private void acquireWakeLock() {
		if (null == mWakeLock) {
			PowerManager pm = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"PostLocationService");
			if (null != mWakeLock) {
				mWakeLock.acquire();
			}
		}
	}

	private void releaseWakeLock() {
		if (null != mWakeLock) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/**
	 * Clears the old episode's numbers before the next one loads; state 0 also disables gestures
	 * until the renderer reports 1 or 2.
	 */
	private void resetDataAndView() {
		mDLNAState = 0;
		mDura = 0;
		mPos = 0;
		mSeekStepTarget.setText(Utils.stringForTime(mPos));
		mSeekStepTotal.setText(Utils.stringForTime(mDura));
		mCurrTimeTv.setText(Utils.stringForTime(mPos));
		mDurationTv.setText(Utils.stringForTime(mDura));
		mSeekBar.setProgress(mPos);
	}
		
	// 隐藏屏幕上的调节提示和列表面板
	private void clearScreen() {
		mSeeStepContainer.setVisibility(View.GONE);
		mProgressContainerVolume.setVisibility(View.GONE);
		mMenuButton.setSelected(false);
		mMiscPanel.setVisibility(View.GONE);
	}

	/**
	 * Out-of-range positions are only logged. The renderer is stopped, then UriParseEngine
	 * resolves the episode's URL and onUriParsed sends the result. Without a name the title falls
	 * back to the index, e.g. "3".
	 */
	private void setSerialIndex(int pos) {
		if(pos >= 0 && pos < mSites.list.length) {
			resetDataAndView();
			mIndex = pos;
			mDMC.Stop();
			mUriParseEngine
					.parseUri(
							mSites.list[pos].url,
							0,
							"Mozilla/5.0 (iPad;U;CPU OS 5_1_1 like Mac OS X; zh-cn)AppleWebKit/534.46.0(KHTML, like Gecko)CriOS/19.0.1084.60 Mobile/9B206 Safari/7534.48.3",
							null,
							30);
			if (mSites.list[pos].name != null) {
				mTitle.setText(mSites.list[pos].name);
			} else {
				mTitle.setText("" + pos);
			}
		} else {
			Log.e(TAG, "setSerialIndex error pos");
		}
	}

	/**
	 * mIndex is incremented before the bounds check, so after the last of three episodes finish
	 * returns index 3.
	 */
	private void nextSerialIndex() {
		Log.d(TAG, "nextSerialIndex " + mIndex);
		mIndex++;
		if (mSites != null && mSites.list != null && mIndex < mSites.list.length) {
			setSerialIndex(mIndex);
			mVideoListViewList.setItemChecked(mIndex, true);
		} else {
			Log.w(TAG, "no next");
			finish();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	// 进度条变化
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser) {
			float newPosition = mDura * (progress / 1000F);
			mPos = (int) newPosition;
			Log.i(TAG, "seek to (" + progress + ")" + newPosition);
			mDMC.Seek(Math.round(newPosition));
			if (mCurrTimeTv != null) {
				mCurrTimeTv.setText(Utils.stringForTime((int) (newPosition)));
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// The volume is stepped by one locally, within 0..100, and then the renderer's own
			// value is requested. The reply overwrites mVolume in onGetVolumeResult.
			mVolume = Math.min(mVolume + 1, MAX_DLNA_VOL);
			mDMC.SetVolume(mVolume);
			mDMC.GetVolume();
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			mVolume = Math.max(mVolume - 1, 0);
			mDMC.SetVolume(mVolume);
			mDMC.GetVolume();

			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * adjustMode locks a drag into volume or seek on its first decisive scroll and keeps it until
	 * onUp resets it.
	 */
	class DLNAGestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final int ADJUST_MODE_NONE = 0x0;
		private static final int ADJUST_MODE_VOLUME = 0x1;
		private MotionEvent progressMotionEventStart;
		private static final int ADJUST_MODE_SEEKBAR = 0x3;
		private int adjustMode;
		private boolean seekChanged = false;
		private boolean volumeChanged = false;
		private int deltaPos = 0;

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		/**
		 * Seek and volume are sent to the renderer only when the finger lifts, and only in states
		 * 1 or 2. The overlays and the adjust mode are cleared in every case.
		 */
		public boolean onUp(MotionEvent e) {
			if ((1 == mDLNAState) || 
				(2 == mDLNAState)) {
				if (adjustMode == ADJUST_MODE_SEEKBAR) {
					Log.i(TAG, "change seekbar");
					// mPos may have been refreshed by polling during the drag, so the target is
					// the latest reported position plus the drag offset.
					mDMC.Seek(mPos + deltaPos);
					seekChanged = false;
				}

				if (adjustMode == ADJUST_MODE_VOLUME) {
					Log.i(TAG, "change volume");
					mDMC.SetVolume(mVolume);
					volumeChanged = false;
				}
			}
			adjustMode = ADJUST_MODE_NONE;
			clearScreen();
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			if ((1 == mDLNAState) || 
				(2 == mDLNAState)) {
				double tan = Math.atan(distanceY / distanceX);
				DisplayMetrics metric = getResources().getDisplayMetrics();
				int widthPixels = metric.widthPixels;
				int heightPixels = metric.heightPixels;
				switch (adjustMode) {
				case ADJUST_MODE_NONE:
					// 近乎竖直滑动调音量，近乎水平滑动调进度
					if (Math.abs(tan) > 0.375F * Math.PI) {
						adjustMode = ADJUST_MODE_VOLUME;
						changeVolume(3 * distanceY / heightPixels);
					} else if (Math.abs(tan) < 0.125F * Math.PI) {
						adjustMode = ADJUST_MODE_SEEKBAR;
						this.progressMotionEventStart = e1;
					}
					break;
				case ADJUST_MODE_VOLUME:
					changeVolume(3 * distanceY / heightPixels);
					break;
				case ADJUST_MODE_SEEKBAR:
					deltaPos = changeSeekProgress(e2.getX()
							- this.progressMotionEventStart.getX());
					break;
				default:
					break;
				}
			}
			return false;
		}
	}

	@Override
	public void onMRChanged(List<DMC.DMRInDMC> DMRs) {
	}

	/**
	 * Screen changes go through runOnUiThread so this can run on whichever thread DMC reports
	 * from. A state change triggers a fresh position query, and the new state is stored only after
	 * the dispatch, so the comparison sees the previous value. States 0 to 3 cancel the pending
	 * SHOW_ERROR; other values do not.
	 */
	private void onTransprotState(int state) {
		Log.i(TAG, "onTransprotState " + state);
		if (mDLNAState != state) {
			mDMC.GetPositionInfo();
		}
		switch (state) {
		case 2:
			this.runOnUiThread(new Runnable() {
				public void run() {
					if (mFirstTime) {
						mFirstTime = false;
					}
					mLoadingProgressBar.setVisibility(View.GONE);
					if (mDMC.mCurrentIndex != -1) {
						mLoadingHint.setText("已经连接到设备: " + mDMC.mDMRs.get(mDMC.mCurrentIndex).name);
					}
					mButtonPlayPause.setBackgroundResource(R.drawable.bttn_vplayer_pause);
					mDLNAHandler.removeMessages(SHOW_ERROR);
				}
			});
			break;
		case 1:
			this.runOnUiThread(new Runnable() {
				public void run() {
					mLoadingProgressBar.setVisibility(View.GONE);
					if (mDMC.mCurrentIndex != -1) {
						mLoadingHint.setText("已经连接到设备: " + mDMC.mDMRs.get(mDMC.mCurrentIndex).name);
					}
					mButtonPlayPause.setBackgroundResource(R.drawable.bttn_vplayer_play);
					mDLNAHandler.removeMessages(SHOW_ERROR);
				}
			});
			break;
		case 0:
			this.runOnUiThread(new Runnable() {
				public void run() {
					mLoadingProgressBar.setVisibility(View.GONE);
					if (mDMC.mCurrentIndex != -1) {
						mLoadingHint.setText("已经连接到设备: " + mDMC.mDMRs.get(mDMC.mCurrentIndex).name);
					}
					mDLNAHandler.removeMessages(SHOW_ERROR);
				}
			});
			break;
		case 3:
			this.runOnUiThread(new Runnable() {
				public void run() {
					mLoadingProgressBar.setVisibility(View.VISIBLE);
					if (mFirstTime) {
						mFirstTime = false;
						mLoadingHint.setText("正在获取播放地址，请稍后...");
					} else {
						mLoadingHint.setText("缓冲中，请稍侯...");
					}
					mDLNAHandler.removeMessages(SHOW_ERROR);
				}
			});
			break;
		default:
			Log.i(TAG, "AUTO STOP 2");
			this.runOnUiThread(new Runnable() {
				public void run() {
					mLoadingProgressBar.setVisibility(View.GONE);
					if (mDMC.mCurrentIndex != -1) {
						mLoadingHint
								.setText("已经连接到设备: " + mDMC.mDMRs.get(mDMC.mCurrentIndex).name);
					}
				}
			});
			break;
		}
		mDLNAState = state;
	}
	
	@Override
	public void onMRTransportStateChanged(final int state) {
		Log.i(TAG, "onMRTransportStateChanged " + state);
		onTransprotState(state);
	}

	@Override
	public void onMRVolumeChanged(final int volume) {
		this.mVolume = volume;
	}

	@Override
	public void onGetMediaInfoResult(int dura, String uri, String metadata) {
		Log.i(TAG, "onGetMediaInfoResult " + uri);
	}

	// 获取到position信息
	@Override
	public void onGetPositionInfoResult(final int dura, final int pos) {
		Log.i(TAG, "onGetPositionInfoResult " + dura + ", " + pos);
		if (mStartPosition != 0)
			if(dura > pos) {
				Log.w(TAG, "seek " + mStartPosition);
				mDMC.Seek(mStartPosition);
				mStartPosition = 0;
			}
		mDura = dura;
		mPos = pos;
		// 更新ui和进度条
		mDLNAHandler.removeMessages(SHOW_ERROR);
		this.runOnUiThread(new Runnable() {
			public void run() {
				updateSeekBar(pos);
			}
		});
	}

	// 获取到Transport信息
	@Override
	public void onGetTransportInfoResult(int transport_state) {
		Log.i(TAG, "onGetTransportInfoResult " + transport_state);
		onTransprotState(transport_state);
	}

	@Override
	public void onSeekResult() {
		Log.i(TAG, "onSeekResult ");
		mDLNAHandler.removeMessages(GET_POS_STATE_START);
		mDLNAHandler.sendEmptyMessage(GET_POS_STATE_START);
	}

	@Override
	public void onSetAVTransportURIResult() {
		Log.i(TAG, "onSetAVTransportURIResult");
		mDMC.Play();
		mDMC.GetVolume();
		mDLNAHandler.removeMessages(GET_POS_STATE_START);
		mDLNAHandler.sendEmptyMessage(GET_POS_STATE_START);
	}

	@Override
	public void onGetMuteResult(boolean mute) {
	}

	@Override
	public void onGetVolumeResult(int volume) {
		Log.i(TAG, "onGetVolumeResult " + volume);
		mVolume = volume;
	}

	@Override
	public void onUriParsed(String uri) {
		mDMC.SetAVTransportURI(uri, 1);
	}

	@Override
	public void onParseError(int errorCode) {
	}	
	
	/**
	 * 17 level icons, indexed 0..16 by changeVolume from 0..100.
	 */
	final int[] ProgressDrawables = { R.drawable.ic_volume_level_0,
			R.drawable.ic_volume_level_1, R.drawable.ic_volume_level_2,
			R.drawable.ic_volume_level_3, R.drawable.ic_volume_level_4,
			R.drawable.ic_volume_level_5, R.drawable.ic_volume_level_6,
			R.drawable.ic_volume_level_7, R.drawable.ic_volume_level_8,
			R.drawable.ic_volume_level_9, R.drawable.ic_volume_level_10,
			R.drawable.ic_volume_level_11, R.drawable.ic_volume_level_12,
			R.drawable.ic_volume_level_13, R.drawable.ic_volume_level_14,
			R.drawable.ic_volume_level_15, R.drawable.ic_volume_level_16 };
}
