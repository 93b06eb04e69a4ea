/*
 * onStartCommand turns each intent into show or close. show builds a Window, lets the subclass
 * fill and size it, then adds it to the WindowManager and records it in mWindows, the only record
 * of open windows. close and closeAll call onClose before removing a view. updateViewLayout and
 * Window.setFormat change an open window in place.
 */
package com.meltelin.fireplayer.floatwindow;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A service that keeps overlay windows on the screen through the WindowManager, one per id.
 * Windows are shown and closed with intents (ACTION_SHOW, ACTION_CLOSE with EXTRA_ID); a subclass
 * fills each window and chooses its size. The service stops when its last window closes.
 */
public abstract class FloatWindowService extends Service {
	private static final String TAG = "FloatWindowService";
	public static final String ACTION_SHOW = "com.meltelin.fireplayer.floatwindow.SHOW";
	public static final String ACTION_CLOSE = "com.meltelin.fireplayer.floatwindow.CLOSE";
	public static final String EXTRA_ID = "id";

	private WindowManager mWindowManager;
	private final SparseArray<Window> mWindows = new SparseArray<Window>();

	/** Fills the new window's frame; the intent is the one that asked to show it. */
	protected abstract void createAndAttachView(int id, FrameLayout frame, Intent intent);

	/** Size and place of a new window. */
	protected abstract FloatLayoutParams getParams(int id, Window window);

	/** Called before a window goes. */
	protected abstract void onClose(int id);

	public static Intent getShowIntent(Context context, Class<? extends FloatWindowService> cls, int id) {
		return new Intent(context, cls).setAction(ACTION_SHOW).putExtra(EXTRA_ID, id);
	}

	/**
	 * The close goes out as a start command, so any Context can close a window. A service that was
	 * not running starts, finds nothing to close and stops again.
	 */
	public static void close(Context context, Class<? extends FloatWindowService> cls, int id) {
		context.startService(new Intent(context, cls).setAction(ACTION_CLOSE).putExtra(EXTRA_ID, id));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing id reads as 0. START_NOT_STICKY keeps the system from restarting the service
		// with a null intent after it is killed.
		int id = intent.getIntExtra(EXTRA_ID, 0);
		if (ACTION_SHOW.equals(intent.getAction())) {
			show(id, intent);
		} else if (ACTION_CLOSE.equals(intent.getAction())) {
			close(id);
		}
		// Stops after a failed show or an unknown action, since these leave no window open.
		if (mWindows.size() == 0) {
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		closeAll();
		super.onDestroy();
	}

	public Window getWindow(int id) {
		return mWindows.get(id);
	}

	/** Shows window id (an open one is kept as it is); null when the system refuses it. */
	public Window show(int id, Intent intent) {
		Window window = mWindows.get(id);
		// Showing an open id again changes nothing, so the new intent is not applied to that
		// window.
		if (window != null) {
			return window;
		}
		window = new Window(this, id);
		// The subclass fills the frame before getParams, so it can size the window from its
		// content. The params are also set on the view so that getLayoutParams returns them.
		createAndAttachView(id, window, intent);
		FloatLayoutParams params = getParams(id, window);
		window.setLayoutParams(params);
		try {
			mWindowManager.addView(window, params);
		} catch (RuntimeException e) {
			// no overlay permission, or the window token was refused
			Log.e(TAG, "cannot show window " + id + ": " + e);
			// onClose runs even though the window was never added, so the subclass can undo what
			// createAndAttachView set up; the window is not recorded.
			onClose(id);
			return null;
		}
		// The window is recorded only after addView succeeds, so mWindows holds only windows that
		// are on screen.
		mWindows.put(id, window);
		return window;
	}

	public void close(int id) {
		Window window = mWindows.get(id);
		if (window == null) {
			return;
		}
		// onClose runs while the window is still recorded and attached.
		onClose(id);
		mWindows.remove(id);
		mWindowManager.removeView(window);
		if (mWindows.size() == 0) {
			stopSelf();
		}
	}

	public void closeAll() {
		while (mWindows.size() > 0) {
			// Always closes the window at key position 0, because close removes it and the rest
			// shift down. The loop ends when the map is empty.
			close(mWindows.keyAt(0));
		}
	}

	public void updateViewLayout(int id, FloatLayoutParams params) {
		Window window = mWindows.get(id);
		if (window != null) {
			window.setLayoutParams(params);
			// Unknown ids are ignored. The params are set on the view first, so getLayoutParams
			// matches what the WindowManager holds.
			mWindowManager.updateViewLayout(window, params);
		}
	}

	/** The frame of one overlay window. */
	public static class Window extends FrameLayout {
		private final FloatWindowService mService;
		public final int id;

		public Window(FloatWindowService service, int id) {
			super(service);
			mService = service;
			this.id = id;
		}

		@Override
		public FloatLayoutParams getLayoutParams() {
			// The cast holds because show sets FloatLayoutParams before adding the window.
			return (FloatLayoutParams) super.getLayoutParams();
		}

		/** PixelFormat of the window, e.g. RGBX_8888 when opaque in full screen. */
		public void setFormat(int format) {
			// The window must already have been shown, because getLayoutParams is null until show
			// sets it.
			FloatLayoutParams params = getLayoutParams();
			params.format = format;
			mService.updateViewLayout(id, params);
		}
	}

	/** Overlay window parameters: not focusable, hardware accelerated, placed from the top left. */
	public static class FloatLayoutParams extends WindowManager.LayoutParams {
		@SuppressWarnings("deprecation")
		public FloatLayoutParams(int width, int height, int x, int y) {
			// From API 26 apps must use TYPE_APPLICATION_OVERLAY, and older versions use
			// TYPE_PHONE. Not focusable leaves key input with the window behind, and
			// LAYOUT_NO_LIMITS lets x and y place the window partly off screen.
			super(width, height, Build.VERSION.SDK_INT >= 26 ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
					FLAG_NOT_FOCUSABLE | FLAG_HARDWARE_ACCELERATED | FLAG_LAYOUT_NO_LIMITS,
					PixelFormat.RGBA_8888);
			gravity = Gravity.TOP | Gravity.LEFT;
			this.x = x;
			this.y = y;
		}
	}
}
