/*
 * Drives SettingActivity and its pages in Simplified Chinese: the headline rows for each start
 * source, the favourites and play history grids backed by the data provider, the basic switches
 * and clear dialogs, the update check, the feedback post and the about page. One CatalogueServer
 * serves the whole class. Each test clears AppConfig's singleton before and after, presets
 * media_scanned to true and runs in application mode 1. Provider rows are written directly through
 * the ContentResolver. A page's request to DataProviderService is only recorded, so runStore takes
 * it from the started-service queue and runs it. Asynchronous loads are awaited by polling with
 * the main Looper idled.
 */
package com.meltelin.fireplayer.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.FeedBackFragment;
import com.meltelin.fireplayer.remotemedia.NetworkVideoMainActivity;
import com.meltelin.fireplayer.remotemedia.PlayHistoryFragment;
import com.meltelin.fireplayer.remotemedia.provider.DataProviderContract;
import com.meltelin.fireplayer.remotemedia.provider.DataProviderService;
import com.meltelin.fireplayer.util.DiskLruCache;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The settings screen and its pages, reached from the online and the local menus. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class SettingsTest {
	/**
	 * Prefix used for history play links and video ids, and for the detail url of favourites.
	 * Tests append an id to it.
	 */
	private static final String DETAIL = "http://203.0.113.10/detail?id=";
	private static final Uri COLLECT = DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI;
	private static final Uri HISTORY = DataProviderContract.PLAYED_VIDEO_HISTORY_TB_CONTENTURI;
	private static final Uri SEARCH = DataProviderContract.SEARCH_HISTORY_TB_CONTENTURI;
	/**
	 * Shared by all tests, started once before the class and stopped after it.
	 */
	private static CatalogueServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = app.getContentResolver();

	@BeforeClass
	public static void startServer() throws Exception {
		server = CatalogueServer.start(0);
		server.useAsProxy();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** AppConfig keeps the first application it is given: each test, and the next class, gets a fresh one. */
	@After
	public void resetConfig() throws Exception {
		Field f = AppConfig.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
		// Mode 0 is restored after each test. setUp switches to mode 1, and one test switches back
		// to 0 itself.
		FourKApplication.setApplicationMode(0);
	}

	@Before
	public void setUp() throws Exception {
		// Cleared before the test too, because an earlier class may have left AppConfig bound to
		// its own application.
		resetConfig();
		AppConfig.getInstance(app).setBoolean("media_scanned", true);
		FourKApplication.setApplicationMode(1);
	}

	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			// Fails with "timed out" once 10 s have passed without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the item of the activity's own options menu; returns the activity it starts. */
	private static Intent menu(Activity activity, int id) {
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
		idle();
		// Returns the next recorded activity start, or null if the item started none.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static SettingActivity open(Intent it) {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, it).setup().get();
		idle();
		return settings;
	}

	/** The settings screen as NetworkVideoMainActivity's menu starts it. */
	private static SettingActivity settings(int statfrom, int defcat) {
		// defcat, statfrom and seriesupdate are the extras the online menu puts on its intent;
		// seriesupdate is 0 here.
		return open(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)
				.putExtra("defcat", defcat).putExtra("statfrom", statfrom).putExtra("seriesupdate", 0));
	}

	private static Fragment shown(SettingActivity settings) {
		return settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static ListView headlines(SettingActivity settings) {
		return ((HeadlinesFragment) shown(settings)).getListView();
	}

	private static List<String> rows(SettingActivity settings) {
		List<String> names = new ArrayList<String>();
		// Only laid-out children are counted, so this reads the visible rows in order.
		for (int i = 0; i < headlines(settings).getChildCount(); i++) {
			names.add(text(headlines(settings).getChildAt(i), R.id.setting_activity_headline_item_actionname));
		}
		return names;
	}

	private static Fragment tap(SettingActivity settings, int row) {
		// Returns whichever fragment fills the container after the tap, which the tests check by
		// type.
		tap(headlines(settings), row);
		return shown(settings);
	}

	private static void tap(AdapterView<?> list, int position) {
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void click(Fragment page, int id) {
		page.getView().findViewById(id).performClick();
		idle();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_positive_button).performClick();
		idle();
	}

	/** Runs the DataProviderService request the page just made and returns it. */
	private Intent runStore() {
		Intent it = shadowOf(app).getNextStartedService();
		// startCommand(0, 1) passes flags 0 and start id 1, so the service handles the intent it
		// was built with. The intent is returned so its action and extras can be checked.
		Robolectric.buildService(DataProviderService.class, it).create().startCommand(0, 1);
		return it;
	}

	private static GridView grid(Fragment page, int items) throws InterruptedException {
		GridView grid = (GridView) page.getView().findViewById(R.id.play_history_main_gridview);
		// Waits until exactly this many cells are laid out, so a partial load is not read.
		waitFor(() -> grid.getChildCount() == items);
		return grid;
	}

	private int count(Uri uri, String where) {
		Cursor c = cr.query(uri, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private void insert(Uri uri, Object... pairs) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			// Arguments alternate key and value, and every value is stored through String.valueOf.
			// An odd count throws ArrayIndexOutOfBoundsException.
			cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		cr.insert(uri, cv);
	}

	private void collect(String vid, String scov, int upsort) {
		// The name is 片 followed by the id. upsort 1 is the value the update mark is shown for.
		insert(COLLECT, "vid", vid, "videoname", "片" + vid, "scov", scov, "finupdate", 0, "upsort", upsort);
	}

	private void played(String id, long playtime, long total) {
		// The play link and the id are the same detail link. seri_index 3 shows as 第3集 in the
		// title, and the times are in milliseconds.
		insert(HISTORY, "playurl", DETAIL + id, "vid", DETAIL + id, "videoname", "片" + id, "playtime", playtime,
				"totalplaytime", total, "seri_index", 3, "video_cat", 2);
	}

	/** Taps a clear row: the count request, then the confirm dialog's delete request; returns the dialog's text. */
	private String clear(Fragment page, int row, String countAction, String deleteAction) throws Exception {
		// Resetting first makes getLatestAlertDialog return only the dialog this click opens.
		ShadowAlertDialog.reset();
		click(page, row);
		assertEquals(countAction, runStore().getAction());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		confirm();
		assertEquals(deleteAction, runStore().getAction());
		return message;
	}

	@Test
	public void hubFromOnlineMenuShowsUpdateBadgeAndClearsIt() throws Exception {
		// The favourite starts with upsort 0. The main screen's series update check is what sets
		// it to 1.
		collect("201", "更新至1集", 0);
		NetworkVideoMainActivity main = Robolectric.buildActivity(NetworkVideoMainActivity.class).setup().get();
		// the online screen asks /seriesupdate and marks the favourite as updated
		waitFor(() -> count(COLLECT, "upsort=1") == 1);
		Intent intent = menu(main, R.id.network_menu_play_history);
		// The count of updated favourites travels to the settings screen as the seriesupdate
		// extra.
		assertEquals(1, intent.getIntExtra("seriesupdate", 0));

		SettingActivity settings = open(intent);
		assertEquals(List.of("我的收藏", "播放记录", "基本设置", "软件更新", "意见反馈", "关于我们"), rows(settings));
		// Opened from the play history item, the screen checks row 1, the play history row.
		assertEquals(1, headlines(settings).getCheckedItemPosition());
		// the badge sits next to the name of row 0
		View name = headlines(settings).getChildAt(0).findViewById(R.id.setting_activity_headline_item_actionname);
		// The badge is the second child of the row name's parent.
		BadgeView badge = (BadgeView) ((ViewGroup) name.getParent()).getChildAt(1);
		assertTrue(badge.isShown());
		assertEquals("1", badge.getText().toString());

		// Opening favourites hides the badge.
		assertTrue(tap(settings, 0) instanceof MyCollectFragment);
		assertEquals(View.GONE, badge.getVisibility());
		// the online main screen got STATUS 1 and dropped its badge
		assertEquals(0, menu(main, R.id.network_menu_play_history).getIntExtra("seriesupdate", -1));
	}

	@Test
	public void favouritesShowUpdatesOpenAndDeleteTheSelectedOnly() throws Exception {
		collect("202", "全20集", 0);
		// 201 is inserted last and carries upsort 1.
		collect("201", "更新至12集", 1);
		Fragment page = tap(settings(0, R.string.play_history), 0);
		GridView grid = grid(page, 2);
		// newest first: 201 carries the update mark and its episode text
		View updated = grid.getChildAt(0);
		assertEquals("片201", text(updated, R.id.grid_item_title));
		assertEquals(View.VISIBLE, updated.findViewById(R.id.new_update).getVisibility());
		assertEquals("更新至12集", text(updated, R.id.grid_item_timeinfo));
		assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.new_update).getVisibility());

		// Outside edit mode, a tap opens the detail page of the favourite with boot-from collect.
		tap(grid, 0);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(DETAIL + "201", detail.getStringExtra("url"));
		assertEquals("collect", detail.getStringExtra("boot-from"));

		click(page, R.id.play_history_main_edit_btn);
		// In edit mode, the same tap selects the cell instead, and the counter reads one item.
		tap(grid, 0);
		assertEquals("已选择1项", text(page.getView(), R.id.num_textview));
		click(page, R.id.play_history_main_delete_btn);
		confirm();
		// The delete request carries the selected ids only, so 202 stays.
		assertArrayEquals(new String[] {"201"}, runStore().getStringArrayExtra("delcollect"));
		// Waits until both the provider and the grid have dropped the row.
		waitFor(() -> count(COLLECT, null) == 1 && grid.getChildCount() == 1);
		View left = grid.getChildAt(0);
		assertEquals("片202", text(left, R.id.grid_item_title));
		assertEquals(View.GONE, left.findViewById(R.id.new_update).getVisibility());
	}

	@Test
	public void favouritesKeepEmptyViewMarksSelectionAndEditModeInStep() throws Exception {
		// The controller is kept so the activity can be paused and resumed later.
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class,
				new Intent(app, SettingActivity.class).putExtra("statfrom", 0)).setup();
		idle();
		Fragment page = tap(controller.get(), 0);
		View noRecord = page.getView().findViewById(R.id.no_record);
		waitFor(() -> noRecord.getVisibility() == View.VISIBLE);
		// rows that come later replace the empty view
		collect("203", "全10集", 0);
		collect("202", "全20集", 0);
		collect("201", "更新至12集", 1);
		GridView grid = grid(page, 3);
		assertEquals(View.GONE, noRecord.getVisibility());
		// the update mark cleared (as the detail page does): the cell drops its mark and text
		ContentValues seen = new ContentValues();
		seen.put("upsort", 0);
		// Clearing upsort directly in the provider must clear the cell's mark and its episode
		// text.
		cr.update(COLLECT, seen, "vid=?", new String[] {"201"});
		waitFor(() -> grid.getChildAt(0).findViewById(R.id.new_update).getVisibility() == View.GONE);
		assertEquals("", text(grid.getChildAt(0), R.id.grid_item_timeinfo));

		// select all, leave one out and take it back: the next press clears the selection
		click(page, R.id.play_history_main_edit_btn);
		// All three are selected. Tapping cell 0 twice unselects and reselects it, so everything
		// is selected again. Pressing select once more then clears the selection, and the counter
		// reads 0.
		click(page, R.id.play_history_main_select_btn);
		tap(grid, 0);
		tap(grid, 0);
		click(page, R.id.play_history_main_select_btn);
		assertEquals("已选择0项", text(page.getView(), R.id.num_textview));
		// select all, leave the first out and delete: the row left shows no selection mark
		click(page, R.id.play_history_main_select_btn);
		tap(grid, 0);
		click(page, R.id.play_history_main_delete_btn);
		confirm();
		runStore();
		waitFor(() -> grid.getChildCount() == 1);
		View marker = grid.getChildAt(0).findViewById(R.id.grid_item_imageview);
		assertEquals(R.drawable.play_recoed_unselect, shadowOf(marker.getBackground()).getCreatedFromResId());
		// paused and resumed, the page is out of edit mode, buttons included
		controller.pause().resume();
		assertEquals("编辑", text(page.getView(), R.id.play_history_main_edit_btn));
		assertEquals(View.GONE, page.getView().findViewById(R.id.play_history_main_delete_btn).getVisibility());
	}

	@Test
	public void historyShowsProgressResumesAndDeletesTheSelectedOnly() throws Exception {
		// 301 has a total of 0, while 302 and 303 have a total of 120 000 ms.
		played("301", 60000, 0);
		played("302", 30000, 120000);
		played("303", 90000, 120000);
		Fragment page = tap(settings(0, R.string.play_history), 1);
		assertTrue(page instanceof PlayHistoryFragment);
		GridView grid = grid(page, 3);
		View cell = grid.getChildAt(1);
		assertEquals("片302 第3集", text(cell, R.id.grid_item_title));
		// 30 000 of 120 000 ms gives a progress of 25. The time text is 30 s in mm:ss form, 00:30.
		assertEquals(25, ((ProgressBar) cell.findViewById(R.id.grid_item_bp_progress)).getProgress());
		assertEquals("上次观看: 00:30", text(cell, R.id.grid_item_timeinfo));

		// The tap opens the detail page of 302 with boot-from playhistory.
		tap(grid, 1);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(DETAIL + "302", detail.getStringExtra("url"));
		assertEquals("playhistory", detail.getStringExtra("boot-from"));

		// select all, then leave one out: only the others go
		click(page, R.id.play_history_main_edit_btn);
		click(page, R.id.play_history_main_select_btn);
		tap(grid, 1);
		click(page, R.id.play_history_main_delete_btn);
		confirm();
		// The order of the ids is not fixed, so they are compared as a set.
		List<String> gone = Arrays.asList(runStore().getStringArrayExtra("delviditm"));
		assertEquals(Set.of(DETAIL + "301", DETAIL + "303"), new HashSet<String>(gone));
		waitFor(() -> grid.getChildCount() == 1);
		assertEquals("片302 第3集", text(grid.getChildAt(0), R.id.grid_item_title));
	}

	@Test
	public void emptyHistorySelectsAllAndEditModeEndsWhenLeft() throws Exception {
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)
				.putExtra("defcat", R.string.play_history).putExtra("statfrom", 0).putExtra("seriesupdate", 0)).setup();
		idle();
		Fragment page = tap(c.get(), 1);
		// The history is empty, so the no_record view appears.
		waitFor(() -> page.getView().findViewById(R.id.no_record).isShown());
		click(page, R.id.play_history_main_edit_btn);
		click(page, R.id.play_history_main_select_btn);
		// Select all on an empty grid selects nothing and shows 0 items.
		assertEquals("已选择0项", text(page.getView(), R.id.num_textview));
		// A pause and resume ends edit mode and hides the select button.
		c.pause().resume();
		assertEquals("编辑", text(page.getView(), R.id.play_history_main_edit_btn));
		assertFalse(page.getView().findViewById(R.id.play_history_main_select_btn).isShown());
	}

	@Test
	public void basicSettingsSwitchesAndClearRecords() throws Exception {
		NetworkVideoMainActivity main = Robolectric.buildActivity(NetworkVideoMainActivity.class).setup().get();
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class,
				menu(main, R.id.network_menu_setting)).setup();
		idle();
		SettingActivity settings = controller.get();
		assertEquals(2, headlines(settings).getCheckedItemPosition());
		Fragment page = tap(settings, 2);
		assertTrue(page instanceof BasicSettingFragment);

		// The three controls turn animated thumbnails off, presentation off and the software
		// decoder on. The true fallbacks mean a missing key fails the false checks.
		click(page, R.id.top_swicthbutton);
		click(page, R.id.bottom_swicthbutton);
		click(page, R.id.decoder_change);
		AppConfig config = AppConfig.getInstance(app);
		assertFalse(config.getBoolean("athumb_enable", true));
		assertFalse(config.getBoolean("presentation_enable", true));
		assertTrue(config.useSoftwareDecoder());

		// One history row and one search row exist, so each clear dialog has something to count.
		played("301", 1000, 2000);
		insert(SEARCH, "SearchText", "西游记", "SearchTimestamp", 1);
		// paused and resumed without a stop (as under a dialog activity): still one count dialog
		controller.pause().resume();
		// Dialogs shown before this point are forgotten, so the count below covers only the clear
		// dialog.
		ShadowDialog.reset();
		assertEquals("确定要删除清除播放记录吗？", clear(page, R.id.clear_playrecord_container, "playnum", "deleteplayinfo"));
		// Exactly one shown dialog belongs to this settings activity.
		assertEquals(1, ShadowDialog.getShownDialogs().stream()
				.filter(d -> ((ContextWrapper) d.getContext()).getBaseContext() == settings).count());
		waitFor(() -> count(HISTORY, null) == 0);
		// Same sequence for the search history: count request, confirm, delete request.
		clear(page, R.id.clear_searchrecord_container, "searchnum", "deletesearchinfo");
		waitFor(() -> count(SEARCH, null) == 0);

		// local search suggestions, cleared by the main screen
		new SearchRecentSuggestions(app, "com.meltelin.fireplayer.MySuggestionProvider", 3).saveRecentQuery("海", null);
		Uri suggestions = Uri.parse("content://com.meltelin.fireplayer.MySuggestionProvider/suggestions");
		waitFor(() -> count(suggestions, null) == 1);
		click(page, R.id.clear_searchrecord_linearlayout);
		// The negative button keeps the suggestion, and only the positive button clears it.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_negative_button).performClick();
		idle();
		assertEquals(1, count(suggestions, null));
		click(page, R.id.clear_searchrecord_linearlayout);
		confirm();
		waitFor(() -> count(suggestions, null) == 0);
	}

	@Test
	public void localListChecksUpdateAtStartAndShowsVersion() throws Exception {
		// the start loads the online config, here from a catalogue that forces the update
		File forced = File.createTempFile("catalogue", ".json");
		forced.deleteOnExit();
		// The copy of the catalogue differs from the stub file only in forceupdate being yes.
		Files.writeString(forced.toPath(), Files.readString(new File("stubs/catalogue.json").toPath()).replace("\"forceupdate\": \"no\"", "\"forceupdate\": \"yes\""));
		// The property is set only around the start of this second server, so the class server
		// keeps the unchanged catalogue.
		System.setProperty("catalogue.file", forced.getPath());
		CatalogueServer config = CatalogueServer.start(0);
		System.clearProperty("catalogue.file");
		config.useAsProxy();
		Robolectric.buildActivity(FourkMainActivity.class).setup();
		// The start-up screen loads the config until the static force-update flag is set.
		waitFor(AppConfig::isForceUpdate);
		config.stop();
		// After that, the class server takes over again for the rest of the test.
		server.useAsProxy();
		FourKApplication.setApplicationMode(0);
		LocalVideoListActivity local = Robolectric.buildActivity(LocalVideoListActivity.class).setup().get();
		// Advances the Looper clock by 1 s so delayed tasks due in that time run, then waits for
		// the update dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本 1.1", shadowOf(dialog).getTitle().toString());
		// A forced update leaves the dialog with no cancel.
		assertFalse(shadowOf(dialog).isCancelable());

		SettingActivity settings = open(menu(local, R.id.menu_setting));
		// Opened from the local menu, the screen shows four rows, and row 1 is software update.
		assertEquals(List.of("基本设置", "软件更新", "意见反馈", "关于我们"), rows(settings));
		Fragment page = tap(settings, 1);
		assertTrue(page instanceof SoftwareUpdateFragment);
		assertEquals("1.0", text(page.getView(), R.id.software_version_value));
		// The force-update flag is cleared so the next test does not start with it set.
		AppConfig.getInstance(app).setForceUpdate(false);
	}

	@Test
	public void rowsFollowStartFrom() {
		SettingActivity two = settings(2, R.string.function_settings);
		// statfrom 2 gives two rows, the first being basic settings.
		assertEquals(List.of("基本设置", "软件更新"), rows(two));
		assertTrue(tap(two, 0) instanceof BasicSettingFragment);
		SettingActivity one = settings(1, R.string.play_history);
		// With statfrom 1 and play history as defcat, row 0 is checked and row 3 opens the about
		// page.
		assertEquals(0, headlines(one).getCheckedItemPosition());
		assertTrue(tap(one, 3) instanceof AboutUsFragment);
	}

	@Test
	@Config(qualifiers = "+large")
	public void largeScreenShowsPagesBesideTheRows() {
		SettingActivity settings = settings(0, R.string.play_history);
		// With the large qualifier the page sits in pane_container beside the list. The list is
		// then reached as android.R.id.list, not through the fragment container.
		assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.pane_container) instanceof PlayHistoryFragment);
		tap((ListView) settings.findViewById(android.R.id.list), 2);
		assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.pane_container) instanceof BasicSettingFragment);
	}

	@Test
	public void feedbackIsPosted() throws Exception {
		Fragment page = tap(settings(0, R.string.function_settings), 4);
		assertTrue(page instanceof FeedBackFragment);
		click(page, R.id.feedback_submit);
		// An empty submit only shows a prompt toast.
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		((EditText) page.getView().findViewById(R.id.feedback_content)).setText("播放卡顿");
		click(page, R.id.feedback_submit);
		waitFor(() -> "提交成功，感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
		// After a submit with text, the server has one POST to /feedback whose JSON content field
		// holds the text.
		assertEquals(1, server.getPosted("/feedback").size());
		assertEquals("播放卡顿", server.getPosted("/feedback").get(0).path("content").asText());
	}

	@Test
	public void aboutShowsDeclarationFetchedOnlyWhenItsUrlChanged() throws Exception {
		AppConfig config = AppConfig.getInstance(app);
		File file = DiskLruCache.getDiskCacheDir(app, "declare");
		file.getParentFile().mkdirs();
		// The cached declaration file gets old text, and the server and local urls are made equal.
		Files.write(file.toPath(), "旧声明".getBytes(StandardCharsets.UTF_8));
		config.setServerDeclareUrl("http://203.0.113.10/declare.html?v=1");
		config.setLocalDeclareUrl("http://203.0.113.10/declare.html?v=1");
		settings(0, R.string.play_history);
		// With matching urls nothing is fetched, so after a 500 ms wait the file still holds the
		// old text.
		Thread.sleep(500);
		idle();
		assertEquals("旧声明", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		// With a new server url, the screen fetches the declaration and stores that url as the
		// local one.
		config.setServerDeclareUrl("http://203.0.113.10/declare.html?v=2");
		SettingActivity settings = settings(0, R.string.play_history);
		waitFor(() -> "http://203.0.113.10/declare.html?v=2".equals(config.getLocalDeclareUrl()));
		Fragment page = tap(settings, 5);
		assertTrue(page instanceof AboutUsFragment);
		WebView web = (WebView) page.getView().findViewById(R.id.about_declare);
		assertEquals(View.VISIBLE, web.getVisibility());
		// The about page's WebView was loaded with data containing the fetched declaration's
		// heading.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("免责声明"));
	}
}
