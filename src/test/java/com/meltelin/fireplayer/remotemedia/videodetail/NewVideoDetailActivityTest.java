package com.meltelin.fireplayer.remotemedia.videodetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.UriParseEngine;
import com.meltelin.fireplayer.remotemedia.data.HomePageDataLoader;
import com.meltelin.fireplayer.remotemedia.provider.DataProviderContract;
import com.meltelin.fireplayer.remotemedia.provider.DataProviderService;
import com.meltelin.fireplayer.videoplayerui.VideoSurface;

import catalogue.CatalogueServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J14-J21 and J40: the detail page against the catalogue stand-in, as the lists open it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land")
public class NewVideoDetailActivityTest {
	private static final String HOST = "http://203.0.113.10";
	private CatalogueServer server;
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() throws Exception {
		server = CatalogueServer.start(0);
		server.useAsProxy();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// the splash's preload gives UriParseEngine its parse and crack-page addresses
		HomePageDataLoader loader = HomePageDataLoader.getHomepageDataInstance(RuntimeEnvironment.getApplication());
		Thread splash = new Thread(loader::preLoadData);
		splash.start();
		splash.join();
		waitFor(() -> loader.getHttpParam() != null);
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !cond.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private ActivityController<NewVideoDetailActivity> open(Intent intent) {
		ActivityController<NewVideoDetailActivity> c = Robolectric.buildActivity(NewVideoDetailActivity.class, intent).setup();
		surface(c.get(), true);
		return c;
	}

	private ActivityController<NewVideoDetailActivity> open(String id) throws Exception {
		ActivityController<NewVideoDetailActivity> c = open(new Intent(RuntimeEnvironment.getApplication(), NewVideoDetailActivity.class)
				.putExtra("url", HOST + "/detail?id=" + id).putExtra("boot-mode", "internal"));
		loaded(c.get());
		return c;
	}

	private static void loaded(NewVideoDetailActivity a) throws Exception {
		waitFor(() -> a.findViewById(R.id.video_detail_scrollview_container).getVisibility() == View.VISIBLE);
	}

	/** Robolectric's holder calls no callback by itself. */
	private static void surface(NewVideoDetailActivity a, boolean created) {
		VideoSurface surface = a.findViewById(R.id.video_surface_view);
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
			if (created) cb.surfaceCreated(surface.getHolder()); else cb.surfaceDestroyed(surface.getHolder());
		}
	}

