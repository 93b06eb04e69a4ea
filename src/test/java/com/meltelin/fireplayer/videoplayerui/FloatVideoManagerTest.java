/*
 * Tests FloatVideoManager's floating video window, covering playback, dragging, full screen,
 * closing, and losing and regaining the texture. Each test clears the manager singleton, makes
 * shadow players report a 100000 ms duration and records them, grants the overlay permission and
 * creates an empty video file. openFloatView only asks for FloatVideoService to be started, so the
 * test builds that service by hand from the recorded intent. It then hands the window's
 * VideoTexture a SurfaceTexture and idles the main looper so the player is prepared and started.
 */
package com.meltelin.fireplayer.videoplayerui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.ViewGroup;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.floatwindow.FloatWindowService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatVideoManagerTest {

	@Test
	public void floatWindowPlaysGoesFullScreenAndBackMovesAndCloses() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// With the overlay permission granted, openFloatView is expected to return true.
		ShadowSettings.setCanDrawOverlays(true);
		File video = new File(app.getFilesDir(), "f.mp4");
		video.createNewFile();
		// The listener appends to these lists, so their toString shows every callback in order.
		List<Boolean> fullScreen = new ArrayList<Boolean>();
		List<String> events = new ArrayList<String>();
		// FloatVideoManager keeps the first application it is given: this test gets a fresh one
		Field instance = FloatVideoManager.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		FloatVideoManager manager = FloatVideoManager.getInstance(app);
		manager.setListener(new FloatVideoManager.OnFullscreenListener() {
			public void onFullScreen(boolean fs) { fullScreen.add(fs); }
			public void onVideoOpen() { events.add("open"); }
			public void onVideoClose() { events.add("close"); }
		});

		assertTrue(manager.openFloatView(video.getPath()));
		// Robolectric records started services without running them, so the test creates the
		// service and delivers the start command itself.
		Intent show = shadowOf(app).getNextStartedService();
		Robolectric.buildService(FloatVideoService.class, show).create().startCommand(0, 1);
		// The first window opened is expected to have id 0.
		FloatWindowService.Window window = manager.getWindow(0);
		VideoTexture texture = window.findViewById(R.id.video_surface_texture);
		// Making the texture available is what creates the first player; the idle then runs
		// prepare and start.
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		assertEquals("[open]", events.toString());

		// a drag moves the window
		FloatWindowService.FloatLayoutParams lp = window.getLayoutParams();
		// The x position is read before the drag so the move can be measured against it.
		int x = lp.x;
		ViewGroup container = window.findViewById(R.id.video_container);
		long t = SystemClock.uptimeMillis();
		// The pointer goes down at x 10 and moves to 60 and then 110 while y stays at 10, which is
		// a 100 px move to the right, so x grows by exactly 100.
		container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		container.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 10, 0));
		container.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 110, 10, 0));
		container.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 110, 10, 0));
		assertEquals(x + 100, window.getLayoutParams().x);

		// The width is saved before full screen so the test can check it is restored afterwards.
		int width = lp.width;
		window.findViewById(R.id.mc_fullscreen).performClick();
		// Full screen sets the width to MATCH_PARENT, the second click restores the saved width,
		// and the listener hears true and then false.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.getLayoutParams().width);
		window.findViewById(R.id.mc_fullscreen).performClick();
		assertEquals(width, window.getLayoutParams().width);
		assertEquals("[true, false]", fullScreen.toString());

		// Closing removes window 0, releases the player to END and reports close to the listener.
		manager.closeAllWindows();
		assertNull(manager.getWindow(0));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertEquals("[open, close]", events.toString());
		// After closing, a new float view can be opened again.
		assertTrue(manager.openFloatView(video.getPath()));
	}

	@Test
	public void textureGoneReleasesPlayerAndTextureBackPlaysAgain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowSettings.setCanDrawOverlays(true);
		File video = new File(app.getFilesDir(), "f.mp4");
		video.createNewFile();
		Field instance = FloatVideoManager.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		FloatVideoManager manager = FloatVideoManager.getInstance(app);
		assertTrue(manager.openFloatView(video.getPath()));
		Robolectric.buildService(FloatVideoService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		TextureView.SurfaceTextureListener texture = ((VideoTexture) manager.getWindow(0)
				.findViewById(R.id.video_surface_texture)).getSurfaceTextureListener();
		SurfaceTexture first = new SurfaceTexture(0);
		texture.onSurfaceTextureAvailable(first, 320, 180);
		shadowOf(Looper.getMainLooper()).idle();
		// Losing the texture releases the first player straight away, with no idle needed.
		texture.onSurfaceTextureDestroyed(first);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		// A new texture makes a second player, players.get(1), which is STARTED after the idle.
		texture.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
		// Closes the window and its player so they do not outlive the test.
		manager.closeAllWindows();
	}
}
