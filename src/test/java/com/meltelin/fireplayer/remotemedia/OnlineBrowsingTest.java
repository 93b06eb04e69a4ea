/*
 * Drives NetworkVideoMainActivity, and SearchActivity built from its intent, under Robolectric
 * against a local CatalogueServer. The catalogue it serves is rewritten once per class to add 40
 * generated movies. Each test starts its own server and activity, then alternates UI actions
 * (headline clicks, synthetic drags, menu items) with waitFor. Because loads finish on background
 * threads, waitFor keeps advancing the main Looper until the expected view state appears. Started
 * activities are never launched; they are read, and consumed, from the shadow's queue of started
 * intents. The shared AppConfig flags set in setUp keep the disclaimer dialog away unless a test
 * clears them.
 */
package com.meltelin.fireplayer.remotemedia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.*;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.*;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.data.HomePageDataLoader;
import com.meltelin.fireplayer.remotemedia.provider.*;
import com.meltelin.fireplayer.remotemedia.returnitem.RetrunHomeRecommandItem;
import com.meltelin.fireplayer.remotemedia.videodetail.NewVideoDetailActivity;
import com.meltelin.fireplayer.ui.*;
import com.meltelin.fireplayer.widget.ScrollLayout;

import catalogue.CatalogueServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Online browsing from NetworkVideoMainActivity, on a touch screen, against the catalogue stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w1024dp-h768dp")
public class OnlineBrowsingTest {
	/**
	 * Detail URLs are asserted as this prefix plus a video id, e.g. DETAIL + "201" for the first
	 * home-page slide.
	 */
	private static final String DETAIL = "http://203.0.113.10/detail?id=";
	/**
	 * AppConfig is a per-application singleton, so flags set here persist across every activity a
	 * single test starts; the disclaimer test relies on that.
	 */
	private final AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
	private CatalogueServer server;
	/**
	 * The controller is kept so tests can recreate or reconfigure the activity; after either one,
	 * activity must be read again from controller.get().
	 */
	private ActivityController<NetworkVideoMainActivity> controller;
	private NetworkVideoMainActivity activity;

	/** The catalogue plus 40 movies 追风者0..39 (type 警匪, area 英国, score 3.5), 追风者0 the newest; no hd live group. */
	@BeforeClass
	public static void catalogue() throws Exception {
		// The parsed tree is edited in place and written back out, so the original catalogue file
		// is never modified.
		ObjectMapper json = new ObjectMapper();
		ObjectNode data = (ObjectNode) json.readTree(new File("stubs/catalogue.json"));
		ArrayNode videos = (ArrayNode) data.get("videos");
		for (int i = 0; i < 40; i++) {
			// deepCopy keeps the template videos.get(0) unchanged while each copy is edited. Ids
			// run 900..939 and pop runs 100 down to 61. Only i == 0 gets the later added value,
			// which puts 追风者0 first when sorting by most recent.
			ObjectNode v = ((ObjectNode) videos.get(0).deepCopy()).put("id", String.valueOf(900 + i)).put("name", "追风者" + i)
					.put("score", 3.5).put("pop", 100 - i).put("added", i == 0 ? "2030-01-01" : "2001-01-01");
			// putArray replaces the type and area arrays copied from the template, so each copy
			// carries exactly one type and one area.
			v.putArray("type").add("警匪");
			v.putArray("area").add("英国");
			videos.add(v);
		}
		((ObjectNode) data.get("live")).remove("hd"); // the server sends no group for the 高清 page
		// A temp file is used so the edited catalogue never overwrites the checked-in one; its
		// path goes into the catalogue.file property, which defaultCatalogue clears after the
		// class.
		File file = File.createTempFile("catalogue", ".json");
		file.deleteOnExit();
		json.writeValue(file, data);
		System.setProperty("catalogue.file", file.getPath());
	}