	/** The crack page: once the parse gave the bridge its link, the page's script hands result to playFinalUri. */
	private static void crack(NewVideoDetailActivity a, String link, String result) throws Exception {
		Field f = NewVideoDetailActivity.class.getDeclaredField("mUriParseEngine");
		f.setAccessible(true);
		UriParseEngine engine = (UriParseEngine) f.get(a);
		waitFor(() -> link.equals(engine.getPlayURL()));
		engine.playFinalUri(result);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Cracks episode n of site and checks that the page plays it from position ms. */
	private void plays(NewVideoDetailActivity a, String stream, int ms) throws Exception {
		crack(a, HOST + "/stream/" + stream, HOST + "/stream/" + stream);
		ShadowMediaPlayer p = player();
		assertEquals(DataSource.toDataSource(HOST + "/stream/" + stream), p.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
		assertEquals(ms, p.getCurrentPositionRaw(), 100);
	}

	private ShadowMediaPlayer player() {
		return shadowOf(players.get(players.size() - 1));
	}

	private static String text(Object root, int id) {
		View v = root instanceof View ? ((View) root).findViewById(id) : ((android.app.Activity) root).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static void history(String id, String episode, String site, int ms) {
		ContentValues v = new ContentValues();
		v.put("vid", HOST + "/detail?id=" + id);
		v.put("playtime", ms);
		v.put("seri_index", episode);
		v.put("source", site);
		RuntimeEnvironment.getApplication().getContentResolver().insert(DataProviderContract.PLAYED_VIDEO_HISTORY_TB_CONTENTURI, v);
	}

	private static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		int w = v.getWidth(), h = v.getHeight();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * w, y0 * h, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, (x0 + (x1 - x0) * i / 5) * w, (y0 + (y1 - y0) * i / 5) * h, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1 * w, y1 * h, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadErrorRetryThenInfoAndEpisodeList() throws Exception {
		System.setProperty("http.proxyPort", "1");
		NewVideoDetailActivity a = open(new Intent(RuntimeEnvironment.getApplication(), NewVideoDetailActivity.class)
				.putExtra("url", HOST + "/detail?id=401")).get();
		waitFor(() -> a.findViewById(R.id.right_part_net_error_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.left_part_net_error_layout).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_play_layout).getVisibility());
		server.useAsProxy();
		a.findViewById(R.id.left_part_net_error_image).performClick();
		loaded(a);
		assertEquals(View.GONE, a.findViewById(R.id.left_part_net_error_layout).getVisibility());
		assertEquals("快乐周末", text(a, R.id.video_info_detail_video_name));
		assertEquals("20140104期", text(a, R.id.video_detail_title_textview));
		assertEquals("乐视", text(a, R.id.source_select_btn));
		assertEquals("类型: 真人秀 搞笑 ", text(a, R.id.video_info_text_1_1));
		assertEquals("上映: 2014", text(a, R.id.video_info_text_2_1));
		assertEquals("每周六晚，明星嘉宾与主持人一起玩游戏。", text(a, R.id.video_info_detail));
		// variety: the episodes tab lists the issues by name
		ListView list = a.findViewById(R.id.video_detail_series_listview);
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("20140111期", text(list.getAdapter().getView(1, null, list), R.id.single_series_text));
	}

	@Test
	public void playsFromBookmarkAndControlsAct() throws Exception {
		history("201", "2", "youku", 30000);
		NewVideoDetailActivity a = open("201").get();
		plays(a, "201/youku/2_3.mp4", 30000);
		View pause = a.findViewById(R.id.video_detail_playcontrol_pause);
		pause.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
		pause.performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
		SeekBar bar = a.findViewById(R.id.video_detail_seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50000, player().getCurrentPositionRaw(), 100);

		View layer = a.findViewById(R.id.video_detail_video_view_layout);
		AudioManager audio = (AudioManager) a.getSystemService(AudioManager.class);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		drag(layer, 0.9f, 0.5f, 0.9f, 0.3f); // up on the right edge: volume
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
		assertEquals(View.VISIBLE, a.findViewById(R.id.progress_container_volume).getVisibility());
		drag(layer, 0.1f, 0.5f, 0.1f, 0.3f); // up on the left edge: brightness
		assertTrue(a.getWindow().getAttributes().screenBrightness > 0.5f);
		drag(layer, 0.3f, 0.5f, 0.6f, 0.5f); // across: seek forward
		assertTrue(player().getCurrentPositionRaw() > 60000);

		a.findViewById(R.id.video_detail_playcontrol_fullscreen).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.video_container).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.video_detail_tab_layout).getVisibility());
		a.onBackPressed();
		assertEquals(View.GONE, a.findViewById(R.id.video_container).getVisibility());
		assertFalse(a.isFinishing());
	}

	@Test
	public void episodeGridNextButtonAndCompletion() throws Exception {
		NewVideoDetailActivity a = open("204").get();
		plays(a, "204/sohu/1_4.mp4", 0);
		GridView grid = a.findViewById(R.id.one_group_gridview);
		assertEquals(12, grid.getAdapter().getCount());
		grid.performItemClick(null, 2, 2);
		plays(a, "204/sohu/3_4.mp4", 0);
		assertEquals("第3集", text(a, R.id.video_detail_title_textview));
		a.findViewById(R.id.video_detail_playcontrol_fullscreen).performClick();
		a.findViewById(R.id.next_bttn).performClick();
		plays(a, "204/sohu/4_4.mp4", 0);
		assertEquals(3, grid.getCheckedItemPosition());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(101));
		plays(a, "204/sohu/5_4.mp4", 0);
	}

	@Test
	public void episodePastTheSelectedSiteStartsOnceFromItsStart() throws Exception {
		history("204", "10", "pptv", 40000);
		NewVideoDetailActivity a = open("204").get();
		plays(a, "204/pptv/10_4.mp4", 40000);
		((GridView) a.findViewById(R.id.one_group_gridview)).performItemClick(null, 11, 11);
		plays(a, "204/sohu/12_4.mp4", 0);
		assertEquals("搜狐", text(a, R.id.source_select_btn));
		assertEquals("第12集", text(a, R.id.video_detail_title_textview));
	}

	@Test
	public void sourceDialogFallbackAndNoPlayPanel() throws Exception {
		NewVideoDetailActivity a = open("204").get();
		plays(a, "204/sohu/1_4.mp4", 0);
		a.findViewById(R.id.source_select_layout).performClick();
		ListView sources = ShadowDialog.getLatestDialog().findViewById(R.id.source_select_list);
		assertEquals(0, sources.getCheckedItemPosition());
		assertEquals("PPTV", text(sources.getAdapter().getView(1, null, sources), R.id.source_name));
		sources.performItemClick(null, 1, 1);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("PPTV", text(a, R.id.source_select_btn));
		// the crack page finds nothing on PPTV: back to 搜狐, which then fails to play
		crack(a, HOST + "/stream/204/pptv/1_4.mp4", "");
		plays(a, "204/sohu/1_4.mp4", 0);
		assertEquals("搜狐", text(a, R.id.source_select_btn));
		player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		View noPlay = a.findViewById(R.id.no_play_layout);
		assertEquals(View.VISIBLE, noPlay.getVisibility());
		waitFor(() -> server.getErrorIds().size() == 1);
		noPlay.performClick();
		plays(a, "204/sohu/1_4.mp4", 0);
		player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("204"), server.getErrorIds());
	}

	@Test
	public void relatedVideoReloadsWithItsOwnBookmark() throws Exception {
		history("201", "5", "youku", 10000);
		history("206", "3", "youku", 20000);
		NewVideoDetailActivity a = open("201").get();
		plays(a, "201/youku/5_3.mp4", 10000);
		((ViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		ListView related = a.findViewById(R.id.relative_listview);
		assertEquals("青春派对", text(related.getAdapter().getView(4, null, related), R.id.video_name));
		related.performItemClick(null, 4, 4);
		loaded(a);
		assertEquals("青春派对", text(a, R.id.video_info_detail_video_name));
		plays(a, "206/youku/3_3.mp4", 20000);
		ViewPager vp = a.findViewById(R.id.view_pager);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("DBG cur " + vp.getCurrentItem() + " children " + vp.getChildCount() + " frags " + a.getSupportFragmentManager().getFragments());
		for (int i = 0; i < vp.getChildCount(); i++) System.out.println("DBG child " + vp.getChildAt(i));
		assertEquals(20, ((AdapterView<?>) a.findViewById(R.id.one_group_gridview)).getAdapter().getCount());
	}

	@Test
	public void collectUncollectAndOpenedFromFavourites() throws Exception {
		NewVideoDetailActivity a = open("204").get();
		plays(a, "204/sohu/1_4.mp4", 0);
		View collect = a.findViewById(R.id.video_detail_collect_function);
		collect.performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		Cursor c = a.getContentResolver().query(DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI,
				new String[] {"videoname", "seri_index", "scov", "finupdate"}, "vid=?", new String[] {"204"}, null);
		assertTrue(c.moveToFirst());
		assertEquals(Arrays.asList("迷雾档案", "第1集", "更新至12集", "0"),
				Arrays.asList(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
		c.close();
		collect.performClick();
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		assertFalse(collect.isSelected());

		// a favourite with a series-update mark, opened from the favourites page
		ContentValues v = new ContentValues();
		v.put("vid", "201");
		v.put("videoname", "长安风云");
		v.put("upsort", 1);
		a.getContentResolver().insert(DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, v);
		NewVideoDetailActivity b = open(new Intent(a, NewVideoDetailActivity.class)
				.putExtra("url", HOST + "/detail?id=201").putExtra("boot-from", "collect")).get();
		loaded(b);
		assertTrue(b.findViewById(R.id.video_detail_collect_function).isSelected());
		c = a.getContentResolver().query(DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, new String[] {"upsort"}, "vid=?", new String[] {"201"}, null);
		assertTrue(c.moveToFirst());
		assertEquals(0, c.getInt(0));
		c.close();
	}

	@Test
	public void shareSendsTitleAndEpisodePage() throws Exception {
		ResolveInfo chat = new ResolveInfo();
		chat.activityInfo = new ActivityInfo();
		chat.activityInfo.packageName = "com.example.chat";
		chat.activityInfo.name = "com.example.chat.Share";
		chat.activityInfo.applicationInfo = new ApplicationInfo();
		chat.activityInfo.applicationInfo.packageName = "com.example.chat";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
		NewVideoDetailActivity a = open("204").get();
		plays(a, "204/sohu/1_4.mp4", 0);
		a.findViewById(R.id.video_detail_share_function).performClick();
		AbsListView platforms = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.share_plat_grid);
		platforms.performItemClick(null, 0, 0);
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals("com.example.chat.Share", sent.getComponent().getClassName());
		assertEquals("迷雾档案 " + HOST + "/page/204/sohu/1", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void decoderDialogRestartsPageWithBanner() throws Exception {
		NewVideoDetailActivity a = open("204").get();
		plays(a, "204/sohu/1_4.mp4", 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		a.findViewById(R.id.video_detail_playcontrol_fullscreen).performClick();
		a.findViewById(R.id.mc_screenshot).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.software_decoder_id_check).performClick();
		dialog.findViewById(R.id.software_decoder_id_ok).performClick();
		assertTrue(a.isFinishing());
		Intent restart = shadowOf(a).getNextStartedActivity();
		Intent saved = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Method handle = DataProviderService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(Robolectric.buildService(DataProviderService.class, saved).create().get(), saved);
		NewVideoDetailActivity b = open(restart).get();
		loaded(b);
		assertEquals(View.VISIBLE, b.findViewById(R.id.decoder_change_container).getVisibility());
		assertEquals(View.VISIBLE, b.findViewById(R.id.decoder_change_info).getVisibility());
		plays(b, "204/sohu/1_4.mp4", saved.getIntExtra("playtime", 0));
		assertTrue(saved.getIntExtra("playtime", 0) >= 10000);
	}

	@Test
	public void dlnaButtonHandsOverAndResultResumesThere() throws Exception {
		ActivityController<NewVideoDetailActivity> c = open("204");
		NewVideoDetailActivity a = c.get();
		plays(a, "204/sohu/1_4.mp4", 0);
		a.findViewById(R.id.video_detail_playcontrol_fullscreen).performClick();
		a.findViewById(R.id.mc_dlna).performClick();
		ShadowActivity.IntentForResult dlna = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.meltelin.fireplayer.remotemedia.DlnaPlayerActivity", dlna.intent.getComponent().getClassName());
		assertEquals(HOST + "/stream/204/sohu/1_4.mp4", dlna.intent.getStringExtra("url"));
		assertEquals("sohu", dlna.intent.getStringExtra("source"));
		assertEquals(12, dlna.intent.getStringArrayExtra("sites_urls").length);
		// the renderer's page covers the detail page, whose surface goes away
		c.pause();
		surface(a, false);
		c.stop();
		shadowOf(a).receiveResult(dlna.intent, 1111, new Intent().putExtra("pos", 60000));
		c.restart().resume();
		surface(a, true);
		plays(a, "204/sohu/1_4.mp4", 60000);
	}
}
