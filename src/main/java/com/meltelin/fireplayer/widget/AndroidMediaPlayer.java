/*
 * Adapts the platform MediaPlayer to MediaPlayerInterface. The constructor registers one
 * forwarding listener per MediaPlayer event, and each forwards to whichever interface callback was
 * set last, passing this wrapper as the player. The playback and track calls delegate straight to
 * MediaPlayer, and the vendor-only subtitle and 3D calls only log and return 0 or null.
 */
package com.meltelin.fireplayer.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Silences lint's API-level check for the newer MediaPlayer calls used here, such as the
 * timed-text and track methods.
 */
@SuppressLint("NewApi")
public class AndroidMediaPlayer extends MediaPlayer implements MediaPlayerInterface  {
	private final String TAG = "AndroidMediaPlayer";
	private OnPreparedInterface mOnPrepInterface;
	private OnBufferingUpdateInterface mBuffUpInterface;
	private OnCompletionInterface mCompletionInterface;
	private OnErrorInterface mOnErrorInterface;
	private OnInfoInterface mOnInfoInterface;
	private OnTimedTextInterface mOnTimedTextInterface;

	private OnVideoSizeChangedInterface mOnVideoSizeChangedInterface;

	private Context mContext;

	public AndroidMediaPlayer(Context context){
		super();
		mContext = context;

		// The forwarders are registered once, here, and the setOn*Interface methods only change
		// their target; calling MediaPlayer's own setOn*Listener on this object would replace a
		// forwarder and cut off its interface callback.
		super.setOnPreparedListener(mOnPrep);
		super.setOnBufferingUpdateListener(mBuffUp);
		super.setOnCompletionListener(mCompletion);
		super.setOnErrorListener(mOnError);
		super.setOnInfoListener(mOnInfo);
		super.setOnTimedTextListener(mOnTimedText);
		super.setOnVideoSizeChangedListener(mOnVideoSizeChanged);
		Log.i(TAG,"using AndroidMediaPlayer play vedio!!!");
	}

    @Override
    public void setOnPreparedInterface(OnPreparedInterface listener){
    	mOnPrepInterface = listener;
    }

    @Override
    public void setOnBufferingUpdateInterface(OnBufferingUpdateInterface listener){
    	mBuffUpInterface = listener;
    }

    @Override
    public void setOnCompletionInterface(OnCompletionInterface listener){
    	mCompletionInterface = listener;
    }

    @Override
    public void setOnErrorInterface(OnErrorInterface listener){
    	mOnErrorInterface = listener;
    }

    @Override
    public void setOnInfoInterface(OnInfoInterface listener){
    	mOnInfoInterface = listener;
    }

    @Override
    public void setOnTimedTextInterface(OnTimedTextInterface listener){
    	mOnTimedTextInterface = listener;
    }

    @Override
    public void setOnVideoSizeChangedInterface(OnVideoSizeChangedInterface listener){
    	mOnVideoSizeChangedInterface = listener;
    }


