/*
 * Declares the player contract that the widget code plays through. It covers the data source and
 * output surface, lifecycle calls, timing, track and subtitle calls, and seven listener setters,
 * each paired with a nested callback interface, plus shared status codes. Callbacks get the player
 * back as a MediaPlayerInterface, not as the platform type. In DemoMediaPlayer the lifecycle
 * methods go straight to the platform MediaPlayer, so its call order holds: set a data source,
 * call prepareAsync, wait for onPrepared, then start.
 */
package com.meltelin.fireplayer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

public interface MediaPlayerInterface 
{
	void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException,	SecurityException, IllegalStateException;

	void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

	void setSurface(Surface surface);
	
	void setDisplay(SurfaceHolder sh);

	void prepareAsync() throws IllegalStateException;

	void start() throws IllegalStateException;

	void stop() throws IllegalStateException;

	void pause() throws IllegalStateException;

	void release();

	void reset();
	
	void setScreenOnWhilePlaying(boolean screenOn);
	
	void setVolume(float leftVolume, float rightVolume);

	int getMediaDuration();

	int getMediaCurrentPosition();	

	MediaPlayer.TrackInfo[] getMediaTrackInfo();

    void addTimedTextSource(String path, String mimeType) throws IOException, IllegalArgumentException, IllegalStateException;
    void addTimedTextSource(String path);

	/**
	 * Takes a position in milliseconds as a long; DemoMediaPlayer narrows it to int before
	 * seeking.
	 */
	void seekTo(long msec) throws IllegalStateException;

	void selectTrack(int index);

	void deselectTrack(int index);

	interface OnPreparedInterface
	{
		void onPrepared(MediaPlayerInterface mp);
	}

	void setOnPreparedInterface(OnPreparedInterface listener);

	interface OnBufferingUpdateInterface
	{
		void onBufferingUpdate(MediaPlayerInterface mp, int percent);
	}

	void setOnBufferingUpdateInterface(OnBufferingUpdateInterface listener);

	interface OnCompletionInterface 
	{
		void onCompletion(MediaPlayerInterface mp);
	}

	void setOnCompletionInterface(OnCompletionInterface listener);	

	interface OnErrorInterface
	{
		/**
		 * The result is what the player hands back to the platform; with DemoMediaPlayer, false
		 * lets MediaPlayer go on to report completion.
		 */
		boolean onError(MediaPlayerInterface mp, int what, int extra);
	}

	void setOnErrorInterface(OnErrorInterface listener);
	
	interface OnInfoInterface
	{
		boolean onInfo(MediaPlayerInterface mp, int what, int extra);
	}

	void setOnInfoInterface(OnInfoInterface listener);
	
	interface OnVideoSizeChangedInterface
	{
		void onVideoSizeChanged(MediaPlayerInterface mp, int width, int height);
	}

	void setOnVideoSizeChangedInterface(OnVideoSizeChangedInterface listener);
	
	interface OnTimedTextInterface
	{
		/**
		 * DemoMediaPlayer calls only the (mp, TimedText) method, but implementers must still
		 * supply all three.
		 */
		void onTimedText(String text);
		
		void onTimedText(MediaPlayerInterface mp, TimedText text);

		void onTimedTextUpdate(byte[] pixels, int width, int height);
	}

	void setOnTimedTextInterface(OnTimedTextInterface listener);
	
	void setAudioStreamType(int streamType);

	//视频文件不支持快进的
	static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
	
	public static final int MEDIA_ERROR_OUT_OF_MEMORY = 900;
	
	/**
	 * 700, 701, 702 and 200 equal the platform MediaPlayer codes of the same names, so what values
	 * forwarded by DemoMediaPlayer can be compared with them directly.
	 */
	public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
	
	public static final int MEDIA_INFO_BUFFERING_START = 701;
	
	public static final int MEDIA_INFO_BUFFERING_END = 702;
	String MEDIA_MIMETYPE_TEXT_SUBRIP ="application/x-subrip";
	
	int setAnaglaghType(int type);
	int getAnaglaghType();
	int setInputDimensionType(int type);
	int getInputDimensionType() ;
	int setOutputDimensionType(int type);
	int getOutputDimensionType();
    
    String getSubCharset();
	int setSubDelay(int time);
	int getSubDelay();
	
	public Bitmap getCurrentFrame();
	
}
