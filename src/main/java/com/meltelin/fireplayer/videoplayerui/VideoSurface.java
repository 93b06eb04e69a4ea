/*
 * Stores the video size and zoom mode and requests a new layout whenever either changes. It
 * measures itself through measureVideo, which VideoTexture shares.
 */
package com.meltelin.fireplayer.videoplayerui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

/**
 * SurfaceView that sizes itself to the video by zoom mode: ZOOM_FULL_VIDEO_SIZE fits the video in
 * the given space keeping its aspect, ZOOM_FULL_SCREEN_SIZE fills the space, and
 * ZOOM_ORIGIN_VIDEO_SIZE keeps the video's own size when it fits (else it fits like mode 0).
 */
public class VideoSurface extends SurfaceView {
	private int mVideoWidth;
	private int mVideoHeight;
	private int mZoomMode = AbstractVideoView.ZOOM_FULL_VIDEO_SIZE;

	public VideoSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoSize(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		requestLayout();
	}

	public void setZoomMode(int mode) {
		mZoomMode = mode;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int[] size = measureVideo(mZoomMode, mVideoWidth, mVideoHeight, widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(size[0], size[1]);
	}

	/**
	 * Gives {width, height} for a video of vw x vh in the space the specs allow. Without a known
	 * video size the whole space is used.
	 */
	static int[] measureVideo(int zoomMode, int vw, int vh, int widthSpec, int heightSpec) {
		// getDefaultSize gives the spec's size for AT_MOST and EXACTLY, and the video's own size
		// only when the spec is UNSPECIFIED.
		int width = View.getDefaultSize(vw, widthSpec);
		int height = View.getDefaultSize(vh, heightSpec);
		// With no video size yet, or in full-screen mode, the whole space is used and the aspect
		// may change.
		if (vw <= 0 || vh <= 0 || zoomMode == AbstractVideoView.ZOOM_FULL_SCREEN_SIZE) {
			return new int[] { width, height };
		}
		// In origin size, a 640x480 video in 1000x500 stays 640x480; in 1000x400 it falls through
		// to fitting.
		if (zoomMode == AbstractVideoView.ZOOM_ORIGIN_VIDEO_SIZE && vw <= width && vh <= height) {
			return new int[] { vw, vh };
		}
		// fit inside: 1920x1080 in 1000x1000 gives 1000x562
		if ((long) vw * height > (long) width * vh) {
			height = (int) ((long) width * vh / vw);
		} else {
			width = (int) ((long) height * vw / vh);
		}
		return new int[] { width, height };
	}
}
