/*
 * Adapts the platform MediaPlayer to MediaPlayerInterface so callers can drive playback through
 * that interface. The constructor registers this class's own platform listeners on itself. Each
 * listener forwards its event to the matching callback set through a setOn...Interface method,
 * passing the player on as a MediaPlayerInterface. Each callback field starts null and can be
 * replaced at any time; an event that arrives while its callback is null is dropped, and error and
 * info events then report false. Playback, timing, track and subtitle calls mostly go straight to
 * MediaPlayer, so its state rules apply.
 */
package com.meltelin.fireplayer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.util.Log;

import java.io.IOException;

public class DemoMediaPlayer extends MediaPlayer implements MediaPlayerInterface {

	/**
	 * Declaring this here hides the same-named constants inherited from both MediaPlayer and
	 * MediaPlayerInterface, so a simple-name use inside this class is not ambiguous.
	 */
	public  static final String MEDIA_MIMETYPE_TEXT_SUBRIP ="application/x-subrip";
	public static final int MEDIA_ERROR_OUT_OF_MEMORY = 900;
	private final String TAG="VitamioMediaPlayer";
	
	public DemoMediaPlayer(Context ctx) {
		super();
		
		// Instance field initializers run after super() and before the rest of this body, so the
		// listener fields below are already built when they are registered here.
		setOnPreparedListener(mOnPrep);
		setOnBufferingUpdateListener(mBuffUp);
		setOnCompletionListener(mCompletion);
		setOnErrorListener(mOnError);
		setOnInfoListener(mOnInfo);
		setOnTimedTextListener(mOnTimedText);
		setOnVideoSizeChangedListener(mOnVideoSizeChanged);
		
		Log.i(TAG, "using DemoMediaPlayer play vedio!!!");
	}
	
	public int getMediaDuration()
	{
		return super.getDuration();
	}
	
	public int getMediaCurrentPosition()
	{
		return super.getCurrentPosition();
	}
		
	public TrackInfo[] getMediaTrackInfo(){
		return null;
	}

	public void selectTrack(int index){
		super.selectTrack(index);
		
	}
	
	public  void deselectTrack(int index) {
		super.deselectTrack(index);
	}

	/**
	 * These fields hold the callbacks given to the setOn...Interface methods. Each stays null
	 * until set, and the matching listener below checks for null before every call.
	 */
	private OnPreparedInterface mOnPrepInterface;
	private OnBufferingUpdateInterface mBuffUpInterface;
	private OnCompletionInterface mCompletionInterface;
	private OnErrorInterface mOnErrorInterface;
	private OnInfoInterface mOnInfoInterface;
	private OnTimedTextInterface mOnTimedTextInterface;
	private OnVideoSizeChangedInterface mOnVideoSizeChangedInterface;

