/*
 * Drives VideoPlayerActivity under Robolectric to check local playback with its control panel, the
 * subtitle delay, failover between channel URLs, bookmarks, stepping through a folder, decoder
 * switching, handing over to a presentation display, and view-intent streams. setUp resets the
 * screen monitor singleton and makes every shadow player report a 100000 ms duration. It records
 * each created player in mPlayers and inserts four media rows for the provider. Each test builds
 * the activity through start, which fires the surface callbacks and drains the main looper so
 * playback has begun before any assertion. player() then reads the newest player, because the
 * activity creates a fresh one each time it changes source.
 */
package com.meltelin.fireplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.SurfaceHolder;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.provider.LocalMediaProviderContract;
import com.meltelin.fireplayer.videoplayerui.VideoSurface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
	/**
	 * Filled by the create listener in creation order, so the last entry is the player in use and
	 * the size counts how many times playback was opened.
	 */
	private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();
	private Context mContext;
	private File mDir;

	@Before
	public void setUp() throws Exception {
		// PresentationScreenMonitor keeps the first application it is given: each test gets a fresh one
		Field monitor = PresentationScreenMonitor.class.getDeclaredField("sInstance");
		monitor.setAccessible(true);
		monitor.set(null, null);
		mContext = RuntimeEnvironment.getApplication();
		// Every data source reports a 100000 ms duration and no preparation delay, which is why
		// the seek bar maximum is 100000 below.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
		// The files are real, empty files under the app's files directory, so path() gives the
		// same full path that is stored in the provider rows.
		mDir = new File(mContext.getFilesDir(), "movies");
		mDir.mkdirs();
		// rows in no particular order; d.mp4 is no longer an active video
		for (String name : new String[] { "c.mp4", "a.mp4", "d.mp4", "b.mp4" }) {
			new File(mDir, name).createNewFile();
			ContentValues values = new ContentValues();
			// Each row holds the full path, its folder and the file name; the navigation test
			// expects b.mp4's neighbours to come from rows that share this folder.
			values.put("path", path(name));
			values.put("dir", mDir.getPath());
			values.put("name", name);
			// Only d.mp4 gets 0, so the navigation test never expects to land on it.
			values.put("activevideo", name.equals("d.mp4") ? 0 : 1);
			mContext.getContentResolver().insert(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, values);
		}
	}

	private ActivityController<VideoPlayerActivity> start(Intent intent) {
		// setup() takes the activity through create, start, resume and visible, but the fake
		// surface holder never creates a surface on its own, so the callbacks are fired next.
		ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
		VideoSurface surface = c.get().findViewById(R.id.video_surface_view);
		// The callback list is copied first, so a callback that changes the holder's callbacks
		// during surfaceCreated cannot break the iteration.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
			cb.surfaceCreated(surface.getHolder());
		}
		// Runs the posted work such as prepare and start, so the player is already STARTED when
		// start returns.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private ShadowMediaPlayer player() {
		// Throws IndexOutOfBoundsException if no player has been created yet.
		return shadowOf(mPlayers.get(mPlayers.size() - 1));
	}

	private String path(String name) {
		return new File(mDir, name).getPath();
	}

	@Test
	public void localFilePlaysAndPanelPausesAndSeeks() {
		VideoPlayerActivity activity = start(new Intent(mContext, VideoPlayerActivity.class)
				.putExtra("path", path("b.mp4")).putExtra("title", "B")).get();
		assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
		// The title extra, not the file name, is what the panel shows.
		assertEquals("B", ((TextView) activity.findViewById(R.id.mc_title)).getText().toString());

		activity.findViewById(R.id.mc_play_pause).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
		SeekBar bar = activity.findViewById(R.id.mc_seekbar);
		// The maximum equals the 100000 ms duration reported by the media info provider.
		assertEquals(100000, bar.getMax());
		bar.setProgress(30000);
		// setProgress alone does not seek, so the test calls the stop-tracking callback as a
		// finished drag would, then idles so the 30000 ms seek reaches the player.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, player().getCurrentPositionRaw());
		// A second click on the same button resumes playback.
		activity.findViewById(R.id.mc_play_pause).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
	}

	@Test
	public void subtitleBesideVideoIsOfferedAndDelayReachesPlayer() throws Exception {
		// The subtitle shares a.mp4's base name in the same folder, which is how the test expects
		// it to be found.
		new File(mDir, "a.srt").createNewFile();
		VideoPlayerActivity activity = start(new Intent(mContext, VideoPlayerActivity.class).putExtra("path", path("a.mp4"))).get();
		activity.findViewById(R.id.mc_setting).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup rows = dialog.findViewById(R.id.setting_rows);
		// Rows are read by position: row 1 is expected to hold the subtitle track, and reordering
		// the dialog's rows breaks these indexes.
		TextView track = rows.getChildAt(1).findViewById(R.id.setting_row_value);
		assertEquals("und", track.getText().toString());
		// Clearing the log leaves only the messages caused by the next click to scan.
		ShadowLog.clear();
		// One press of plus on row 5 is expected to log setSubDelay 500, which is a single 500
		// step from zero.
		rows.getChildAt(5).findViewById(R.id.setting_row_plus).performClick();
		boolean reached = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidMediaPlayer")) {
			// The or-assignment keeps the flag true once any matching log line has been seen.
			reached |= item.msg.startsWith("setSubDelay 500");
		}
		assertTrue(reached);
	}

	@Test
	public void channelModeMovesToNextUrlOnError() {
		String[] urls = { "http://127.0.0.1/live/1.m3u8", "http://127.0.0.1/live/2.m3u8" };
		VideoPlayerActivity activity = start(new Intent(mContext, VideoPlayerActivity.class)
				.putExtra("path", urls).putExtra("channelMode", true)).get();
		assertEquals(1, mPlayers.size());
		// An error on the first URL should make the activity open a second player on urls[1],
		// which only happens once the looper is idled.
		player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, mPlayers.size());
		assertEquals(DataSource.toDataSource(urls[1]), player().getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
		// With no URL left after the second one, the error finishes the activity straight away,
		// with no idle needed.
		player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingSavesBookmarkAndNextStartResumesThere() {
		Intent intent = new Intent(mContext, VideoPlayerActivity.class).putExtra("path", path("a.mp4"));
		ActivityController<VideoPlayerActivity> controller = start(intent);
		// Advancing the clock by 12 s moves the started shadow player's position along with it, so
		// it is at least 12000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		controller.pause();
		// The position is read after the pause, so it no longer moves and must match exactly on
		// the next start.
		int left = player().getCurrentPositionRaw();
		assertTrue(left >= 12000);
		controller.stop().destroy();
		// The same intent, and so the same path, is expected to resume at the position saved when
		// the first activity left.
		start(intent);
		assertEquals(left, player().getCurrentPositionRaw());
	}

	@Test
	public void nextAndPreviousWalkActiveVideosOfFolderByName() {
		// The active rows of the folder sorted by name are a, b and c, with d left out. Next from
		// b gives c, next from c wraps to a, and previous from a wraps back to c.
		VideoPlayerActivity activity = start(new Intent(mContext, VideoPlayerActivity.class).putExtra("path", path("b.mp4"))).get();
		TextView title = activity.findViewById(R.id.mc_title);
		activity.findViewById(R.id.next_bttn).performClick();
		assertEquals("c.mp4", title.getText().toString());
		activity.findViewById(R.id.next_bttn).performClick();
		assertEquals("a.mp4", title.getText().toString());
		activity.findViewById(R.id.mc_prev).performClick();
		assertEquals("c.mp4", title.getText().toString());
		// The title changes on click, but the new player is only prepared and started once the
		// looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DataSource.toDataSource(path("c.mp4")), player().getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
	}

	@Test
	public void screenshotOnSystemDecoderOffersDecoderSwitch() {
		VideoPlayerActivity activity = start(new Intent(mContext, VideoPlayerActivity.class).putExtra("path", path("a.mp4"))).get();
		// On the default decoder, the screenshot button opens a dialog offering the software
		// decoder.
		activity.findViewById(R.id.mc_screenshot).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Confirming finishes this activity and starts a new VideoPlayerActivity through an intent
		// that the test captures.
		dialog.findViewById(R.id.software_decoder_id_ok).performClick();
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), restart.getComponent().getClassName());
		// the restart plays on the software decoder, whose screenshot offers no switch
		start(restart).get().findViewById(R.id.mc_screenshot).performClick();
		// No new dialog appeared, so the latest one is still the first dialog.
		assertEquals(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void softwareDecoderSettingPlaysWithSubtitleAndKeepsScreenshot() throws Exception {
		// AppConfig keeps the first application: this case gets its own, with the software decoder chosen
		Field config = AppConfig.class.getDeclaredField("sInstance");
		config.setAccessible(true);
		config.set(null, null);
		// Set before the activity starts, so the choice is in place when the player is created.
		AppConfig.getInstance(mContext).setBoolean("use_software_decoder", true);
		try {
			new File(mDir, "a.srt").createNewFile();
			VideoPlayerActivity activity = start(new Intent(mContext, VideoPlayerActivity.class).putExtra("path", path("a.mp4"))).get();
			assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
			// the screenshot is the software decoder's own: no offer to switch decoders
			activity.findViewById(R.id.mc_screenshot).performClick();
			// Robolectric starts each test with no dialogs, so null here means the click opened
			// none.
			assertEquals(null, ShadowDialog.getLatestDialog());
		} finally {
			// Clears the singleton again so no later test reuses the instance that holds the
			// software decoder choice.
			config.set(null, null);
		}
	}

	@Test
	public void presentationDisplayTakesOverWithResultForTheList() {
		VideoPlayerActivity activity = start(new Intent(mContext, VideoPlayerActivity.class).putExtra("path", path("a.mp4"))).get();
		// Adds an external display and marks it as a presentation display; changeDisplay then
		// sends the change notification that the activity reacts to once the looper is idled.
		int id = ShadowDisplayManager.addDisplay("w1280dp-h720dp", Display.TYPE_EXTERNAL);
		shadowOf(((DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
		ShadowDisplayManager.changeDisplay(id, "w1280dp-h720dp");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// The result tells the caller to switch to the presentation and carries the path being
		// played.
		Intent result = shadowOf(activity).getResultIntent();
		assertTrue(result.getBooleanExtra("switchToPresentation", false));
		assertEquals(path("a.mp4"), result.getStringExtra("path"));
	}

	@Test
	public void viewIntentStreamStartsAtHistoryPositionAndSavesItOnLeaving() {
		// as WebviewActivity starts it for a page's HTML5 video
		Intent intent = new Intent(Intent.ACTION_VIEW).setClassName(mContext, VideoPlayerActivity.class.getName())
				.setDataAndType(Uri.parse("http://127.0.0.1/h5/v.mp4"), "video/* ")
				.putExtra("title", "H5").putExtra("video_id", "v1").putExtra("position", 5000);
		ActivityController<VideoPlayerActivity> controller = start(intent);
		// The URI in the intent's data becomes the player's data source.
		assertEquals(DataSource.toDataSource("http://127.0.0.1/h5/v.mp4"), player().getDataSource());
		// Playback starts at the position extra, 5000 ms.
		assertEquals(5000, player().getCurrentPositionRaw());
		controller.pause().stop().destroy();
		// Leaving records the play time by starting a service with the insertplayinfo action.
		// Because the clock never moved, playtime still equals the starting 5000.
		Intent saved = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("insertplayinfo", saved.getAction());
		assertEquals("v1", saved.getStringExtra("vid"));
		assertEquals(5000, saved.getIntExtra("playtime", 0));
	}
}
