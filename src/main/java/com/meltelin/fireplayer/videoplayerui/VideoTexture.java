/*
 * Keeps the video size and zoom mode and lays itself out again when either changes. It measures
 * with VideoSurface.measureVideo, so both views size a video the same way.
 */
package com.meltelin.fireplayer.videoplayerui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * TextureView counterpart of VideoSurface, sized by the same zoom rules.
 */
public class VideoTexture extends TextureView {
	private int mVideoWidth;
	private int mVideoHeight;
	private int mZoomMode = AbstractVideoView.ZOOM_FULL_VIDEO_SIZE;

	public VideoTexture(Context context, AttributeSet attrs) {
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
		// The zoom mode starts as full video size, so until setZoomMode is called the video is
		// fitted keeping its aspect.
		int[] size = VideoSurface.measureVideo(mZoomMode, mVideoWidth, mVideoHeight, widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(size[0], size[1]);
	}
}
