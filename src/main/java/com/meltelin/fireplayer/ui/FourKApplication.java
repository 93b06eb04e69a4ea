/*
 * Application class whose onCreate sets up the shared ImageLoader, with a 50 * 1024 * 1024 =
 * 52,428,800-byte disk cache, before any activity runs. The mode and the play list are static, so
 * they live as long as the process and are read without an instance.
 */
package com.meltelin.fireplayer.ui;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * The application: it remembers whether the app runs the online (1) or the local (0) flow, holds
 * the play list that the player shares, and sets up Universal-Image-Loader with a disk cache.
 */
public class FourKApplication extends Application {

    /**
     * 0 until setApplicationMode is called.
     */
    private static int sApplicationMode;
    /**
     * Every caller gets this same list and changes it in place; ArrayList is not synchronized, so
     * callers on different threads must guard it themselves.
     */
    private static final ArrayList<String> sPlayList = new ArrayList<String>();

    @Override
    public void onCreate() {
        super.onCreate();
        // A size-limited disk cache under the app's cache folder: it answers null for a picture it
        // does not hold, which the splash screen relies on.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .diskCacheSize(50 * 1024 * 1024).build());
    }

    public static void setApplicationMode(int mode) {
        sApplicationMode = mode;
    }

    public static int getApplicationMode() {
        return sApplicationMode;
    }

    public static ArrayList<String> getPlayList() {
        return sPlayList;
    }
}
