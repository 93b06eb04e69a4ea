/*
 * Owns the overlay views of one player and keeps them in step with playback. The video view pushes
 * events into it (prepared, complete, buffering, subtitles, play state), while user input arrives
 * through onClick, the seek bar callbacks, and the gesture listener's volume, brightness and
 * seek-status calls. All timing runs on one main-looper handler: a 5 s auto-hide, a 2 s
 * level-indicator hide and a 1 s progress tick that runs only while the bars are shown. Volume and
 * brightness are kept as a cached 0 to 1 fraction, and a value of -1 means the next change reads
 * it from the system again.
 */
package com.meltelin.fireplayer.videoplayerui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.TimedText;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.floatwindow.FloatWindowService;
import com.meltelin.fireplayer.remotemedia.returnitem.IntentVideoInfo;
import com.meltelin.fireplayer.remotemedia.returnitem.ReturnVideoDetail;
import com.meltelin.fireplayer.util.Utils;

/**
 * Overlay controls of one AbstractVideoView: title and vendor, play/pause, seek bar with buffer,
 * loading spinner, subtitle text, zoom, series grid, screenshot grid, collect mark and the
 * volume/brightness levels (0-16). The view builds it inside its own constructor, so the panel
 * reads only the view's path, title and mode until the view is complete.
 * Buttons shown by window mode: float windows get full screen and close; the full-screen player
 * gets previous/next, rotation lock and the settings dialog; the detail page (WINDOW_EXT_VIDEOVIEW) gets next series,
 * share, leave full screen, series and DLNA, which it handles through onControlPannelClick.
 */
