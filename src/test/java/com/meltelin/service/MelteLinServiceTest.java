/*
 * Robolectric tests that drive MelteLinService through broadcasts and simulated main-looper time,
 * with a CatalogueServer started once per class and made the JVM's HTTP proxy so the service's
 * fixed plain-HTTP URLs reach it. Each test creates a fresh service, fakes the active network with
 * setWifi, and delivers intents and delayed work with broadcast and idleFor. Both of those then
 * call deliverStarts, which hands the service the start requests Robolectric only records. elect
 * must come before anything that needs an elected service. waitFor then polls in real time for
 * results of HTTP work done on other threads.
 */
package com.meltelin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltelin.common.MySettings;

import catalogue.CatalogueServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MelteLinServiceTest {
	private static CatalogueServer server;
	private Application app;
	private ServiceController<MelteLinService> controller;

	@BeforeClass
	public static void startServer() throws Exception {
		server = CatalogueServer.start(0);
		// This must run before any request, because only the http.proxyHost and http.proxyPort
		// properties set here send the service's fixed hosts to the local server.
		server.useAsProxy();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// create() runs only onCreate; onStartCommand reaches the service later, through
		// deliverStarts.
		controller = Robolectric.buildService(MelteLinService.class).create();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private void setWifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi off is modelled as a connected mobile network, so the tests tell Wi-Fi apart from
		// mere connectivity.
		int type = on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Hands the service every start that MelteLinServiceReceiver asked the system for. */
	private void deliverStarts() {
		Intent started;
		// getNextStartedService removes each recorded start, so every start is delivered once;
		// starts for other components are dropped. Each delivery uses flags 0 and start id 1.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (MelteLinService.class.getName().equals(started.getComponent().getClassName())) {
				controller.get().onStartCommand(started, 0, 1);
			}
		}
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// sendBroadcast only queues delivery; idling the main looper runs the receivers, which may
		// request starts that deliverStarts then hands over.
		shadowOf(Looper.getMainLooper()).idle();
		deliverStarts();
	}

	private void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		deliverStarts();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// This tries up to 500 times, 20 ms apart (about 10 s), and idles the looper each round so
		// results posted back to the main thread are handled. The final assert fails the test on
		// timeout.
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	/** Boot, then 20 s to the MASTER broadcast (answered by this process only), then 20 s to the result. */
	private void elect() throws Exception {
		broadcast(new Intent(ServiceConstant.ACTION_DEBUG_BOOT));
		// These are two separate steps rather than one 40 s step, so that starts requested during
		// the first 20 s reach onStartCommand before the next 20 s elapse.
		idleFor(20);
		idleFor(20);
		Field state = MelteLinService.class.getDeclaredField("mSwsState");
		state.setAccessible(true);
		// The field is static, hence getInt(null).
		assertEquals(2, state.getInt(null)); // SWS_STATE_SERVICE
	}

	@Test
	public void electionThenWifiPollsMessagesIntoNotifications() throws Exception {
		// Wi-Fi is off during the election, so the empty-notification check shows that nothing was
		// polled before Wi-Fi came up.
		setWifi(false);
		elect();
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		setWifi(true);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The stub answers /sbs/postMessage with every catalogue message whose id exceeds the
		// posted msgid; the test expects two such messages, and 2 as the highest id stored.
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 2);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals("新片上线", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("本周热门综艺抢先看", shown.get(1).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(2, MySettings.sharedInstance().getAllMsgId());
		List<JsonNode> info = server.getPosted("/sbs/postInfo");
		assertEquals("SB", info.get(info.size() - 1).get("event").asText());
		assertEquals(app.getPackageName(), server.getPosted("/sbs/postDevData").get(0).get("pkg").asText());

		// Wi-Fi gone: polling stops, and the stop is reported
		setWifi(false);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// info is the server's live list, so the lambda sees events posted after it was fetched.
		waitFor(() -> "SE".equals(info.get(info.size() - 1).get("event").asText()));
	}

	@Test
	public void screenOnPollsOnlyInTheElectedInstanceOnWifi() throws Exception {
		Field field = MelteLinService.class.getDeclaredField("mMessagePushService");
		field.setAccessible(true);
		// The same MessagePushService instance is checked after every broadcast below.
		MessagePushService push = (MessagePushService) field.get(controller.get());
		setWifi(true);
		// Wi-Fi alone must not start polling before the election.
		broadcast(new Intent(Intent.ACTION_SCREEN_ON)); // not elected yet
		assertTrue(push.isMessageServiceStop());
		setWifi(false);
		elect();
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(push.isMessageServiceStop());
		setWifi(true);
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertFalse(push.isMessageServiceStop());
	}

	@Test
	public void upgradeIsKeptOnlyWithMatchingMd5() throws Exception {
		setWifi(true);
		elect();
		// The descriptor is fetched through the same proxy to learn the real download URL and its
		// MD5.
		JsonNode upgrade = new ObjectMapper().readTree(new URL("http://203.0.113.10/sbs/upgrade"));
		String url = upgrade.get("url").asText();
		File dir = new File(app.getFilesDir(), "apks");
		File apk = new File(dir, "fireplayer-1.1.apk");

		broadcast(new Intent(ServiceConstant.ACTION_UPGRADE).putExtra("url", url)
				.putExtra("md5", "0123456789abcdef0123456789abcdef"));
		waitFor(() -> ShadowLog.getLogsForTag("MessagePushService").stream()
				.anyMatch(item -> item.msg.contains("md5 mismatch")));
		assertFalse(apk.exists());
		// dir.list() gives null for a missing directory, so this also requires the apks directory
		// to exist, and to be empty.
		assertEquals(0, dir.list().length);

		broadcast(new Intent(ServiceConstant.ACTION_UPGRADE).putExtra("url", url)
				.putExtra("md5", upgrade.get("md5").asText()));
		waitFor(apk::exists);
		// This size comes from the catalogue's upgrade entry; the stub fills that many bytes with
		// the repeated file name.
		assertEquals(65536, apk.length());
	}
}
