/*
 * Drives the video detail screens in Robolectric against a local CatalogueServer that serves as
 * the app's HTTP proxy, so every request to HOST is answered by that server. setUp runs the
 * home-page preload on its own thread and waits until it yields HTTP parameters, which the parse
 * engine needs. tearDown stops the server and clears AppConfig's singleton. The helpers build the
 * detail intent, fire the surface callbacks by hand, wait for the parse engine to hold an expected
 * stream, and check that the newest MediaPlayer plays that stream from a given position. Other
 * helpers seed history and favourite rows through the content resolver and synthesise touch drags.
 */
package com.meltelin.fireplayer.remotemedia.videodetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.OldVideoDetailActivity;
import com.meltelin.fireplayer.remotemedia.UriParseEngine;
import com.meltelin.fireplayer.remotemedia.WebviewActivity;
import com.meltelin.fireplayer.remotemedia.data.HomePageDataLoader;
import com.meltelin.fireplayer.remotemedia.provider.DataProviderContract;
import com.meltelin.fireplayer.remotemedia.provider.DataProviderService;
import com.meltelin.fireplayer.ui.AppConfig;
import com.meltelin.fireplayer.videoplayerui.VideoSurface;
import com.meltelin.fireplayer.wxapi.WXEntryActivity;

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

