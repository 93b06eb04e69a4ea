/*
 * Sends four push broadcasts to the app's own package, each with a JSON payload encoded as UTF-8
 * bytes, and checks the notifications the app posts. Together the four payloads produce three
 * notifications. A detail notification opens a back stack with the main list below the detail
 * screen, while a plain one opens the main list alone. The receiver also logs feedback carrying
 * the push's task and message ids under the PushManager tag.
 */
package com.meltelin.fireplayer.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** A push broadcast becomes a notification that opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class GetuiPushReceiverTest {
	private static final String PKG = "com.meltelin.fireplayer.remotemedia.";

	/**
	 * The message id is derived from the task id, so the log check can look for both.
	 */
	private static void push(Application app, String taskid, String json) {
		app.sendBroadcast(new Intent("com.igexin.sdk.action.fireplayer").setPackage(app.getPackageName())
				.putExtra("action", 10001).putExtra("taskid", taskid).putExtra("messageid", "m-" + taskid)
				.putExtra("payload", json.getBytes(StandardCharsets.UTF_8)));
		// Idling runs the receiver and anything it posts before the notifications are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pushPayloadGivesNotificationWithItsScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		push(app, "t1", "{\"cmd\":\"govd\",\"vid\":\"101\",\"nd\":0,\"cnttt\":\"新片上线\","
				+ "\"cnttx\":\"疾风营救\",\"msgtt\":\"有新片\",\"extra\":1}");
		push(app, "t2", "{\"cmd\":\"gomn\",\"cnttt\":\"精彩推荐\",\"cnttx\":\"看看今天的推荐\"}");
		push(app, "t3", "{\"cmd\":\"quit\",\"cnttt\":\"x\"}");
		push(app, "t4", "{\"cmd\":\"govd\",\"vid\":\"103\",\"cnttt\":\"y\"}");

		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals(3, all.size());
		Notification detail = all.get(0);
		assertEquals("新片上线", detail.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("疾风营救", detail.extras.getString(Notification.EXTRA_TEXT));
		// The detail notification carries several intents: the first is the bottom of the stack
		// and the last is the screen shown.
		Intent[] stack = shadowOf(detail.contentIntent).getSavedIntents();
		assertEquals(PKG + "NetworkVideoMainActivity", stack[0].getComponent().getClassName());
		Intent top = stack[stack.length - 1];
		assertEquals(PKG + "videodetail.NewVideoDetailActivity", top.getComponent().getClassName());
		assertTrue(top.getStringExtra("url").endsWith("/detail?id=101"));
		Intent main = shadowOf(all.get(1).contentIntent).getSavedIntent();
		assertEquals(PKG + "NetworkVideoMainActivity", main.getComponent().getClassName());

		boolean fedBack = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushManager")) {
			// |= keeps a match from any log line, so the order of log lines does not matter.
			fedBack |= item.msg.contains("taskid=t3 messageid=m-t3 actionid=90001");
		}
		assertTrue(fedBack);
	}
}