	public OnPreparedListener mOnPrep = new OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// The platform passes in the player that raised the event. These listeners are
			// registered on this object, so for it the cast to MediaPlayerInterface succeeds.
			if (mOnPrepInterface != null)
				mOnPrepInterface.onPrepared((MediaPlayerInterface) mp);
		}
	};
	public OnBufferingUpdateListener mBuffUp = new OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (mBuffUpInterface != null)
				mBuffUpInterface.onBufferingUpdate((MediaPlayerInterface) mp,
						percent);
		}
	};
	public OnCompletionListener mCompletion = new OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mCompletionInterface != null)
				mCompletionInterface.onCompletion((MediaPlayerInterface) mp);
			
		}
	};
	public OnErrorListener mOnError = new OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning false tells the platform the error was not handled, so MediaPlayer goes on
			// to call the completion listener, which forwards to mCompletionInterface.
			return mOnErrorInterface != null ? mOnErrorInterface.onError(
					(MediaPlayerInterface) mp, what, extra) : false;
		}
	};
	public OnInfoListener mOnInfo = new OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			return mOnInfoInterface != null ? mOnInfoInterface.onInfo(
					(MediaPlayerInterface) mp, what, extra) : false;
		}
	};
	public OnTimedTextListener mOnTimedText = new OnTimedTextListener() {

		@Override
		public void onTimedText(MediaPlayer mp, TimedText text) {
			// Only the two-argument onTimedText of the callback is called from here; its string
			// and pixel variants are not.
			if (mOnTimedTextInterface != null)
				mOnTimedTextInterface.onTimedText((MediaPlayerInterface) mp,
						text);
		}
	};
	public OnVideoSizeChangedListener mOnVideoSizeChanged = new OnVideoSizeChangedListener() {

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
			if (mOnVideoSizeChangedInterface != null)
				mOnVideoSizeChangedInterface.onVideoSizeChanged(
						(MediaPlayerInterface) mp, w, h);
		}
	};
	
	@Override
	public void start() throws IllegalStateException {
		super.start();
	}
	@Override
	public void setOnPreparedInterface(OnPreparedInterface listener) {
		mOnPrepInterface = listener;
	}

	@Override
	public void setOnBufferingUpdateInterface(OnBufferingUpdateInterface listener) {
		mBuffUpInterface = listener;
	}

	@Override
	public void setOnCompletionInterface(OnCompletionInterface listener) {
		mCompletionInterface = listener;
	}

	@Override
	public void setOnErrorInterface(OnErrorInterface listener) {
		mOnErrorInterface = listener;
	}

	@Override
	public void setOnInfoInterface(OnInfoInterface listener) {
		mOnInfoInterface = listener;
	}

	@Override
	public void setOnTimedTextInterface(OnTimedTextInterface listener) {
		mOnTimedTextInterface = listener;
	}

	@Override
	public void setOnVideoSizeChangedInterface(OnVideoSizeChangedInterface listener) {
		mOnVideoSizeChangedInterface = listener;
	}

	@Override
	public void addTimedTextSource(String path) {
	}

	@Override
	public void addTimedTextSource(String path, String mimeType)
			throws IOException, IllegalArgumentException, IllegalStateException {
		// MediaPlayer adds the file as an extra track, which shows only after it is chosen with
		// selectTrack.
		super.addTimedTextSource(path, mimeType);
	}

	@Override
	public void seekTo(long msec) throws IllegalStateException {
		// The narrowing cast keeps only the low 32 bits, so positions past Integer.MAX_VALUE
		// milliseconds wrap; for example, 3,000,000,000 reaches MediaPlayer as -1,294,967,296.
		super.seekTo((int)msec);
	}

	@Override
	public void setAudioStreamType(int streamType) {
		Log.v(TAG, "setAudioStreamType : Vitamio SDK undefine ! ");
	}

	@Override
	public int setAnaglaghType(int type) {
		Log.v(TAG, "setAnaglaghType : Vitamio SDK undefine ! ");
		return 0;
	}

	@Override
	public int getAnaglaghType() {
		Log.v(TAG, "getAnaglaghType : Vitamio SDK undefine ! ");
		return 0;
	}

	@Override
	public int setInputDimensionType(int type) {
		Log.v(TAG, "setInputDimensionType : Vitamio SDK undefine ! ");
		return 0;
	}

	@Override
	public int getInputDimensionType() {
		Log.v(TAG, "getInputDimensionType : Vitamio SDK undefine ! ");
		return 0;
	}

	@Override
	public int setOutputDimensionType(int type) {
		Log.v(TAG, "setOutputDimensionType : Vitamio SDK undefine ! ");
		return 0;
	}

	@Override
	public int getOutputDimensionType() {
		Log.v(TAG, "getOutputDimensionType : Vitamio SDK undefine ! ");
		return 0;
	}

	@Override
	public int setSubDelay(int time) {
		Log.v(TAG, "setSubDelay : Vitamio SDK undefine ! ");
		return 0;
	}

	@Override
	public String getSubCharset() {
		Log.v(TAG, "getSubCharset : Vitamio SDK undefine ! ");
		return null;
	}

	@Override
	public int getSubDelay() {
		Log.v(TAG, "setSubDelay : Vitamio SDK undefine ! ");
		return 0;
	}

	@Override
	public Bitmap getCurrentFrame() {
		return null;
	}
}
