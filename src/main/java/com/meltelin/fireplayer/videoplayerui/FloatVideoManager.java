/*
 * Tracks the float-window players for the process and controls them through the running
 * FloatVideoService. openFloatView reserves a window id and starts the service. The service
 * registers itself and reports each window's open and close back here, where the last close gives
 * up the audio focus. Full-screen switching saves a window's bounds under its id and restores them
 * later. Calls that need the service do nothing while it is not running.
 */
package com.meltelin.fireplayer.videoplayerui;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.meltelin.fireplayer.floatwindow.FloatWindowService;

/**
 * Opens and closes the float-window players (at most MAX_WINDOWS at a time), switches a window
 * to full screen and back, holds the audio focus for them and tells one listener about it.
 */
public class FloatVideoManager implements AudioManager.OnAudioFocusChangeListener {
	/**
	 * Window ids are 0 and 1, and openFloatView never hands out more than this many at once.
	 */
	public static final int MAX_WINDOWS = 2;

	public interface OnFullscreenListener {
		void onFullScreen(boolean fs);
		void onVideoOpen();
		void onVideoClose();
	}

	private static FloatVideoManager sInstance;
	private final Context mContext;
	private final AudioManager mAudioManager;
	private FloatVideoService mService;
	private OnFullscreenListener mListener;
	/** Open window ids, each with its size and place before full screen ({x, y, w, h}), or null. */
	private final SparseArray<int[]> mOpenWindows = new SparseArray<int[]>();

	private FloatVideoManager(Context context) {
		mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public static synchronized FloatVideoManager getInstance(Context context) {
		if (sInstance == null) {
			// The application context keeps this singleton from holding on to whichever activity
			// asked first.
			sInstance = new FloatVideoManager(context.getApplicationContext());
		}
		return sInstance;
	}

	public void setListener(OnFullscreenListener listener) {
		mListener = listener;
	}

	/** false when all windows are in use or the app may not draw over other apps. */
	public boolean openFloatView(String path) {
		// From API 23, drawing over other apps needs the user's overlay permission, and without it
		// no window is opened.
		if (path == null || (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(mContext))) {
			return false;
		}
		// Takes the lowest free id. It is reserved before the service starts, so a second quick
		// call gets the other id instead of the same one.
		for (int id = 0; id < MAX_WINDOWS; id++) {
			if (mOpenWindows.indexOfKey(id) < 0) {
				mOpenWindows.put(id, null);
				mContext.startService(FloatWindowService.getShowIntent(mContext, FloatVideoService.class, id)
						.putExtra("path", path));
				return true;
			}
		}
		return false;
	}

	public FloatWindowService.Window getWindow(int id) {
		// Returns null while the service is not running, and then onFullScreen does nothing.
		return mService == null ? null : mService.getWindow(id);
	}

	public void closeAllWindows() {
		if (mService != null) {
			mService.closeAll();
		}
		// The map is cleared even without a service, so the ids become free again.
		mOpenWindows.clear();
	}

	/** Full screen fills the screen; back restores the window's earlier size and place. */
	public void onFullScreen(int id, boolean full) {
		FloatWindowService.Window window = getWindow(id);
		if (window == null) {
			return;
		}
		FloatWindowService.FloatLayoutParams lp = window.getLayoutParams();
		if (full) {
			// The bounds are saved before being overwritten, so leaving full screen can put the
			// window back exactly.
			mOpenWindows.put(id, new int[] { lp.x, lp.y, lp.width, lp.height });
			lp.x = 0;
			lp.y = 0;
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else if (mOpenWindows.get(id) != null) {
			int[] bounds = mOpenWindows.get(id);
			lp.x = bounds[0];
			lp.y = bounds[1];
			lp.width = bounds[2];
			lp.height = bounds[3];
		}
		// mService is set here, because the window was just found through it.
		mService.updateViewLayout(id, lp);
		if (mListener != null) {
			mListener.onFullScreen(full);
		}
	}

	public void requestAudioFocus() {
		mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// A transient loss, such as a call, pauses too. Nothing here resumes playback when focus
		// comes back.
		if ((focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
				&& mService != null) {
			mService.pauseAll();
		}
	}

	/**
	 * Set by the service in onCreate and cleared in onDestroy, so mService follows the service's
	 * lifetime.
	 */
	void setService(FloatVideoService service) {
		mService = service;
	}

	void onWindowOpened(int id) {
		// Windows opened without openFloatView also get an entry, but an id already reserved keeps
		// its saved bounds.
		if (mOpenWindows.indexOfKey(id) < 0) {
			mOpenWindows.put(id, null);
		}
		if (mListener != null) {
			mListener.onVideoOpen();
		}
	}

	void onWindowClosed(int id) {
		mOpenWindows.remove(id);
		// The focus is given up only when the last window closes, since all windows share this one
		// focus listener.
		if (mOpenWindows.size() == 0) {
			mAudioManager.abandonAudioFocus(this);
		}
		if (mListener != null) {
			mListener.onVideoClose();
		}
	}
}
