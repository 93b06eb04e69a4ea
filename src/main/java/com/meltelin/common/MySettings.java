/*
 * Keeps two values in the private "meltelin_service" shared preferences through a lazily made
 * singleton. These are the newest message id held and the last day the daily check ran. init must
 * be called before any getter or setter, because mPrefs is set only there.
 */
package com.meltelin.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Settings of the message service: the newest message id held (all ids) and the day the daily
 * message check last ran.
 */
public class MySettings {
	private static final String PREFS_NAME = "meltelin_service";
	private static final String KEY_ALL_MSG_ID = "all_msg_id";
	private static final String KEY_DAILY_MSG_DAY = "daily_msg_day";

	private static MySettings sInstance;
	private SharedPreferences mPrefs;

	public static synchronized MySettings sharedInstance() {
		if (sInstance == null) {
			sInstance = new MySettings();
		}
		return sInstance;
	}

	public void init(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public int getAllMsgId() {
		return mPrefs.getInt(KEY_ALL_MSG_ID, 0);
	}

	public void setAllMsgId(int id) {
		mPrefs.edit().putInt(KEY_ALL_MSG_ID, id).apply();
	}

	/**
	 * True on the first check of a new day; the day is then remembered.
	 */
	public boolean checkDailyMsgIdChange() {
		// The day key is the local date as yyyyMMdd, so the result is true once per calendar day.
		// A key that was never set reads as null and counts as a new day.
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		if (today.equals(mPrefs.getString(KEY_DAILY_MSG_DAY, null))) {
			return false;
		}
		mPrefs.edit().putString(KEY_DAILY_MSG_DAY, today).apply();
		return true;
	}
}
