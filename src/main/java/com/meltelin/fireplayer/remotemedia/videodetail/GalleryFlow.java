/*
 * Gallery subclass that turns every fling into a single one-item step and runs its scroll steps on
 * the display's frame clock.
 */
package com.meltelin.fireplayer.remotemedia.videodetail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 首页轮播图使用的Gallery：一次滑动只翻一张图，使指示点与图片一一对应。
 */
@SuppressWarnings("deprecation")
public class GalleryFlow extends Gallery {

	public GalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 向左滑看下一张，向右滑看上一张
		int keyCode = velocityX < 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
		// A DPAD key press moves the selection by exactly one item, so the fling's speed never
		// changes how far it goes; super.onFling is not called, so the stock fling never runs.
		onKeyDown(keyCode, null);
		return true;
	}

	@Override
	public boolean post(Runnable action) {
		// Gallery的滚动动画每步都post自己：改到下一帧执行，动画随帧时钟推进
		postOnAnimation(action);
		// Always reports the action as queued, since postOnAnimation returns nothing to pass on.
		return true;
	}
}
