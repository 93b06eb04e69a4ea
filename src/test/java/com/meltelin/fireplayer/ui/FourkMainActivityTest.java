/*
 * Launches FourkMainActivity under different locale qualifiers against a CatalogueServer that
 * serves as the proxy. Outside zh-CN the launch hands off to the local list in mode 0; in zh-CN it
 * sets mode 1, shows the guide pager on first run and the countdown splash after that. The helpers
 * drag the pager with synthetic touches and poll for the next started screen while advancing the
 * main looper's clock. Teardown waits about two seconds before stopping the server, so the preload
 * started by the splash finishes against it.
 */
package com.meltelin.fireplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.NetworkVideoMainActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import catalogue.CatalogueServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Launch routing, the first-run guide and the welcome splash. */
@RunWith(RobolectricTestRunner.class)
public class FourkMainActivityTest {
    private CatalogueServer server;

    @Before
    public void startServer() throws Exception {
        server = CatalogueServer.start(0);
        server.useAsProxy();
    }

    @After
    public void stopServer() throws InterruptedException {
        // let the splash thread's preload land in this test
        for (int i = 0; i < 20; i++) {
            // Each round advances the looper by 100 ms and waits 100 ms of real time, about 2 s in
            // all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        server.stop();
    }

    /** Idles the main looper until the app starts its next screen, for up to ten seconds. */
    private static Intent nextScreen(FourkMainActivity activity) throws InterruptedException {
        // 100 rounds of 100 ms give up to 10 s of both looper and wall time; null means no screen
        // was started in that time.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Ten moves 10 ms apart at a fixed y of 100, then UP at 120 ms, so the pager sees a quick
        // swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, 100, 0));
        // the pager settles as the screen draws it
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // computeScroll advances the pager's scroller, which would otherwise stop mid-page.
            view.computeScroll();
        }
    }

    @Test
    public void outsideChinaOpensTheLocalList() {
        // The default qualifiers are not zh-CN, so the launch goes straight to the local list.
        FourkMainActivity activity = Robolectric.buildActivity(FourkMainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocalVideoListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("statfrom", 0));
        assertTrue(activity.isFinishing());
        assertEquals(0, FourKApplication.getApplicationMode());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void guideFollowsThePagesAndOpensTheOnlineScreenOnce() throws Exception {
        FourkMainActivity activity = Robolectric.buildActivity(FourkMainActivity.class).setup().get();
        assertEquals(1, FourKApplication.getApplicationMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guide_pages).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.welcome_pages).getVisibility());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        int width = pager.getWidth();
        // A swipe from 80% to 10% of the width, leftward, moves to the next page.
        drag(pager, width * 0.8f, width * 0.1f);
        assertEquals(1, pager.getCurrentItem());
        ImageView second = (ImageView) activity.findViewById(R.id.indicator2);
        assertEquals(R.drawable.ic_marquee_pressed, shadowOf(second.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_marquee,
                shadowOf(activity.findViewById(R.id.indicator1).getBackground()).getCreatedFromResId());
        drag(pager, width * 0.8f, width * 0.1f);
        assertEquals(2, pager.getCurrentItem());
        // Reaching the last page starts nothing on its own.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // scrolling on past the last page leaves the guide, once
        drag(pager, width * 0.8f, width * 0.1f);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NetworkVideoMainActivity.class.getName(), next.getComponent().getClassName());
        // A second started screen would mean the guide had opened the online screen more than
        // once.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the next launch shows the splash instead of the guide
        FourkMainActivity again = Robolectric.buildActivity(FourkMainActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.guide_pages).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.welcome_pages).getVisibility());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void splashCountsDownToTheOnlineScreenWithTheServerPictureOnceCached() throws Exception {
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        config.setBoolean("user_guide", false);
        // A 2 s duration means the countdown shows "2" first and "0" by the time it leaves.
        config.setHomePicDur(2);
        String picture = "http://203.0.113.10/img/splash-test.png";
        config.setHomePicUrl(picture);
        // Removing the picture ensures the first launch finds nothing cached.
        ImageLoader.getInstance().getDiskCache().remove(picture);

        // not yet cached: the bundled picture shows while the server's is fetched for later
        FourkMainActivity activity = Robolectric.buildActivity(FourkMainActivity.class).setup().get();
        ImageView welcome = (ImageView) activity.findViewById(R.id.welcome);
        assertEquals(R.drawable.splash_screen, shadowOf(welcome.getBackground()).getCreatedFromResId());
        TextView countdown = (TextView) activity.findViewById(R.id.countdown);
        assertEquals("2", countdown.getText().toString());
        Intent next = nextScreen(activity);
        assertEquals(NetworkVideoMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0", countdown.getText().toString());
        // Downloading continues after the handoff, so the cache is polled for up to 5 s.
        for (int i = 0; i < 50 && ImageLoader.getInstance().getDiskCache().get(picture) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(ImageLoader.getInstance().getDiskCache().get(picture));

        // cached: the server's picture is shown
        config.setHomePicDur(1);
        config.setHomePicUrl(picture);
        activity = Robolectric.buildActivity(FourkMainActivity.class).setup().get();
        welcome = (ImageView) activity.findViewById(R.id.welcome);
        // Once the picture is cached, no bundled background is set; the picture is shown as the
        // image drawable instead.
        assertNull(welcome.getBackground());
        nextScreen(activity);
        assertNotNull(welcome.getDrawable());
    }
}
