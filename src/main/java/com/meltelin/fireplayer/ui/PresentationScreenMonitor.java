/*
 * A single process-wide instance, built from the application context, that registers itself with
 * the DisplayManager on the main looper. Every added, removed or changed display re-runs
 * checkDisplay. It compares the id of the current presentation display with the last one, using -1
 * for none, and calls each listener that is set only when the id differs. Turning the feature off
 * through setPresentationEnable makes the display read as null, so listeners learn of it the same
 * way as an unplug. The held presentation is only a reference that callers set and clear.
 */
package com.meltelin.fireplayer.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

/**
 * Watches the DisplayManager for a presentation display (HDMI, Wi-Fi display, ...) and tells its
 * listeners when the one to use changes. It can be turned off (AppConfig "presentation_enable",
 * on by default); then there is no presentation display. It also holds the presentation now
 * shown, which outlives the activity that made it.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class PresentationScreenMonitor implements DisplayManager.DisplayListener {

	public interface PresentationScreenMonitorListener {
		void onPresentationDisplayChanged(Display display);
	}

	/** Listener slots: 0 the local list, 1 PresentationProcess, 2 the full-screen player. */
	private static final int LISTENER_SLOTS = 3;
	private static PresentationScreenMonitor sInstance;

	private final Context mContext;
	private final DisplayManager mDisplayManager;
	private final PresentationScreenMonitorListener[] mListeners = new PresentationScreenMonitorListener[LISTENER_SLOTS];
	private boolean mEnable;
	private Display mLastDisplay;
	private RemotePresentation mPresentation;

	private PresentationScreenMonitor(Context context) {
		mContext = context;
		mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
		mEnable = AppConfig.getInstance(context).getBoolean("presentation_enable", true);
		// Taken at construction, so the first display event is compared with the real starting
		// state and a display already there is not reported as new.
		mLastDisplay = getPresentationDisplay();
		// Callbacks arrive on the main thread, so checkDisplay and the listeners always run there.
		mDisplayManager.registerDisplayListener(this, new Handler(Looper.getMainLooper()));
	}

	public static synchronized PresentationScreenMonitor getInstance(Context context) {
		if (sInstance == null) {
			// The application context lives as long as the process, so the monitor keeps no
			// activity alive.
			sInstance = new PresentationScreenMonitor(context.getApplicationContext());
		}
		return sInstance;
	}

	public DisplayManager getDisplayManager() {
		return mDisplayManager;
	}

	/** The first presentation display, or null when there is none or the feature is off. */
	public Display getPresentationDisplay() {
		if (!mEnable) {
			return null;
		}
		Display[] displays = mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
		// When there are several presentation displays, only the first one reported is used.
		return displays.length > 0 ? displays[0] : null;
	}

	public void setPresentationEnable(boolean enable) {
		mEnable = enable;
		// Checks again at once, so listeners see the display appear or vanish when the switch
		// flips; the new value is not written to AppConfig here.
		checkDisplay();
	}

	public void setListener(int slot, PresentationScreenMonitorListener listener) {
		// One listener per slot: setting a slot replaces whatever was there, and null clears it;
		// slot must be 0, 1 or 2.
		mListeners[slot] = listener;
	}

	public RemotePresentation getPresentation() {
		return mPresentation;
	}

	public void setPresentation(RemotePresentation presentation) {
		mPresentation = presentation;
	}

	/** Forgets the presentation only if it is still the one held. */
	public void setPresentationToNull(RemotePresentation presentation) {
		// Compares references, so when an old presentation is dismissed after a newer one was set,
		// the newer one stays held.
		if (mPresentation == presentation) {
			mPresentation = null;
		}
	}

	private void checkDisplay() {
		Display display = getPresentationDisplay();
		int id = display == null ? -1 : display.getDisplayId();
		int lastId = mLastDisplay == null ? -1 : mLastDisplay.getDisplayId();
		mLastDisplay = display;
		// Example: display 5 replaced by display 7 notifies the listeners with 7, while a change
		// event for display 5 that leaves it first notifies no one.
		if (id != lastId) {
			for (PresentationScreenMonitorListener listener : mListeners) {
				if (listener != null) {
					listener.onPresentationDisplayChanged(display);
				}
			}
		}
	}

	@Override
	public void onDisplayAdded(int displayId) {
		checkDisplay();
	}

	@Override
	public void onDisplayRemoved(int displayId) {
		checkDisplay();
	}

	@Override
	public void onDisplayChanged(int displayId) {
		checkDisplay();
	}
}
