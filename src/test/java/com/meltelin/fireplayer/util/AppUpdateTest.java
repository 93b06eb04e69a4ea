/*
 * Runs SoftwareUpdateFragment's update check end to end against a CatalogueServer that is started
 * once for the class and set up as the proxy for its requests. The test hosts the fragment in a
 * bare FragmentActivity and clicks the check button. It then waits for the resulting alert dialog,
 * presses its positive button and checks that the upgrade broadcast carries a URL and the MD5 of
 * the file served there.
 */
package com.meltelin.fireplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.ui.SoftwareUpdateFragment;
import com.meltelin.service.ServiceConstant;

import catalogue.CatalogueServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;

/** The update check of the settings page against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
	/**
	 * Shared by every test in the class; it is started before the first test and stopped after the
	 * last.
	 */
	private static CatalogueServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = CatalogueServer.start(0);
		server.useAsProxy();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void newerVersionOffersUpgradeThatGoesToTheMessageService() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		SoftwareUpdateFragment fragment = new SoftwareUpdateFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		fragment.getView().findViewById(R.id.check_update_imageview).performClick();

		// The check finishes off the main thread, so the test polls for up to 10 s of real time.
		// It sleeps 20 ms per round and idles the main looper so the posted dialog can appear, and
		// fails if none does.
		long end = System.currentTimeMillis() + 10000;
		while (ShadowAlertDialog.getLatestAlertDialog() == null) {
			if (System.currentTimeMillis() > end) {
				fail("no update dialog");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("发现新版本 1.1", shadowOf(dialog).getTitle().toString());
		// the settings page checks with force set: the dialog cannot be dismissed
		assertFalse(shadowOf(dialog).isCancelable());

		// The positive button is expected to broadcast ACTION_UPGRADE; the loop keeps the last
		// matching intent.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent upgrade = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (ServiceConstant.ACTION_UPGRADE.equals(intent.getAction())) {
				upgrade = intent;
			}
		}
		assertNotNull(upgrade);
		assertEquals("http://203.0.113.10/sbs/upgrade/fireplayer-1.1.apk", upgrade.getStringExtra("url"));
		// the md5 is the one of the file the service will download
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// The file is fetched again through the same server, so the digest covers exactly the
		// bytes the upgrade would download.
		try (InputStream in = new URL(upgrade.getStringExtra("url")).openStream()) {
			md5.update(in.readAllBytes());
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md5.digest()) {
			// Masking with 0xff and using %02x gives two lowercase hex digits per byte; for
			// example, byte -1 becomes ff.
			hex.append(String.format("%02x", b & 0xff));
		}
		assertEquals(hex.toString(), upgrade.getStringExtra("md5"));
	}
}