/** The detail pages against the catalogue stand-in, started as the lists start them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land")
public class DetailPagesTest {
	/**
	 * Every detail, stream and page address the tests build starts with this host, which is
	 * reached only through the proxy that useAsProxy installs.
	 */
	private static final String HOST = "http://203.0.113.10";
	private CatalogueServer server;
	/**
	 * Filled in creation order by the ShadowMediaPlayer create listener, so player() always
	 * inspects the most recently created player and never an earlier one.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() throws Exception {
		server = CatalogueServer.start(0);
		// Must precede the preload below, or the preload's requests would not reach the server.
		server.useAsProxy();
		// Every data source reports a duration of 100000 ms and no preparation delay, so 100 s of
		// looper time ends any stream and 50% of it is 50000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
		// The listener is static, so it records players made anywhere in the app, including ones
		// created on other threads.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// the splash's preload gives UriParseEngine its parse and crack-page addresses
		HomePageDataLoader loader = HomePageDataLoader.getHomepageDataInstance(RuntimeEnvironment.getApplication());
		// The preload runs off the main thread and is joined; waitFor then idles the main looper
		// so any results it posted there are delivered.
		Thread splash = new Thread(loader::preLoadData);
		splash.start();
		splash.join();
		waitFor(() -> loader.getHttpParam() != null);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		// AppConfig keeps the first application (and the decoder choice made here)
		Field config = AppConfig.class.getDeclaredField("sInstance");
		// sInstance is static, so it is set with a null receiver; the next test then builds
		// AppConfig afresh for its own application.
		config.setAccessible(true);
		config.set(null, null);
	}

	/**
	 * Polls every 20 ms for up to 10 s and fails with "timed out" after that; an already true
	 * condition returns at once, without idling.
	 */
	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !cond.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) fail("timed out");
			// Idling between checks runs the callbacks that background loads post to the main
			// thread, which is how most conditions become true.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Intent detail(String id) {
		// The detail address travels in the "url" extra and takes the id as a query parameter;
		// history rows use the same full address as their vid.
		return new Intent(RuntimeEnvironment.getApplication(), NewVideoDetailActivity.class).putExtra("url", HOST + "/detail?id=" + id);
	}

	private static ActivityController<NewVideoDetailActivity> start(Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume; the surface is then created
		// by hand because playback waits for it.
		ActivityController<NewVideoDetailActivity> c = Robolectric.buildActivity(NewVideoDetailActivity.class, intent).setup();
		surface(c.get(), true);
		return c;
	}

	private static NewVideoDetailActivity open(Intent intent) throws Exception {
		NewVideoDetailActivity a = start(intent).get();
		// The scroll container becomes visible only once the detail data has loaded, so callers
		// can read titles and lists right away.
		waitFor(() -> a.findViewById(R.id.video_detail_scrollview_container).getVisibility() == View.VISIBLE);
		return a;
	}

	/** Robolectric's holder calls no callback by itself. */
	private static void surface(Activity a, boolean created) {
		VideoSurface surface = a.findViewById(R.id.video_surface_view);
		// The callbacks are copied first, so a callback that adds or removes holders while the
		// loop runs cannot disturb the iteration.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
			if (created) cb.surfaceCreated(surface.getHolder()); else cb.surfaceDestroyed(surface.getHolder());
		}
	}

	/** The crack page's bridge, once the parse gave it the link. */
	private static UriParseEngine bridge(Activity a, String link) throws Exception {
		// The engine is private to the activity, so it is read by reflection.
		Field f = NewVideoDetailActivity.class.getDeclaredField("mUriParseEngine");
		f.setAccessible(true);
		UriParseEngine engine = (UriParseEngine) f.get(a);
		// Waits until the parse has chosen this exact stream, which also proves which site and
		// episode the page picked.
		waitFor(() -> (HOST + "/stream/" + link).equals(engine.getPlayURL()));
		return engine;
	}

	/** The page resolves /stream/{stream} and plays it from ms. */
	private void plays(Activity a, String stream, int ms) throws Exception {
		// the page's script hands the link to playFinalUri
		bridge(a, stream).playFinalUri(HOST + "/stream/" + stream);
		// Runs the playback start that playFinalUri posted before the player's state is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DataSource.toDataSource(HOST + "/stream/" + stream), player().getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
		// A 1000 ms tolerance allows for clock drift, so a bookmark of 30000 accepts any position
		// from 29000 to 31000.
		assertEquals(ms, player().getCurrentPositionRaw(), 1000);
	}

	private ShadowMediaPlayer player() {
		return shadowOf(players.get(players.size() - 1));
	}

	private static String text(Object in, int id) {
		// Accepts a View or an Activity; anything else throws ClassCastException, as does an id
		// that is not a TextView.
		return ((TextView) (in instanceof View ? ((View) in).findViewById(id) : ((Activity) in).findViewById(id))).getText().toString();
	}

	private static void insert(Uri table, Object... pairs) {
		ContentValues v = new ContentValues();
		// Arguments alternate column and value, and every value is stored as a string, so
		// ("playtime", 30000) becomes "30000"; an odd count throws on the last key.
		for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		RuntimeEnvironment.getApplication().getContentResolver().insert(table, v);
	}

	private static void history(String id, String episode, String site, int ms) {
		// One history row per call: the episode goes to seri_index and the site to source; the
		// detail page resumes from this row.
		insert(DataProviderContract.PLAYED_VIDEO_HISTORY_TB_CONTENTURI, "vid", HOST + "/detail?id=" + id, "playtime", ms, "seri_index", episode, "source", site);
	}

	private static String favourite(String vid, String column) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI,
				new String[] {column}, "vid=?", new String[] {vid}, null);
		// Gives null when no row matches, which is how a deleted favourite is detected.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	private static void drag(View v, float x0, float y0, float x1, float y1) {
		// The coordinates are fractions of the view's size, so a drag from 0.9,0.5 to 0.9,0.3 on a
		// 540-pixel-high view moves y from 270 to 162.
		int w = v.getWidth(), h = v.getHeight();
		for (int i = 0; i <= 6; i++) {
			// f stops at 1 from i = 5 onward, so the final event lands exactly on the end point.
			float f = Math.min(i, 5) / 5f;
			// Actions are DOWN when i is 0, UP when i is 6 and MOVE in between, spaced 20 ms
			// apart.
			v.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, i == 0 ? 0 : i == 6 ? 1 : 2, (x0 + (x1 - x0) * f) * w, (y0 + (y1 - y0) * f) * h, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadErrorRetryThenInfoAndEpisodeList() throws Exception {
		// Points the proxy at port 1, where the detail load fails and the error panel appears.
		System.setProperty("http.proxyPort", "1");
		NewVideoDetailActivity a = start(detail("401")).get();
		waitFor(() -> a.findViewById(R.id.left_part_net_error_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_play_layout).getVisibility());
		// Restores the proxy before the retry, so the click on the error image reloads
		// successfully.
		server.useAsProxy();
		a.findViewById(R.id.left_part_net_error_image).performClick();
		waitFor(() -> a.findViewById(R.id.video_detail_scrollview_container).getVisibility() == View.VISIBLE);
		assertEquals("快乐周末", text(a, R.id.video_info_detail_video_name));
		assertEquals("类型: 真人秀 搞笑 ", text(a, R.id.video_info_text_1_1));
		assertEquals("每周六晚，明星嘉宾与主持人一起玩游戏。", text(a, R.id.video_info_detail));
		// variety: issues listed by name
		assertEquals(20, ((AdapterView<?>) a.findViewById(R.id.video_detail_series_listview)).getCount());
		assertEquals("20140104期", text(a, R.id.video_detail_title_textview));
	}

	@Test
	public void playsFromBookmarkAndControlsAct() throws Exception {
		// Episode 2 on youku at 30 s; the page must pick both that site and that episode, then
		// seek to the bookmark.
		history("201", "2", "youku", 30000);
		NewVideoDetailActivity a = open(detail("201"));
		plays(a, "201/youku/2_3.mp4", 30000);
		assertEquals(30, ((AdapterView<?>) a.findViewById(R.id.one_group_gridview)).getChildCount()); // group 1-30, all rows
		View pause = a.findViewById(R.id.video_detail_playcontrol_pause);
		pause.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
		// The second click resumes playback before the seek.
		pause.performClick();
		SeekBar bar = a.findViewById(R.id.video_detail_seekbar);
		// Progress 500 lands at 50000 ms, half of the 100000 ms duration, so 500 is the bar's
		// midpoint.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50000, player().getCurrentPositionRaw(), 1000);

		View layer = a.findViewById(R.id.video_detail_video_view_layout);
		AudioManager audio = a.getSystemService(AudioManager.class);
		drag(layer, 0.9f, 0.5f, 0.9f, 0.3f); // up at the right: volume
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.progress_container_volume).getVisibility());
		drag(layer, 0.1f, 0.5f, 0.1f, 0.3f); // up at the left: brightness
		assertTrue(a.getWindow().getAttributes().screenBrightness > 0.5f);
		// A horizontal drag over 30% of the width moves the position forward from 50000 to beyond
		// 60000.
		drag(layer, 0.3f, 0.5f, 0.6f, 0.5f); // across: seek
		assertTrue(player().getCurrentPositionRaw() > 60000);

		a.findViewById(R.id.video_detail_playcontrol_fullscreen).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.video_container).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.video_detail_tab_layout).getVisibility());
		// In full screen, back leaves full screen and restores the tabs instead of closing the
		// page.
		a.onBackPressed();
		assertEquals(View.VISIBLE, a.findViewById(R.id.video_detail_tab_layout).getVisibility());
	}

	@Test
	public void episodeGridCompletionAndNextPastTheSelectedSite() throws Exception {
		history("204", "8", "pptv", 40000);
		NewVideoDetailActivity a = open(detail("204"));
		plays(a, "204/pptv/8_4.mp4", 40000);
		AdapterView<?> grid = a.findViewById(R.id.one_group_gridview);
		assertEquals(12, grid.getCount());
		// Grid positions start at zero, so position 8 is episode 9.
		grid.performItemClick(null, 8, 8);
		plays(a, "204/pptv/9_4.mp4", 0);
		assertEquals("第9集", text(a, R.id.video_detail_title_textview));
		// 101 s passes the 100 s duration, so completion fires and episode 10 starts by itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(101));
		plays(a, "204/pptv/10_4.mp4", 0);
		// episode 11 is only on 搜狐: one parse, from its start
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		a.findViewById(R.id.video_detail_playcontrol_fullscreen).performClick();
		a.findViewById(R.id.next_bttn).performClick();
		plays(a, "204/sohu/11_4.mp4", 0);
		assertEquals("搜狐", text(a, R.id.source_select_btn));
	}

	@Test
	public void sourceDialogFallbackAndNoPlayPanel() throws Exception {
		// With no history, the page starts on 搜狐, episode 1.
		NewVideoDetailActivity a = open(detail("204"));
		plays(a, "204/sohu/1_4.mp4", 0);
		a.findViewById(R.id.source_select_layout).performClick();
		// The dialog's list orders the sites; entry 1 is PPTV.
		AdapterView<?> sources = ShadowDialog.getLatestDialog().findViewById(R.id.source_select_list);
		assertEquals("PPTV", text(sources.getAdapter().getView(1, null, sources), R.id.source_name));
		sources.performItemClick(null, 1, 1);
		assertEquals("PPTV", text(a, R.id.source_select_btn));
		// the crack page, on its bridge thread, asks for a non-http address on PPTV: back to 搜狐
		UriParseEngine page = bridge(a, "204/pptv/1_4.mp4");
		// The bridge is called from its own thread, as the page's script would call it, and joined
		// before any checks.
		Thread script = new Thread(() -> page.curl("about:blank", "ua"));
		script.start();
		script.join();
		plays(a, "204/sohu/1_4.mp4", 0);
		// The first failure shows the no-play panel; clicking the panel retries the same stream.
		player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0); // 搜狐 fails to play
		View noPlay = a.findViewById(R.id.no_play_layout);
		assertEquals(View.VISIBLE, noPlay.getVisibility());
		noPlay.performClick();
		plays(a, "204/sohu/1_4.mp4", 0);
		player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// A second failure makes the page report the video id to the server from another thread,
		// so the test waits for the report to arrive.
		Thread.sleep(300);
		waitFor(() -> server.getErrorIds().size() > 0);
		assertEquals(Arrays.asList("204"), server.getErrorIds());
	}

	@Test
	public void relatedVideoReloadsWithItsOwnBookmark() throws Exception {
		// Each video has its own bookmark, so the related video must resume at 20 s, not at the 10
		// s of the one it replaced.
		history("201", "5", "youku", 10000);
		history("206", "3", "youku", 20000);
		insert(DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, "vid", "201");
		NewVideoDetailActivity a = open(detail("201"));
		plays(a, "201/youku/5_3.mp4", 10000);
		waitFor(a::isCollect);
		((ViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		AdapterView<?> related = a.findViewById(R.id.relative_listview);
		assertEquals("青春派对", text(related.getAdapter().getView(4, null, related), R.id.video_name));
		// The click reloads inside the same activity; no new screen is started.
		related.performItemClick(null, 4, 4);
		waitFor(() -> "青春派对".equals(text(a, R.id.video_info_detail_video_name)));
		plays(a, "206/youku/3_3.mp4", 20000);
		// the tabs belong to the new video
		assertEquals(20, ((AdapterView<?>) a.findViewById(R.id.one_group_gridview)).getCount());
		// 201 is a favourite, 206 is not: full screen shows it unsaved
		a.findViewById(R.id.video_detail_playcontrol_fullscreen).performClick();
		assertFalse(a.findViewById(R.id.mc_collect).isSelected());
	}

	@Test
	public void favouriteShareAndOpenedFromFavourites() throws Exception {
		// A share target is registered for plain-text ACTION_SEND, so the share grid has an entry
		// at position 0.
		ResolveInfo chat = new ResolveInfo();
		chat.activityInfo = new ActivityInfo();
		chat.activityInfo.packageName = "com.example.chat";
		chat.activityInfo.name = "com.example.chat.Share";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
		NewVideoDetailActivity a = open(detail("204"));
		plays(a, "204/sohu/1_4.mp4", 0);
		a.findViewById(R.id.video_detail_share_function).performClick();
		((AdapterView<?>) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.share_plat_grid)).performItemClick(null, 0, 0);
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals("com.example.chat.Share", sent.getComponent().getClassName());
		// The shared text is the video name, a space, and the address of the page being played.
		assertEquals("迷雾档案 " + HOST + "/page/204/sohu/1", sent.getStringExtra(Intent.EXTRA_TEXT));
		// WeChat hands the share's result back to the app's callback screen
		assertTrue(a.getPackageManager().getActivityInfo(new ComponentName(a, WXEntryActivity.class), 0).exported);

		View collect = a.findViewById(R.id.video_detail_collect_function);
		collect.performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// The favourite row stores the update note shown for 12 episodes.
		assertEquals("更新至12集", favourite("204", "scov"));
		collect.performClick();
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		// A second click deletes the row, so the query finds nothing.
		assertEquals(null, favourite("204", "vid"));
		// a favourite marked as updated, opened from the favourites page
		insert(DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, "vid", "201", "upsort", 1);
		NewVideoDetailActivity b = open(detail("201").putExtra("boot-from", "collect"));
		assertTrue(b.findViewById(R.id.video_detail_collect_function).isSelected());
		// Opening from favourites clears the updated mark by setting upsort back to "0".
		assertEquals("0", favourite("201", "upsort"));
	}

	@Test
	public void decoderDialogRestartsPageWithBanner() throws Exception {
		NewVideoDetailActivity a = open(detail("204"));
		plays(a, "204/sohu/1_4.mp4", 0);
		// Plays for 10 s, so the bookmark saved on leaving is at least 10000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		a.findViewById(R.id.video_detail_playcontrol_fullscreen).performClick();
		// The mc_screenshot button opens the decoder dialog.
		a.findViewById(R.id.mc_screenshot).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.software_decoder_id_check).performClick();
		dialog.findViewById(R.id.software_decoder_id_ok).performClick();
		assertTrue(a.isFinishing());
		// the bookmark the page saved on leaving
		Intent saved = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Method handle = DataProviderService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// The private handler is called directly on a created service so the row exists before the
		// reopened page reads it.
		handle.invoke(Robolectric.buildService(DataProviderService.class, saved).create().get(), saved);
		NewVideoDetailActivity b = open(shadowOf(a).getNextStartedActivity());
		// The restart intent makes the reopened page show the decoder-change banner.
		assertEquals(View.VISIBLE, b.findViewById(R.id.decoder_change_container).getVisibility());
		assertEquals(View.VISIBLE, b.findViewById(R.id.decoder_change_info).getVisibility());
		assertTrue(saved.getIntExtra("playtime", 0) >= 10000);
		plays(b, "204/sohu/1_4.mp4", saved.getIntExtra("playtime", 0));
	}

	@Test
	public void dlnaButtonHandsOverAndResultResumesThere() throws Exception {
		// The controller is kept, so the test can pause, stop and restart the activity around the
		// handover.
		ActivityController<NewVideoDetailActivity> c = start(detail("204"));
		NewVideoDetailActivity a = c.get();
		plays(a, "204/sohu/1_4.mp4", 0);
		a.findViewById(R.id.video_detail_playcontrol_fullscreen).performClick();
		a.findViewById(R.id.mc_dlna).performClick();
		ShadowActivity.IntentForResult dlna = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.meltelin.fireplayer.remotemedia.DlnaPlayerActivity", dlna.intent.getComponent().getClassName());
		assertEquals(HOST + "/stream/204/sohu/1_4.mp4", dlna.intent.getStringExtra("url"));
		// the renderer's page covers the detail page, whose surface goes away
		c.pause();
		surface(a, false);
		c.stop();
		// The result code is arbitrary; the page reads only the "pos" extra and resumes there.
		shadowOf(a).receiveResult(dlna.intent, 1111, new Intent().putExtra("pos", 60000));
		c.restart().resume();
		// A new surface has to be created after the restart before playback can resume.
		surface(a, true);
		plays(a, "204/sohu/1_4.mp4", 60000);
	}

	@Test
	public void oldDetailShowsInfoTabsAndGridPlaysEpisode() throws Exception {
		Activity a = Robolectric.buildActivity(OldVideoDetailActivity.class, new Intent().putExtra("url", HOST + "/detail?id=204")).setup().get();
		// The old screen hides its progress spinner once the detail has loaded.
		waitFor(() -> a.findViewById(R.id.loading_progress).getVisibility() != View.VISIBLE);
		assertEquals("导演: 大卫·斯通 ", text(a, R.id.videodetail_director));
		assertEquals("详情简介", ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter().getPageTitle(1));
		AdapterView<?> grid = a.findViewById(R.id.series_gridview);
		// Position 1 is episode 2, which plays in the separate player screen given in "path".
		grid.performItemClick(null, 1, 1);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals("com.meltelin.fireplayer.ui.VideoPlayerActivity", play.getComponent().getClassName());
		assertEquals(HOST + "/stream/204/sohu/2_2.mp4", play.getStringExtra("path"));
		// Opening an episode also starts the history service, with the same address.
		Intent history = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("insertplayinfo", history.getAction());
		assertEquals(play.getStringExtra("path"), history.getStringExtra("playurl"));
	}

	@Test
	public void parseEngineLoadsLiveConfigAndRefusesLinklessQuality() throws Exception {
		final List<Integer> errors = new ArrayList<Integer>();
		UriParseEngine.onUriParsedListener listener = new UriParseEngine.onUriParsedListener() {
			public void onUriParsed(String uri) {}
			public void onParseError(int error) { errors.add(error); }
		};
		UriParseEngine live = new UriParseEngine(RuntimeEnvironment.getApplication(), UriParseEngine.LIVE);
		live.setOnUriParsedListener(listener);
		// Returns true once the live page starts loading, and the engine's WebView must have
		// loaded a network address.
		assertTrue(live.parseUri(HOST + "/page/301/cctv/1", 0, "ua", "高清", 0));
		Field f = UriParseEngine.class.getDeclaredField("mWebView");
		f.setAccessible(true);
		assertTrue(URLUtil.isNetworkUrl(shadowOf((WebView) f.get(live)).getLastLoadedUrl()));
		// the parse lists the chosen quality without a link
		UriParseEngine engine = new UriParseEngine(RuntimeEnvironment.getApplication());
		engine.setOnUriParsedListener(listener);
		// The chosen quality has an empty urllist, so the engine reports error 2 through
		// onParseError rather than a link.
		engine.onDataLoadFinish(true, "{\"suc\":\"1\",\"playlinkmap\":[{\"qxd\":\"2\",\"name\":\"高清\",\"urllist\":[]}]}");
		assertEquals(Arrays.asList(2), errors);
	}

	@Test
	public void sniffedPageVideoOpensPlayerAtHistoryPosition() {
		// History here is keyed by the bare video_id, which is the key the web screen looks up.
		insert(DataProviderContract.PLAYED_VIDEO_HISTORY_TB_CONTENTURI, "vid", "101", "playtime", 7000);
		Activity a = Robolectric.buildActivity(WebviewActivity.class, new Intent().putExtra("url", HOST + "/h5/101")
				.putExtra("title", "疾风营救").putExtra("vendor", "youku").putExtra("video_id", "101")).setup().get();
		WebView page = a.findViewById(R.id.webview);
		assertEquals(HOST + "/h5/101", shadowOf(page).getLastLoadedUrl());
		View play = a.findViewById(R.id.button_play);
		// The play button stays disabled until a source has been found.
		assertFalse(play.isEnabled());
		// the page goes fullscreen before the script found a source: nothing to play yet
		shadowOf(page).getWebChromeClient().onShowCustomView(new View(a), () -> {});
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		// the page's polling script found a <video> source
		((WebviewActivity.H5VideoJSInterface) shadowOf(page).getJavascriptInterface("H5VideoJs")).openVideo(HOST + "/stream/101/youku/1_4.mp4");
		// Runs what openVideo posted, which enables the play button.
		shadowOf(Looper.getMainLooper()).idle();
		play.performClick();
		Intent player = shadowOf(a).getNextStartedActivity();
		assertEquals("com.meltelin.fireplayer.ui.VideoPlayerActivity", player.getComponent().getClassName());
		assertEquals(Uri.parse(HOST + "/stream/101/youku/1_4.mp4"), player.getData());
		// The player starts at the 7000 ms position stored in history.
		assertEquals(7000, player.getIntExtra("position", 0));
	}
}
