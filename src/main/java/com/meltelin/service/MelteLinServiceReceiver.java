package com.meltelin.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MelteLinServiceReceiver extends BroadcastReceiver {

	private static final String TAG = "MelteLinServiceReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClass(context, MelteLinService.class);
		context.startService(intent);
	}
}
