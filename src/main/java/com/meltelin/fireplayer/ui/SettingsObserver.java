/*
 * Passes changes of the auto-rotate system setting to a Handler as a message whose what is
 * MSG_SETTINGS_CHANGED. The same handler runs onChange and receives the message. mRegistered
 * guards registerObserver and unRegisterObserver, so a second call in a row does nothing.
 */
package com.meltelin.fireplayer.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

/**
 * Watches the system's auto-rotate setting (which the player's rotation lock reads) while the
 * activity is in front, and posts MSG_SETTINGS_CHANGED to the activity's handler on a change.
 */
public class SettingsObserver extends ContentObserver {
	public static final int MSG_SETTINGS_CHANGED = 75300;

	private final Context mContext;
	private final Handler mHandler;
	/**
	 * Lets unRegisterObserver skip the resolver when nothing was registered, and stops a double
	 * registration.
	 */
	private boolean mRegistered;

	public SettingsObserver(Context context, Handler handler) {
		super(handler);
		mContext = context;
		mHandler = handler;
	}

	public void registerObserver() {
		if (!mRegistered) {
			mContext.getContentResolver().registerContentObserver(
					Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this);
			mRegistered = true;
		}
	}

	public void unRegisterObserver() {
		if (mRegistered) {
			mContext.getContentResolver().unregisterContentObserver(this);
			mRegistered = false;
		}
	}

	@Override
	public void onChange(boolean selfChange) {
		// selfChange is ignored: every change, from any source, sends the same empty message.
		mHandler.sendEmptyMessage(MSG_SETTINGS_CHANGED);
	}
}