	/**
	 * Each forwarder passes AndroidMediaPlayer.this rather than the raw MediaPlayer argument, so
	 * receivers get the MediaPlayerInterface; when no interface is set, the event is dropped.
	 */
	public MediaPlayer.OnPreparedListener mOnPrep = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer arg0) {
			if(mOnPrepInterface!= null)
				mOnPrepInterface.onPrepared(AndroidMediaPlayer.this);
		}
	};

	public MediaPlayer.OnBufferingUpdateListener mBuffUp = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if(mBuffUpInterface!= null)
				mBuffUpInterface.onBufferingUpdate(AndroidMediaPlayer.this,percent);
		}
	};

	public MediaPlayer.OnCompletionListener mCompletion = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if(mCompletionInterface != null)
				mCompletionInterface.onCompletion(AndroidMediaPlayer.this);
		}
	};

	public MediaPlayer.OnErrorListener mOnError = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// With no error interface this returns false, and MediaPlayer then calls its
			// completion listener, so the error reaches mCompletionInterface as a completion.
			boolean rtn = false;
			if(mOnErrorInterface!= null)
				rtn = mOnErrorInterface.onError(AndroidMediaPlayer.this,what,extra);
			return rtn;
		}
	};

	public MediaPlayer.OnInfoListener mOnInfo = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// false reports the info event as not handled when no info interface is set.
			boolean rtn = false;
			if(mOnInfoInterface!= null)
				rtn = mOnInfoInterface.onInfo(AndroidMediaPlayer.this,what,extra);
			return rtn;
		}
	};

	public MediaPlayer.OnTimedTextListener mOnTimedText = new MediaPlayer.OnTimedTextListener() {
		@Override
		public void onTimedText(MediaPlayer mp, TimedText text) {
			if(mOnTimedTextInterface != null)
				mOnTimedTextInterface.onTimedText(AndroidMediaPlayer.this,text);
		}
	};

	public MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChanged = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			if(mOnVideoSizeChangedInterface != null)
				mOnVideoSizeChangedInterface.onVideoSizeChanged(AndroidMediaPlayer.this,width,height);
		}
	};

	@Override
	public Bitmap getCurrentFrame (){
		// No frame grab is provided here, so callers must handle a null bitmap.
		return null;
	}

	@Override
	public void addTimedTextSource(String path) {
		// The one-argument form only logs; subtitles load only through the two-argument form that
		// takes a MIME type.
		Log.e(TAG,"AndroidMediaPlayer had not defined: addTimedTextSource(String path)!");
	}

	@Override
	public int getMediaDuration() {
		return super.getDuration();
	}

	@Override
	public int getMediaCurrentPosition() {
		return super.getCurrentPosition();
	}

	@Override
	public void setSurface(Surface surface) {
		super.setSurface(surface);
	}

	@Override
	public void setDataSource(String path) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		super.setDataSource(path);
	}

	@Override
	public void release() {
		super.release();
	}

	@Override
	public void reset() {
		super.reset();
	}

	@Override
	public TrackInfo[] getMediaTrackInfo() {
		// The indexes into the returned array are the ones selectTrack and deselectTrack take.
		return super.getTrackInfo();
	}

	@Override
	public void selectTrack(int index) {
		super.selectTrack(index);
	}

	@Override
	public void deselectTrack(int index) {
		super.deselectTrack(index);
	}

	@Override
	public void seekTo(long msec) throws IllegalStateException {
		// The position is narrowed to int, so a value above Integer.MAX_VALUE ms wraps negative;
		// for example 2^31 becomes -2^31.
		super.seekTo((int)msec);
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		super.setVolume(leftVolume, rightVolume);
	}

	@Override
	public void start() throws IllegalStateException {
		super.start();
	}

	@Override
	public void stop() throws IllegalStateException {
		super.stop();
	}

	@Override
	public void pause() throws IllegalStateException {
		super.pause();
	}

	@SuppressLint("NewApi")
	@Override
	public void addTimedTextSource(String path, String mimeType)
			throws IOException, IllegalArgumentException, IllegalStateException {
		super.addTimedTextSource(path, mimeType);
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		// On MediaPlayer, setting a holder here or a Surface through setSurface replaces whichever
		// was set before.
		super.setDisplay(sh);
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
		// MediaPlayer applies this only through a SurfaceHolder display, so with a plain Surface
		// from setSurface it has no effect.
		super.setScreenOnWhilePlaying(screenOn);
	}

	@Override
	public void prepareAsync() throws IllegalStateException {
		// Returns at once; readiness arrives later through mOnPrep and then mOnPrepInterface.
		super.prepareAsync();
	}

	@Override
	public void setAudioStreamType(int streamMusic) {
		// Despite the parameter name, any stream type can be passed; MediaPlayer needs it set
		// before preparing.
		super.setAudioStreamType(streamMusic);
	}

	/**
	 * The subtitle, 3D and dimension calls below belong to a vendor player that the platform
	 * MediaPlayer lacks. They log and return 0 or null, as DemoMediaPlayer does.
	 */
	@Override
	public String getSubCharset(){
		Log.v(TAG, "getSubCharset : not supported by MediaPlayer");
		return null;
	}

	@Override
	public int setSubDelay(int time){
		Log.v(TAG, "setSubDelay " + time + " : not supported by MediaPlayer");
		return 0;
	}

	@Override
	public int getSubDelay(){
		// Returns 0 without logging, unlike the other unsupported calls.
		return 0;
	}

	@Override
	public int setAnaglaghType(int type){
		Log.v(TAG, "setAnaglaghType : not supported by MediaPlayer");
		return 0;
	}

	@Override
	public int getAnaglaghType(){
		Log.v(TAG, "getAnaglaghType : not supported by MediaPlayer");
		return 0;
	}

	@Override
	public int setInputDimensionType(int type){
		Log.v(TAG, "setInputDimensionType : not supported by MediaPlayer");
		return 0;
	}

	@Override
	public int getInputDimensionType(){
		Log.v(TAG, "getInputDimensionType : not supported by MediaPlayer");
		return 0;
	}

	@Override
	public int setOutputDimensionType(int type){
		Log.v(TAG, "setOutputDimensionType : not supported by MediaPlayer");
		return 0;
	}

	@Override
	public int getOutputDimensionType(){
		Log.v(TAG, "getOutputDimensionType : not supported by MediaPlayer");
		return 0;
	}
}
