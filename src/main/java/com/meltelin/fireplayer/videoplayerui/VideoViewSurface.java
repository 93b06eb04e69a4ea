/*
 * Shows video through a SurfaceView-backed VideoSurface and gives its SurfaceHolder to the player.
 * init finds the view, registers this as the holder callback and goes full screen. surfaceCreated
 * and surfaceDestroyed tell the base class whether a surface exists, and setDisplay attaches the
 * holder to the player.
 */
package com.meltelin.fireplayer.videoplayerui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.View;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.widget.MediaPlayerInterface;

public class VideoViewSurface extends AbstractVideoView implements SurfaceHolder.Callback {
	private Context mContext;
	private VideoSurface mVideoSurface;
	private String TAG = "VideoViewSurface";
	
	public VideoViewSurface( Context context, View contentview, int id, Intent intent, int type, boolean isSystemDecoding) {
		super(context, contentview, id, intent, type, isSystemDecoding);
	}

	@Override
	protected boolean init(Context context, View contentview) {
		mContext = context;
		mVideoSurface = (VideoSurface) contentview.findViewById(R.id.video_surface_view);
		if(!isSystemDecoding()){
			// Only in the non-system-decoding path is the holder forced to RGBA_8888; with system
			// decoding the holder keeps its default format.
			mVideoSurface.getHolder().setFormat(PixelFormat.RGBA_8888);
		}
		mVideoSurface.getHolder().addCallback(this);
		setFullScreen(true);
		return true;
	}

	@Override
	public void setZoomMode(int index) {
		mVideoSurface.setZoomMode(index);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceAvailable(true);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// release() runs before the surface is marked unavailable, while the holder still exists.
		release();
		surfaceAvailable(false);
	}

	@Override
	protected void setVideoSize(int width, int height) {
		mVideoSurface.setVideoSize(width, height);
	}

	@Override
	protected boolean setDisplay(MediaPlayerInterface mediaplayer) {
		// A null holder returns false, so the caller can tell the display was not attached.
		if (mVideoSurface.getHolder()!=null) {
			mediaplayer.setDisplay(mVideoSurface.getHolder());
			return true;
		}
		return false;
	}

	@Override
	protected VideoSurface getVideoSurface() {
		return mVideoSurface;
	}

	@Override
	public void prepareToPlay() {
		
	}

	@Override
	public void onErrorChild() {
		
	}
	
	
}
