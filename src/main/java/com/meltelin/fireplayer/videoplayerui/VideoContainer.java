/*
 * Adds the control panel as a full-size child on top of the video. Every touch the panel's views
 * do not consume goes through the gesture detector, and the gesture listener's onUp is called when
 * each gesture ends.
 */
package com.meltelin.fireplayer.videoplayerui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The player's touch layer: it holds the video view and, on top, the control panel, and feeds
 * the touches the panel's buttons leave to the gesture detector. The release of a drag goes to
 * ControlGestureListener.onUp, which GestureDetector does not call.
 */
public class VideoContainer extends FrameLayout {
	private GestureDetector mGestureDetector;
	private ControlGestureListener mGestureListener;

	public VideoContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Context context, GestureDetector gestureDetector, AbstractVideoView videoView,
			MovieControlPanel controlPanel, ControlGestureListener gestureListener) {
		mGestureDetector = gestureDetector;
		mGestureListener = gestureListener;
		addView(controlPanel.getView(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before init runs there is no detector, so touches get the default FrameLayout handling.
		if (mGestureDetector == null) {
			return super.onTouchEvent(event);
		}
		mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// A cancelled gesture ends the same way as a lifted finger, so every drag is closed.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mGestureListener.onUp();
		}
		return true;
	}
}