public class MovieControlPanel implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * The timeouts are in milliseconds: 5 s for the bars and 2 s for the volume or brightness
	 * indicator.
	 */
	private static final int HIDE_TIME_OUT = 5000;
	private static final int HIDE_LEVEL_TIME_OUT = 2000;
	/**
	 * Levels run from 0 to 16, so LEVEL_DRAWABLES needs 17 entries.
	 */
	private static final int MAX_LEVEL = 16;
	private static final int REQUEST_CODE_DLNA = 6;
	/**
	 * Indexed by a level that is rounded from a fraction clamped to between 0 and 1, so the index
	 * never leaves 0 to 16.
	 */
	private static final int[] LEVEL_DRAWABLES = { R.drawable.ic_volume_level_0, R.drawable.ic_volume_level_1,
			R.drawable.ic_volume_level_2, R.drawable.ic_volume_level_3, R.drawable.ic_volume_level_4,
			R.drawable.ic_volume_level_5, R.drawable.ic_volume_level_6, R.drawable.ic_volume_level_7,
			R.drawable.ic_volume_level_8, R.drawable.ic_volume_level_9, R.drawable.ic_volume_level_10,
			R.drawable.ic_volume_level_11, R.drawable.ic_volume_level_12, R.drawable.ic_volume_level_13,
			R.drawable.ic_volume_level_14, R.drawable.ic_volume_level_15, R.drawable.ic_volume_level_16 };

	private final Context mContext;
	private final AbstractVideoView mVideoView;
	private final int mWindowMode;
	private final AudioManager mAudioManager;
	/**
	 * Every delayed UI runnable goes through this one handler, which lets removeCallbacks cancel a
	 * pending hide or tick before it is posted again.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final View mRoot;
	private final View mTopBar;
	private final View mBottomBar;
	private final View mLoading;
	private final View mLevelContainer;
	private final View mScreenshotContainer;
	private final TextView mTitleView;
	private final TextView mVendorView;
	private final TextView mCurTime;
	private final TextView mTotalTime;
	private final TextView mSubtitleView;
	private final TextView mSeekStatus;
	private final TextView mZoomBttn;
	private final ImageView mPlayPause;
	private final ImageView mLevelType;
	private final ImageView mLevel;
	private final SeekBar mSeekBar;
	private final GridView mSeriesGrid;
	private final GridView mScreenshotGrid;
	private ScreenshotlistViewAdapter mScreenshotAdapter;
	private SeriesViewAdapter mSeriesAdapter;

	private boolean mShowing;
	private boolean mFullScreen;
	private boolean mDragging;
	private boolean mNavigationBarGoneEnable;
	private boolean mReceiverRegistered;
	private boolean mRotationLocked;
	private int mSubColor = Color.WHITE;
	private int mSubSize = 30;
	/**
	 * A value of -1 means not cached. The volume receiver resets it whenever the system volume
	 * changes elsewhere.
	 */
	private float mVolume = -1f;
	private float mBrightness = -1f;
	private int mCurrentSeries;
	/**
	 * Catalog 1 is also what startDlna sends when there is no site list.
	 */
	private int mCatalog = 1;
	private ReturnVideoDetail.Sites mSites;

	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			// a paused video keeps its controls on screen
			if (mVideoView.isPlaying()) {
				hideControls();
			}
		}
	};

	private final Runnable mHideLevelRunnable = new Runnable() {
		@Override
		public void run() {
			mLevelContainer.setVisibility(View.GONE);
		}
	};

	private final Runnable mProgressRunnable = new Runnable() {
		@Override
		public void run() {
			// The bar is not moved while the user drags it, so it does not jump out from under the
			// finger.
			if (!mDragging && mVideoView.isPlaying()) {
				updateSeekBar(mVideoView.getCurrentPosition());
			}
			// stops once the player's window is gone
			if (mShowing && mRoot.getWindowToken() != null) {
				// The tick reschedules itself every second. showCommonControl removes and reposts
				// it, so only one loop ever runs.
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	/** Forgets the cached volume when the system volume changes (keys, other apps). */
	private final BroadcastReceiver mVolumeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The next change reads the real stream volume again instead of building on a stale
			// fraction.
			mVolume = -1f;
		}
	};

	public MovieControlPanel(Context context, AbstractVideoView videoView, int windowMode) {
		mContext = context;
		mVideoView = videoView;
		mWindowMode = windowMode;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Inflated without a parent, so the host must add getView to its own layout.
		mRoot = LayoutInflater.from(context).inflate(R.layout.movie_control_panel, null);
		mTopBar = mRoot.findViewById(R.id.mc_top_bar);
		mBottomBar = mRoot.findViewById(R.id.mc_bottom_bar);
		mLoading = mRoot.findViewById(R.id.mc_loading);
		mLevelContainer = mRoot.findViewById(R.id.mc_level_container);
		mScreenshotContainer = mRoot.findViewById(R.id.mc_screenshot_container);
		mTitleView = (TextView) mRoot.findViewById(R.id.mc_title);
		mVendorView = (TextView) mRoot.findViewById(R.id.mc_vendor);
		mCurTime = (TextView) mRoot.findViewById(R.id.mc_cur_time);
		mTotalTime = (TextView) mRoot.findViewById(R.id.mc_total_time);
		mSubtitleView = (TextView) mRoot.findViewById(R.id.mc_subtitle);
		mSeekStatus = (TextView) mRoot.findViewById(R.id.mc_seek_status);
		mZoomBttn = (TextView) mRoot.findViewById(R.id.mc_zoom);
		mPlayPause = (ImageView) mRoot.findViewById(R.id.mc_play_pause);
		mLevelType = (ImageView) mRoot.findViewById(R.id.mc_level_type);
		mLevel = (ImageView) mRoot.findViewById(R.id.mc_level);
		mSeekBar = (SeekBar) mRoot.findViewById(R.id.mc_seekbar);
		mSeriesGrid = (GridView) mRoot.findViewById(R.id.mc_series_grid);
		mScreenshotGrid = (GridView) mRoot.findViewById(R.id.mc_screenshot_grid);

		// Every id here must exist in movie_control_panel, because the listener is set without a
		// null check.
		int[] buttons = { R.id.mc_play_pause, R.id.mc_prev, R.id.next_bttn, R.id.share_video_bttn,
				R.id.unfullscreen_bttn, R.id.share_image_bt, R.id.mc_zoom, R.id.mc_screenshot, R.id.mc_series,
				R.id.mc_dlna, R.id.mc_lock, R.id.mc_setting, R.id.mc_fullscreen, R.id.mc_close };
		for (int id : buttons) {
			mRoot.findViewById(id).setOnClickListener(this);
		}
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeriesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid closes before the view switches series, so it is not left open over the
				// new video.
				mSeriesGrid.setVisibility(View.GONE);
				mVideoView.setSerieseClick(position);
			}
		});
		// The view's listener list exists before its constructor body runs.
		mVideoView.setPlayPauseListener(new AbstractVideoView.PlayPauseListener() {
			@Override
			public void updatePlayPause(boolean play) {
				updatePausePlay(play);
			}
		});

		// Only float windows start out not full screen, which hides zoom and screenshot and shows
		// the full-screen and close buttons.
		mFullScreen = windowMode != AbstractVideoView.WINDOW_FLOAT;
		mNavigationBarGoneEnable = windowMode == AbstractVideoView.WINDOW_NORMAL
				|| windowMode == AbstractVideoView.WINDOW_CHANNEL;
		// Starts the zoom label at ZOOM_FULL_VIDEO_SIZE. This assumes the view starts in that
		// mode; onClick updates the label later.
		updateZoomBttnDrawable(AbstractVideoView.ZOOM_FULL_VIDEO_SIZE);
		setCollectBtnSelect(false);
		updateTitleView(null);
		setVendorName(mVideoView.getVendorName());
		// reset also runs updateButtons, so the initial visibility of the buttons follows the
		// window mode before any video is prepared.
		reset();
	}

	public View getView() {
		return mRoot;
	}

	public boolean isShowing() {
		return mShowing;
	}

	/** Shows or hides the title and control bars, with no hide timer. */
	public void showCommonControl(boolean show) {
		// Any pending auto-hide is cancelled, so showCommonControl(true) alone keeps the bars up
		// until something hides them.
		mHandler.removeCallbacks(mHideRunnable);
		// the presentation display is driven from the phone's remote panel
		mShowing = show && mWindowMode != AbstractVideoView.WINDOW_PRESENTATION;
		mTopBar.setVisibility(mShowing ? View.VISIBLE : View.GONE);
		mBottomBar.setVisibility(mShowing ? View.VISIBLE : View.GONE);
		updateNavigationBar();
		// The tick is removed before it is posted, so repeated shows never start a second
		// one-second loop.
		mHandler.removeCallbacks(mProgressRunnable);
		if (mShowing) {
			mHandler.post(mProgressRunnable);
		}
	}

	/** Shows the bars and hides them after HIDE_TIME_OUT while playing. */
	public void showCommonControls() {
		showCommonControl(true);
		// Each call restarts the 5 s countdown, since showCommonControl has just cancelled the
		// previous one.
		mHandler.postDelayed(mHideRunnable, HIDE_TIME_OUT);
	}

	public void onShow() {
		showCommonControls();
	}

	public void hideControls() {
		showCommonControl(false);
		// Hiding the bars also closes the series and screenshot grids, so they do not float over
		// the video on their own.
		mSeriesGrid.setVisibility(View.GONE);
		mScreenshotContainer.setVisibility(View.GONE);
	}

	public void onFullScreen(boolean isFull) {
		mFullScreen = isFull;
		updateButtons();
	}

	public void onVideoPrepared() {
		showLoadingProgress(false);
		int duration = mVideoView.getDuration();
		// The seek bar works in milliseconds throughout, so positions pass to seekTo unchanged.
		mSeekBar.setMax(duration);
		mTotalTime.setText(Utils.stringForTime(duration));
		updateButtons();
		showCommonControls();
	}

	public void onVideoComplete() {
		showLoadingProgress(false);
		updatePausePlay(false);
		// At completion the bar is filled to its max rather than left at the last tick's position.
		mSeekBar.setProgress(mSeekBar.getMax());
	}

	/** Clears progress, buffer and times before a new source opens. */
	public void reset() {
		// The max is set to 0 first, so the progress and buffer values below are valid for the
		// empty range.
		mSeekBar.setMax(0);
		mSeekBar.setProgress(0);
		mSeekBar.setSecondaryProgress(0);
		mCurTime.setText(Utils.stringForTime(0));
		mTotalTime.setText(Utils.stringForTime(0));
		removeAllSubtitleLayerView();
		updateButtons();
	}

	public void updateSeekBar(int position) {
		if (!mDragging) {
			mSeekBar.setProgress(position);
		}
		// The time text is updated even while the user drags the bar, though the bar itself keeps
		// the finger's position.
		mCurTime.setText(Utils.stringForTime(position));
	}

	public void updatePausePlay(boolean isPlaying) {
		mPlayPause.setImageResource(isPlaying ? R.drawable.bttn_vplayer_pause : R.drawable.bttn_vplayer_play);
	}

	public void showLoadingProgress(boolean show) {
		mLoading.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void onBufferingUpdate(int percent) {
		// The long cast avoids int overflow for long videos. A 6-hour max is 21600000 ms, and
		// times 100 that is beyond int. For example, a max of 600000 at 40 percent gives 240000.
		mSeekBar.setSecondaryProgress((int) ((long) mSeekBar.getMax() * percent / 100));
	}

	/** A null title shows the view's own title (intent title or file name). */
	public void updateTitleView(String title) {
		// A null title falls back to the view's own title. The constructor calls this before the
		// view is complete, which the class notes allow.
		mTitleView.setText(title != null ? title : mVideoView.getVideoTitle());
	}

	public void setVendorName(String name) {
		mVendorView.setText(name == null ? "" : name);
	}

	public void setIntentVideoInfo(IntentVideoInfo info) {
		updateTitleView(info.videoName);
		setVendorName(info.vendorName);
	}

	public void setSubColor(int color, boolean isUdf) {
		mSubColor = color;
		mSubtitleView.setTextColor(color);
	}

	public int getSubColor() {
		return mSubColor;
	}

	public void setSubFontSize(int size, boolean isUdf) {
		mSubSize = size;
		// The size is in raw pixels, so 30 is 30 px whatever the screen density.
		mSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	public int getSubFontSize() {
		return mSubSize;
	}

	public void setSubTitile(TimedText text) {
		String s = text == null ? null : text.getText();
		// A null or empty cue hides the subtitle rather than leaving an empty box on screen.
		if (s == null || s.length() == 0) {
			removeAllSubtitleLayerView();
		} else {
			mSubtitleView.setText(s);
			mSubtitleView.setVisibility(View.VISIBLE);
		}
	}

	public void removeAllSubtitleLayerView() {
		mSubtitleView.setText("");
		mSubtitleView.setVisibility(View.GONE);
	}

	/** Drops the views that belong to one video: subtitle, series and screenshot grids, overlays. */
	public void recycleExtraViews() {
		removeAllSubtitleLayerView();
		mSeriesGrid.setVisibility(View.GONE);
		mScreenshotContainer.setVisibility(View.GONE);
		mLevelContainer.setVisibility(View.GONE);
		mSeekStatus.setVisibility(View.GONE);
	}

	public void updateZoomBttnDrawable(int zoomMode) {
		// zoomMode indexes player_zoom_modes, which must have an entry for each of the modes 0 to
		// 2 that onClick cycles through.
		mZoomBttn.setText(mContext.getResources().getStringArray(R.array.player_zoom_modes)[zoomMode]);
	}

	/** After a screenshot: true reloads and shows the screenshot grid, false hides it. */
	public void notifyDataChange(boolean success) {
		// The first screenshot creates the adapter, and later ones only refresh it to pick up new
		// files.
		if (success) {
			if (mScreenshotAdapter == null) {
				mScreenshotAdapter = new ScreenshotlistViewAdapter(mContext);
				mScreenshotGrid.setAdapter(mScreenshotAdapter);
			} else {
				mScreenshotAdapter.notifyDataSetChanged();
			}
			mScreenshotContainer.setVisibility(View.VISIBLE);
		} else {
			mScreenshotContainer.setVisibility(View.GONE);
		}
	}

	public void setNextSeriesBtnEnable(boolean enable) {
		View next = mRoot.findViewById(R.id.next_bttn);
		next.setEnabled(enable);
		// A disabled button stays visible but dimmed to 40 percent.
		next.setAlpha(enable ? 1.0f : 0.4f);
	}

	/**
	 * Catalogs 2 and 3 list numbered episodes (lastSeries of them), 4 and 5 the named entries of
	 * the site; other catalogs have no series grid.
	 */
	public void setSeriesInfo(int currentSeries, int lastSeries, int catalog, ReturnVideoDetail.Sites site) {
		mCurrentSeries = currentSeries;
		mCatalog = catalog;
		mSites = site;
		if (catalog == 2 || catalog == 3) {
			mSeriesAdapter = new SeriesViewAdapter(mContext, lastSeries, catalog);
			// Numbered episodes are laid out five to a row, and named entries one per row.
			mSeriesGrid.setNumColumns(5);
		} else if ((catalog == 4 || catalog == 5) && site != null) {
			mSeriesAdapter = new SeriesViewAdapter(mContext, site, catalog);
			mSeriesGrid.setNumColumns(1);
		} else {
			mSeriesAdapter = null;
		}
		mSeriesGrid.setAdapter(mSeriesAdapter);
		// The current episode is marked only when its index is in range. An out-of-range index
		// leaves no row checked.
		if (mSeriesAdapter != null && currentSeries < mSeriesAdapter.getCount()) {
			mSeriesGrid.setItemChecked(currentSeries, true);
		}
		// The series button shows only on the detail page and only when an adapter exists, so this
		// call refreshes it.
		updateButtons();
	}

	public void setCollectBtnSelect(boolean select) {
		View collect = mRoot.findViewById(R.id.mc_collect);
		collect.setSelected(select);
		// The collect mark is dimmed to 40 percent when it is not selected.
		collect.setAlpha(select ? 1.0f : 0.4f);
	}

	/** When enabled, the system navigation bar hides together with the controls. */
	public void setNavigationBarGoneEnable(boolean enable) {
		mNavigationBarGoneEnable = enable;
		updateNavigationBar();
	}

	public void registerReceiver() {
		if (!mReceiverRegistered) {
			// This is the system's undocumented volume-change broadcast. From API 33 a receiver
			// must declare itself exported to get broadcasts sent by the system.
			IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
			if (Build.VERSION.SDK_INT >= 33) {
				mContext.registerReceiver(mVolumeReceiver, filter, Context.RECEIVER_EXPORTED);
			} else {
				mContext.registerReceiver(mVolumeReceiver, filter);
			}
			mReceiverRegistered = true;
		}
	}

	public void unregisterReceiver() {
		// The flag keeps the receiver from being unregistered twice, since a second
		// unregisterReceiver call throws.
		if (mReceiverRegistered) {
			mContext.unregisterReceiver(mVolumeReceiver);
			mReceiverRegistered = false;
		}
	}

	/** delta is a share of the whole range: 0.5 raises the music volume by half of it. */
	public void changeVolume(float delta) {
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Works in fractions of the range. With a max of 15 and a current volume of 6, the
		// fraction is 0.4, and a delta of 0.1 makes it 0.5, which sets round(7.5) = 8 and shows
		// level 8.
		mVolume = clamp(currentVolume() + delta);
		// Flags 0 means the system volume panel is not shown, because the panel's own indicator
		// shows the level instead.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(mVolume * max), 0);
		showLevel(true, getVolumeLevel());
	}

	public int getVolumeLevel() {
		// Uses the cached fraction, so the shown level matches what was just set rather than the
		// rounded stream index.
		return Math.round(currentVolume() * MAX_LEVEL);
	}

	/** Changes the brightness of the hosting activity's window, or of the float window. */
	public void changeBrightness(float delta) {
		mBrightness = clamp(currentBrightness() + delta);
		// The window never receives 0, the darkest value, while the cached fraction and the shown
		// level can still reach 0.
		float value = Math.max(0.01f, mBrightness);
		if (mContext instanceof Activity) {
			Window window = ((Activity) mContext).getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.screenBrightness = value;
			window.setAttributes(lp);
		} else if (mWindowMode == AbstractVideoView.WINDOW_FLOAT) {
			WindowManager.LayoutParams lp = mVideoView.getWindowLp();
			lp.screenBrightness = value;
			mVideoView.setWindowLp(lp);
		}
		showLevel(false, getBrightnessLevel());
	}

	public int getBrightnessLevel() {
		return Math.round(currentBrightness() * MAX_LEVEL);
	}

	/** Shows the target of a drag seek; a negative position hides it. */
	public void showSeekStatus(int position, int duration) {
		if (position < 0) {
			mSeekStatus.setVisibility(View.GONE);
		} else {
			mSeekStatus.setText(Utils.stringForTime(position) + " / " + Utils.stringForTime(duration));
			mSeekStatus.setVisibility(View.VISIBLE);
		}
	}

	private float currentVolume() {
		// With nothing cached, the real stream volume is read. A max of 0 gives 0 rather than
		// dividing by zero.
		if (mVolume < 0) {
			int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			return max > 0 ? (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max : 0f;
		}
		return mVolume;
	}

	private float currentBrightness() {
		if (mBrightness >= 0) {
			return mBrightness;
		}
		if (mContext instanceof Activity) {
			// A negative value means the window follows the system setting, so that setting is
			// read below instead.
			float b = ((Activity) mContext).getWindow().getAttributes().screenBrightness;
			if (b >= 0) {
				return b;
			}
		}
		// The system setting runs from 0 to 255, so the fallback of 128 becomes about 0.5.
		return Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
	}

	private static float clamp(float v) {
		return Math.max(0f, Math.min(1f, v));
	}

	private void showLevel(boolean volume, int level) {
		if (volume) {
			// Level 0 switches to the off icon, for both volume and brightness.
			mLevelType.setImageResource(level == 0 ? R.drawable.ic_sound_off : R.drawable.ic_sound_on);
		} else {
			mLevelType.setImageResource(level == 0 ? R.drawable.ic_brightness_off : R.drawable.ic_brightness_on);
		}
		mLevel.setImageResource(LEVEL_DRAWABLES[level]);
		mLevelContainer.setVisibility(View.VISIBLE);
		// Each change restarts the 2 s timer, so the indicator stays up while the drag goes on.
		mHandler.removeCallbacks(mHideLevelRunnable);
		mHandler.postDelayed(mHideLevelRunnable, HIDE_LEVEL_TIME_OUT);
	}

	private void updateNavigationBar() {
		// The navigation bar is hidden only while the bars are hidden and the mode allows it.
		// Showing the controls brings it back.
		if (mNavigationBarGoneEnable && !mShowing) {
			mRoot.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else {
			mRoot.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}

	private void updateButtons() {
		boolean floatWindow = mWindowMode == AbstractVideoView.WINDOW_FLOAT;
		boolean detailPage = mWindowMode == AbstractVideoView.WINDOW_EXT_VIDEOVIEW;
		// Previous and next on the full-screen player apply only to local files.
		boolean playlist = mWindowMode == AbstractVideoView.WINDOW_NORMAL && !mVideoView.isNetworkVideo();
		setVisible(R.id.mc_prev, playlist);
		setVisible(R.id.next_bttn, playlist || detailPage);
		setVisible(R.id.mc_lock, mWindowMode == AbstractVideoView.WINDOW_NORMAL);
		setVisible(R.id.mc_setting, mWindowMode == AbstractVideoView.WINDOW_NORMAL
				|| mWindowMode == AbstractVideoView.WINDOW_CHANNEL);
		setVisible(R.id.mc_zoom, mFullScreen);
		setVisible(R.id.mc_screenshot, mFullScreen);
		setVisible(R.id.mc_fullscreen, floatWindow);
		setVisible(R.id.mc_close, floatWindow);
		// In a float window the vendor name appears only once the window is full screen.
		setVisible(R.id.mc_vendor, !floatWindow || mFullScreen);
		setVisible(R.id.mc_collect, detailPage);
		setVisible(R.id.share_video_bttn, detailPage);
		setVisible(R.id.unfullscreen_bttn, detailPage);
		setVisible(R.id.mc_dlna, detailPage);
		setVisible(R.id.mc_series, detailPage && mSeriesAdapter != null);
	}

	private void setVisible(int id, boolean visible) {
		mRoot.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.mc_play_pause:
			// The click is reported before the state flips, so the view sees it while still in the
			// old play state.
			mVideoView.setPauseClick();
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
			} else {
				mVideoView.play();
			}
			showCommonControls();
			break;
		case R.id.mc_prev:
			mVideoView.previous();
			break;
		case R.id.next_bttn:
			if (mWindowMode == AbstractVideoView.WINDOW_EXT_VIDEOVIEW) {
				mVideoView.onControlPannelClick(id);
			} else {
				mVideoView.next();
			}
			break;
		case R.id.share_video_bttn:
		case R.id.unfullscreen_bttn:
		case R.id.share_image_bt:
			mVideoView.onControlPannelClick(id);
			break;
		case R.id.mc_zoom:
			// Cycles through the modes 0, 1 and 2 and then back to 0.
			int zoomMode = (mVideoView.getZoomMode() + 1) % 3;
			mVideoView.changeZoomMode(zoomMode);
			updateZoomBttnDrawable(zoomMode);
			break;
		case R.id.mc_screenshot:
			mVideoView.onScreenshot();
			break;
		case R.id.mc_series:
			mSeriesGrid.setVisibility(mSeriesGrid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.mc_dlna:
			startDlna();
			break;
		case R.id.mc_lock:
			mRotationLocked = !mRotationLocked;
			v.setSelected(mRotationLocked);
			mVideoView.lockRotation(mRotationLocked);
			break;
		case R.id.mc_setting:
			new SettingDialog(mContext, R.style.SettingDialog, mVideoView).show();
			break;
		case R.id.mc_fullscreen:
			// Passes the opposite of isNotFloatWindow, so each tap flips between the float window
			// and full screen.
			mVideoView.onFullScreen(!mVideoView.isNotFloatWindow());
			break;
		case R.id.mc_close:
			// The service closes the window, and its onClose releases the view and frees the id in
			// FloatVideoManager.
			FloatWindowService.close(mContext, FloatVideoService.class, mVideoView.getId());
			break;
		default:
			break;
		}
	}

	/**
	 * Hands the stream to DlnaPlayerActivity (named by class, it comes with the dlna package); its
	 * result (1111, position) goes back to the hosting activity (the detail page, the only one with
	 * the button).
	 */
	private void startDlna() {
		Intent intent = new Intent();
		// The activity is named by its class string, so it needs no compile-time dependency.
		intent.setClassName(mContext, "com.meltelin.fireplayer.remotemedia.DlnaPlayerActivity");
		intent.putExtra("url", mVideoView.getPathName());
		intent.putExtra("position", mVideoView.getCurrentPosition());
		intent.putExtra("title", mVideoView.getVideoTitle());
		intent.putExtra("index", mCurrentSeries);
		// Copies the site's entries into parallel url and name arrays, where index i of each
		// describes the same episode.
		if (mSites != null && mSites.list != null) {
			String[] urls = new String[mSites.list.length];
			String[] names = new String[mSites.list.length];
			for (int i = 0; i < urls.length; i++) {
				urls[i] = mSites.list[i].url;
				names[i] = mSites.list[i].name;
			}
			intent.putExtra("catagory", mCatalog);
			intent.putExtra("source", mSites.site);
			intent.putExtra("sites_urls", urls);
			intent.putExtra("sites_names", names);
		} else {
			// Without a site list only the single stream goes, under catalog 1.
			intent.putExtra("catagory", 1);
		}
		((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_DLNA);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags update the time text here, since programmatic progress already went
		// through updateSeekBar.
		if (fromUser) {
			mCurTime.setText(Utils.stringForTime(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mDragging = true;
		// The auto-hide is cancelled, so the bars stay up for the whole drag.
		mHandler.removeCallbacks(mHideRunnable);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mDragging = false;
		// The seek happens only on release, and the 5 s hide countdown then starts again.
		mVideoView.seekTo(seekBar.getProgress());
		showCommonControls();
	}

	/**
	 * Episode list: numbers 1..count for catalogs 2 and 3, the site's entry names for 4 and 5.
	 */
	public static class SeriesViewAdapter extends BaseAdapter {
		private final Context mContext;
		private final int mCount;
		private final ReturnVideoDetail.Sites mSites;

		/**
		 * catalog is accepted but not stored, because only the presence of sites picks between
		 * numbers and names.
		 */
		public SeriesViewAdapter(Context context, int count, int catalog) {
			mContext = context;
			mCount = count;
			mSites = null;
		}

		public SeriesViewAdapter(Context context, ReturnVideoDetail.Sites sites, int catalog) {
			mContext = context;
			mSites = sites;
			mCount = sites.list == null ? 0 : sites.list.length;
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public Object getItem(int position) {
			// Returns the site entry when there is one, or else the 1-based episode number.
			return mSites != null ? mSites.list[position] : Integer.valueOf(position + 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when one is given. The rows are plain activated list items,
			// so the checked episode is highlighted.
			TextView tv = (TextView) convertView;
			if (tv == null) {
				tv = (TextView) LayoutInflater.from(mContext).inflate(
						android.R.layout.simple_list_item_activated_1, parent, false);
			}
			String name = mSites != null ? mSites.list[position].name : null;
			// An entry without a name falls back to its 1-based number.
			tv.setText(name != null ? name : String.valueOf(position + 1));
			return tv;
		}
	}
}
