package com.meltelin.fireplayer.remotemedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.provider.DataProviderContract;

import catalogue.CatalogueServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J22 OldVideoDetailActivity and J23 WebviewActivity, started by intent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class LegacyPagesTest {

	@Test
	public void oldDetailShowsInfoTabsAndGridPlaysEpisode() throws Exception {
		CatalogueServer server = CatalogueServer.start(0);
		server.useAsProxy();
		try {
			OldVideoDetailActivity a = Robolectric.buildActivity(OldVideoDetailActivity.class, new Intent()
					.putExtra("url", "http://203.0.113.10/detail?id=204")).setup().get();
			for (long end = System.currentTimeMillis() + 10000; a.findViewById(R.id.loading_progress).getVisibility() == View.VISIBLE; Thread.sleep(20)) {
				if (System.currentTimeMillis() > end) fail("timed out");
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals("迷雾档案", ((TextView) a.findViewById(R.id.video_title)).getText().toString());
			assertEquals("导演: 大卫·斯通 ", ((TextView) a.findViewById(R.id.videodetail_director)).getText().toString());
			ViewPager pager = a.findViewById(R.id.viewpager);
			assertEquals("剧集列表", pager.getAdapter().getPageTitle(0));
			assertEquals("详情简介", pager.getAdapter().getPageTitle(1));
			GridView grid = a.findViewById(R.id.series_gridview);
			assertEquals(12, grid.getAdapter().getCount());
			grid.performItemClick(grid.getChildAt(1), 1, 1);
			Intent play = shadowOf(a).getNextStartedActivity();
			assertEquals("com.meltelin.fireplayer.ui.VideoPlayerActivity", play.getComponent().getClassName());
			assertEquals("http://203.0.113.10/stream/204/sohu/2_2.mp4", play.getStringExtra("path"));
			Intent history = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals("insertplayinfo", history.getAction());
			assertEquals(play.getStringExtra("path"), history.getStringExtra("playurl"));
			assertEquals("迷雾档案", history.getStringExtra("videoname"));
		} finally {
			server.stop();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void sniffedPageVideoOpensPlayerAtHistoryPosition() {
		ContentValues row = new ContentValues();
		row.put("vid", "101");
		row.put("playtime", 7000);
		RuntimeEnvironment.getApplication().getContentResolver().insert(DataProviderContract.PLAYED_VIDEO_HISTORY_TB_CONTENTURI, row);
		WebviewActivity a = Robolectric.buildActivity(WebviewActivity.class, new Intent().putExtra("url", "http://203.0.113.10/h5/101")
				.putExtra("title", "疾风营救").putExtra("vendor", "youku").putExtra("video_id", "101")).setup().get();
		WebView page = a.findViewById(R.id.webview);
		assertEquals("http://203.0.113.10/h5/101", shadowOf(page).getLastLoadedUrl());
		View play = a.findViewById(R.id.button_play);
		assertTrue(!play.isEnabled());
		// the page's polling script found a <video> source
		((WebviewActivity.H5VideoJSInterface) shadowOf(page).getJavascriptInterface("H5VideoJs"))
				.openVideo("http://203.0.113.10/stream/101/youku/1_4.mp4");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(play.isEnabled());
		play.performClick();
		Intent player = shadowOf(a).getNextStartedActivity();
		assertEquals("com.meltelin.fireplayer.ui.VideoPlayerActivity", player.getComponent().getClassName());
		assertEquals(Uri.parse("http://203.0.113.10/stream/101/youku/1_4.mp4"), player.getData());
		assertEquals(7000, player.getIntExtra("position", 0));
		assertEquals("101", player.getStringExtra("video_id"));
	}
}
