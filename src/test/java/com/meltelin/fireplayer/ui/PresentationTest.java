/*
 * Plays a network video on a second display through PresentationActivity, and checks when
 * PresentationScreenMonitor reports no presentation display. The first test preloads the home page
 * data for the parse parameters, takes the activity's UriParseEngine by reflection, waits for its
 * play URL and passes it to playFinalUri by hand. It then makes the presentation's video texture
 * available and inspects the MediaPlayer recorded by ShadowMediaPlayer's create listener. The
 * phone's remote control panel and the back key are checked against that player and the
 * presentation. Before each test the monitor's singleton is cleared so it binds to the current
 * application.
 */
package com.meltelin.fireplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Display;
import android.view.View;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.UriParseEngine;
import com.meltelin.fireplayer.remotemedia.data.HomePageDataLoader;
import com.meltelin.fireplayer.remotemedia.returnitem.IntentVideoInfo;
import com.meltelin.fireplayer.videoplayerui.VideoTexture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import catalogue.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class PresentationTest {

	private static Display addPresentationDisplay(Application app) {
		// The qualifier string gives a 1280 × 720 dp external display. Only with FLAG_PRESENTATION
		// set does it count as a presentation display.
		int id = ShadowDisplayManager.addDisplay("w1280dp-h720dp", Display.TYPE_EXTERNAL);
		Display display = ((DisplayManager) app.getSystemService(Application.DISPLAY_SERVICE)).getDisplay(id);
		shadowOf(display).setFlags(Display.FLAG_PRESENTATION);
		return display;
	}

	/** Runs the main Looper until cond holds, for at most 10 s. */
	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// The deadline is 10 000 ms. fail throws AssertionError, which ends the loop.
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// The sleep gives background threads time, and the idle runs whatever they posted to
			// the main thread.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** PresentationScreenMonitor keeps the first application it is given: each test gets a fresh one. */
	@Before
	public void resetMonitor() throws Exception {
		Field monitor = PresentationScreenMonitor.class.getDeclaredField("sInstance");
		monitor.setAccessible(true);
		monitor.set(null, null);
	}

	@Test
	public void networkVideoPlaysOnSecondDisplayWithPhonePanel() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CatalogueServer server = CatalogueServer.start(0);
		try {
			server.useAsProxy();
			List<MediaPlayer> players = new ArrayList<MediaPlayer>();
			// Every data source gets a 100 000 ms duration and zero preparation delay, so a
			// prepare completes at once.
			ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
			// Each player the app creates is recorded in order, so players.get(0) is the first
			// one.
			ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
			addPresentationDisplay(app);
			// the splash preload brings the parse settings
			HomePageDataLoader loader = HomePageDataLoader.getHomepageDataInstance(app);
			// preLoadData runs on its own thread, and join waits for it. The parse parameter is
			// then polled with the main Looper running until it is set.
			Thread splash = new Thread(loader::preLoadData);
			splash.start();
			splash.join();
			waitFor(() -> loader.getHttpParam() != null);

			IntentVideoInfo info = new IntentVideoInfo();
			// The extra carries a page link, a definition label and a timeout of 10 for the engine
			// to resolve.
			info.path_link1 = "http://203.0.113.10/page/201/qq/3";
			info.definition = "超清";
			info.timeout = 10;
			PresentationActivity activity = Robolectric.buildActivity(PresentationActivity.class,
					new Intent(app, PresentationActivity.class).putExtra("IntentVideoInfo", info)).setup().get();
			// The private engine field is read reflectively. The same Field object is reused later
			// for the second activity.
			Field field = PresentationActivity.class.getDeclaredField("mUriParseEngine");
			field.setAccessible(true);
			UriParseEngine engine = (UriParseEngine) field.get(activity);
			waitFor(() -> engine.getPlayURL() != null);
			// the crack page's script hands the link to playFinalUri (no JavaScript runs here)
			engine.playFinalUri(engine.getPlayURL());
			shadowOf(Looper.getMainLooper()).idle();

			RemotePresentation presentation = PresentationScreenMonitor.getInstance(app).getPresentation();
			assertTrue(presentation.isShowing());
			VideoTexture texture = presentation.findViewById(R.id.video_surface_texture);
			// The listener is called by hand with a 1280 × 720 SurfaceTexture, so the
			// presentation's player gets its surface and starts.
			texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
			shadowOf(Looper.getMainLooper()).idle();
			// The first player was given the resolved stream link and is playing.
			assertEquals(DataSource.toDataSource("http://203.0.113.10/stream/201/qq/3_3.mp4"), shadowOf(players.get(0)).getDataSource());
			assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

			// the phone shows the remote panel, whose pause button acts on the presentation's player
			View panel = activity.findViewById(R.id.content).findViewWithTag("remoteControlBar");
			assertEquals(View.VISIBLE, panel.getVisibility());
			panel.findViewById(R.id.rc_play_pause).performClick();
			assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(players.get(0)).getState());

			// Back closes the presentation and hides the phone's panel.
			activity.onBackPressed();
			assertFalse(presentation.isShowing());
			assertEquals(View.GONE, panel.getVisibility());

			// started with the plain url extra alone, it resolves and shows that link
			activity = Robolectric.buildActivity(PresentationActivity.class,
					new Intent(app, PresentationActivity.class).putExtra("url", info.path_link1)).setup().get();
			UriParseEngine plain = (UriParseEngine) field.get(activity);
			waitFor(() -> plain.getPlayURL() != null);
			plain.playFinalUri(plain.getPlayURL());
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(PresentationScreenMonitor.getInstance(app).getPresentation().isShowing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void noPresentationDisplayWhenDisabledOrAbsent() {
		Application app = RuntimeEnvironment.getApplication();
		// The switch is turned off before getInstance so that the monitor starts disabled. The
		// finally block turns it back on, because AppConfig is not cleared by this class.
		AppConfig.getInstance(app).setBoolean("presentation_enable", false);
		try {
			PresentationScreenMonitor monitor = PresentationScreenMonitor.getInstance(app);
			Display display = addPresentationDisplay(app);
			// While disabled, the monitor reports no display even though a presentation display
			// exists, and updatePresentation returns false.
			assertNull(monitor.getPresentationDisplay());
			assertFalse(new PresentationProcess(Robolectric.buildActivity(PresentationActivity.class).get())
					.updatePresentation("/sdcard/a.mp4", true));
			monitor.setPresentationEnable(true);
			// Once enabled, the monitor returns the added display. After that display is removed,
			// it reports none again.
			assertEquals(display.getDisplayId(), monitor.getPresentationDisplay().getDisplayId());
			ShadowDisplayManager.removeDisplay(display.getDisplayId());
			assertNull(monitor.getPresentationDisplay());
		} finally {
			AppConfig.getInstance(app).setBoolean("presentation_enable", true);
		}
	}
}
