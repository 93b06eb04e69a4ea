/*
 * Exercises the history, favourite and search tables by running DataProviderService actions
 * synchronously and reading the results back through the ContentResolver. run builds a fresh
 * service and calls onHandleIntent on the test thread, so every action is finished before the next
 * line. Collected counts and change notifications are posted to the main Looper, so those tests
 * idle it before asserting.
 */
package com.meltelin.fireplayer.remotemedia.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The history, favourite and search store, driven through DataProviderService's actions. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = app.getContentResolver();

	private void run(Intent intent) {
		// onHandleIntent is called directly instead of through a start command, so no worker
		// thread is involved and the store is updated on return.
		Robolectric.buildService(DataProviderService.class, intent).create().get().onHandleIntent(intent);
	}

	private void play(String vid, int playtime) {
		// The vid doubles as the play URL, so a query on either column lists the same values.
		run(new Intent("insertplayinfo").putExtra("vid", vid).putExtra("playurl", vid)
				.putExtra("videoname", "name " + vid).putExtra("playtime", playtime)
				.putExtra("totalplaytime", 60000L).putExtra("seri_index", "3").putExtra("video_cat", 2));
	}

	/** The column col of every row of uri, in the provider's default order (newest first). */
	private List<String> column(Uri uri, String col) {
		List<String> values = new ArrayList<String>();
		// A null sort order leaves the row order to the provider's default.
		Cursor c = cr.query(uri, new String[] {col}, null, null, null);
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		return values;
	}

	@Test
	public void playHistoryKeepsOneRowPerVidAndDeletes() {
		play("http://203.0.113.10/detail?id=1", 1000);
		play("http://203.0.113.10/detail?id=2", 2000);
		play("http://203.0.113.10/detail?id=1", 5000);
		// Playing id 1 again updates its row instead of adding a second one. Id 1 comes first
		// because it was played last.
		assertEquals(List.of("http://203.0.113.10/detail?id=1", "http://203.0.113.10/detail?id=2"),
				column(DataProviderContract.PLAYED_VIDEO_HISTORY_TB_CONTENTURI, "vid"));
		Cursor c = cr.query(DataProviderContract.PLAYED_VIDEO_HISTORY_TB_CONTENTURI,
				new String[] {"playtime", "totalplaytime", "seri_index", "video_cat"}, "vid=?",
				new String[] {"http://203.0.113.10/detail?id=1"}, null);
		assertTrue(c.moveToFirst());
		// The row holds the second play's position, 5000, along with the other extras.
		assertEquals(5000, c.getInt(0));
		assertEquals(60000L, c.getLong(1));
		assertEquals("3", c.getString(2));
		assertEquals(2, c.getInt(3));
		c.close();

		play("http://203.0.113.10/detail?id=3", 3000);
		// Only the listed vids are deleted; id 2 remains.
		run(new Intent("deleteplayinfo").putExtra("delviditm",
				new String[] {"http://203.0.113.10/detail?id=1", "http://203.0.113.10/detail?id=3"}));
		assertEquals(List.of("http://203.0.113.10/detail?id=2"),
				column(DataProviderContract.PLAYED_VIDEO_HISTORY_TB_CONTENTURI, "playurl"));
		// Without a delviditm extra, the whole history is deleted.
		run(new Intent("deleteplayinfo"));
		assertEquals(0, column(DataProviderContract.PLAYED_VIDEO_HISTORY_TB_CONTENTURI, "vid").size());
	}

	@Test
	public void delcollectDeletesGivenVidsOrAllAndNotifiesObservers() {
		for (String vid : new String[] {"11", "12", "13"}) {
			ContentValues cv = new ContentValues();
			cv.put("vid", vid);
			cv.put("videoname", "v" + vid);
			cr.insert(DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, cv);
		}
		final boolean[] changed = {false};
		// true also observes URIs below the favourites URI.
		cr.registerContentObserver(DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, true,
				new ContentObserver(new Handler(Looper.getMainLooper())) {
					@Override
					public void onChange(boolean selfChange) {
						changed[0] = true;
					}
				});
		run(new Intent("delcollect").putExtra("delcollect", new String[] {"11", "13"}));
		// onChange is posted to a main-Looper Handler, so it runs only when the Looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(changed[0]);
		assertEquals(List.of("12"), column(DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, "vid"));
		// Without a delcollect extra, every favourite is deleted.
		run(new Intent("delcollect"));
		assertEquals(0, column(DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, "vid").size());
	}

	@Test
	public void emptySelectionDeletesNothing() {
		play("a", 1);
		ContentValues cv = new ContentValues();
		cv.put("vid", "11");
		cr.insert(DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, cv);
		// An empty array deletes nothing, unlike a missing extra, which deletes every row.
		run(new Intent("deleteplayinfo").putExtra("delviditm", new String[0]));
		run(new Intent("delcollect").putExtra("delcollect", new String[0]));
		assertEquals(List.of("a"), column(DataProviderContract.PLAYED_VIDEO_HISTORY_TB_CONTENTURI, "vid"));
		assertEquals(List.of("11"), column(DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, "vid"));
	}

	@Test
	public void searchHistoryAndCountsAreBroadcast() {
		final List<String> counts = new ArrayList<String>();
		IntentFilter filter = new IntentFilter("num");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Each count broadcast is recorded as its type and its num extra, e.g. "searchnum=2".
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				counts.add(intent.getStringExtra("type") + "=" + intent.getIntExtra("num", -1));
			}
		}, filter);

		run(new Intent("insertsearchinfo").putExtra("insearnam", "西游记"));
		run(new Intent("insertsearchinfo").putExtra("insearnam", "三国"));
		// A repeated search text keeps a single row, and the intent without insearnam adds
		// nothing, which leaves two rows.
		run(new Intent("insertsearchinfo").putExtra("insearnam", "西游记"));
		run(new Intent("insertsearchinfo"));
		List<String> texts = new ArrayList<String>();
		Cursor c = cr.query(DataProviderContract.SEARCH_HISTORY_TB_CONTENTURI, new String[] {"SearchText"},
				null, null, "SearchTimestamp DESC, _id DESC");
		while (c.moveToNext()) {
			texts.add(c.getString(0));
		}
		c.close();
		assertEquals(2, texts.size());
		// Both texts are checked with contains, so the assertion does not depend on their order.
		assertTrue(texts.contains("西游记") && texts.contains("三国"));

		play("a", 1);
		run(new Intent("playnum"));
		run(new Intent("searchnum"));
		run(new Intent("deletesearchinfo"));
		run(new Intent("searchnum"));
		// LocalBroadcastManager delivers through the main Looper, so the three counts reach the
		// receiver only here.
		shadowOf(Looper.getMainLooper()).idle();
		// Traced: one play row gives playnum=1, the two stored searches give searchnum=2, and
		// searchnum=0 after deletesearchinfo.
		assertEquals(List.of("playnum=1", "searchnum=2", "searchnum=0"), counts);
	}
}
