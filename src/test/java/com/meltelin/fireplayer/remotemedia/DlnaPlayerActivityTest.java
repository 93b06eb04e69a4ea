/*
 * Runs DlnaPlayerActivity against a local UPnP renderer found over SSDP on the loopback address,
 * and checks that play, pause, seek, volume and back reach the renderer and that the final
 * position comes back as the activity result. Every step is checked by polling, because the
 * renderer answers on its own threads.
 */
package com.meltelin.fireplayer.remotemedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.dlna.DLNAManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renderer.StandInRenderer;

@RunWith(RobolectricTestRunner.class)
public class DlnaPlayerActivityTest {

	/** The DLNA player on the renderer side, started with the extras MovieControlPanel's DLNA button sends for a film (DetailPagesTest covers the button). */
	@Test
	public void playsOnTheRendererAndReturnsThePosition() throws Exception {
		StandInRenderer tv = new StandInRenderer("客厅电视", 600000);
		tv.start();
		// Both properties are set before the activity is built so DLNAManager finds the local
		// renderer instead of searching the network.
		System.setProperty(DLNAManager.HOST_PROPERTY, "127.0.0.1");
		System.setProperty(DLNAManager.SSDP_PROPERTY, "127.0.0.1:" + tv.getSsdpPort());
		try {
			String url = "http://203.0.113.10/stream/1.m3u8";
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), DlnaPlayerActivity.class)
					.putExtra("url", url).putExtra("position", 60000).putExtra("title", "影片")
					.putExtra("index", 0).putExtra("catagory", 1);
			DlnaPlayerActivity a = Robolectric.buildActivity(DlnaPlayerActivity.class, intent).setup().get();
			TextView hint = a.findViewById(R.id.dlna_loading_hint);
			View playPause = a.findViewById(R.id.dlna_playpause_bttn);
			await(() -> "PLAYING".equals(tv.getState()) && hint.getText().toString().equals("已经连接到设备: 客厅电视")
					&& shadowOf(playPause.getBackground()).getCreatedFromResId() == R.drawable.bttn_vplayer_pause);
			assertEquals(url, tv.getUri());
			// the first position report moves the renderer to the start position
			await(() -> tv.getPosition() >= 60000);

			playPause.performClick();
			await(() -> "PAUSED_PLAYBACK".equals(tv.getState()));
			// The assertions expect progress 500 to seek to 300000 ms, half of the 600000 ms the
			// renderer was built with, shown as 05:00.
			a.onProgressChanged((SeekBar) a.findViewById(R.id.dlna_seekbar), 500, true);
			await(() -> tv.getPosition() == 300000);
			await(() -> ((TextView) a.findViewById(R.id.dlna_cur_time)).getText().toString().equals("05:00"));
			a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
			await(() -> tv.getVolume() == 31);

			a.findViewById(R.id.back_bttn).performClick();
			await(() -> "STOPPED".equals(tv.getState()));
			assertTrue(a.isFinishing());
			// The activity must finish with result code 1111 and return the last seek position in
			// the pos extra.
			assertEquals(1111, shadowOf(a).getResultCode());
			assertEquals(300000, shadowOf(a).getResultIntent().getIntExtra("pos", -1));
		} finally {
			// The renderer is stopped even when an assertion fails, so its sockets do not outlive
			// the test.
			tv.stop();
		}
	}

	/** Runs the main looper (its clock 100 ms a turn, so the 1 s poll goes on) until the condition holds. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Each turn sleeps 20 ms of real time so the renderer threads can answer, and moves the
		// looper clock 100 ms, so the 1 s poll runs once every ten turns. The 10 s limit is real
		// time.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return;
		}
		throw new AssertionError("timed out");
	}
}
