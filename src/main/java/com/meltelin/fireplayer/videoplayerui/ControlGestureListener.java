/*
 * Turns the GestureDetector callbacks into player actions. onDown clears the mode and remembers
 * the float window's position, and the first decisive onScroll fixes one mode. Later scrolls then
 * feed only that mode until onUp, which the container must call because GestureDetector has no
 * release callback. Volume and brightness change by the per-event distance, while seek and window
 * moves use the total offset from the down point. A seek is committed only in onUp.
 */
package com.meltelin.fireplayer.videoplayerui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Gestures on the player: a tap shows or hides the control panel; a drag moves a float window
 * (not full screen), or else picks one mode for the whole drag: vertical on the left quarter sets
 * the brightness, on the right quarter the volume (three heights give the whole range), and
 * horizontal seeks by one second per 10 dp, applied on release.
 */
public class ControlGestureListener extends GestureDetector.SimpleOnGestureListener {
	/**
	 * The mode is picked on the first clearly vertical or horizontal scroll and kept until onUp or
	 * the next onDown, so a drag that wanders off-axis does not switch actions.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_VOLUME = 1;
	private static final int MODE_BRIGHT = 2;
	private static final int MODE_SEEK = 3;
	private static final int MODE_MOVE = 4;

	private final AbstractVideoView mVideoView;
	private final MovieControlPanel mControlPanel;
	private final float mDensity;
	private int mMode = MODE_NONE;
	/**
	 * The seek start, target and duration are captured when a seek begins, so the target is
	 * relative to where playback was at that moment.
	 */
	private int mSeekStart;
	private int mSeekTarget;
	private int mDuration;
	private int mWindowX;
	private int mWindowY;

	public ControlGestureListener(Context context, AbstractVideoView videoView, MovieControlPanel controlPanel) {
		mVideoView = videoView;
		mControlPanel = controlPanel;
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	private boolean isMovableWindow() {
		return mVideoView.mWindowMode == AbstractVideoView.WINDOW_FLOAT && !mVideoView.isNotFloatWindow();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		mMode = MODE_NONE;
		if (isMovableWindow()) {
			WindowManager.LayoutParams lp = mVideoView.getWindowLp();
			// The position at the start of the drag is saved because each scroll places the window
			// at this origin plus the total finger offset.
			mWindowX = lp.x;
			mWindowY = lp.y;
		}
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (mControlPanel.isShowing()) {
			mControlPanel.hideControls();
		} else {
			mControlPanel.onShow();
		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// GestureDetector can deliver a null first event when the down was not seen, and without
		// it no offset can be measured.
		if (e1 == null) {
			return false;
		}
		if (isMovableWindow()) {
			mMode = MODE_MOVE;
			WindowManager.LayoutParams lp = mVideoView.getWindowLp();
			// Raw screen coordinates are used because the window moves under the finger, so
			// view-relative coordinates would shift with every update.
			lp.x = mWindowX + (int) (e2.getRawX() - e1.getRawX());
			lp.y = mWindowY + (int) (e2.getRawY() - e1.getRawY());
			mVideoView.setWindowLp(lp);
			return true;
		}
		View container = mVideoView.getContainer();
		int width = container.getWidth();
		int height = container.getHeight();
		// A container not yet laid out has height 0, which would divide by zero below.
		if (height <= 0) {
			return false;
		}
		switch (mMode) {
		case MODE_VOLUME:
			// distanceY is the previous minus the current y, so moving up is positive and raises
			// the level. With a 900 px container, a 30 px step adds 30*3/900 = 0.1 of the range.
			mControlPanel.changeVolume(distanceY * 3 / height);
			break;
		case MODE_BRIGHT:
			mControlPanel.changeBrightness(distanceY * 3 / height);
			break;
		case MODE_SEEK:
			// Measured from the down point, not summed per event. At density 2 a step is 20 px, so
			// a 205 px drag gives 10 steps, which is 10 s.
			int step = (int) ((e2.getX() - e1.getX()) / (10 * mDensity));
			mSeekTarget = Math.max(0, Math.min(mDuration, mSeekStart + step * 1000));
			mControlPanel.showSeekStatus(mSeekTarget, mDuration);
			break;
		default:
			// A direction wins only when it is more than twice the other. A vertical drag in the
			// middle half of the width picks no mode, and the next scroll tries again.
			if (Math.abs(distanceY) > Math.abs(distanceX) * 2) {
				if (e1.getX() < width * 0.25f) {
					mMode = MODE_BRIGHT;
					mControlPanel.changeBrightness(distanceY * 3 / height);
				} else if (e1.getX() > width * 0.75f) {
					mMode = MODE_VOLUME;
					mControlPanel.changeVolume(distanceY * 3 / height);
				}
			} else if (Math.abs(distanceX) > Math.abs(distanceY) * 2 && mVideoView.getDuration() > 0) {
				mMode = MODE_SEEK;
				mDuration = mVideoView.getDuration();
				mSeekStart = mSeekTarget = mVideoView.getCurrentPosition();
				mControlPanel.showSeekStatus(mSeekTarget, mDuration);
			}
			break;
		}
		return true;
	}

	/** Ends a drag; the container calls it on ACTION_UP and ACTION_CANCEL. */
	public void onUp() {
		if (mMode == MODE_SEEK) {
			// A negative position hides the seek label, and the seek is sent only once, on
			// release.
			mControlPanel.showSeekStatus(-1, mDuration);
			mVideoView.seekTo(mSeekTarget);
		}
		mMode = MODE_NONE;
	}
}
