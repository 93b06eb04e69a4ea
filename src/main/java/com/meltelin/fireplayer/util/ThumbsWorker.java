/*
 * Coordinates every thumbnail load. On the main thread, loadThumb stamps the view with the media
 * key, drops or reuses any task already pending for that view, serves a cache hit at once, or
 * queues a ThumbTask. On a pool thread, the task calls processThumbVideo, stores the result in the
 * shared cache, and posts back to the main looper. There the view is updated only if it still
 * carries the same key. setImageCache must be called before the first loadThumb, because the cache
 * is dereferenced unconditionally.
 */
package com.meltelin.fireplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.widget.ImageView;

import com.meltelin.fireplayer.provider.LocalMediaInfo;

import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads thumbnails into ImageViews off the main thread: from the memory cache at once, else by
 * processing the media (subclasses make the bitmap), showing the loading
 * image meanwhile. A recycled view only ever receives the thumbnail it last asked for.
 */
public abstract class ThumbsWorker {
    /** The list of media a worker draws thumbnails for. */
    public static abstract class ThumbsWorkAdapter {
        public abstract Object getItem(int num);

        public abstract int getSize();
    }

    /**
     * A single two-thread background pool is shared by every worker in the process, so at most two
     * frames are grabbed at once and further tasks wait in its queue.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2,
            new PriorityThreadFactory("thumbs", Process.THREAD_PRIORITY_BACKGROUND));

    protected Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one live task per view. Weak keys let views that are gone be collected without
     * an explicit removal. The map is touched only on the main thread.
     */
    private final WeakHashMap<ImageView, ThumbTask> mPendingTasks = new WeakHashMap<ImageView, ThumbTask>();
    private ThumbsWorkAdapter mAdapter;
    private ThumbsCache mThumbsCache;
    private Bitmap mLoadingBitmap;
    /**
     * Pool threads read this flag, so it is volatile to make a pause on the main thread visible to
     * them promptly.
     */
    private volatile boolean mExitTasksEarly = false;

    public ThumbsWorker(Context context) {
        mContext = context;
    }

    public void setAdapter(ThumbsWorkAdapter adapter) {
        mAdapter = adapter;
    }

    public ThumbsWorkAdapter getAdapter() {
        return mAdapter;
    }

    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
    }

    public void setImageCache(ThumbsCache cache) {
        mThumbsCache = cache;
    }

    /** While true, pending loads end without processing media (the screen is paused). */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
    }

    /** A video frame for data; public so that subclasses outside this package may override it. */
    public abstract Bitmap processThumbVideo(Object data);

    /** A scaled picture for data (ImageFetcher overrides it; this worker loads video frames only). */
    protected abstract Bitmap processThumbPic(Object data);

    /**
     * LocalMediaInfo is keyed by its path, which matches the keys ThumbsCache is described with.
     * Any other object uses its string form, so a null becomes the key "null".
     */
    private static String keyOf(Object data) {
        return (data instanceof LocalMediaInfo) ? ((LocalMediaInfo) data).mPath : String.valueOf(data);
    }

    /** Shows data's video thumbnail in imageView. */
    public void loadThumb(Object data, ImageView imageView) {
        String key = keyOf(data);
        // The tag records the newest request for this view, and the completion step compares
        // against it.
        imageView.setTag(key);
        ThumbTask pending = mPendingTasks.get(imageView);
        if (pending != null) {
            // The same media is already loading into this view, which happens when a cell is
            // rebound for the same item. Returning keeps that task instead of queuing a duplicate.
            if (pending.mKey.equals(key)) {
                return;
            }
            // The old task may still be queued or running. The flag makes a queued one skip
            // processing and stops a finished one from drawing over the new request.
            pending.mCancelled = true;
            mPendingTasks.remove(imageView);
        }
        Bitmap bitmap = mThumbsCache.getBitmapFromMemCache(key);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // Shows the placeholder until the task posts back. A cache miss therefore always flashes
        // the loading image, even for a view that already shows this media.
        imageView.setImageBitmap(mLoadingBitmap);
        ThumbTask task = new ThumbTask(data, key, imageView);
        mPendingTasks.put(imageView, task);
        sExecutor.execute(task);
    }

    private class ThumbTask implements Runnable {
        private final Object mData;
        private final String mKey;
        private final ImageView mImageView;
        private volatile boolean mCancelled;

        ThumbTask(Object data, String key, ImageView imageView) {
            mData = data;
            mKey = key;
            mImageView = imageView;
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            // A cancelled or early-exit task still posts back, so its entry is cleared from the
            // pending map and later loads for the view are not taken as duplicates.
            if (!mCancelled && !mExitTasksEarly) {
                bitmap = processThumbVideo(mData);
                if (bitmap != null) {
                    mThumbsCache.addBitmapToCache(mKey, bitmap);
                }
            }
            final Bitmap result = bitmap;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A newer task may already have replaced this one for the view, and that entry
                    // must stay.
                    if (mPendingTasks.get(mImageView) == ThumbTask.this) {
                        mPendingTasks.remove(mImageView);
                    }
                    // The tag check covers views rebound without going through this worker's
                    // cancel path. Such a view shows a different key, so this result is dropped,
                    // though it stays cached.
                    if (!mCancelled && result != null && mKey.equals(mImageView.getTag())) {
                        mImageView.setImageBitmap(result);
                    }
                }
            });
        }
    }
}