	@Before
	public void setUp() throws Exception {
		startServer();
		config.setBoolean("media_scanned", true);
		config.setBoolean("disclaimer_notice", true);
		// The loader from getHomepageDataInstance is shared process-wide. Clearing its success
		// flag makes each test begin as if no home page had loaded yet.
		HomePageDataLoader.getHomepageDataInstance(RuntimeEnvironment.getApplication()).mLoadSucess = false;
		// Touch mode is switched on here and off again in tearDown, so tests outside this class
		// that expect non-touch mode are unaffected.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	@After
	public void tearDown() {
		server.stop();
		InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
	}

	@AfterClass
	public static void defaultCatalogue() {
		System.clearProperty("catalogue.file");
	}

	private void startServer() throws Exception {
		// Port 0 takes any free port. startServer is also called in the middle of tests after
		// stop(), so useAsProxy is reapplied to each new server.
		server = CatalogueServer.start(0);
		server.useAsProxy();
	}

	/** Runs the main Looper (10 ms steps of its clock) until cond holds, for at most 20 s. */
	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Each round checks cond first, fails once 20 s of wall-clock time have passed, and sleeps
		// 10 ms of real time so background threads can progress. It then advances the Looper clock
		// by 10 ms, so posted results and short delays run in step with real time.
		for (long end = System.currentTimeMillis() + 20000; !cond.getAsBoolean(); idle(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private static void idle(long ms) {
		// idleFor moves the paused Looper's clock forward and runs every task that falls due. This
		// is how idle(5500) reaches a slide change without waiting 5.5 real seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void start(int shown) throws InterruptedException {
		// setup() runs the activity through create, start, resume and visible, so its views are
		// attached before waitFor checks isShown.
		controller = Robolectric.buildActivity(NetworkVideoMainActivity.class).setup();
		activity = controller.get();
		// Callers pass the view that marks the expected outcome: the recommend list after a good
		// load, the error container when the server is down, or just the content frame.
		waitFor(() -> activity.findViewById(shown).isShown());
		idle(100);
	}

	private View find(int id) {
		// The lookup goes through whichever fragment currently fills R.id.contents, so it follows
		// every content swap; it throws if that fragment has no view.
		return content().getView().findViewById(id);
	}

	private Fragment content() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.contents);
	}

	private ListView headlines() {
		return ((HeadlineFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment.headline")).getListView();
	}

	private void headline(int position) {
		// The shadow click invokes the list's item-click listener directly. The 100 ms idle lets
		// the resulting fragment transaction and its first posts run.
		shadowOf(headlines()).performItemClick(position);
		idle(100);
	}

	private GridView grid() {
		// The id names the PullToRefreshBase wrapper; getRefreshableView unwraps it to the
		// GridView that holds the items.
		return ((PullToRefreshBase<GridView>) find(R.id.remote_video_gridview)).getRefreshableView();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int background(View v) {
		// getCreatedFromResId gives the drawable resource the background was inflated from, so
		// tests can compare it with R.drawable constants.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private View badge() {
		// The settings menu item's action view holds the badge whose count text is checked.
		return shadowOf(activity).getOptionsMenu().findItem(R.id.network_menu_setting).getActionView();
	}

	private void menu(int id) {
		// The item comes from the shadow's options menu and is handed straight to
		// onOptionsItemSelected, without opening the menu.
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
	}

	/** A slow finger drag by dy pixels: down from the view's top, up from the middle of its last child. */
	private static void drag(View v, float dy) {
		// For a pull down (dy > 0) the drag starts near the top centre (width/2, 5). For an upward
		// drag it starts at the middle of the last visible child, so it begins over real content.
		View last = dy > 0 ? null : ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1);
		float x = last != null ? last.getX() + 5 : v.getWidth() / 2f, y = last != null ? last.getY() + last.getHeight() / 2f : 5;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten MOVE steps each cover a tenth of dy, 200 ms of Looper time apart, and the eleventh
		// step is UP at the full distance. Math.min keeps UP on the last MOVE position. For dy =
		// 600 from y = 5, the steps are 65, 125, ... 605, then UP at 605.
		for (int i = 1; i <= 11; i++) {
			idle(200);
			v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
					i > 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y + dy * Math.min(i, 10) / 10, 0));
		}
	}

	/** The stand-in's header shows this text while the refresh runs. */
	private static boolean refreshing(ViewGroup pull) {
		// The header is the wrapper's first child. contentEquals compares any CharSequence,
		// including a styled one, by its characters.
		return "正在刷新...".contentEquals(((TextView) pull.getChildAt(0)).getText());
	}

	private static Intent started(Activity a, Class<?> type) {
		// Each call removes the next queued intent, so checks must follow the order of the starts.
		// If nothing was started, the result is null and the next line throws.
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), it.getComponent().getClassName());
		return it;
	}

	private static String detail(Activity a) {
		// The detail page receives its address in the "url" extra; this pops that start and
		// returns the address.
		return started(a, NewVideoDetailActivity.class).getStringExtra("url");
	}

	@Test
	public void headlinesSwitchTheContentAndBackTwiceExits() throws Exception {
		start(R.id.listview_recommend);
		assertTrue(activity.getActionBar().getCustomView().isShown()); // the logo bar
		assertTrue(content() instanceof HomePageFragment);
		// The first grid title expected on each of headlines 1 to 5, in order.
		String[] hottest = {"星际归途", "长安风云", "熊猫小侠", "快乐周末", "美丽中国"};
		for (int pos = 1; pos <= 5; pos++) {
			headline(pos);
			// Each headline swaps in a new fragment that loads asynchronously, so the grid is
			// empty until its first page arrives.
			waitFor(() -> grid().getChildCount() > 0);
			assertEquals(hottest[pos - 1], text(grid().getChildAt(0), R.id.video_title));
		}
		// Headline 6 switches to the rank page without a grid load, so only the fragment type is
		// checked.
		headline(6);
		assertTrue(content() instanceof RankFragment);
		// turning the phone keeps the screen and its page
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		activity = controller.get();
		assertTrue(content() instanceof RankFragment);
		// The local-video button replaces the content with the all-videos list.
		activity.findViewById(R.id.bttn_local_video).performClick();
		idle(100);
		assertTrue(find(R.id.allvideos).isShown());
		headline(0);
		assertTrue(content() instanceof HomePageFragment);
		// The first back press only shows the exit toast; the activity finishes on the second
		// press.
		activity.onBackPressed();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recreatedScreenKeepsItsPageAndHeadlineRow() throws Exception {
		start(R.id.listview_recommend);
		headline(2);
		waitFor(() -> grid().getChildCount() > 0);
		// recreate() destroys the activity and restores it from saved state, so the previous
		// activity instance is stale.
		controller.recreate();
		activity = controller.get();
		waitFor(() -> grid().getChildCount() > 0);
		// Exactly one fragment sits in the content frame, so the restored fragment was not stacked
		// under a newly added one.
		assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.contents).count());
		assertEquals("长安风云", text(grid().getChildAt(0), R.id.video_title));
		// The headline row checked before the recreate is checked again after it.
		assertEquals(2, headlines().getCheckedItemPosition());
		headline(0);
		assertTrue(content() instanceof HomePageFragment);
	}

	@Test
	public void disclaimerAgreeIsKeptAndRejectCloses() throws Exception {
		// With the flag cleared, the next start shows the disclaimer dialog.
		config.setBoolean("disclaimer_notice", false);
		start(R.id.contents);
		ShadowDialog.getLatestDialog().findViewById(R.id.disclaimer_id_ok).performClick();
		// A second start after agreeing must leave no dialog showing, which shows the agree choice
		// was stored in AppConfig.
		start(R.id.contents);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		config.setBoolean("disclaimer_notice", false);
		start(R.id.contents);
		// Rejecting finishes the activity and leaves the flag false, so the dialog would appear
		// again on the next start.
		ShadowDialog.getLatestDialog().findViewById(R.id.disclaimer_id_reject).performClick();
		assertTrue(activity.isFinishing());
		assertFalse(config.getBoolean("disclaimer_notice", false));
	}

	@Test
	public void seriesUpdatesAreStoredAndCountedOnTheSettingsBadge() throws Exception {
		// unfinished favourites: 201 and 202 have new episodes (202 is now complete), 204 is current
		for (String row : new String[] {"201 更新至38集", "202 更新至30集", "204 更新至12集"}) {
			ContentValues v = new ContentValues();
			// Each row string splits at the space into the vid and the scov text stored for that
			// favourite.
			v.put("vid", row.split(" ")[0]);
			v.put("scov", row.split(" ")[1]);
			RuntimeEnvironment.getApplication().getContentResolver().insert(DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, v);
		}
		start(R.id.listview_recommend);
		// The badge appears only once the update check has finished, so the test waits on its
		// visibility.
		waitFor(() -> badge().findViewById(R.id.menu_badge_text).isShown());
		// Two of the three favourites changed, 201 and 202, so the badge reads "2".
		assertEquals("2", text(badge(), R.id.menu_badge_text));
		Cursor c = activity.getContentResolver().query(DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI,
				new String[] {"vid", "scov", "finupdate", "upsort"}, null, null, "vid");
		String stored = "";
		while (c.moveToNext()) {
			// Each row is flattened as vid, scov, finupdate and upsort, sorted by vid.
			stored += c.getString(0) + c.getString(1) + c.getInt(2) + c.getInt(3) + " ";
		}
		c.close();
		// Traced: 201 gets its new text with finupdate 0 and upsort 1; 202 gets its new text with
		// finupdate 1 and upsort 1; 204 keeps its text with both at 0.
		assertEquals("201更新至40集01 202全32集11 204更新至12集00 ", stored);

		// Opening settings from the badge carries the settings category and the update count 2,
		// and the badge text is hidden afterwards.
		badge().performClick();
		Intent it = started(activity, SettingActivity.class);
		assertEquals(R.string.function_settings, it.getIntExtra("defcat", 0));
		assertEquals(2, it.getIntExtra("seriesupdate", 0));
		idle(100);
		assertFalse(badge().findViewById(R.id.menu_badge_text).isShown());
		// The play-history item opens the same SettingActivity with a different defcat.
		menu(R.id.network_menu_play_history);
		assertEquals(R.string.play_history, started(activity, SettingActivity.class).getIntExtra("defcat", 0));
		menu(R.id.network_menu_search);
		started(activity, SearchActivity.class);
	}

	@Test
	public void homePageSlidesRowsAndOpensVideos() throws Exception {
		start(R.id.listview_recommend);
		TextView title = activity.findViewById(R.id.title);
		// The first slide shows the newest generated movie.
		assertEquals("追风者0", title.getText().toString());
		// After 5.5 s of Looper time the gallery has moved on once: the title changes and the
		// second indicator, indicator_1, takes the pressed drawable.
		idle(5500);
		assertEquals("长安风云", title.getText().toString());
		assertEquals(R.drawable.ic_marquee_pressed, background(activity.findViewById(R.id.indicator_1)));
		android.widget.Gallery gallery = activity.findViewById(R.id.adv_gallery);
		// Clicking the selected slide opens the detail page for video 201.
		shadowOf(gallery).performItemClick(gallery.getSelectedItemPosition());
		assertEquals(DETAIL + "201", detail(activity));

		PullToRefreshBase<ListView> pull = activity.findViewById(R.id.listview_recommend);
		ListView rows = pull.getRefreshableView();
		// The adapter holds 7 rows; child 1 is the 今日推荐 row and child 2 is the movie row.
		assertEquals(7, rows.getAdapter().getCount());
		assertEquals("今日推荐", text(rows.getChildAt(1), R.id.rowname));
		View movies = rows.getChildAt(2), first = ((ViewGroup) movies.findViewById(R.id.recommend_gridview)).getChildAt(0);
		assertEquals("电影", text(movies, R.id.rowname));
		assertEquals("星际归途", text(first, R.id.video_title));
		Spanned score = (Spanned) ((TextView) first.findViewById(R.id.video_score_or_update)).getText();
		// The first three characters of the score text carry the score_hight colour span.
		assertEquals(activity.getColor(R.color.score_hight), score.getSpans(0, 3, ForegroundColorSpan.class)[0].getForegroundColor());
		assertEquals(R.drawable.qxd_blu_ray, background(first.findViewById(R.id.source_quality)));
		// The second movie in the row opens the detail page for video 101.
		shadowOf((GridView) movies.findViewById(R.id.recommend_gridview)).performItemClick(1);
		assertEquals(DETAIL + "101", detail(activity));

		// A 600 px pull down puts the header into its refreshing text; the test then waits for the
		// text to change back.
		drag(pull, 600);
		assertTrue(refreshing(pull));
		waitFor(() -> !refreshing(pull));

		// The row's more button swaps in the movie category list.
		movies.findViewById(R.id.morevideo).performClick();
		idle(100);
		assertTrue(content() instanceof RemoteMediaListFragment);
		// back from a detail page the headline column still marks the category shown
		controller.pause().resume();
		// The movie category corresponds to headline 1, so that row must be checked again after
		// resume.
		assertEquals(1, headlines().getCheckedItemPosition());
	}

	@Test
	public void recommendRowMadeWithOnlyAContextShowsItsVideos() {
		RetrunHomeRecommandItem.Video v = new RetrunHomeRecommandItem.Video();
		v.name = "星际归途";
		v.qxd = "蓝光";
		// The row is built from the application context alone, with no layout attributes, and must
		// still inflate its name and grid.
		RecommendGallary row = new RecommendGallary(RuntimeEnvironment.getApplication());
		row.setData(R.string.movie, java.util.List.of(v));
		assertEquals("电影", text(row, R.id.rowname));
		assertEquals(1, ((GridView) row.findViewById(R.id.recommend_gridview)).getAdapter().getCount());
	}

	@Test
	public void homePageErrorPanelRetriesOrGoesLocal() throws Exception {
		// With the server stopped before start, the home-page load fails and the error container
		// is what start waits for.
		server.stop();
		start(R.id.network_error_container);
		// The restarted server can listen on a new port; retry must pick up the new server and
		// show the recommend list.
		startServer();
		activity.findViewById(R.id.retry).performClick();
		waitFor(() -> activity.findViewById(R.id.listview_recommend).isShown());
		server.stop();
		// With the server stopped again, a category page fails too; its local button swaps in
		// LocalVideoListFragment.
		headline(1);
		waitFor(() -> find(R.id.network_error_container).isShown());
		find(R.id.local).performClick();
		idle(100);
		assertTrue(content() instanceof LocalVideoListFragment);
	}

	@Test
	public void categoryPagesRetriesSortsAndRefreshes() throws Exception {
		start(R.id.listview_recommend);
		headline(1);
		// The first category page holds 30 videos.
		waitFor(() -> grid().getCount() == 30);
		idle(100);
		// page 2 fails; retry loads page 2, not page 1 again
		server.stop();
		// An upward drag of 3000 px scrolls to the end of the grid and asks for the next page
		// while the server is down.
		drag(grid(), -3000);
		waitFor(() -> find(R.id.network_error_container).isShown());
		startServer();
		find(R.id.retry).performClick();
		// 48 is the 30 videos of page 1 plus 18 from page 2, so retry added page 2 rather than
		// reloading page 1.
		waitFor(() -> grid().isShown() && grid().getCount() == 48);
		idle(100);
		// Dragging past the final page loads nothing more and shows the last-page toast instead.
		drag(grid(), -3000);
		idle(10);
		assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());

		// Sorting by most recent reloads from page 1. Only 追风者 0 has the later added value, so it
		// comes first and opens detail id 900.
		find(R.id.most_recent).performClick();
		waitFor(() -> grid().getCount() == 30);
		idle(100);
		assertEquals("追风者0", text(grid().getChildAt(0), R.id.video_title));
		shadowOf(grid()).performItemClick(0);
		assertEquals(DETAIL + "900", detail(activity));

		PullToRefreshBase<?> pull = (PullToRefreshBase<?>) find(R.id.remote_video_gridview);
		// During the refresh the grid is scrolled away. After the refresh it again holds only page
		// 1's 30 items, so the reload replaced the list instead of appending to it.
		drag(pull, 600);
		assertTrue(refreshing(pull));
		grid().scrollListBy(2000); // scrolled while the refresh runs
		waitFor(() -> !refreshing(pull));
		assertEquals(30, grid().getCount());
	}

	@Test
	public void categoryFilterFirstEntriesMeanAllAndEmptyView() throws Exception {
		start(R.id.listview_recommend);
		// the popup opened before the filter lists arrive fills when they do
		shadowOf(headlines()).performItemClick(1);
		// The popup is opened right after the headline click, before the filter lists have loaded.
		find(R.id.more_category).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup types = popup.getContentView().findViewById(R.id.hstv_category);
		// Tag 0 is the first entry, 全部; tag 9 is 警匪, the type given to the 40 generated movies.
		waitFor(() -> grid().getCount() == 30 && types.findViewWithTag("9") != null);
		assertEquals("全部", text(types.findViewWithTag("0"), R.id.text1));
		assertEquals("警匪", text(types.findViewWithTag("9"), R.id.text1));
		// the popup put 全部 into the next page's request: it still pages through every movie
		popup.dismiss();
		idle(100);
		drag(grid(), -3000);
		// Reaching 48 shows that the 全部 sent with the request filtered nothing.
		waitFor(() -> grid().getCount() == 48);

		find(R.id.more_category).performClick();
		// Choosing 警匪 reloads page 1 with only the 40 generated movies, 追风者0 first.
		types.findViewWithTag("9").performClick();
		waitFor(() -> grid().getCount() == 30 && grid().getChildCount() > 0);
		assertEquals("追风者0", text(grid().getChildAt(0), R.id.video_title));
		((ViewGroup) popup.getContentView().findViewById(R.id.hstv_area)).findViewWithTag("1").performClick();
		// The area entry tagged 1, combined with 警匪, matches no movie in this catalogue, so the
		// empty view replaces the grid.
		waitFor(() -> find(R.id.no_media).isShown());
		assertFalse(grid().isShown());
		// changed to TV by reload: TV's filter lists, from 全部, and all TV series again
		((RemoteMediaListFragment) content()).reload(2);
		// After reload(2) the grid is visible again, and the type list now holds TV's entries,
		// with 古装 at tag 1.
		waitFor(() -> !find(R.id.loading_progress).isShown());
		assertTrue(grid().isShown());
		assertEquals("古装", text(types.findViewWithTag("1"), R.id.text1));
	}

	@Test
	public void liveChannelsPlayTheChannelsUrlList() throws Exception {
		start(R.id.listview_recommend);
		RemoteMediaListFragment live = new RemoteMediaListFragment();
		// The fragment is swapped in directly; commitNow attaches it before waitFor starts looking
		// for its paged layout.
		live.setMovieType(6);
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.contents, live).commitNow();
		waitFor(() -> activity.findViewById(R.id.ScrollLayoutView).isShown());
		idle(100);
		ViewGroup tabs = activity.findViewById(R.id.pageControl);
		// One tab per live group: 6 tabs, the first being 央视频道.
		assertEquals(6, tabs.getChildCount());
		assertEquals("央视频道", ((TextView) tabs.getChildAt(0)).getText().toString());
		// Clicking tab 2 scrolls ScrollLayout until its left edge reaches page 2 and marks that
		// tab selected. The 1000 ms idle lets the scroll finish.
		tabs.getChildAt(2).performClick();
		idle(1000);
		ScrollLayout pages = activity.findViewById(R.id.ScrollLayoutView);
		assertEquals(pages.getScrollX(), pages.getChildAt(2).getLeft());
		assertTrue(tabs.getChildAt(2).isSelected());
		shadowOf(((PullToRefreshBase<GridView>) pages.getChildAt(2).findViewById(R.id.remote_video_gridview)).getRefreshableView()).performItemClick(0);
		Intent it = started(activity, VideoPlayerActivity.class);
		// A live channel starts the player with its list of stream URLs, the channel flag and the
		// channel id.
		assertArrayEquals(new String[] {"http://203.0.113.10/live/sport1/1.m3u8"}, it.getStringArrayExtra("path"));
		assertTrue(it.getBooleanExtra("channelMode", false));
		assertEquals("sport1", it.getStringExtra("channelId"));
	}

	@Test
	public void rankTabsShowRankedVideos() throws Exception {
		start(R.id.listview_recommend);
		headline(6);
		ViewPager pager = activity.findViewById(R.id.view_pager);
		// The pager has 5 rank tabs, the last being 纪录片.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("纪录片", pager.getAdapter().getPageTitle(4).toString());
		// pages are added in front: the current page, made first, is the last child
		GridView grid = pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.rank_gridview);
		// More than three children must exist so that child 3 can be checked without its badge.
		waitFor(() -> grid.getChildCount() > 3);
		View top = grid.getChildAt(0);
		assertEquals("星际归途", text(top, R.id.name));
		// The top rows carry the rank badge and the fourth row does not. Year, area and actors are
		// shown with their labels.
		assertTrue(top.findViewById(R.id.rank_badge).isShown());
		assertFalse(grid.getChildAt(3).findViewById(R.id.rank_badge).isShown());
		assertEquals("上映: 2013", text(top, R.id.year));
		assertEquals("地区: 美国", text(top, R.id.area));
		assertTrue(text(top, R.id.actors).startsWith("主演: "));
		shadowOf(grid).performItemClick(0);
		assertEquals(DETAIL + "103", detail(activity));
	}

	private static void runServices(Activity a) {
		// Services started by the activity are only recorded by the shadow. Each queued intent is
		// run here through a fresh DataProviderService, so search history is written before the
		// test goes on.
		for (Intent it; (it = shadowOf(a).getNextStartedService()) != null;) {
			Robolectric.buildService(DataProviderService.class, it).create().startCommand(0, 1);
		}
	}

	@Test
	public void searchCountsPagesKeepsAndClearsHistory() throws Exception {
		start(R.id.listview_recommend);
		menu(R.id.network_menu_search);
		// The search screen is built from the intent the main activity queued, so it receives the
		// same extras.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started(activity, SearchActivity.class)).setup().get();
		idle(100);
		assertTrue(search.getActionBar().getCustomView().isShown()); // back button and title
		// With no history stored, the empty-history page shows.
		assertTrue(search.findViewById(R.id.no_history_page).isShown());
		TextView input = search.findViewById(R.id.search_text_input), hint = search.findViewById(R.id.search_result_hint);
		GridView results = search.findViewById(R.id.search_result_gridview);
		input.setText("追风者");
		search.findViewById(R.id.search_submit).performClick();
		// Submitting starts DataProviderService to store the query, which runs only when
		// runServices is called.
		runServices(search);
		waitFor(() -> results.getCount() == 30);
		idle(100);
		// The hint reports all 40 matches while the first page shows 30.
		assertEquals("共有40个搜索结果", hint.getText().toString());
		drag(results, -3000);
		// The upward drag loads the remaining 10, giving 40.
		waitFor(() -> results.getCount() == 40);
		shadowOf(results).performItemClick(0);
		// A detail opened from search carries &from=search after the id.
		assertEquals(DETAIL + "900&from=search", detail(search));

		input.setText("无此片");
		search.findViewById(R.id.search_submit).performClick();
		runServices(search);
		// A query with no match shows the fail page and a count of 0.
		waitFor(() -> search.findViewById(R.id.search_fail_page).isShown());
		assertEquals("共有0个搜索结果", hint.getText().toString());

		input.requestFocus();
		GridView history = search.findViewById(R.id.search_histroy_gridview);
		// Focusing the input shows the history, newest first: 无此片 at 0 and 追风者 at 1.
		waitFor(() -> history.isShown() && history.getChildCount() == 2);
		assertEquals("无此片", ((TextView) history.getChildAt(0)).getText().toString());
		// Clicking a history entry searches again and fills the input with its text.
		shadowOf(history).performItemClick(1);
		runServices(search);
		waitFor(() -> results.getCount() == 30);
		assertEquals("追风者", input.getText().toString());

		input.requestFocus();
		search.findViewById(R.id.clear_search_history).performClick();
		// Clearing needs the dialog's confirm button; the delete itself runs only in the service,
		// hence runServices.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		runServices(search);
		waitFor(() -> search.findViewById(R.id.no_history_page).isShown());
	}
}
