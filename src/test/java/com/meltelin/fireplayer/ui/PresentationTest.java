package com.meltelin.fireplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.videoplayerui.VideoTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PresentationTest {

	private Display addPresentationDisplay(Application app) {
		int id = ShadowDisplayManager.addDisplay("w1280dp-h720dp", Display.TYPE_EXTERNAL);
		Display display = ((DisplayManager) app.getSystemService(Application.DISPLAY_SERVICE)).getDisplay(id);
		shadowOf(display).setFlags(Display.FLAG_PRESENTATION);
		return display;
	}

	@Test
	public void playsOnSecondDisplayWithPanel() {
		Application app = RuntimeEnvironment.getApplication();
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		addPresentationDisplay(app);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		PresentationProcess process = new PresentationProcess(activity);
		process.setRootView(root);
		assertTrue(process.updatePresentation("http://127.0.0.1/v.mp4", true));
		RemotePresentation p = PresentationScreenMonitor.getInstance(app).getPresentation();
		VideoTexture texture = p.findViewById(R.id.video_surface_texture);
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		assertNotNull(root.findViewWithTag("remoteControlBar"));
	}

	@Test
	public void noPresentationDisplayWhenDisabledOrAbsent() {
		Application app = RuntimeEnvironment.getApplication();
		PresentationScreenMonitor monitor = PresentationScreenMonitor.getInstance(app);
		assertNull(monitor.getPresentationDisplay());
		addPresentationDisplay(app);
		assertNotNull(monitor.getPresentationDisplay());
		monitor.setPresentationEnable(false);
		assertNull(monitor.getPresentationDisplay());
	}
}
