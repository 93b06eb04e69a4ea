/*
 * Exercises LocalVideoListActivity under Robolectric on sample files created in a random folder
 * under /mnt, covering the first-run scan, filter tabs and folders, sorting, search, the info and
 * delete dialog, drag gestures, where a tap plays, and settings switches. Each test clears the
 * static sInstance of four singletons and starts a CatalogueServer. tearDown clears them again,
 * stops the server and deletes the folder deepest entry first. Most tests go through launch: it
 * creates the files, builds the activity with statfrom 2, and runs the scan the app asks for
 * synchronously on the test folder instead of /mnt. Helpers idle the main Looper after each action
 * so posted work and adapter updates settle before the grid's children are read.
 */
package com.meltelin.fireplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.mediamanager.LocalMediaScannerService;
import com.meltelin.fireplayer.provider.LocalMediaInfoAdapter;
import com.meltelin.fireplayer.remotemedia.NetworkVideoMainActivity;
import com.meltelin.fireplayer.videoplayerui.FloatVideoManager;
import com.meltelin.fireplayer.videoplayerui.FloatVideoService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import catalogue.CatalogueServer;

/** The local video list as the launcher opens it on a US device, on sample files in a folder of its own. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideoListActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A random name per instance keeps each test's files apart. tearDown walks this folder, so
	 * every test must create at least one file under it, or Files.walk throws.
	 */
	private final File root = new File("/mnt/fireplayer-local-" + UUID.randomUUID());
	private CatalogueServer server;
	private ActivityController<LocalVideoListActivity> controller;
	private FragmentActivity activity;
	private GridView grid;

	/** Singletons keep the first application they get: each test, and the next class, gets fresh ones. */
	private static void resetSingletons() throws Exception {
		// All four classes must declare a static field named exactly sInstance; getDeclaredField
		// throws NoSuchFieldException otherwise, which fails setUp or tearDown.
		for (Class<?> c : new Class<?>[] {LocalMediaInfoAdapter.class, AppConfig.class, FloatVideoManager.class,
				PresentationScreenMonitor.class}) {
			Field f = c.getDeclaredField("sInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@Before
	public void setUp() throws Exception {
		// This also runs before the test, because an earlier class may have left a singleton bound
		// to its own application.
		resetSingletons();
		// Port 0 lets the system pick a free port.
		server = CatalogueServer.start(0);
		server.useAsProxy();
	}

	@After
	public void tearDown() throws Exception {
		resetSingletons();
		server.stop();
		// Files.walk lists a directory before its contents, so reverse order deletes children
		// first and each directory is empty when its own delete runs. A delete that fails only
		// returns false and is ignored.
		Files.walk(root.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	private File touch(String relative, long size) throws Exception {
		File file = new File(root, relative);
		file.getParentFile().mkdirs();
		// setLength gives the file an exact byte count without writing content. The sizes are what
		// size sorting and the info dialog's size text read.
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			f.setLength(size);
		}
		return file;
	}

	private static void idle() {
		// Runs every task already due on the main Looper. Tasks delayed into the future stay
		// queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void open() {
		// statfrom 2 is the extra that basicSettings later relies on: the settings screen opened
		// from here then shows two rows. setup() takes the activity through create, start, resume
		// and visible.
		controller = Robolectric.buildActivity(LocalVideoListActivity.class,
				new Intent(app, LocalVideoListActivity.class).putExtra("statfrom", 2)).setup();
		activity = controller.get();
		grid = activity.findViewById(R.id.gridView);
		idle();
	}

	/** Opens the list on files of 2000, 3000... bytes, through its first-run scan. */
	private void launch(String... files) throws Exception {
		for (int i = 0; i < files.length; i++) {
			// Sizes grow with the position in the argument list. For example, launch("c", "a",
			// "B") gives c 2000, a 3000 and B 4000 bytes.
			touch(files[i], 2000 + 1000 * i);
		}
		open();
		scan();
		idle();
	}

	/** Runs the scan the app started on all of /mnt through its service, on the test's folder only. */
	private void scan() throws Exception {
		// Robolectric only records started services, so the scan the activity requested is taken
		// from the queue here. It must be the next one queued, or the class-name assertion fails.
		Intent asked = shadowOf(app).getNextStartedService();
		assertEquals(LocalMediaScannerService.class.getName(), asked.getComponent().getClassName());
		assertEquals("com.meltelin.fireplayer.ACTION_MEDIASCAN", asked.getAction());
		assertEquals("/mnt", asked.getStringExtra("extra_dev_path"));
		// The copy keeps the action and the other extras and replaces only the path, so just the
		// test's folder is scanned.
		Intent it = new Intent(asked).putExtra("extra_dev_path", root.getPath());
		LocalMediaScannerService service = Robolectric.buildService(LocalMediaScannerService.class, it).create().get();
		// onHandleIntent is called by reflection on the test thread, so the whole scan finishes
		// before this method returns instead of on a worker thread.
		Method handle = LocalMediaScannerService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, it);
	}

	private static String text(View view, int id) {
		// An id of 0 means the view is itself the TextView, as in the folder popup's rows.
		return ((TextView) (id == 0 ? view : view.findViewById(id))).getText().toString();
	}

	/** The texts of the list's rows (the names the grid shows). */
	private static List<String> shown(ViewGroup list, int id) {
		idle();
		List<String> names = new ArrayList<String>();
		// Only children currently laid out are counted, so this reads the visible rows in screen
		// order.
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(text(list.getChildAt(i), id));
		}
		return names;
	}

	private List<String> shown() {
		return shown(grid, R.id.grid_item_title);
	}

	/** Taps the named video and waits until its play is counted. */
	private void tap(String name) throws Exception {
		// The stored play time changes when a play is recorded. The loop polls it for up to 200 ×
		// 10 ms = 2 s and carries on without failing if it never changes. The extra 50 ms sleep
		// and idle let the UI catch up.
		int before = AppConfig.getInstance(app).getInt("latest_playtime", 0);
		int pos = shown().indexOf(name);
		grid.performItemClick(grid.getChildAt(pos), pos, pos);
		for (int i = 0; i < 200 && AppConfig.getInstance(app).getInt("latest_playtime", 0) == before; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(50);
		idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private Menu menu() {
		return shadowOf(activity).getOptionsMenu();
	}

	private void menuItem(int id) {
		// The item is taken from the shadow's recorded options menu and passed straight to
		// onOptionsItemSelected, with no click on a view.
		activity.onOptionsItemSelected(menu().findItem(id));
		idle();
	}

	/** Settings from the menu, on its basic settings page (the first row from here). */
	private SettingActivity basicSettings() {
		menuItem(R.id.menu_setting);
		// The list is paused and stopped as if another activity covered it. Callers bring it back
		// with start().resume().
		controller.pause().stop();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		ListView rows = ((ListFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
		assertEquals(2, rows.getCount()); // the rows of statfrom 2
		// Row 0 is the basic settings page when the screen is opened with statfrom 2.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		idle();
		return settings;
	}

	private static Bitmap bitmap(ImageView image) {
		// Throws ClassCastException if the image's drawable is not a BitmapDrawable.
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	@Test
	public void firstRunScanAndRescanFromMenu() throws Exception {
		String b = touch("Movies/b.mp4", 2000).getPath();
		touch("Movies/a.mkv", 1000);
		// Only b.mp4 gets metadata: 320 × 180 pixels, a 10 000 ms duration, and a frame at 5 000
		// 000 µs, which is the middle of the video.
		ShadowMediaMetadataRetriever.addMetadata(b, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(b, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "180");
		ShadowMediaMetadataRetriever.addMetadata(b, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
		ShadowMediaMetadataRetriever.addFrame(b, 5000000, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
		open();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The scanning dialog is showing before the scan has run.
		assertEquals(activity.getString(R.string.media_scanning), text(dialog.getWindow().getDecorView(), R.id.update_hint_title));
		scan();
		View progress = activity.findViewById(R.id.progressbar_mediascan);
		// runOneTask executes only the first queued main-thread message, so the progress bar can
		// be seen between the scan's start and finish messages.
		shadowOf(Looper.getMainLooper()).runOneTask(); // mediascan_start
		assertEquals(View.VISIBLE, progress.getVisibility());
		idle(); // mediascan_finish
		assertEquals(View.GONE, progress.getVisibility());
		assertFalse(dialog.isShowing());
		assertTrue(AppConfig.getInstance(app).getBoolean("media_scanned", false));
		assertEquals(List.of("a.mkv", "b.mp4"), shown());
		// b.mp4's cell gets a frame of the video; a.mkv, which has none, keeps the loading image
		ImageView thumb = grid.getChildAt(1).findViewById(R.id.grid_item_image);
		// The frame is scaled on another thread. The loop polls for up to 100 × 50 ms until the
		// cell's bitmap is 256 wide. 320 × 180 scaled to a width of 256 keeps 16:9 and gives the
		// height of 144 checked next.
		for (int i = 0; i < 100 && bitmap(thumb).getWidth() != 256; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(144, bitmap(thumb).getHeight());
		assertNotSame(bitmap(grid.getChildAt(0).findViewById(R.id.grid_item_image)), bitmap(thumb));

		// A new folder appears after the first scan, so the refresh must scan again to find c.mp4.
		touch("Camera/c.mp4", 500);
		menuItem(R.id.refresh);
		// The menu item stays disabled and the dialog stays up until the second scan, which the
		// next line runs.
		assertFalse(menu().findItem(R.id.refresh).isEnabled());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		scan();
		idle();
		assertTrue(menu().findItem(R.id.refresh).isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(List.of("a.mkv", "b.mp4", "c.mp4"), shown());
	}

	@Test
	public void filterTabsAndFolders() throws Exception {
		launch("Movies/a.mkv", "Movies/b.mp4", "DCIM/Camera/rec.mp4");
		// Both Movies files are played so they appear under the Recent tab, while rec.mp4 never
		// is.
		tap("b.mp4");
		tap("a.mkv");
		click(R.id.rencentvideos);
		assertTrue(activity.findViewById(R.id.rencentvideos).isSelected());
		assertEquals(List.of("a.mkv", "b.mp4"), shown());
		// The record tab shows only the file under DCIM/Camera.
		click(R.id.recordvideos);
		assertEquals(List.of("rec.mp4"), shown());
		click(R.id.allvideos);
		assertEquals(List.of("a.mkv", "b.mp4", "rec.mp4"), shown());

		click(R.id.rencentvideos);
		// Recent is selected before the folder popup opens, so the folder choice is combined with
		// that tab.
		click(R.id.filefolds);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView folders = popup.getContentView().findViewById(R.id.folder_listview);
		// The popup lists each folder by its last path segment, in name order, so row 1 is Movies.
		assertEquals(List.of("Camera", "Movies"), shown(folders, 0));
		folders.performItemClick(folders.getChildAt(1), 1, 1);
		assertEquals(List.of("a.mkv", "b.mp4"), shown());
		// the folder picked after the Recent tab stays when one of its videos is played
		tap("b.mp4");
		assertEquals(List.of("a.mkv", "b.mp4"), shown());
	}

	@Test
	public void sortByNameAndSizeReversedByTheSameChoice() throws Exception {
		launch("Movies/c.mp4", "Movies/a.mkv", "Movies/B.mp4");
		// With sizes c 2000, a 3000 and B 4000, the default order is by name regardless of case.
		assertEquals(List.of("a.mkv", "B.mp4", "c.mp4"), shown());
		// The list is already in name order, so choosing name again reverses it.
		menuItem(R.id.sort_by_alpha);
		assertEquals(List.of("c.mp4", "B.mp4", "a.mkv"), shown());
		// The first size choice sorts ascending: c (2000), a (3000), B (4000). Choosing it again
		// reverses that order.
		menuItem(R.id.sort_by_size);
		assertEquals(List.of("c.mp4", "a.mkv", "B.mp4"), shown());
		menuItem(R.id.sort_by_size);
		assertEquals(List.of("B.mp4", "a.mkv", "c.mp4"), shown());
		// After the sorts, the first cell still carries its animated preview.
		assertTrue(previewShown());
	}

	/** The suggestions the SearchView's drop-down gets for typed. */
	private int suggestions(SearchableInfo searchable, String typed) throws Exception {
		// getSuggestions is looked up by reflection and queries the suggestions provider that the
		// SearchableInfo names. The cursor is closed once it has been counted.
		Cursor c = (Cursor) SearchManager.class.getMethod("getSuggestions", SearchableInfo.class, String.class)
				.invoke(app.getSystemService(SearchManager.class), searchable, typed);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void searchWithSuggestionsClearedFromSettings() throws Exception {
		launch("Movies/海贼王01.mp4", "Movies/海贼王02.mp4", "Movies/other.mp4");
		// as the system's search service (absent here) reads it from the manifest
		Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, ActivityInfo.class, int.class);
		read.setAccessible(true);
		SearchableInfo searchable = (SearchableInfo) read.invoke(null, activity,
				app.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA), 0);
		SearchView search = (SearchView) menu().findItem(R.id.menu_search).getActionView();
		search.setSearchableInfo(searchable);
		search.setIconified(false);
		// Submitting makes SearchView start a search intent. newIntent hands that intent back to
		// the activity as onNewIntent.
		search.setQuery("海贼王", true);
		controller.newIntent(shadowOf(activity).getNextStartedActivity());
		assertEquals(List.of("海贼王01.mp4", "海贼王02.mp4"), shown());
		assertEquals("2 founded", ShadowToast.getTextOfLatestToast());
		// The query is saved as a suggestion off the main thread, so this polls for up to 100 × 50
		// ms until it shows up.
		for (int i = 0; i < 100 && suggestions(searchable, "海") == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(1, suggestions(searchable, "海"));
		search.setQuery("星球", true);
		controller.newIntent(shadowOf(activity).getNextStartedActivity());
		// A query that matches nothing replaces the grid with the no_media view and its
		// search-specific text.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_media).getVisibility());
		assertEquals(activity.getString(R.string.str_no_search_media), text(activity.findViewById(R.id.no_media), R.id.no_media_text));
		// closing the search shows all videos again
		search.setQuery("", false);
		search.setIconified(true);
		assertEquals(3, shown().size());

		// The clear row is on the basic settings page. Confirming it clears the suggestions that
		// the search above saved.
		basicSettings().findViewById(R.id.clear_searchrecord_linearlayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		idle();
		assertEquals(0, suggestions(searchable, "海"));
	}

	@Test
	public void infoDialogAndDelete() throws Exception {
		launch("Movies/a.mkv");
		// 3 670 016 bytes is 3.5 × 1 048 576, which the info dialog shows as 3.5M.
		File b = touch("Movies/b.mp4", 3670016);
		menuItem(R.id.refresh);
		scan();
		idle();
		// The listener is called directly. Position 1 is b.mp4, because the grid is in name order.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		View info = dialog.getWindow().getDecorView();
		assertEquals("b.mp4", text(info, R.id.mediainfo_title));
		// The location is the parent folder with a trailing slash.
		assertEquals(root.getPath() + "/Movies/", text(info, R.id.mediainfo_pos));
		assertEquals("3.5M", text(info, R.id.mediainfo_size));
		// The dialog's negative button is the one that deletes the file.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(b.exists());
		assertEquals(List.of("a.mkv"), shown());

		// a file that cannot be deleted (here a folder took its place) stays, with a toast
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		assertTrue(new File(root, "Movies/a.mkv").delete());
		touch("Movies/a.mkv/x", 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(activity.getString(R.string.str_delete_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("a.mkv"), shown());
	}

	private void drag(float fromY, float dp) {
		// Converts the distance from dp to pixels with the screen density. A negative dp moves the
		// finger up.
		float toY = fromY + dp * activity.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		// Down, move and up events at the same x, 50 ms apart, form one vertical drag.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, toY, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void verticalDragHidesAndShowsTabBar() throws Exception {
		launch("Movies/a.mkv");
		View tabs = activity.findViewById(R.id.tabbar_filter);
		// An upward drag of 60 dp hides the tab bar, and a downward one of the same size shows it
		// again.
		drag(300, -60);
		assertEquals(View.GONE, tabs.getVisibility());
		drag(100, 60);
		assertEquals(View.VISIBLE, tabs.getVisibility());
	}

	private void assertFloatOpened(String path) {
		// The next recorded service start must be FloatVideoService with the file's path in its
		// extras.
		Intent show = shadowOf(app).getNextStartedService();
		assertEquals(FloatVideoService.class.getName(), show.getComponent().getClassName());
		assertEquals(path, show.getStringExtra("path"));
	}

	@Test
	public void tapPlaysFullScreenInFloatWindowOrOnSecondScreen() throws Exception {
		// Overlay permission is granted, so the float window route is open to the player.
		ShadowSettings.setCanDrawOverlays(true);
		launch("Movies/a.mkv");
		String path = new File(root, "Movies/a.mkv").getPath();
		tap("a.mkv");
		// With default settings, a tap starts VideoPlayerActivity for a result with boot-mode
		// internal.
		Intent play = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(path, play.getStringExtra("path"));
		assertEquals("internal", play.getStringExtra("boot-mode"));

		// With full screen turned off, the same tap opens the float window instead.
		AppConfig.getInstance(app).setBoolean("default_open_fullscreen", false);
		tap("a.mkv");
		assertFloatOpened(path);
		AppConfig.getInstance(app).setBoolean("default_open_fullscreen", true);
		// With full screen back on but setAppMode(0, true) applied, the tap still goes to the
		// float window.
		AppConfig.getInstance(app).setAppMode(0, true);
		tap("a.mkv");
		assertFloatOpened(path);

		// An external display flagged as a presentation display is added. The idle lets the
		// monitor see it before the next tap.
		int id = ShadowDisplayManager.addDisplay("w1280dp-h720dp", Display.TYPE_EXTERNAL);
		shadowOf(app.getSystemService(DisplayManager.class).getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
		idle();
		tap("a.mkv");
		assertTrue(PresentationScreenMonitor.getInstance(app).getPresentation().isShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.contents).findViewWithTag("remoteControlBar").getVisibility());
		// On the second screen no player activity is started. The phone shows the remote control
		// bar instead.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		activity.onBackPressed();
	}

	private boolean previewShown() {
		idle();
		ViewGroup cell = grid.getChildAt(0).findViewById(R.id.grid_item_thumb_container);
		// An animated preview counts as shown when the last child of the first cell's thumbnail
		// container is a TextureView.
		return cell.getChildAt(cell.getChildCount() - 1) instanceof TextureView;
	}

	@Test
	public void animatedThumbnailsSwitchedFromSettings() throws Exception {
		launch("Movies/a.mkv");
		assertTrue(previewShown());
		// The switch is pressed twice: the first press turns animated thumbnails off and the
		// second turns them back on.
		boolean[] expected = {false, true};
		for (boolean on : expected) {
			SettingActivity settings = basicSettings();
			settings.findViewById(R.id.top_swicthbutton).performClick();
			idle();
			// The fallback is the opposite of the expected value, so a missing key fails the
			// check.
			assertEquals(on, AppConfig.getInstance(app).getBoolean("athumb_enable", !on));
			settings.finish();
			// Restarting the list makes it apply the changed setting to the first cell.
			controller.start().resume();
			assertEquals(on, previewShown());
		}
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void localListInsideNetworkMainScreen() throws Exception {
		touch("Movies/a.mkv", 1000);
		touch("Movies/b.mp4", 2000);
		// The local list runs inside NetworkVideoMainActivity. The activity and grid fields are
		// reassigned so the helpers act on it, while controller stays null.
		activity = Robolectric.buildActivity(NetworkVideoMainActivity.class).setup().get();
		idle();
		// The main screen starts the same scan request, and scan() runs it on the test folder.
		scan();
		idle();
		click(R.id.bttn_local_video);
		grid = activity.findViewById(R.id.gridView);
		assertEquals(List.of("a.mkv", "b.mp4"), shown());
		menuItem(R.id.sort_by_alpha);
		assertEquals(List.of("b.mp4", "a.mkv"), shown());
		// After reversing, row 0 is b.mp4, and the player intent carries its full path.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent play = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(new File(root, "Movies/b.mp4").getPath(), play.getStringExtra("path"));
	}
}
