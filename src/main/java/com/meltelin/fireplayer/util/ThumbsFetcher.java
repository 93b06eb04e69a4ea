/*
 * Binds one cell of the local video grid: the title and duration text come straight from the
 * adapter's LocalMediaInfo, the still image goes through the inherited loadThumb
 * cache-or-background path, and the live preview is handed to the texture-view manager. The worker
 * calls processThumbVideo on its pool thread to grab a frame and shrink it to 256x144. The adapter
 * and the texture-view manager must both be set before loadThumbs runs, because it dereferences
 * them on every call.
 */
package com.meltelin.fireplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.provider.LocalMediaInfo;
import com.meltelin.fireplayer.ui.VideoThumbsTextureViewManager;

/**
 * Fills the cells of the local video grid (layout localvideo_thumbs_grid_item): name, duration,
 * a frame of the video as thumbnail and, while animated thumbnails are on, a muted preview of
 * the video over it.
 */
public class ThumbsFetcher extends ThumbsWorker {
    private static final String TAG = "ThumbsFetcher";
    /**
     * Both sizes make a 16:9 box, and processThumbPic uses them too.
     */
    private static final int DEFAULT_MICRO_WIDTH = 256;
    private static final int DEFAULT_MICRO_HEIGHT = 144;

    private VideoThumbsTextureViewManager mTextureViewManager;
    private boolean mAthumbEnable;

    public ThumbsFetcher(Context context) {
        super(context);
    }

    public void setVideoThumbsTextureViewManager(VideoThumbsTextureViewManager manager) {
        mTextureViewManager = manager;
    }

    public void setAthumbEnable(boolean enable) {
        mAthumbEnable = enable;
    }

    public boolean getAthumbEnable() {
        return mAthumbEnable;
    }

    /** The adapter's item at position (a LocalMediaInfo for the local grid). */
    public Object getMediaInfo(int position) {
        return getAdapter().getItem(position);
    }

    /** Binds itemView, a localvideo_thumbs_grid_item, to the item at position (mode is always 0, video). */
    public void loadThumbs(int position, View itemView, int mode) {
        LocalMediaInfo info = (LocalMediaInfo) getMediaInfo(position);
        ((TextView) itemView.findViewById(R.id.grid_item_title)).setText(info.mName);
        ((TextView) itemView.findViewById(R.id.grid_item_timeinfo)).setText(
                info.mDuration > 0 ? Utils.stringForTime(info.mDuration) : "");
        loadThumb(info, (ImageView) itemView.findViewById(R.id.grid_item_image));
        ViewGroup container = (ViewGroup) itemView.findViewById(R.id.grid_item_thumb_container);
        // Each bind either shows or removes the preview. A recycled cell that showed one for an
        // earlier item is cleared when animation is off, or given the new path when it is on.
        if (mAthumbEnable) {
            mTextureViewManager.showPreview(container, info.mPath);
        } else {
            mTextureViewManager.removePreview(container);
        }
    }

    @Override
    public Bitmap processThumbVideo(Object data) {
        String path = ((LocalMediaInfo) data).mPath;
        // MINI_KIND asks the platform for a frame of about 512x384. It returns null when the file
        // cannot be read, and the worker then leaves the loading image in place.
        Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        if (frame == null) {
            Log.e(TAG, "get thumb video error! path=" + path);
            return null;
        }
        // OPTIONS_RECYCLE_INPUT recycles the full-size frame once it has been cropped and scaled,
        // so only the 256x144 bitmap survives and goes into the cache.
        return ThumbnailUtils.extractThumbnail(frame, DEFAULT_MICRO_WIDTH, DEFAULT_MICRO_HEIGHT,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    @Override
    protected Bitmap processThumbPic(Object data) {
        return Utils.decodeAndScaleImage(((LocalMediaInfo) data).mPath, DEFAULT_MICRO_WIDTH, DEFAULT_MICRO_HEIGHT);
    }
}
