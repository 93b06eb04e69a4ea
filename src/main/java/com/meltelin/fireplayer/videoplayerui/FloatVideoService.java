/*
 * Hosts the float-window players. Each window id gets its own VideoViewTexture, which is built
 * when the base service attaches the window's view and released on close. The service registers
 * itself with FloatVideoManager for its lifetime and reports each window open and close to it.
 * Size and initial position come from getParams, and pauseAll answers a loss of audio focus.
 */
package com.meltelin.fireplayer.videoplayerui;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.floatwindow.FloatWindowService;

/**
 * Float-window player: each window plays the intent's "path" in a VideoViewTexture
 * (WINDOW_FLOAT), half the screen wide at 16:9. FloatVideoManager opens the windows.
 */
public class FloatVideoService extends FloatWindowService {
	private final SparseArray<AbstractVideoView> mVideoViews = new SparseArray<AbstractVideoView>();

	@Override
	public void onCreate() {
		super.onCreate();
		// The manager can reach this service only after onCreate, and getWindow returns null until
		// then.
		FloatVideoManager.getInstance(this).setService(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FloatVideoManager.getInstance(this).setService(null);
	}

	@Override
	protected void createAndAttachView(int id, FrameLayout frame, Intent intent) {
		View content = LayoutInflater.from(this).inflate(R.layout.float_video_window, frame, true);
		// A fresh intent carries only the path, so the video view sees no other extras from the
		// start request.
		Intent it = new Intent().putExtra("path", intent.getStringExtra("path"));
		AbstractVideoView videoView = new VideoViewTexture(this, content, id, it, AbstractVideoView.WINDOW_FLOAT, true);
		videoView.onCreate(null);
		mVideoViews.put(id, videoView);
		FloatVideoManager.getInstance(this).onWindowOpened(id);
	}

	@Override
	protected FloatLayoutParams getParams(int id, Window window) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The width is two thirds of the shorter screen side, at 16:9. On a 1080x1920 screen that
		// is 720x405. Each id is offset a further 24 dp, which at density 3 places id 0 at 72,72
		// and id 1 at 144,144, so the windows do not stack exactly.
		int width = Math.min(dm.widthPixels, dm.heightPixels) * 2 / 3;
		int offset = (int) (24 * dm.density) * (id + 1);
		return new FloatLayoutParams(width, width * 9 / 16, offset, offset);
	}

	@Override
	protected void onClose(int id) {
		AbstractVideoView videoView = mVideoViews.get(id);
		if (videoView != null) {
			// The view is removed from the map before teardown, so pauseAll never reaches a view
			// that is closing.
			mVideoViews.remove(id);
			videoView.onClose(id);
			videoView.releaseWakeLock();
		}
		// The manager is told even when no view was found, so its id is always freed.
		FloatVideoManager.getInstance(this).onWindowClosed(id);
	}

	/** Pauses every window, e.g. when another player takes the audio focus. */
	void pauseAll() {
		for (int i = 0; i < mVideoViews.size(); i++) {
			mVideoViews.valueAt(i).pause();
		}
	}
}
