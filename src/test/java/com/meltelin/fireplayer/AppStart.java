/*
 * Launches the main activity under Robolectric one or more times and follows every activity the
 * app opens on its own, printing each screen's visible text and saving a bitmap of it. Every turn
 * of the follow loop advances both the real clock and the main looper's clock by one second, so
 * background threads and delayed posts both get to run. The same server serves every launch and is
 * stopped only after the last one.
 */
package com.meltelin.fireplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltelin.fireplayer.ui.FourkMainActivity;

import catalogue.CatalogueServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as the Android host would (the README's start command): the catalogue stand-in
 * serves the online API through the proxy setting, FourkMainActivity is launched with the device
 * configuration of the property {@code device} (zh-rCN when none is given), {@code runs} times
 * (2 when none is given), and each screen that the app opens by itself is printed as its visible
 * text and saved as target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        CatalogueServer server = CatalogueServer.start(0);
        server.useAsProxy();
        // The qualifiers apply to activities built after this call, so every launch below uses
        // them.
        RuntimeEnvironment.setQualifiers(System.getProperty("device", "zh-rCN"));
        // the first launch shows the one-time guide; a later launch runs the splash to the online screen
        int runs = Integer.parseInt(System.getProperty("runs", "2"));
        int screen = 0;
        for (int run = 1; run <= runs; run++) {
            System.out.println("== launch " + run);
            // setup() takes the activity through create, start, resume and visible before the
            // first capture.
            Activity activity = Robolectric.buildActivity(FourkMainActivity.class).setup().get();
            show(activity, ++screen);
            // follow the app by itself until it opens no new screen for 6 s (20 s at most)
            for (int second = 0, quiet = 0; second < 20 && quiet < 6; second++, quiet++) {
                // The real sleep gives network threads time to finish; idleFor then moves the
                // looper clock so timed posts fire.
                Thread.sleep(1000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // getNextStartedActivity removes the intent it returns, so each start is followed
                // once. Only the newest activity is watched, and earlier ones are not finished.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null) {
                    // The intent's explicit component names the class to build.
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    activity = Robolectric.buildActivity(type, next).setup().get();
                    // Runs posts queued during setup so the capture shows their effect.
                    shadowOf(Looper.getMainLooper()).idle();
                    show(activity, ++screen);
                    quiet = 0;
                }
            }
        }
        server.stop();
    }

    private static void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + screen + ": " + activity.getClass().getSimpleName());
        printText(root);
        // A fixed 480 by 800 pixel layout gives every saved image the same size whatever the
        // qualifiers are; the text is printed before this layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen-" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    /**
     * Walks the tree depth first and skips any view that is not shown, including its whole
     * subtree, so only visible, non-empty text is printed.
     */
    private static void printText(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
