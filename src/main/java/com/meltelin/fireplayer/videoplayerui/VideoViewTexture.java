/*
 * Shows video on a TextureView-backed VideoTexture, wrapping its SurfaceTexture in a Surface that
 * the player draws into. That Surface exists from onSurfaceTextureAvailable until
 * onSurfaceTextureDestroyed, and setDisplay depends on it. This variant also holds a wake lock
 * while preparing and playing, and requests audio focus through FloatVideoManager before playback.
 * On error it closes its FloatVideoService window by the view's id.
 */
package com.meltelin.fireplayer.videoplayerui;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.floatwindow.FloatWindowService;
import com.meltelin.fireplayer.widget.MediaPlayerInterface;

public class VideoViewTexture extends AbstractVideoView implements TextureView.SurfaceTextureListener {
	private Context mContext;
	private VideoTexture mVideoTexture;
	private Surface surface;
	private String TAG = "VideoViewTexture";
	
	public VideoViewTexture( Context context, View contentview, int id, Intent intent, int type, boolean isSystemDecoding) {
		super(context, contentview, id, intent, type, isSystemDecoding);
	}

	@Override
	protected boolean init(Context context, View contentview) {
		mVideoTexture = (VideoTexture) contentview.findViewById(R.id.video_surface_texture);
		mVideoTexture.setSurfaceTextureListener(this);
		mContext = context;
		return true;
	}

	@Override
	public void setZoomMode(int index) {
		mVideoTexture.setZoomMode(index);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,
			int width, int height) {
		// setDisplay returns false until this has run, and again once the texture is destroyed.
		surface = new Surface(surfaceTexture);
		surfaceAvailable(true);	
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
		
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture){
		Log.d("VideoSurfaceTextureView","onSurfaceTextureDestroyed1 ");
		super.releaseWakeLock();
		// The player is released before the Surface, so it stops rendering before the Surface
		// goes away.
		release();
		surfaceAvailable(false);
		this.surface.release();
		this.surface = null;
		surfaceTexture.release();
		// Returning true tells TextureView that nothing more will render into this texture; it has
		// already been released just above.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		
	}

	@Override
	protected void setVideoSize(int width, int height) {
		mVideoTexture.setVideoSize(width, height);
	}

	@Override
	protected boolean setDisplay(MediaPlayerInterface mediaplayer) {
		if (surface!=null) {
			mediaplayer.setSurface(surface);
			return true;
		}
		return false;
	}

	@Override
	protected VideoSurface getVideoSurface() {
		// This variant has no VideoSurface; sizing and zoom go through mVideoTexture instead.
		return null;
	}
	
	@Override
	public void play() {
		super.play();
		// The wake lock is taken after the base play call, so it is held once playback has been
		// started.
		super.acquireWakeLock();
	}

	@Override
	public void prepareToPlay() {
		acquireWakeLock();
		FloatVideoManager.getInstance(mContext).requestAudioFocus();
	}

	@Override
	public void onErrorChild() {
		releaseWakeLock();
		// An error closes the whole float window that hosts this view, identified by the base
		// class id.
		FloatWindowService.close(mContext, FloatVideoService.class, super.getId());
	}
}
