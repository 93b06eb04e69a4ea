/*
 * Stand-in for the Getui push SDK's com.igexin.sdk.PushManager, which is not served. There is no
 * push service to reach here: initialize and sendFeedbackMessage only log what they were given.
 * A push arrives as the broadcast the SDK would send: action "com.igexin.sdk.action.fireplayer"
 * (the action the manifest registers GetuiPushReceiver for) with the extras "action" (int, 10001
 * for pass-through data), "payload" (byte[]), "taskid" and "messageid".
 */
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {
	private static final String TAG = "PushManager";
	private static PushManager sInstance;

	public static synchronized PushManager getInstance() {
		if (sInstance == null) {
			sInstance = new PushManager();
		}
		return sInstance;
	}

	public boolean initialize(Context context) {
		Log.i(TAG, "initialize " + context.getPackageName());
		return true;
	}

	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		Log.i(TAG, "feedback taskid=" + taskid + " messageid=" + messageid + " actionid=" + actionid);
		return taskid != null && messageid != null;
	}
}
