/*
 * Wraps one media player and drives it through a state machine running from creating through
 * preparing, prepared, playing, paused and completed, with error and idle states to one side. The
 * constructor reads the source path, title and seek position from the launching intent and builds
 * a folder playlist. It wires up the control panel, gesture listener and container, then lets the
 * subclass lay out its views through init(). openSource() releases any old player, turns a stored
 * bookmark into a pending seek, creates a new player, registers this object for its callbacks and
 * starts asynchronous preparation. onPrepared() then collects tracks, applies the pending seek,
 * mute and audio track, and starts playback when requested. onCompletion() chooses the next
 * playlist entry by play mode and either stops or opens it. Subclasses supply the surface, display
 * binding, zoom and size handling.
 */
package com.meltelin.fireplayer.videoplayerui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Toast;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.floatwindow.FloatWindowService;
import com.meltelin.fireplayer.provider.LocalMediaProviderContract;
import com.meltelin.fireplayer.remotemedia.returnitem.IntentVideoInfo;
import com.meltelin.fireplayer.remotemedia.returnitem.ReturnVideoDetail;
import com.meltelin.fireplayer.ui.AppConfig;
import com.meltelin.fireplayer.ui.FourKApplication;
import com.meltelin.fireplayer.ui.MediaPlayerEventInterface;
import com.meltelin.fireplayer.ui.PresentationScreenMonitor;
import com.meltelin.fireplayer.util.Utils;
import com.meltelin.fireplayer.widget.AndroidMediaPlayer;
import com.meltelin.fireplayer.widget.DemoMediaPlayer;
import com.meltelin.fireplayer.widget.MediaPlayerInterface;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * Abstract base that all window kinds share; it is registered as the player's prepared, size,
 * completion, error, buffering, info and timed-text listener in openSource().
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class AbstractVideoView implements MediaPlayerInterface.OnPreparedInterface,
                MediaPlayerInterface.OnVideoSizeChangedInterface, MediaPlayerInterface.OnCompletionInterface,
                MediaPlayerInterface.OnErrorInterface, MediaPlayerInterface.OnBufferingUpdateInterface,
                MediaPlayerInterface.OnInfoInterface, MediaPlayerInterface.OnTimedTextInterface {
	private String TAG = "AbstractVideoView";
	private Context mContext;
	private MediaPlayerInterface mMediaPlayer;
	/**
	 * Window identifier passed to FloatWindowService and FloatVideoManager to address this view's
	 * window.
	 */
	private int mId;
	
	/**
	 * isNormalWindow() treats every mode numerically at or above WINDOW_NORMAL as a non-float
	 * window, so the order of these values matters.
	 */
	public static final int WINDOW_FLOAT = 0;
	public static final int WINDOW_NORMAL = 1;
	public static final int WINDOW_PRESENTATION = 2;
	public static final int WINDOW_EXT_VIDEOVIEW = 3;
	public static final int WINDOW_CHANNEL = 4;
	
	public static final int ZOOM_FULL_VIDEO_SIZE=0;
	public static final int ZOOM_FULL_SCREEN_SIZE=1;
	public static final int ZOOM_ORIGIN_VIDEO_SIZE=2;
	
	private int mZoomMode = ZOOM_FULL_VIDEO_SIZE; // default 0
   	
	/**
	 * Called by openSource() after the control panel is reset and before the new player object is
	 * created.
	 */
	protected abstract void prepareToPlay();
    /**
     * Called by openSource() right after the player is constructed and before its data source is
     * set, so the subclass can attach its surface.
     */
    protected abstract boolean setDisplay(MediaPlayerInterface player);
    /**
     * Called from onError() after the state has been set to STATE_ERROR, and only when no
     * alternate channel source is tried.
     */
    protected abstract void onErrorChild();
    /**
     * Called as the last step of the constructor, when the control panel, configuration and
     * bookmark manager already exist.
     */
    protected abstract boolean init(Context context, View content);
    /**
     * Receives every size report, including later ones that do not change mVideoWidth and
     * mVideoHeight.
     */
    protected abstract void setVideoSize(int width, int height);
    
    public abstract void setZoomMode(int mode);
    protected abstract VideoSurface getVideoSurface();
    
	/**
	 * Host callbacks; the bookmark returned by onVideoViewRelease() is what release() returns to
	 * its caller.
	 */
	public interface onControlPannelEvent {
		void onControlPannelClick(int id);
		BookmarkManage.Bookmark onVideoViewRelease(int time);
		void onChangeDecoderRestart();
		public void onSerieseClickListener(int item);
	}

	public interface toSmallScreen {
		void onChangeScreen();
	}

	private MediaPlayerEventInterface.MeidaPlayerEventListener mMeidaPlayerEventListener = null;
	private MovieControlPanel mControlPanel;
	private DisplayManager mDisplayManager;

	/**
	 * External listeners, each invoked after this class has done its own handling of the matching
	 * player event.
	 */
	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnInfoListener mOnInfoListener;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;
    public onControlPannelEvent mControlPannelEvent;

	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	
	private String mPathName;
	private String mTitleName;
    private String mVendorName;
	/**
	 * Alternate sources for channel mode, indexed by pathPos; onError() moves to the next one on
	 * an unknown error.
	 */
	private String[] mPathNames;
	/**
	 * Position of the current source in mPlayList, used by next(), previous(), seekTo() and
	 * nextIndex().
	 */
	private int mCurrentIndex = 0;
	
	/**
	 * Starts as the application-wide list; initPlayList() replaces it with a folder listing when
	 * that list is empty.
	 */
	private ArrayList<String> mPlayList;
	
	/**
	 * Cached by getDuration() and zeroed by initVideoPlayer() for each new source.
	 */
	private int mDuration;
	private int mCurrentBufferPercentage;
	
	/**
	 * Chooses the player class in openSource(), and enables track enumeration in onPrepared() and
	 * the reflection-free paths in onInfo() and setSubGate().
	 */
	private final boolean mIsSystemDecoding;
	private boolean mIsTemporaryDecoder;
	private int mPlayMode = PLAYMODE_PLAY_ONCE;
	private int mActivityRotation;

	/**
	 * Values of mPlayMode, interpreted by nextIndex().
	 */
	static final int PLAYMODE_PLAY_ONCE = 0;
	static final int PLAYMODE_REPEAT_ALL = 1;
	static final int PLAYMODE_SEQUENCE = 2;
	static final int PLAYMODE_REPEAT_ONE = 3;
	static final int PLAYMODE_RANDOM = 4;
    private AppConfig mAppConfig;
	private int mSubcolor;
	private int mSubsize;
	private boolean mSubgate = false;
	private String mCharset;
	private int mSubdelay = 0;
	/**
	 * Filled by searchExternalSubtileFiles() and consumed by setTimedText() during openSource().
	 */
	private ArrayList<String> mSubtitleFilesArray = new ArrayList<String>();

	private boolean mSubColorUDF = false;
	private boolean mSubSizeUDF  = false;

	/**
	 * Each AwTrackInfo.index is the position of that track in the player's track array, not the
	 * position in this list; release() empties both lists.
	 */
	private ArrayList<AwTrackInfo> mTimedTextTrackInfo = new ArrayList<AwTrackInfo>();

	private ArrayList<AwTrackInfo> mAudioTrackInfo = new ArrayList<AwTrackInfo>();
    /**
     * Bound to the looper of the thread that constructs the view; carries the delayed resume
     * posted by pauseSomeTime().
     */
    private Handler mHandler = new Handler();

	/**
	 * Menu mode index; set3DMode() maps it to the display index, adding two to any positive value.
	 */
	private int m3DMode = 0;
	public static final int DISPLAY_2D_ORIGINAL = 0;
	public static final int DISPLAY_2D_LEFT = 1;
	public static final int DISPLAY_2D_TOP = 2;
	
	public static final int DISPLAY_3D_LEFT_RIGHT_HDMI = 3;
	private static final int DISPLAY_3D_HDMI_START_INDX = 3;
	public static final int DISPLAY_3D_TOP_BOTTOM_HDMI = 4;
	
	/**
	 * The order of these values matters: inPlaybackState() and release() test for values at or
	 * above STATE_PREPARED, getSubList() returns null at or above STATE_COMPLETED, and STATE_ERROR
	 * lies below all of them.
	 */
	private static final int STATE_ERROR = -1;
	public static final int STATE_CREATING = 0;
	public static final int STATE_IDLE = 1;
	public static final int STATE_PREPARING = 2;
	public static final int STATE_PREPARED = 3;
	public static final int STATE_PLAYING = 4;
	public static final int STATE_PAUSED = 5;
	public static final int STATE_COMPLETED = 6;
    public static final int STATE_BUFFERING = 7;
	private int mCurrentState = STATE_CREATING;

	/**
	 * Pending seek applied in onPrepared(); while PAUSED or PREPARED it also serves as the
	 * position that getCurrentPosition() reports.
	 */
	private int mSeekWhenPrepared = 0;
	/**
	 * Indices into mTimedTextTrackInfo and mAudioTrackInfo rather than player track numbers.
	 */
	private int mSavedAudioTrackIdx = 0;
	private int mSavedSubTrackIdx = 0;
	private int mSaved3DMode = 0;
	/**
	 * onPrepared() starts playback only when this is true; otherwise it just positions the seek
	 * bar.
	 */
	private boolean mPlayWhenResume = true;
	/**
	 * Written by nextIndex(); onCompletion() stops when it is true and opens the next source when
	 * it is false.
	 */
	private boolean toFinish = true;
	private boolean mSuspendingFix = false;
	/**
	 * Set by setPauseClick(); when true, the end of buffering does not restart playback.
	 */
	private boolean isPauseClick = false;
	private int pathPos = 0;

	private boolean isFullScreen = false;
	public boolean isVitamioHadSetFormat = false;
	public int mWindowMode = WINDOW_FLOAT;
    private boolean isMute = false;
    /**
     * resume() reopens a local source only when a surface exists or the view is a float window.
     */
    private boolean mSurfaceCreated;
    private PowerManager.WakeLock mWakeLock = null;
	private boolean mIsNetworkVideo = false;
	Dialog mSourceChooseDialog;
    /**
     * Bundle keys shared by onSaveInstanceState() and onCreate().
     */
    private static final String KEY_PLAY_STATE = "play_state";
    private static final String KEY_SUB_TRACK_INDEX = "subtrack_index";
    private static final String KEY_AUDIO_TRACK_INDEX = "audiotrack_index";
    private static final String KEY_3DMODE_INDEX = "x3dmode";
    private static final String KEY_PATH_NAME = "video_path_name";
    
    private VideoContainer mContainer;
    
    private GestureDetector mGestureDetector;
    private ControlGestureListener gestureListener;
    private BookmarkManage mBookmarkManage;

	/**
	 * Posted with a delay by pauseSomeTime() to restart playback.
	 */
	Runnable mPlayRunnable = new Runnable() {
		@Override
		public void run() {
			play();
		}
	};
	
	public AbstractVideoView(Context context, View contentview, int id, Intent intent, int windowMode, boolean isSystemDecoding){
		mContext = context;
		mId = id;
		mWindowMode = windowMode;
	    mIsSystemDecoding = isSystemDecoding;
        mIsTemporaryDecoder = false;
        // Intent-supplied video info marks the source as network, and the path is the marker that
        // openSource() skips; in this branch no start position is read.
        IntentVideoInfo intentVideoInfo = (IntentVideoInfo)intent.getSerializableExtra("IntentVideoInfo");
        if(intentVideoInfo != null) {
            mPathName = "http://async";
            mTitleName = intentVideoInfo.videoName;
            mVendorName = intentVideoInfo.vendorName;
            isVitamioHadSetFormat = false;
			mIsNetworkVideo = true;
        } else {
	    	// Channel mode requires a non-empty "path" string array; playback starts with its
	    	// first entry because pathPos is 0.
	    	if (mWindowMode == WINDOW_CHANNEL) {
				mPathNames = intent.getStringArrayExtra("path");
				mPathName = mPathNames[pathPos];
			} else {
    			mPathName = intent.getStringExtra("path");
			}
	    	mTitleName = intent.getStringExtra("title");
	    	mVendorName = intent.getStringExtra("vendor");
	    	mSeekWhenPrepared = intent.getIntExtra("position", 0);
			mIsNetworkVideo = false;
        }
		
		mPlayList = FourKApplication.getPlayList();
		// The intent action decides how the path is handled: the network action only sets the
		// flag, the ACTION_VIEW branch resolves the data URI, and otherwise a known path builds
		// the playlist.
		if (intent.getAction() == "meltelin.intent.action.PLAY_NETURI") {
            mIsNetworkVideo = true;
        } else if (intent.getAction() == Intent.ACTION_VIEW) {
			initActionView(intent);
		} else if (mPathName != null) {
			initPlayList(mPathName);
		} 

        mSurfaceCreated = false;
        mContainer = (VideoContainer)contentview.findViewById(R.id.video_container);
        // The control panel must exist before the gesture listener and container, because both are
        // given it.
        mControlPanel = new MovieControlPanel(context, this, mWindowMode);
        mControlPanel.showCommonControl(true);
        gestureListener = new ControlGestureListener(context, this, mControlPanel);
        mGestureDetector = new GestureDetector(context, gestureListener);
        mContainer.init(mContext, mGestureDetector, this, mControlPanel, gestureListener);
        
		mAppConfig = AppConfig.getInstance(context.getApplicationContext());
		
		mPlayMode = mAppConfig.getInt("playmode", PLAYMODE_PLAY_ONCE);
		// Saved track choices are stored as "index#path", for example "2#/sdcard/a.mp4", and are
		// used only when the stored path equals the current one.
		String subcon = mAppConfig.getString("subtrackindex", null);
		
		if (subcon != null && (subcon.substring(subcon.indexOf('#') + 1).equals(mPathName))) {
			mSavedSubTrackIdx = Integer.parseInt(subcon.substring(0,subcon.indexOf('#')));
		}
		subcon = mAppConfig.getString("audiotrackindex", null);
		if (subcon != null && (subcon.substring(subcon.indexOf('#') + 1).equals(mPathName))) {
			mSavedAudioTrackIdx = Integer.parseInt(subcon.substring(0,subcon.indexOf('#')));
		}
		Log.d(TAG, "AbstractVideoView onCreate()");
		mBookmarkManage = new BookmarkManage(mContext);
		// Runs last so that the subclass sees a fully set up base object.
		init(mContext, contentview);
	}

    /**
     * Overwrites constructor values, including the path, with the values saved by
     * onSaveInstanceState() when a bundle is present.
     */
    public void onCreate(Bundle bundle) {
		if (bundle != null) {
            mPlayWhenResume = bundle.getBoolean(KEY_PLAY_STATE);
            mSavedSubTrackIdx = bundle.getInt(KEY_SUB_TRACK_INDEX);
            mSavedAudioTrackIdx = bundle.getInt(KEY_AUDIO_TRACK_INDEX);
            mSaved3DMode = bundle.getInt(KEY_3DMODE_INDEX);
            mPathName = bundle.getString(KEY_PATH_NAME);
        }
	}

    public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_PLAY_STATE, mPlayWhenResume);
		outState.putInt(KEY_SUB_TRACK_INDEX, mSavedSubTrackIdx);
		outState.putInt(KEY_AUDIO_TRACK_INDEX, mSavedAudioTrackIdx);
		outState.putInt(KEY_3DMODE_INDEX, mSaved3DMode);
		outState.putString(KEY_PATH_NAME, mPathName);
	}
	
	/**
	 * Resolves the ACTION_VIEW data URI into a path: with no scheme or a file scheme it uses the
	 * URI path, with content it reads the first DATA column, and with rtsp, http or https it keeps
	 * the whole URI and marks the source as network. Expects the intent to carry a data URI.
	 */
	private void initActionView(Intent intent) {
		Uri uri = intent.getData();
		String scheme = uri.getScheme();
		String[] VIDEO_PROJECTION = {MediaStore.Video.Media.DATA,};
		if (scheme == null) {
			mPathName = uri.getPath();
		} else {
			if (scheme.equals("content")) {
				Cursor c = mContext.getContentResolver().query(uri,
						VIDEO_PROJECTION, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						mPathName = c.getString(0);
					}
					c.close();
				}
			} else if (scheme.equals("file")) {
				mPathName = uri.getPath();
			}
			if (scheme.equals("rtsp") || scheme.equals("http")
					|| scheme.equals("https")) {
				mPathName = uri.toString();
				mIsNetworkVideo = true;
			} else {
				// When the content query yields nothing, the raw URI path is used so that the
				// playlist is still built.
				if (mPathName != null) {
					initPlayList(mPathName);
				} else {
					mPathName = uri.getPath();
					initPlayList(mPathName);
				}
			}
		}
	}
	
	public MovieControlPanel getMovieControlPanel(){
		return mControlPanel;
	}
	
	public int getZoomMode(){
		return mZoomMode;
	}
	
	public int getVideoSizeWidth (){
		return mVideoWidth;
	}
	
	public int getVideoSizeHeight(){
		return mVideoHeight;
	}

	public boolean isNotFloatWindow() {
		return isFullScreen;
	}
	
	public boolean isNetworkVideo(){
	    return mIsNetworkVideo;
	}
	
	public void setFullScreen(boolean full){
        isFullScreen = full;
        mControlPanel.onFullScreen(isFullScreen);
    }

	/**
	 * True for the normal, presentation, external video view and channel modes.
	 */
	public boolean isNormalWindow() {
		return mWindowMode >= WINDOW_NORMAL;
	}
	
	public boolean onClose(int id) {
		release();
		return false;
	}

	/**
	 * Records whether playback was running, which onPrepared() consults through mPlayWhenResume,
	 * before the player is torn down.
	 */
	public void onHide() {
		mPlayWhenResume = isPlaying();
		mSeekWhenPrepared = getCurrentPosition();
		release();
	}

	/**
	 * Does nothing when the state is already IDLE with no player left (one whose data source
	 * failed stays IDLE), so calling it twice is harmless. The bookmark
	 * is written while the player still exists, because getCurrentPosition() and getDuration()
	 * read the live state. After that the pending seek and saved track indices are cleared, the
	 * track lists are emptied, and the player is reset, released and dropped.
	 */
	public synchronized BookmarkManage.Bookmark release() {
		BookmarkManage.Bookmark bookmark, hostBookmark = null;
		if (mCurrentState != STATE_IDLE || mMediaPlayer != null) {
			Log.d(TAG, " ------------ release()----------------mCurrentState="
					+ mCurrentState);
			// Puts the display back into 2D mode before the player is released.
			set3DMode(0, false);
			if (mCurrentState >= STATE_PREPARED) {
				if (!isNetworkVideo()) {
					bookmark = new BookmarkManage.Bookmark();
					bookmark.mId = mPathName;
                    // A completed video is bookmarked at 0, so the next open of that file starts
                    // from the beginning.
                    bookmark.mCurrentTime = (mCurrentState == STATE_COMPLETED) ? 0 : getCurrentPosition();
                    bookmark.mDuration = getDuration();
                    
                    mBookmarkManage.setBookmark(bookmark);
				}
			}

			if (mControlPannelEvent != null) {
                hostBookmark = mControlPannelEvent
                        .onVideoViewRelease(mCurrentState == STATE_COMPLETED ? 0 : getCurrentPosition());
			}
			mSeekWhenPrepared = 0;
			mSavedSubTrackIdx = 0;
			mSavedAudioTrackIdx = 0;
			mControlPanel.recycleExtraViews();
			
			mTimedTextTrackInfo.clear();
			mAudioTrackInfo.clear();
			if (mMediaPlayer != null) {
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			mCurrentState = STATE_IDLE;
		}
		return hostBookmark;
	}

	/**
	 * Handles the player's prepared event; it runs only after prepareAsync() from openSource() has
	 * succeeded.
	 */
	@TargetApi(16)
	@Override
	public void onPrepared(MediaPlayerInterface mp) {
		int seekPosition = 0;
		if (isSystemDecoding()) {
			MediaPlayer.TrackInfo[] trackInfo = null;
			// Track enumeration through the player is attempted only on system decoding and API 16
			// or later; a failure leaves trackInfo null.
			if (Utils.isSdkJB41OrAbove()) {
				try {
					trackInfo = mMediaPlayer.getMediaTrackInfo();
				} catch (Exception e) {
					Log.e(TAG, "getTrackInfo error!");
				}
			}
			// Without track info, only a subtitle list that survived from earlier is reselected,
			// and only when subtitles are on.
			if (trackInfo == null || trackInfo.length <= 0) {
				if (mTimedTextTrackInfo.size() > 0 && mSubgate)
					mMediaPlayer.selectTrack(mTimedTextTrackInfo
							.get(mSavedSubTrackIdx).index);
			} else {
				// Example: a track array of [video, audio, timed text, audio] gives audio entries
				// with index 1 and 3 and a subtitle entry with index 2, so switchAudioTrack(1)
				// selects player track 3.
				for (int i = 0; i < trackInfo.length; i++) {
					if (trackInfo[i] != null) {
						AwTrackInfo ti = new AwTrackInfo();
						ti.index = i;
						ti.name = trackInfo[i].getLanguage();
						if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
							mTimedTextTrackInfo.add(ti);
						} else if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
							mAudioTrackInfo.add(ti);
						}
					}
				}
				setSubGate(mSubgate);
			}

		} else {
			setSubGate(mSubgate);
		}

		// The state must become PREPARED before play() is called below, because play() starts the
		// player only from PAUSED or PREPARED.
		mCurrentState = STATE_PREPARED;
		mControlPanel.onVideoPrepared();
		
		Log.v(TAG, "------------------in onprepared--------------- " + "mSeekWhenPrepared="
						+ mSeekWhenPrepared);
		
		// A zero or negative pending seek is ignored, so playback starts at the media's start.
		if (mSeekWhenPrepared > 0) {
			seekPosition = mSeekWhenPrepared;
			mMediaPlayer.seekTo(seekPosition);
			mControlPanel.updateSeekBar(seekPosition);
		}

		if (isMute) {
			mMediaPlayer.setVolume(0.0f, 0.0f);
		}
		
		setSubCharset(mCharset);
		// Audio index 0 keeps the player's default track; only a later saved choice is selected
		// again.
		if (mSavedAudioTrackIdx > 0) {
			switchAudioTrack(mSavedAudioTrackIdx);
		}
		// Clearing the pending seek only after play() lets a non-playing prepared view keep
		// reporting it as its position through getCurrentPosition().
		if (mPlayWhenResume) {
			play();
			mSeekWhenPrepared = 0;
		} else {
			mControlPanel.updateSeekBar(seekPosition);
		}
		if (mPlayPauseListenerList != null) {
			for (PlayPauseListener l : mPlayPauseListenerList)
				l.updatePlayPause(mPlayWhenResume);
		}
		
		if( mOnPreparedListener != null) {
			mOnPreparedListener.onPrepared(mp); 
		}
	}
	
	public void setSeekWhenPrepared(int time) {
		mSeekWhenPrepared = time;
	}
  
	/**
	 * Only the first size reported after openSource() resets the fields to zero is stored; later
	 * reports reach the subclass only.
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayerInterface mp, int w, int h) {
		Log.v(TAG, "wxh = " + w + " : " + h);
		if (mVideoWidth == 0 && mVideoHeight == 0) {
			mVideoWidth = w;
			mVideoHeight = h;
		}

		setVideoSize(w, h);
	}
	
	/**
	 * Invokes a public no-argument method of that name on the player by reflection when its class
	 * has one; a missing method is only logged.
	 */
	private void releaseSurfaceByHand() throws InstantiationException, IllegalAccessException{
	    Class<?> c = mMediaPlayer.getClass();  
        Method m = null;  
        try {  
           m = c.getMethod("releaseSurfaceByHand");  
            if (m != null) { 
            	try {  
                    m.invoke(mMediaPlayer);  
                } catch (IllegalArgumentException e) {  
                    e.printStackTrace();  
                } catch (IllegalAccessException e) {  
                    e.printStackTrace();  
                } catch (InvocationTargetException e) {  
                    e.printStackTrace();  
                }  
            }
        } catch (NoSuchMethodException e) {  
			Log.w(TAG, "no such method releaseSurfaceByHand");
        }  
    }

	/**
	 * Handles the end of playback and then either stops or moves to the next playlist entry.
	 */
	@Override
	public void onCompletion(MediaPlayerInterface mp) {
		// Set first so that release() bookmarks position 0 and the host's release callback also
		// receives 0.
		mCurrentState = STATE_COMPLETED;

		if (mOnCompletionListener != null) {
			mOnCompletionListener.onCompletion(mp);
		}
		if (mPlayPauseListenerList != null)
			for (PlayPauseListener l : mPlayPauseListenerList)
				l.updatePlayPause(false);
		
		release();
		// nextIndex() also sets toFinish. Example: in sequence mode with three items at index 2,
		// (2 + 1 + 3) % 3 = 0, so toFinish stays true and playback stops.
		mCurrentIndex = nextIndex(1);

		// Float windows and network videos always stop here, whatever the play mode.
		if(toFinish || mWindowMode == WINDOW_FLOAT || isNetworkVideo()){
			if (mWindowMode == WINDOW_FLOAT) {
				releaseWakeLock();
			}
			if (mMeidaPlayerEventListener != null)
				mMeidaPlayerEventListener.onCompletion();
			mControlPanel.updatePausePlay(false);
			mControlPanel.onVideoComplete();
		} else {
		    try {
		        releaseSurfaceByHand();
            } catch (Exception e) {
                e.printStackTrace();
            }
			updatePathName(mCurrentIndex);

			// Track choices are reset so the next file starts with its default audio and subtitle
			// tracks.
			mSavedSubTrackIdx = 0;
			mSavedAudioTrackIdx = 0;
			openSource(mPathName);
		} 

		// These control panel updates run in both branches.
		mControlPanel.updateTitleView(null);
		mControlPanel.recycleExtraViews();
		mControlPanel.showCommonControl(true);
	}

	@Override
	public boolean onError(MediaPlayerInterface mp, int what, int extra) {
        Log.e(TAG, "onError().." + what + ","+ extra);
        // In channel mode an unknown error moves to the next alternate source; with three paths,
        // pathPos goes 0 to 1 to 2, and a further error takes the normal error path.
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && mWindowMode == WINDOW_CHANNEL
				&& pathPos < mPathNames.length - 1) {
			pathPos++;
			openNewSource(mPathNames[pathPos]);
		} else {
            mCurrentState = STATE_ERROR;
			onErrorChild();
			
			// The error message is shown only for local sources; the chosen text depends on the
			// error code.
			if (!isNetworkVideo()) {
				int messageId;
				if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
					messageId = android.R.string.VideoView_error_text_invalid_progressive_playback;
				} else if (what == MediaPlayerInterface.MEDIA_ERROR_OUT_OF_MEMORY) {
					messageId = R.string.VideoView_error_system_busy;
                } else {
					messageId = android.R.string.VideoView_error_text_unknown;
				}
				
				Toast.makeText(mContext, messageId, Toast.LENGTH_SHORT).show();
			}
			if (mMeidaPlayerEventListener != null)
				mMeidaPlayerEventListener.onMediaPlayerError();

			if (mOnErrorListener != null) {
				mOnErrorListener.onError(mp, what, extra);
			}
		}
		// Both branches report the error as handled to the player.
		return true;
	}

	/**
	 * Creates and acquires the lock only when none is held; releaseWakeLock() drops the reference,
	 * so the next call creates a new one.
	 */
	public void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) mContext
					.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
					"floatvideo");
			mWakeLock.acquire();
		}
	}
	
	public void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	public interface PlayPauseListener {
		public void updatePlayPause(boolean play);
	}
	
	/**
	 * Listeners only accumulate; there is no removal method.
	 */
	private ArrayList<PlayPauseListener> mPlayPauseListenerList = new ArrayList<PlayPauseListener>();

	public void setPlayPauseListener(PlayPauseListener l) {
		mPlayPauseListenerList.add(l);
	}
	
	public void setMeidaPlayerEventListener(MediaPlayerEventInterface.MeidaPlayerEventListener l) {
		mMeidaPlayerEventListener = l;
	}

	public boolean inPauseState() {
		return mCurrentState == STATE_PAUSED;
	}

	private boolean inWaitingPreparedState() {
		return mCurrentState == STATE_PREPARING;
	}

	private boolean inPlaybackState() {
		return (mMediaPlayer != null && mCurrentState >= STATE_PREPARED);
	}

	public boolean inCompleteState() {
		return mCurrentState == STATE_COMPLETED;
	}
	
	/**
	 * Must run before release(), which resets the 3D mode; mSaved3DMode is reapplied by
	 * initVideoPlayer() on the next open.
	 */
	private void saveState() {
		mSaved3DMode = getCurrent3DMode(); 
		mPlayWhenResume = isPlaying(); 
		mSeekWhenPrepared = getCurrentPosition();
	}
	
	/**
	 * Marks subtitle colour and size as user-defined when the path stored with them is the current
	 * one.
	 */
	private void restoreState() {
		
		String subcolor = mAppConfig.getString("subcolor_udf", null);
		if ((subcolor != null) && subcolor.equals(mPathName)) {
			mSubColorUDF = true;
		} 

		subcolor = mAppConfig.getString("subsize_udf", null);
		if ((subcolor != null) && subcolor.equals(mPathName)) {
			mSubSizeUDF = true;
		}
	}
	
	/**
	 * Network sources are only paused; local sources are torn down and are reopened by resume().
	 */
	public void suspend() {
		if (isNetworkVideo()) {
			pause();
		} else {
			mSuspendingFix = true;
			if (mMediaPlayer != null) {
				mControlPanel.updatePausePlay(false);

				saveState();

				release();
				
				if (mWindowMode == WINDOW_FLOAT) {
					releaseWakeLock();
				}
			}
		}
	}
	
	public void resume() {
		if (isNetworkVideo()) {
			play();
		} else {
			mSuspendingFix = false;
			restoreState();
			
			// Without a surface, opening is left to surfaceAvailable(true); float windows open
			// immediately.
			if(mSurfaceCreated||mWindowMode==WINDOW_FLOAT){
			    openSource(mPathName);
			}
		}
	}

	/**
	 * Starts the player from PAUSED or PREPARED. From COMPLETED or IDLE a local source is
	 * reopened, and playback then begins asynchronously in onPrepared() if mPlayWhenResume is set.
	 * In ERROR it shows a message and finishes the hosting activity. Other states only log.
	 */
	public void play() {
		if (mCurrentState != STATE_PAUSED && mCurrentState != STATE_PREPARED) {
			if (!isNetworkVideo() && (mCurrentState == STATE_COMPLETED || mCurrentState == STATE_IDLE)) {
				openSource(mPathName);
			} else if(mCurrentState == STATE_ERROR){
				Log.w(TAG, "re-open at mCurrentState STATE_ERROR" );
				
				Toast.makeText(mContext, "播放状态错误", Toast.LENGTH_LONG).show();
				if(mContext instanceof Activity){
					((Activity) mContext).finish();
				}
			} else {
				Log.e(TAG, "call play() but do nothing mCurrentState=" + mCurrentState);
			}
		} else {
			mMediaPlayer.start();
			mCurrentState = STATE_PLAYING;
			if (mPlayPauseListenerList != null) {
				for (PlayPauseListener l : mPlayPauseListenerList)
					l.updatePlayPause(true);
			}
		}
	}

	/**
	 * Acts only while playing; the position is read before the player pauses, and
	 * getCurrentPosition() returns it while paused.
	 */
	public void pause() {
		if (mCurrentState == STATE_PLAYING) {
			mSeekWhenPrepared = getCurrentPosition();
			mMediaPlayer.pause();
			mCurrentState = STATE_PAUSED;
            if (mPlayPauseListenerList != null) {
				for (PlayPauseListener l : mPlayPauseListenerList) {
                    l.updatePlayPause(false);
                }
            }
			
			if (mWindowMode == WINDOW_FLOAT) {
				releaseWakeLock();
			}
		}
    }

	/**
	 * Removing the pending runnable first means repeated calls restart the delay instead of
	 * queuing several resumes.
	 */
	public void pauseSomeTime(int timeOut) {
		pause();
		mHandler.removeCallbacks(mPlayRunnable);
		mHandler.postDelayed(mPlayRunnable, timeOut);
	}
	/**
	 * While preparing, the seek is stored for onPrepared(). After completion, the next index is
	 * chosen by play mode and that source is opened with the seek pending. In any state with a
	 * live player at or above PREPARED, the player seeks directly.
	 */
	public void seekTo(int msec) {
			if (inWaitingPreparedState()) {
			mSeekWhenPrepared = msec;
			} else if (mCurrentState == STATE_COMPLETED) {
				mSeekWhenPrepared = msec;
				mCurrentIndex = nextIndex(1);
				updatePathName(mCurrentIndex);				
				openSource(mPathName);
			} else if (inPlaybackState()) {
				mMediaPlayer.seekTo(msec);
			}
		}
	
	/**
	 * Ignored for network sources and empty playlists.
	 */
	public void next() {
		if (!isNetworkVideo()) {
			int playlistSize = mPlayList.size();
			if (playlistSize ==0) 
				return;
			
			release();

			if (mPlayMode == PLAYMODE_RANDOM) {
				mCurrentIndex = nextIndex(1);
			} else {
				// Wraps around; for example, with three items, index 2 becomes 0.
				mCurrentIndex = (mCurrentIndex + 1) % playlistSize;
			}

			updatePathName(mCurrentIndex);
			openSource(mPathName);
			
			mControlPanel.onShow();
		}
	}
	
	public void previous() {
		if (!isNetworkVideo()) {
			int playlistSize = mPlayList.size();
			if (playlistSize ==0) 
				return;
			release();

			if (mPlayMode == PLAYMODE_RANDOM) {
				mCurrentIndex = nextIndex(1);
			} else {
				// Adding the size keeps the result non-negative; for example, with three items, (0
				// - 1 + 3) % 3 = 2.
				mCurrentIndex = (mCurrentIndex - 1 + playlistSize) % playlistSize;
			}
			
			updatePathName(mCurrentIndex);
			openSource(mPathName);

			mControlPanel.showCommonControls();
		}
	}

	public void openNewSource(String pathName) {
		release();

        mPathName = pathName;
		openSource(mPathName);
		
		mControlPanel.showCommonControls();
	}
	
	/**
	 * An out-of-range index leaves the current path unchanged.
	 */
	private void updatePathName(int index) {
		if (mPlayList != null && index < mPlayList.size()) {
			mPathName = mPlayList.get(index);
		}
	}
	
	/**
	 * Reports the cached position while PAUSED or PREPARED, asks the player while PLAYING, and
	 * returns 0 in every other state.
	 */
	public int getCurrentPosition() {
		if (mCurrentState == STATE_PAUSED || mCurrentState == STATE_PREPARED) {
			return mSeekWhenPrepared;
		} else if (isPlaying()) {
			return mMediaPlayer.getMediaCurrentPosition();
		} else {
			return 0;
		}
	}
	
	/**
	 * Asks the player once per source and caches the answer; a reported 0 is asked again on the
	 * next call. Returns 0 when there is no live player at or above PREPARED.
	 */
	public int getDuration() {
		int duration = 0;
		if (inPlaybackState()){
			if(mDuration == 0)
				mDuration = mMediaPlayer.getMediaDuration();
			duration = mDuration;
		}
		return duration;
	}
	
	public boolean isPlaying() {
		return mCurrentState == STATE_PLAYING;
	}

	public int getPlayerState() {
		return mCurrentState;
	}

	public boolean isSystemDecoding() {
		return mIsSystemDecoding;
	}

	/**
	 * Resets toFinish to true and then applies the play mode. Play-once keeps the index and
	 * finishes. Repeat-all wraps and continues. Sequence continues unless it wraps to 0.
	 * Repeat-one keeps the index and continues. Random picks any index, including the current one,
	 * and continues. With an empty playlist the index and toFinish are left unchanged.
	 */
	private int nextIndex(int indexStep) {
		int playlistSize = mPlayList.size();
		int nextIndex = mCurrentIndex;
		Random random = new Random();

		if (playlistSize > 0) {
			toFinish = true;
			switch (mPlayMode) {
			case PLAYMODE_PLAY_ONCE:
				break;
			case PLAYMODE_REPEAT_ALL:
				// Adding the size keeps negative steps valid; for example, step -1 from index 0
				// with size 4 gives (0 - 1 + 4) % 4 = 3.
				nextIndex = (mCurrentIndex + indexStep + playlistSize) % playlistSize;
				toFinish = false;
				break;
			case PLAYMODE_SEQUENCE:
				nextIndex = (mCurrentIndex + indexStep + playlistSize) % playlistSize;
				if (nextIndex > 0) {
					toFinish = false;
				}
				break;
			case PLAYMODE_REPEAT_ONE:
				toFinish = false;
				break;
			case PLAYMODE_RANDOM:
				nextIndex = random.nextInt(playlistSize);
				toFinish = false;
				break;
			default:
				break;
			}
		}

		return nextIndex;
	}

	/**
	 * Collects subtitle files next to the video whose path starts with the video path minus its
	 * extension. For "/v/movie.mkv" the prefix is "/v/movie", which matches "/v/movie.srt" and
	 * "/v/movie.en.ass".
	 */
	private void searchExternalSubtileFiles(String vPath) {
		int len = vPath.lastIndexOf("/");
		if (-1 != len) {
			File vFolderPath = new File(vPath.substring(0, len));
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Directories pass the filter but are dropped later by the isFile() check.
					if (pathname.isDirectory()) {
						return true;
					}
					String filename = pathname.getName().toLowerCase(Locale.US);
					if (filename.matches("^.*?\\.(idx|sub|smi|srt|rt|"
							+"txt|ssa|aqt|jss|js|ass|vsf|tts|stl|zeg|ovr|"
							+"dks|lrc|pan|sbt|vkt|pjs|mpl|scr|psb|asc|rtf|"
							+"s2k|sst|son|ssts)$")) {
						return true;
					}
					return false;
				}
			};

			mSubtitleFilesArray.clear();

			File[] files = vFolderPath.listFiles(filter);
			if (files != null) {
				int i = vPath.lastIndexOf(".");
				if (i >= 0) {
					vPath = vPath.substring(0, i);
					for (File f : files) {
						if (f.isFile()) {
							String path = f.getPath();

							if (path.startsWith(vPath)) {
								Log.v(TAG, "add subtitle: " + path);
								mSubtitleFilesArray.add(path);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds the collected subtitle files to the player; it is called after setDataSource() and
	 * before prepareAsync().
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setTimedText() {
		boolean findIdx = false;
		boolean findSub = false;
		int idxPos = -1;
		int subPos = -1;

		for (int i = 0; i < mSubtitleFilesArray.size(); i++) {
			String subPath = mSubtitleFilesArray.get(i);
			if (subPath.endsWith(".idx")) {
				idxPos = i;
				findIdx = true;
			} else if (subPath.endsWith(".sub")) {
				subPos = i;
				findSub = true;
			}
		}

		// A matching idx and sub pair is added together with dedicated MIME types, and no other
		// files are added in that case; with several of either, the last ones found are used.
		if (findIdx && findSub) {
			try {
				mMediaPlayer.addTimedTextSource(mSubtitleFilesArray.get(idxPos),
						"application/idx-sub");
				Log.v(TAG, "addTimedTextSource 0="+ mSubtitleFilesArray.get(subPos));
				mMediaPlayer.addTimedTextSource(mSubtitleFilesArray.get(subPos),
						"application/sub");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			for (int i = 0; i < mSubtitleFilesArray.size(); i++) {
				String subPath = mSubtitleFilesArray.get(i);
				// The MIME type is "text/" plus the lowercased extension, so "/v/a.SSA" gives
				// "text/ssa"; srt and sub are remapped to their application types.
				String mime = "text/"
						+ subPath.substring(subPath.lastIndexOf(".") + 1);
				mime = mime.toLowerCase(Locale.US);
				if (mime.equals("text/srt")) {
					mime = "application/x-subrip";
				} else if (mime.equals("text/sub")) {
					mime = "application/sub";
				}

				Log.v(TAG, "addTimedTextSource=" + subPath + " mime=" + mime);
				// Each file is added on its own, so one failure is printed and the rest are still
				// added.
				try {
					mMediaPlayer.addTimedTextSource(subPath, mime);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void openSource(String pathName) {
		openSource(pathName,null);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void openSource(String pathName, String bookMarkId) {
		BookmarkManage.Bookmark bookMark;
		Log.v(TAG, "openSource:" + pathName + " mCurrentState=" + mCurrentState);
		// A player left by an error or a failed data source is released too.
		if (mCurrentState > STATE_IDLE || mMediaPlayer != null) {
			release();
		}
		
		// The intent-info marker and a missing path are not opened; the old player has already
		// been released.
		if (pathName == null || pathName.equals("http://async") || pathName.equals("")) {
		    return;
		}
		
		mPathName = pathName;
		
		// An unreadable USB file leaves the view in COMPLETED with the controls shown, so a later
		// play() tries to open it again.
		if(mPathName.startsWith("/mnt/usbhost")) {
			File file = new File(mPathName);
			if(!file.canRead()){
				Log.v(TAG, "check file read fail!");
				mCurrentState=STATE_COMPLETED;
				mControlPanel.showCommonControl(true);
				mControlPanel.showLoadingProgress(false);
				return;
			}
			mIsNetworkVideo = false;
		}else if(mPathName.startsWith("http://") || mPathName.startsWith("https://") || mPathName.startsWith("rtsp")){
			mIsNetworkVideo = true;
		}
		mBookmarkManage.setBookmarkType(mIsNetworkVideo ? BookmarkManage.BOOKMARK_TYPE_NETWORK_VIDEO
				: BookmarkManage.BOOKMARK_TYPE_LOCAL_VIDEO);
		mSuspendingFix = false;
		searchExternalSubtileFiles(pathName);
        // A stored bookmark is used only when no seek is already pending, such as one from the
        // intent or from seekTo().
        if (mSeekWhenPrepared == 0) {
			bookMark = mBookmarkManage.getBookmark(bookMarkId == null ? mPathName : bookMarkId);
			Log.v(TAG, ">>>>bookmark is:" + bookMark);
			
            if (bookMark != null) {
				mSeekWhenPrepared = bookMark.mCurrentTime;
				Log.v(TAG, ">>>bookmark2 is:" + mSeekWhenPrepared);
			}
        }
        Log.v(TAG, "mSeekWhenPrepared:" + mSeekWhenPrepared);
		mControlPanel.reset();
		mControlPanel.showLoadingProgress(true);
		// Broadcasts a pause command to a music service so that it stops playing audio.
		Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        mContext.sendBroadcast(intent);
        
        prepareToPlay();
        
		if(mMeidaPlayerEventListener != null){
			mMeidaPlayerEventListener.onNewSource(mPathName);
		}
		if (!mIsSystemDecoding) {
			mMediaPlayer = new DemoMediaPlayer(mContext);
		} else {
			mMediaPlayer = new AndroidMediaPlayer(mContext);
		}

		// Resets duration, buffer and 3D state and loads subtitle settings before the new player
		// is wired up.
		initVideoPlayer();
		try {
			setDisplay(mMediaPlayer);
			mMediaPlayer.setOnPreparedInterface(this);
			mMediaPlayer.setOnBufferingUpdateInterface(this);
			mMediaPlayer.setOnCompletionInterface(this);
			mMediaPlayer.setOnPreparedInterface(this);
			mMediaPlayer.setOnVideoSizeChangedInterface(this);
			mMediaPlayer.setOnInfoInterface(this);
			mMediaPlayer.setOnErrorInterface(this);
			mMediaPlayer.setOnTimedTextInterface(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Zeroed so that onVideoSizeChanged() records this source's first reported size.
			mVideoWidth = 0;
			mVideoHeight = 0;
			
			// The non-system player receives a parsed URI with a user-agent header option; the
			// system player receives the path converted by Utils.convertMediaPath().
			if (!mIsSystemDecoding) {
				Uri uri = Uri.parse(mPathName);

				HashMap<String, String> options = new HashMap<String, String>();
				options.put("user-agent",
						"Mozilla/5.0 (iPad;U;CPU OS 5_1_1 like Mac OS X; zh-cn)"
								+ "AppleWebKit/534.46.0(KHTML, like Gecko)CriOS/19.0.1084.60"
								+ " Mobile/9B206 Safari/7534.48.3");
				mMediaPlayer.setDataSource(mContext, uri, options);
			} else {
				mMediaPlayer.setDataSource(Utils.convertMediaPath(mPathName));
			}

			setTimedText();
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.prepareAsync();
			// The state becomes PREPARING only if every call above succeeds.
			mCurrentState = STATE_PREPARING;
		} catch (IllegalArgumentException e) {
			if (mOnErrorListener != null)
				mOnErrorListener.onError(null, 0, 0);
			e.printStackTrace();
		} catch (SecurityException e) {
			if (mOnErrorListener != null)
				mOnErrorListener.onError(null, 0, 0);
			e.printStackTrace();
		} catch (IllegalStateException e) {
			if (mOnErrorListener != null)
				mOnErrorListener.onError(null, 0, 0);
			e.printStackTrace();
		} catch (IOException e) {
			if (mOnErrorListener != null)
				mOnErrorListener.onError(null, 0, 0);

            mCurrentState = STATE_ERROR;
			e.printStackTrace();
			Toast.makeText(mContext, R.string.VideoView_error_not_support, Toast.LENGTH_SHORT).show();

			if (mContext instanceof Activity) {
				((Activity) mContext).finish();
			}
			release();
		}
	}
	
	/**
	 * Called once per openSource(), after the new player object is created and before its
	 * listeners are set.
	 */
	private void initVideoPlayer() {
		mDuration = 0;
		mCurrentBufferPercentage = 0;
		m3DMode = 0;

		if (mSaved3DMode > 0) {
			m3DMode = mSaved3DMode;
			set3DMode(m3DMode, false);
			mSaved3DMode = 0;
		}
		
		// A float window that is not full screen has subtitles off; the other modes read the
		// "subgate" setting, which defaults to on.
		if (mWindowMode == WINDOW_FLOAT && !isFullScreen) {
			mSubgate = false;
		} else if(mWindowMode >= WINDOW_NORMAL) {
            mSubgate = mAppConfig.getBoolean("subgate", true);
		}
        
		mSubcolor = mAppConfig.getInt("subcolor", Color.WHITE);
        mSubsize = mAppConfig.getInt("subsize", 30);
		
		mSubdelay = mAppConfig.getInt("sub_delay", 0);

		String[] subtitle_charset_items = mContext.getResources()
				.getStringArray(R.array.subtitle_charset_values);
		// The charset setting is an index into the subtitle_charset_values resource array,
		// defaulting to 1.
		int charset_index = mAppConfig.getInt("subcoding", 1);
		mCharset = subtitle_charset_items[charset_index];

		// On a path different from the last one, subtitles are forced on, colour and size are
		// applied as non-user-defined, and the delay is reset to 0 and saved. On the same path,
		// stored user-defined colour and size are applied and the saved delay is reapplied.
		if (!mPathName.equals(mAppConfig.getString("sub_old_path", null))) {
			mSubgate = true;
			mControlPanel.setSubColor(mSubcolor, false);
			mControlPanel.setSubFontSize(mSubsize, false);
			mAppConfig.setString("sub_old_path", mPathName);
			mSubdelay = 0;
			mAppConfig.setInt("sub_delay", mSubdelay);
		} else {
			if (mAppConfig.getString("subcolor_udf", null) != null) {
				mControlPanel.setSubColor(mSubcolor, true);
			} else {
				mControlPanel.setSubColor(mSubcolor, false);
			}
			if (mAppConfig.getString("subsize_udf", null) != null) {
				mControlPanel.setSubFontSize(mSubsize, true);
			} else {
				mControlPanel.setSubFontSize(mSubsize, false);

			}
			setSubDelay(mAppConfig.getInt("sub_delay", 0));
		}

		mSubColorUDF = false;
		mSubSizeUDF = false;
	}

	/**
	 * Returns null when there is no player or the video has completed; otherwise it returns the
	 * live list rather than a copy.
	 */
	public ArrayList<AwTrackInfo> getSubList() {
		if (mMediaPlayer == null || mCurrentState >= STATE_COMPLETED) {
			return null;
		}
		
		return mTimedTextTrackInfo;
	}
	
	public int getCurSub() {
		if (mMediaPlayer == null) {
			return 0;
		}
		return mSavedSubTrackIdx;
	}

	/**
	 * An index beyond the list is ignored. The choice is saved as "index#path", which the
	 * constructor reads back for the same path. Returns 0 in every case.
	 */
	public int switchSub(int subIndx) {
		if (mMediaPlayer == null || mTimedTextTrackInfo.size() <= subIndx) {
			return 0;
		}

        mMediaPlayer.selectTrack(mTimedTextTrackInfo.get(subIndx).index);
        mSavedSubTrackIdx = subIndx;
        mAppConfig.setString("subtrackindex", subIndx + "#" + mPathName);

        return 0;
	}

	public void setSubGate(boolean on_off) {
		// When the saved index is within the list, that track is selected or deselected and
		// mSubgate is updated. For the non-system player without such a track, player track 0 is
		// toggled and mSubgate is left unchanged. With the system player and no such track,
		// nothing happens.
		if (mTimedTextTrackInfo.size() > mSavedSubTrackIdx) {
			if (!on_off) {
				mMediaPlayer.deselectTrack(mTimedTextTrackInfo
						.get(mSavedSubTrackIdx).index);
			} else {
				mMediaPlayer.selectTrack(mTimedTextTrackInfo
						.get(mSavedSubTrackIdx).index);
			}
			mSubgate = on_off;
		} else if (!mIsSystemDecoding) {
			if (!on_off) {
				mMediaPlayer.deselectTrack(0);
			} else {
				mMediaPlayer.selectTrack(0);
			}
		}
	}

	public boolean getSubGate() {
		return mSubgate;
	}

    /**
     * Applies the colour through the control panel and records the path as having a user-defined
     * colour; the value returned is mSubcolor as loaded from the settings.
     */
    public int setSubColor(int newColor) {
		if (mMediaPlayer == null) {
			return -1;
		}
        mControlPanel.setSubColor(newColor, true);
        mAppConfig.setString("subcolor_udf", mPathName);
        
        return mSubcolor;
	}

	public int getSubColor() {
		if (mMediaPlayer == null) {
			return -1;
		}
		
		return mControlPanel.getSubColor();
	}

    public int setSubFontSize(int newSize) {
		if (mMediaPlayer == null) {
			return -1;
		}
        mControlPanel.setSubFontSize(newSize, true);
        mAppConfig.setString("subsize_udf", mPathName);
        
        return 0;
	}
	
    public int getSubFontSize() {
		if (mMediaPlayer == null) {
			return -1;
		}
		
        return mControlPanel.getSubFontSize();
	}
    

	/**
	 * Calls a player method of that name through Utils.invokeMethod, so players without it are
	 * called by name only.
	 */
	public void setSubCharset(String charsetTag) {
		if (mMediaPlayer != null) {
			Utils.invokeMethod(mMediaPlayer, "setSubCharset",
				new Object[] { charsetTag });
		}
	}

	public String getSubCharset() {
		if (mMediaPlayer == null) {
			return null;
		}
		return mMediaPlayer.getSubCharset();
	}

	/**
	 * The delay is persisted as "sub_delay" before it is passed by name to the player; it is
	 * ignored when there is no player.
	 */
	public void setSubDelay(int delay) {
		if (mMediaPlayer != null) {
			mAppConfig.setInt("sub_delay", delay);
			Utils.invokeMethod(mMediaPlayer, "setSubDelay",
					new Object[] { delay });
		}
	}

	/**
	 * Reads the persisted delay rather than asking the player.
	 */
	public int getSubDelay() {
		if (mMediaPlayer == null) {
			return -1;
		}
		mSubdelay = mAppConfig.getInt("sub_delay", 0);
		return mSubdelay;
	}

	public ArrayList<AwTrackInfo> getAudioTrackList() {
		if (mMediaPlayer == null || mCurrentState >= STATE_COMPLETED) {
			return null;
		}
		return mAudioTrackInfo;
	}

	public int getCurAudioTrack() {
		if (mMediaPlayer == null) {
			return -1;
		}
		return mSavedAudioTrackIdx;
	}

	/**
	 * Returns -1 without a player and 0 otherwise, including when the index is out of range and is
	 * ignored.
	 */
	public int switchAudioTrack(int index) {
		if (mMediaPlayer == null) {
			return -1;
		}
		if (mAudioTrackInfo.size() > index) {
			mMediaPlayer.selectTrack(mAudioTrackInfo.get(index).index);
			mSavedAudioTrackIdx = index;
			mAppConfig.setString("audiotrackindex", index + "#" + mPathName);
		}
		return 0;
	}

	public String[] get3DModeList() {
		return mContext.getResources().getStringArray(R.array.mode_3d_list);
	}

	public int getCurrent3DMode() {
		return m3DMode;
	}

	/**
	 * Acts only on API 17 or later on the platform that Utils.isSdkMeltelin() detects; otherwise
	 * it returns false without changes.
	 */
	public boolean set3DMode(int mode, boolean isUdf) {
		boolean bRet = false;

		if (Utils.isSdkJB42OrAbove() && Utils.isSdkMeltelin()) {
			PresentationScreenMonitor pSM = PresentationScreenMonitor
					.getInstance(mContext.getApplicationContext());
			Display presentationDisplay = pSM.getPresentationDisplay();
			// Menu mode 0 maps to 0, mode 1 to 3 and mode 2 to 4, the HDMI 3D indices.
			int newIntx = mode > 0 ? mode
					+ DISPLAY_3D_HDMI_START_INDX - 1 : 0;
			mDisplayManager = pSM.getDisplayManager();

			// display type 2 is HDMI
			if (presentationDisplay != null
					&& presentationDisplay.getType() == 2) {
				Log.v(TAG, "set 3DMode hdmi =" + mode);
				Utils.invokeMethod(mDisplayManager, "setDisplay3DMode",
						new Object[]{2, newIntx});
				
				// Only user-chosen modes change the zoom: 3D fills the screen and 2D fits the
				// video.
				if (isUdf) {
					if (newIntx >= DISPLAY_3D_LEFT_RIGHT_HDMI) {
						changeZoomMode(ZOOM_FULL_SCREEN_SIZE);
					} else {
						changeZoomMode(ZOOM_FULL_VIDEO_SIZE);
					}
				}
			} else {
				// A built-in display accepts only index 0, so any positive mode fails there and
				// leaves m3DMode unchanged.
				if (newIntx < DISPLAY_3D_LEFT_RIGHT_HDMI) {
					Log.v(TAG, "set 3DMode buildin =" + mode);
					Utils.invokeMethod(mDisplayManager, "setDisplay3DMode",
							new Object[]{1, newIntx});
                    // Returning to 2D from an HDMI 3D mode also resets display type 2.
                    if (isHdmi3DMode() && mode == DISPLAY_2D_ORIGINAL) {
						Utils.invokeMethod(mDisplayManager, "setDisplay3DMode",
								new Object[]{2, newIntx});
					}
				} else {
					Log.w(TAG, "set 3d mode fail!");
					return bRet;
				}
			}
			m3DMode = mode;
			bRet = true;
		}
		return bRet;
	}

	public boolean isHdmi3DMode() {
		// m3DMode holds the menu mode, mapped to the display index as set3DMode() maps it.
		return m3DMode + DISPLAY_3D_HDMI_START_INDX - 1 >= DISPLAY_3D_LEFT_RIGHT_HDMI;
	}

	/**
	 * These dimension and anaglyph accessors pass through to the player and return -1 when there
	 * is none.
	 */
	public int setAnaglaghType(int type) {
		if (null != mMediaPlayer)
			return mMediaPlayer.setAnaglaghType(type);

		return -1;
	}
	
	public int getAnaglaghType() {
		if (null != mMediaPlayer)
			return mMediaPlayer.getAnaglaghType();

		return -1;
	}
	
	public int setInputDimensionType(int type) {
		if (null != mMediaPlayer)
			return mMediaPlayer.setInputDimensionType(type);

		return -1;
	}
	
	public int getInputDimensionType() {
		if (null != mMediaPlayer)
			return mMediaPlayer.getInputDimensionType();

		return -1;
	}
	
	public int setOutputDimensionType(int type) {
		if (null != mMediaPlayer)
			return mMediaPlayer.setOutputDimensionType(type);

		return -1;
	}
	
	public int getOutputDimensionType() {
		if (null != mMediaPlayer)
			return mMediaPlayer.getOutputDimensionType();

		return -1;
	}

	/**
	 * Returns the last value delivered to onBufferingUpdate().
	 */
	public int getBufferPercentage() {
        if (mMediaPlayer != null)
            return mCurrentBufferPercentage;
        else
            return 0;
	}

	/**
	 * Not persisted here, unlike the value the constructor reads from the "playmode" setting.
	 */
	public void setPlayMode(int mode) {
		mPlayMode = mode;
	}
	
	/**
	 * Ignored without a player; onPrepared() reapplies the recorded mute to each new source.
	 * Unmuting sets both channels to 0.7.
	 */
	public void setMute(boolean mute) {
        if (mMediaPlayer != null){
        	isMute = mute;
            if (mute)
                mMediaPlayer.setVolume(0.0f, 0.0f);
            else
                mMediaPlayer.setVolume(0.7f,0.7f);
        }
	}
	
	/**
	 * "/a/b.mp4" gives "b.mp4"; a null path, a path without a '/', or a path ending in '/' gives
	 * an empty result.
	 */
	private String splitVideoName() {
        if (mPathName != null) {
            int chop = mPathName.lastIndexOf('/');
            int length = mPathName.length();
            if (chop >= 0 && chop < length - 1) {
                return mPathName.substring(chop + 1);
            }
        }
        return "";
	}
	
	public String getVideoTitle() {
		if (mTitleName != null) {
			return mTitleName;
		} else {
			return splitVideoName();
		}
		
	}
	
	public String getVendorName() {
		return this.mVendorName;
	}
	
	public String getPathName() {
		return mPathName;
	}
	
	public int getId() {
		return mId;
	}
	
	public VideoContainer getContainer() {
		return mContainer;
	}

	/**
	 * Requires mContext to be a FloatWindowService, which holds only for float windows.
	 */
	public WindowManager.LayoutParams getWindowLp() {
		return (((FloatWindowService) mContext)
				.getWindow(mId)).getLayoutParams();
	}
	
	public void setWindowLp(WindowManager.LayoutParams lp) {
		((FloatWindowService) mContext).updateViewLayout(mId,
				(FloatWindowService.FloatLayoutParams) lp);
	}

	/**
	 * The listener is called first and its return value is not used.
	 */
	@Override
	public boolean onInfo(MediaPlayerInterface mp, int what, int extra) {
		boolean result = false;
		
		if( mOnInfoListener != null) {
			mOnInfoListener.onInfo(mp, what, extra);
		}
		
		// For the non-system player, a lagging report while the playback position is more than
		// 3000 ms behind the pending seek repeats the seek; for example, pending 60000 and current
		// 10000 differ by 50000.
		if (!mIsSystemDecoding
				&& mSeekWhenPrepared - mMediaPlayer.getMediaCurrentPosition() > 3000
				&& what == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING) {
			mMediaPlayer.seekTo(mSeekWhenPrepared);
			mControlPanel.updateSeekBar(mSeekWhenPrepared);
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            mControlPanel.onBufferingUpdate(0);
            mControlPanel.showLoadingProgress(true);
			if (isPlaying())
				pause();
			result = true;
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            mControlPanel.showLoadingProgress(false);
			if (!isPlaying() && !isPauseClick)
				play();
			result = true;
		}
        
		return result;
	}
    
	@Override
	public void onBufferingUpdate(MediaPlayerInterface mp, int percent) {
		mCurrentBufferPercentage = percent;
		mControlPanel.onBufferingUpdate(percent);

		if (mOnBufferingUpdateListener != null) {
			mOnBufferingUpdateListener.onBufferingUpdate(mMediaPlayer, percent);
		}
	}


	/**
	 * Switches full-screen state only on a real change. Entering full screen clears the frame,
	 * uses an opaque pixel format for float windows and turns subtitles on. Leaving turns
	 * subtitles off, resets the zoom, restores the frame and uses a translucent format.
	 */
	public void onFullScreen(boolean isFull) {
		if (isFullScreen != isFull) {
            isVitamioHadSetFormat = false;
			isFullScreen = isFull;
			View content = mContainer.getRootView().findViewById(R.id.content);
			
			if (isFull) {
				content.setBackground(null);
				content.setPadding(0, 0, 0, 0);
				if (mWindowMode == WINDOW_FLOAT) {
					FloatVideoManager.getInstance(mContext).getWindow(mId)
							.setFormat(PixelFormat.RGBX_8888);
				}
				content.requestLayout();
				mSubgate = true;
			} else {
				mSubgate = false;
				changeZoomMode(ZOOM_FULL_VIDEO_SIZE);
				content.setBackgroundResource(R.drawable.float_bg);
				if (mWindowMode == WINDOW_FLOAT) {
					FloatVideoManager.getInstance(mContext).getWindow(mId)
							.setFormat(PixelFormat.RGBA_8888);
				}
			} 
			mControlPanel.onFullScreen(isFull);
			FloatVideoManager.getInstance(mContext).onFullScreen(mId, isFull);
			if (mWindowMode == WINDOW_FLOAT) {
				mControlPanel.showCommonControl(true);
			} 
		} 

		// For the non-system player outside full screen, the opaque format is set once; each
		// transition clears the flag, so it is set again afterwards.
		if (!isSystemDecoding() && !isFull && !isVitamioHadSetFormat) {
            isVitamioHadSetFormat = true;
            FloatVideoManager.getInstance(mContext).getWindow(mId)
                    .setFormat(PixelFormat.RGBX_8888);

			Log.e(TAG, "VitamioHadSetFormat had finish!!");
		}
	}

	/**
	 * Builds the folder list only when the current list is empty. For "/sdcard/Movies/a.mp4" the
	 * directory is "/sdcard/Movies"; a file directly under the root has pos 0 and gets no list. An
	 * unknown path gets index 0.
	 */
	private void initPlayList(String path) {
		if (mPlayList.size() == 0) {
			int pos = path.lastIndexOf('/');
			if (pos > 0) {
				mPlayList = createRelatedPlaylist(mPathName.substring(0, pos));
			} 
		}
		
		mCurrentIndex = mPlayList.indexOf(path);
		if (mCurrentIndex < 0)
			mCurrentIndex = 0;
	}
	
	/**
	 * Queries the local media provider for active videos whose dir matches the LIKE argument,
	 * ordered by name; the result is empty, never null, when nothing matches.
	 */
	private ArrayList<String> createRelatedPlaylist(String directory) {

		Cursor cursor;
		ArrayList<String> playList = new ArrayList<String>();
		
		String selection = "dir like ?";  
		String[] selectionArgs = {directory};
		String[] projection = {"_id", "dir", "path"};
		String sortSentence = "name";

		String where = "(activevideo=1) AND (" + selection + ")"; 
		cursor = mContext.getContentResolver().query(
				LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, projection, where, 
				selectionArgs, sortSentence);
		if (cursor != null && cursor.moveToFirst()) {
			int itemSize = cursor.getCount();
			for (int i = 0; i < itemSize; i++) {
				playList.add(cursor
						.getString(cursor
								.getColumnIndex("path")));
				cursor.moveToNext();
			}
			cursor.close();
			return playList;
		} else {
			if (cursor != null)
				cursor.close();
			return playList;
		}
	}
	
	public void setActivityRotionInfo(int orientation){
		mActivityRotation = orientation;
	}
	
	/**
	 * Acts only for normal windows whose activity orientation is not a fixed one and only while
	 * auto-rotation is enabled. Unlocking restores the activity's orientation, and locking pins
	 * the current one.
	 */
	@SuppressWarnings("deprecation")
	public void lockRotation(boolean isLock){
		if (mWindowMode == WINDOW_NORMAL) {
			if (mActivityRotation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					&& mActivityRotation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					&& mActivityRotation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
					&& mActivityRotation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
				
				Activity activity = (Activity)mContext; 
				int flag= android.provider.Settings.System.getInt(activity.getContentResolver(),
						android.provider.Settings.System.ACCELEROMETER_ROTATION, 1);
				if(flag != 0){
					if(!isLock){
						activity.setRequestedOrientation(mActivityRotation);
					} else{
						switch(activity.getResources().getConfiguration().orientation)
					     {
					      case Configuration.ORIENTATION_PORTRAIT:
					    	  int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();  
					    	  // In portrait, rotation 90 or 180 pins reverse portrait; in
					    	  // landscape, rotation 0 or 90 pins landscape and other rotations pin
					    	  // reverse landscape.
					    	  if(rotation==Surface.ROTATION_90 || Surface.ROTATION_180==rotation){
					    		  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					    	  }else{
					    		  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					    	  }
					        break;
					      case Configuration.ORIENTATION_LANDSCAPE:
					    	  int rotation1 = activity.getWindowManager().getDefaultDisplay().getRotation();  
					    	  if(rotation1==Surface.ROTATION_0 || Surface.ROTATION_90==rotation1){
					    		  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					    	  }else{
					    		  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					    	  }
					        break;
					      default:
					        break;
					     }	
					}
				}
			}
		}
	}

	@Override
	public void onTimedText(MediaPlayerInterface mp, TimedText text) {
		mControlPanel.setSubTitile(text);

	}
	
    public class AwTrackInfo {
        /**
         * Position of the track in the player's track array; it is package-private, while name and
         * charset are public.
         */
        int index;
        public String name;
        public String charset;
    }
    
    public void changeZoomMode(int mode){
        this.mZoomMode = mode;
    	setZoomMode(mode);
    }
   
    /**
     * A full-screen zoom is dropped back to fitting the video after a configuration change, and
     * the subtitle overlay views are cleared.
     */
    public void onConfigurationChanged(Configuration newConfig){
    	
    	if(this.mZoomMode == ZOOM_FULL_SCREEN_SIZE){
    		changeZoomMode(ZOOM_FULL_VIDEO_SIZE);
    		mControlPanel.updateZoomBttnDrawable(ZOOM_FULL_VIDEO_SIZE);
    	}
    	mControlPanel.removeAllSubtitleLayerView();
    }
    
    public interface OnPreparedListener{
    	public void onPrepared(MediaPlayerInterface mp);
    }
    
    public interface OnInfoListener{
    	public boolean onInfo(MediaPlayerInterface mp, int i, int j);
    }
    
    public interface OnCompletionListener{
        public void onCompletion(MediaPlayerInterface mp);
    }
    
    public interface OnErrorListener{
    	public boolean onError(MediaPlayerInterface mp, int i, int j);
    }
    
    public interface OnBufferingUpdateListener{
    	public void onBufferingUpdate(MediaPlayerInterface mp, int i);
    }
    
    public void setOnPreparedListener(OnPreparedListener listener) {  
    	mOnPreparedListener = listener;  
    } 
    
    public void setOnInfoListener(OnInfoListener listener) {  
    	mOnInfoListener = listener;  
    }  
    
    public void setOnCompletionListener(OnCompletionListener listener) {  
    	mOnCompletionListener = listener;  
    }
    
    public void setOnErrorListener(OnErrorListener listener) {  
    	mOnErrorListener = listener;  
    } 
    
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {  
    	mOnBufferingUpdateListener = listener;  
    }
    
	public void onControlPannelClick(int id) {
		if (mControlPannelEvent != null) {
			mControlPannelEvent.onControlPannelClick(id);
		} else {
			Log.e(TAG, "mControlPannelEvent is null!!!");
		}
	}
	
    public void setOnControlPannelEventListenner(onControlPannelEvent to) {
		mControlPannelEvent = to;
	}

    /**
     * Works both ways: a named video updates this view's title and vendor, while an unnamed one is
     * filled with the current title and vendor before it is handed to the control panel.
     */
    public void setVideoInfo(IntentVideoInfo intentVideoInfo) {
        if (intentVideoInfo.videoName != null) {
            this.mTitleName = intentVideoInfo.videoName;
            if (intentVideoInfo.vendorName != null) {
                mVendorName = intentVideoInfo.vendorName;
            }
        } else {
            intentVideoInfo.videoName = this.mTitleName;
            intentVideoInfo.vendorName = this.mVendorName;
        }
        mControlPanel.setIntentVideoInfo(intentVideoInfo);
    }

	@Override
	public void onTimedText(String text) {
		Log.e(TAG, ">>>>>>>>>Vitamio:text="+ text);
	}

	@Override
	public void onTimedTextUpdate(byte[] pixels, int width, int height) {
		
	}

	/**
	 * Records whether the decoder change is temporary and asks the host to restart playback.
	 */
	public void restartVideo(boolean isTemporary) {
		mIsTemporaryDecoder = isTemporary;
		if (mControlPannelEvent != null) {
			mControlPannelEvent.onChangeDecoderRestart();
		}
	}

	public void showChangeDecoderDialog() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.change_mediaplayer_dialog, null);

		view.findViewById(R.id.software_decoder_id_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mSourceChooseDialog.dismiss();
				// The checkbox writes the setting as soon as it is clicked; for example, an
				// unchecked box leaves it false, so the restart is temporary.
				restartVideo(!AppConfig.getInstance(mContext).getBoolean("use_software_decoder", false));
				mSourceChooseDialog = null;
			}
		});

		view.findViewById(R.id.software_decoder_id_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mSourceChooseDialog.dismiss();
				Toast.makeText(mContext, R.string.android_decoder_toast, Toast.LENGTH_LONG).show();
				mSourceChooseDialog = null;
			}
		});
		
		view.findViewById(R.id.software_decoder_id_check).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppConfig.getInstance(mContext).setBoolean("use_software_decoder", ((CheckBox)view).isChecked());
			}
		});

		mSourceChooseDialog = new Dialog(mContext,R.style.SimpleDialog);

		mSourceChooseDialog.setContentView(view);

		mSourceChooseDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
		mSourceChooseDialog.show(); 
	}
	 /**
	  * With system decoding no frame is captured; the change-decoder dialog is offered instead.
	  * Otherwise a background thread grabs the frame, saves it as a timestamp-named JPEG in the
	  * app's external files directory, and reports the result on the main looper. A null frame
	  * reports nothing.
	  */
	 public void onScreenshot() {
	        
			if(mIsSystemDecoding){
				mControlPanel.notifyDataChange(false);
				showChangeDecoderDialog();
			} else {
				new Thread(new Runnable() {
				    @Override
				    public void run() {
						Bitmap bitmap =mMediaPlayer.getCurrentFrame();
						if (bitmap != null){
						    Boolean ret = Utils.saveBitmapToFile(bitmap, mContext.getExternalFilesDir(null).getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
							Log.v(TAG, "mContext.getExternalFilesDir(null).getAbsolutePath()=" + mContext.getExternalFilesDir(null).getAbsolutePath());
							new Handler(mContext.getMainLooper()).post(new Runnable() {
							    @Override
							    public void run() {
								if (ret) {
								    mControlPanel.notifyDataChange(true);
								} else {
								    mControlPanel.notifyDataChange(false);
								    String toastString = mContext.getResources().getString(R.string.shot_fail_estorage_unavailable);
								    if (null != toastString) {
									Toast.makeText(mContext, toastString,Toast.LENGTH_LONG).show();
								    }
								}
							    }
							});
						    }
					}
				    }).start();
		}
            
	}
	 
	public void setNextSeriesBtnEnable(boolean enable) {
		if(mControlPanel != null){
        	mControlPanel.setNextSeriesBtnEnable(enable);
        }
	}
	
	public void setSeriesInfo(int currentSeries,int lastSeries,int currentVideoID,ReturnVideoDetail.Sites site){
		mControlPanel.setSeriesInfo(currentSeries, lastSeries, currentVideoID, site);
	}

    /**
     * The first surface starts playback by opening the current path.
     */
    public void surfaceAvailable(boolean available) {
		if (available) {
			mSurfaceCreated = true;
			openSource(mPathName);
		} else {
			mSurfaceCreated = false;
		}
	}
    
    public boolean isSurfaceAvailable() {
    	return mSurfaceCreated;
    }

	/**
	 * After this call openSource() declines to open mPathName until a new path is set.
	 */
	public void reset() {
		mPathName = "";
	}

	public void setSerieseClick(int position) {
		if(mControlPannelEvent!=null){
			mControlPannelEvent.onSerieseClickListener(position);	
		}
	}

	public void setSourceName(String name) {
		this.mVendorName = name;
		mControlPanel.setVendorName(name);
	}

	public void setNavigationBarGoneEnable(boolean enable) {
		mControlPanel.setNavigationBarGoneEnable(enable);
	}

	/**
	 * Records true when the click happens during playback, meaning it pauses; onInfo() then skips
	 * auto-resume after buffering.
	 */
	public void setPauseClick() {
		isPauseClick = isPlaying();
	}

	public void onPause() {
		pause();
		mControlPanel.unregisterReceiver();
	}

	public void onResume() {
		mControlPanel.registerReceiver();
	}
    public void setCollectBtnSelect(boolean select) {
        mControlPanel.setCollectBtnSelect(select);
    }
}
