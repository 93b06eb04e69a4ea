/*
 * Builds one VideoViewTexture on a secondary display and passes it the path inside an Intent
 * extra. The constructor only stores the path. onCreate, run when the presentation is shown,
 * creates the view. A listener set before onCreate waits in mListener and reaches the view there;
 * one set later goes to the view at once, so the order of setMeidaPlayerEventListener and show
 * does not matter. getVideoSurfaceTextureView returns null until onCreate has run.
 */
package com.meltelin.fireplayer.ui;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.videoplayerui.AbstractVideoView;
import com.meltelin.fireplayer.videoplayerui.VideoViewTexture;

/**
 * Plays one video full screen on a presentation display (WINDOW_PRESENTATION). The video view
 * exists once the presentation is shown; the phone controls it through RemoteControlPanel.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class RemotePresentation extends Presentation {
	private final String mPath;
	private AbstractVideoView mVideoView;
	/**
	 * Holds the listener until the view exists; it may stay null if none is ever set.
	 */
	private MediaPlayerEventInterface.MeidaPlayerEventListener mListener;

	public RemotePresentation(Context outerContext, Display display, String path) {
		super(outerContext, display);
		mPath = path;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_presentation);
		// id -1: no float window shares this view's id
		mVideoView = new VideoViewTexture(getContext(), findViewById(R.id.content), -1,
				new Intent().putExtra("path", mPath), AbstractVideoView.WINDOW_PRESENTATION, true);
		mVideoView.onCreate(savedInstanceState);
		// Hands over a listener stored before the view was built, or null when none was set.
		mVideoView.setMeidaPlayerEventListener(mListener);
	}

	public void setMeidaPlayerEventListener(MediaPlayerEventInterface.MeidaPlayerEventListener listener) {
		mListener = listener;
		if (mVideoView != null) {
			mVideoView.setMeidaPlayerEventListener(listener);
		}
	}

	public AbstractVideoView getVideoSurfaceTextureView() {
		return mVideoView;
	}
}
