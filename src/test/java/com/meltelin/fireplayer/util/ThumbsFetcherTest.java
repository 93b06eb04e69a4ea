package com.meltelin.fireplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.provider.LocalMediaInfo;
import com.meltelin.fireplayer.ui.VideoThumbsTextureViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

/** J24/J31: a grid cell gets its name, duration and thumbnail, and an animated preview while enabled. */
@RunWith(RobolectricTestRunner.class)
public class ThumbsFetcherTest {

    @Test
    public void bindsCellLoadsThumbnailAndShowsPreview() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        File video = new File(activity.getCacheDir(), "clip.mp4");
        new FileOutputStream(video).close();
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "180");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 5000000, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        final LocalMediaInfo info = new LocalMediaInfo();
        info.mPath = video.getPath();
        info.mName = "clip.mp4";
        info.mDuration = 65000;

        ThumbsFetcher fetcher = new ThumbsFetcher(activity);
        fetcher.setAdapter(new ThumbsWorker.ThumbsWorkAdapter() {
            public Object getItem(int num) {
                return info;
            }

            public int getSize() {
                return 1;
            }
        });
        fetcher.setLoadingImage(R.drawable.empty_thumb);
        fetcher.setImageCache(ThumbsCache.findOrCreateCache(activity, Utils.getCacheParameter(activity, 5)));
        VideoThumbsTextureViewManager manager = VideoThumbsTextureViewManager.getInstance(activity);
        manager.resumeAllTextureView();
        fetcher.setVideoThumbsTextureViewManager(manager);

        LinearLayout cell = new LinearLayout(activity);
        FrameLayout container = add(cell, new FrameLayout(activity), R.id.grid_item_thumb_container);
        ImageView image = add(container, new ImageView(activity), R.id.grid_item_image);
        TextView title = add(cell, new TextView(activity), R.id.grid_item_title);
        TextView time = add(cell, new TextView(activity), R.id.grid_item_timeinfo);

        fetcher.loadThumbs(0, cell, 0);
        assertEquals("clip.mp4", title.getText().toString());
        assertEquals("01:05", time.getText().toString());
        Bitmap loading = ((BitmapDrawable) image.getDrawable()).getBitmap();
        for (int i = 0; i < 100 && ((BitmapDrawable) image.getDrawable()).getBitmap() == loading; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap thumb = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertNotSame(loading, thumb);
        assertEquals(256, thumb.getWidth());
        assertEquals(144, thumb.getHeight());

        // Rebinding takes the thumbnail from memory; the cell shows a preview while enabled.
        fetcher.setAthumbEnable(true);
        fetcher.loadThumbs(0, cell, 0);
        assertSame(thumb, ((BitmapDrawable) image.getDrawable()).getBitmap());
        assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof TextureView);
        manager.suspendAllTextureView();
        assertEquals(1, container.getChildCount());
    }

    private static <T extends View> T add(ViewGroup parent, T child, int id) {
        child.setId(id);
        parent.addView(child);
        return child;
    }
}
