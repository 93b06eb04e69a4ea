/*
 * Turns drags on the video into brightness, volume and seek changes on NewVideoDetailActivity, and
 * single taps into showing or hiding its control bar. onDown stores where the finger landed and,
 * in a float window, returns false so the rest of the gesture is not handled. The first matching
 * onScroll picks one adjust mode from the drag angle and start point, and later scrolls keep
 * feeding that mode until onUp clears it. GestureDetector has no onUp callback, so the owner must
 * call onUp on finger lift, or the mode carries into the next gesture.
 */
package com.meltelin.fireplayer.videoplayerui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.meltelin.fireplayer.remotemedia.videodetail.NewVideoDetailActivity;

public class VideoDetailGestureListener extends GestureDetector.SimpleOnGestureListener{
	
	private static final String TAG = "VideoDetailGestureListener";
	
	private AbstractVideoView mVideoView;
	private NewVideoDetailActivity mMainActivity;
	private Context mContext;
	
	private final int ADJUST_MODE_NONE 		= 0;
	private final int ADJUST_MODE_VOLUME	= 1;
	private final int ADJUST_MODE_BRIGHT	= 2;
	private final int ADJUST_MODE_SEEKBAR	= 3;
	
	private MotionEvent progressMotionEventStart;
	
	/**
	 * Stays fixed from the first matching scroll until onUp, so a drag that began as volume cannot
	 * turn into seeking midway.
	 */
	private int mAdjustMode;
	private float downX, downY;

	
	public VideoDetailGestureListener(AbstractVideoView videoView, NewVideoDetailActivity mainActivity){
		mVideoView = videoView;
		mMainActivity = mainActivity;
		mAdjustMode = ADJUST_MODE_NONE;
	}
	
	@Override
	public boolean onDown(MotionEvent e){
		downX = e.getX();
		downY = e.getY();
		return mVideoView.isNotFloatWindow();
	}
	
	public boolean onUp(MotionEvent e){
		if(mAdjustMode == ADJUST_MODE_SEEKBAR){
			mMainActivity.changeSeekProgress(1,0);
		}
		mAdjustMode = ADJUST_MODE_NONE;
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e){
		mMainActivity.toogleControlBar();
		return super.onSingleTapConfirmed(e);
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (!mVideoView.isNotFloatWindow()) return false;

		// A purely vertical step (distanceX 0) gives infinity and an angle of π/2, so it counts as
		// vertical; when both distances are 0 the result is NaN and neither branch matches.
		double angle = Math.atan(distanceY / distanceX);
				
		int VideoSurfaceWidth = mVideoView.getVideoSurface().getWidth();
		int VideoSurfaceHeight = mVideoView.getVideoSurface().getHeight();
		
		switch (mAdjustMode) {
		case ADJUST_MODE_VOLUME:
			mMainActivity.hideControlBar();
			// GestureDetector gives distanceY as previous minus current position, so an upward
			// drag is positive; a 100 px upward step on a 1080 px tall surface passes 100*3/1080 ≈
			// 0.28.
			mMainActivity.changeVolume(distanceY*3/VideoSurfaceHeight);
			break;
		case ADJUST_MODE_BRIGHT:
			mMainActivity.hideControlBar();
			mMainActivity.changeBrightness(distanceY*3 / VideoSurfaceHeight);
			break;
		case ADJUST_MODE_SEEKBAR:
			// The offset is measured from the gesture's first down event, not the previous scroll,
			// so it is the total horizontal travel so far.
			if(progressMotionEventStart != null)
				mMainActivity.changeSeekProgress(2,e2.getX()-progressMotionEventStart.getX());
			break;
		default:
			// mostly vertical: brightness on the left edge, volume on the right edge
			if (Math.abs(angle) > Math.PI/8*3) {
				// Only drags that start in the left quarter and between 15% and 85% of the height
				// qualify; on a 1920x1080 surface that is downX < 480 and downY between 162 and
				// 918.
				if (downX < VideoSurfaceWidth * 0.25f
						&& downY > VideoSurfaceHeight * 0.15f
						&& downY < VideoSurfaceHeight * 0.85f) {
					mAdjustMode = ADJUST_MODE_BRIGHT;
					mMainActivity.hideControlBar();
					mMainActivity.changeBrightness(distanceY*3 / VideoSurfaceHeight);
				} else if (downX > VideoSurfaceWidth * 0.75f
						&& downY > VideoSurfaceHeight * 0.15f
						&& downY < VideoSurfaceHeight * 0.85f) {
					mAdjustMode = ADJUST_MODE_VOLUME;
					mMainActivity.hideControlBar();
					mMainActivity.changeVolume(distanceY*3/VideoSurfaceHeight);
				}
			// mostly horizontal: seeking
			}else if(Math.abs(angle) < Math.PI/8){
				mAdjustMode = ADJUST_MODE_SEEKBAR;
				progressMotionEventStart = e1;
				mMainActivity.changeSeekProgress(0,0);
			}
			break;
		}
		return true;
	}
}
