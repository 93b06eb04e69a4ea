/*
 * Turns each broadcast it receives into a local in-app broadcast with the action broadcast_action.
 * Its integer extra com.meltelin.fireplayer.STATUS reports Wi-Fi availability as 1 or 0.
 */
package com.meltelin.fireplayer.remotemedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 网络状态监听器，用于检测网络情况
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private LocalBroadcastManager mBroadcaster;

    @Override
    public void onReceive(Context context, Intent intent) {
        final ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Wifi
        final NetworkInfo wifiInfo = manager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // isAvailable reports whether Wi-Fi can be used, not that it is connected; availability
        // maps to state 1, anything else (also no Wi-Fi hardware, a null info) to 0.
        final boolean isWifiAvailable = wifiInfo != null && wifiInfo.isAvailable();

        // The LocalBroadcastManager is fetched on the first broadcast and kept, so
        // broadcastIntentWithState depends on onReceive having run first.
        if (mBroadcaster == null) {
            mBroadcaster = LocalBroadcastManager.getInstance(context);
        }

        if (isWifiAvailable) {
            broadcastIntentWithState(1);
        } else {
            broadcastIntentWithState(0);
        }
    }

    public void broadcastIntentWithState(int state) {
        Intent intent = new Intent();
        intent.setAction("broadcast_action");
        intent.putExtra("com.meltelin.fireplayer.STATUS", state);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only to receivers registered with it inside this app's
        // process, matched by the action and default category set above.
        mBroadcaster.sendBroadcast(intent);
    }
}
