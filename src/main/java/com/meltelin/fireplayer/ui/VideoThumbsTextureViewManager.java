/*
 * Keeps one process-wide set of muted, looping previews. Each preview is a TextureView added to a
 * grid cell's container and fed by its own MediaPlayer. showPreview keys previews by container and
 * evicts the oldest when MAX_PREVIEWS are running; removePreview and suspendAllTextureView stop
 * the player and take the view out again. A Preview creates its MediaPlayer only once its
 * TextureView's surface is available, starts it when prepared, and frees the player and Surface on
 * surface destruction or on an error. Calls add and remove views, so they belong on the main
 * thread.
 */
package com.meltelin.fireplayer.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Plays muted, looping previews of videos in TextureViews laid over grid cells (the animated
 * thumbnails). At most MAX_PREVIEWS play at once; the oldest gives way to a new one.
 */
public class VideoThumbsTextureViewManager {
    private static final String TAG = "VideoThumbsTextureViewManager";
    /**
     * With four cells playing, a fifth showPreview removes the one inserted first, because the map
     * iterates in insertion order.
     */
    private static final int MAX_PREVIEWS = 4;
    private static VideoThumbsTextureViewManager sInstance;

    /** The previews by the cell container holding them, oldest first. */
    private final LinkedHashMap<ViewGroup, Preview> mPreviews = new LinkedHashMap<ViewGroup, Preview>();

    private VideoThumbsTextureViewManager() {
    }

    public static synchronized VideoThumbsTextureViewManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VideoThumbsTextureViewManager();
        }
        return sInstance;
    }

    /** Plays path in container, replacing the preview the container showed for another video. */
    public void showPreview(ViewGroup container, String path) {
        Preview preview = mPreviews.get(container);
        if (preview != null) {
            // The same path in the same container keeps the running preview instead of restarting
            // it.
            if (preview.mPath.equals(path)) {
                return;
            }
            // A different path first frees the old preview, so a container never holds two preview
            // TextureViews.
            removePreview(container);
        }
        // Checked after any removal above, so replacing a cell's video never evicts another cell.
        if (mPreviews.size() >= MAX_PREVIEWS) {
            // New keys are always appended, and a replacement goes through remove before put, so
            // the first key is the preview held longest.
            removePreview(mPreviews.keySet().iterator().next());
        }
        mPreviews.put(container, new Preview(container, path));
    }

    public void removePreview(ViewGroup container) {
        Preview preview = mPreviews.remove(container);
        if (preview != null) {
            preview.release();
        }
    }

    /** Stops and removes every preview; the grid shows them again as it rebinds its cells. */
    public void suspendAllTextureView() {
        // Iterates over a copy because removePreview changes the map inside the loop.
        for (ViewGroup container : new ArrayList<ViewGroup>(mPreviews.keySet())) {
            removePreview(container);
        }
    }

    /** Nothing to restore: suspendAllTextureView blocks no later preview. */
    public void resumeAllTextureView() {
    }

    private static class Preview implements TextureView.SurfaceTextureListener {
        private final ViewGroup mContainer;
        private final TextureView mTextureView;
        private final String mPath;
        private MediaPlayer mPlayer;
        private Surface mSurface;

        Preview(ViewGroup container, String path) {
            mContainer = container;
            mPath = path;
            mTextureView = new TextureView(container.getContext());
            mTextureView.setSurfaceTextureListener(this);
            container.addView(mTextureView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // Player and Surface exist only from here until the surface is destroyed or an error
            // occurs; releasePlayer nulls both, so calling it again does nothing.
            mSurface = new Surface(surfaceTexture);
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(mPath);
                mPlayer.setSurface(mSurface);
                // Muted and looping, so a preview plays silently and keeps cycling until it is
                // removed.
                mPlayer.setVolume(0f, 0f);
                mPlayer.setLooping(true);
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        releasePlayer();
                        // Returning true marks the error as handled, so no completion callback
                        // follows for the released player.
                        return true;
                    }
                });
                // Preparation runs asynchronously; playback starts only in onPrepared.
                mPlayer.prepareAsync();
            } catch (Exception e) {
                Log.e(TAG, "preview failed: " + mPath + " " + e);
                // setDataSource throws for a bad path; the player is then freed, and the
                // TextureView stays in the container until removePreview.
                releasePlayer();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            releasePlayer();
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }

        private void releasePlayer() {
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
        }

        void release() {
            // Freed before the view is removed, so a later onSurfaceTextureDestroyed finds nothing
            // left to release.
            releasePlayer();
            mContainer.removeView(mTextureView);
        }
    }
}
