/*
 * Checks that every system connectivity broadcast makes the app re-send a Wi-Fi status on the
 * local broadcast bus. A receiver registered with LocalBroadcastManager records the STATUS extra
 * of each "broadcast_action" intent. Before each system broadcast, the shadow
 * ConnectivityManager's Wi-Fi entry is switched to disconnected, then connected, then removed. The
 * main Looper is idled after every send, so each status is delivered before the next state is set.
 */
package com.meltelin.fireplayer.remotemedia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {

	/** A connectivity change reaches the manifest receiver, which sends STATUS 1/0 for Wi-Fi available or not (or absent). */
	@Test
	public void wifiChangeSendsStatus() {
		Application app = RuntimeEnvironment.getApplication();
		final List<Integer> states = new ArrayList<Integer>();
		IntentFilter filter = new IntentFilter("broadcast_action");
		// Adding CATEGORY_DEFAULT lets intents that carry the default category match; a filter
		// without it would reject them, and nothing would be recorded.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the STATUS extra is recorded as -1, so it would show up in
				// the list and fail the final assertion.
				states.add(intent.getIntExtra("com.meltelin.fireplayer.STATUS", -1));
			}
		}, filter);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
				NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling runs the manifest receiver and the local delivery now, while the shadow still
		// holds this Wi-Fi state; otherwise a later setNetworkInfo could be what the receiver
		// reads.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// a device without Wi-Fi hardware has no Wi-Fi info
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();

		// Traced: disconnected gives 0, connected gives 1, and a null Wi-Fi entry gives 0 again,
		// in that order.
		assertEquals(Arrays.asList(0, 1, 0), states);
	}
}
