/*
 * Wraps one private SharedPreferences file in a single process-wide instance, made on the first
 * getInstance call, with typed getters and setters plus named accessors for the known keys. Every
 * setter writes with apply, so a new value is readable at once and is saved to disk in the
 * background. The force-update flag and the app mode are copied into static fields when the
 * instance is first made. Until then the static getters return the built-in defaults, false and 1.
 * Since the keys are private, only setForceUpdate and setAppMode write those two values, and both
 * keep the static copies in step with the file.
 */
package com.meltelin.fireplayer.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file. The force-update flag and the app mode
 * are also held in static fields, which getInstance loads, so that they can be read statically.
 */
public class AppConfig {

    private static final String PREFS_NAME = "fireplayer_config";
    private static final String KEY_HOME_PIC_DUR = "home_pic_dur";
    private static final String KEY_HOME_PIC_URL = "home_pic_url";
    private static final String KEY_SERVER_DECLARE_URL = "server_declare_url";
    private static final String KEY_LOCAL_DECLARE_URL = "local_declare_url";
    private static final String KEY_FORCE_UPDATE = "force_update";
    private static final String KEY_UMENG_UPDATE = "umeng_update";
    private static final String KEY_APP_MODE = "app_mode";
    private static final String KEY_SOFTWARE_DECODER = "use_software_decoder";

    private static AppConfig sInstance;
    private static boolean sForceUpdate;
    /**
     * Starts at 1, the value getAppMode gives before getInstance has run.
     */
    private static int sAppMode = 1;

    private final SharedPreferences mPrefs;

    private AppConfig(Context context) {
        // Only the application context is used, so the singleton never holds on to an activity.
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * synchronized so two threads cannot both make an instance; the context matters only on the
     * first call.
     */
    public static synchronized AppConfig getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppConfig(context);
            sForceUpdate = sInstance.getBoolean(KEY_FORCE_UPDATE, false);
            sAppMode = sInstance.getInt(KEY_APP_MODE, 1);
        }
        return sInstance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void setString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public int getHomePicDur() {
        // 3 seconds when nothing has been stored.
        return getInt(KEY_HOME_PIC_DUR, 3);
    }

    public void setHomePicDur(int seconds) {
        setInt(KEY_HOME_PIC_DUR, seconds);
    }

    public String getHomePicUrl() {
        return getString(KEY_HOME_PIC_URL, null);
    }

    public void setHomePicUrl(String url) {
        setString(KEY_HOME_PIC_URL, url);
    }

    public void setServerDeclareUrl(String url) {
        setString(KEY_SERVER_DECLARE_URL, url);
    }

    public String getSeverDeclareUrl() {
        return getString(KEY_SERVER_DECLARE_URL, null);
    }

    public String getLocalDeclareUrl() {
        return getString(KEY_LOCAL_DECLARE_URL, null);
    }

    public void setLocalDeclareUrl(String url) {
        setString(KEY_LOCAL_DECLARE_URL, url);
    }

    public void setForceUpdate(boolean force) {
        sForceUpdate = force;
        // The static copy changes first, so isForceUpdate sees the new value even before the file
        // write finishes.
        setBoolean(KEY_FORCE_UPDATE, force);
    }

    /**
     * Static so it can be read without a context, but it stays false until getInstance has loaded
     * the file.
     */
    public static boolean isForceUpdate() {
        return sForceUpdate;
    }

    public void setUmengUpdate(boolean update) {
        setBoolean(KEY_UMENG_UPDATE, update);
    }

    /** Sets the app mode and writes it to the settings file, whatever save is. */
    public void setAppMode(int mode, boolean save) {
        sAppMode = mode;
        setInt(KEY_APP_MODE, mode);
    }

    public static int getAppMode() {
        return sAppMode;
    }

    /**
     * false when the key has never been written.
     */
    public boolean useSoftwareDecoder() {
        return getBoolean(KEY_SOFTWARE_DECODER, false);
    }
}
