package com.meltelin.fireplayer.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI (the only URI the app gives it)
 * from its own SQLite database.
 */
public class LocalMediaProvider extends ContentProvider {

    private static final int DATABASE_VERSION = 1;

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), LocalMediaProviderContract.DATABASE_NAME, null,
                DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + LocalMediaProviderContract.MEDIAINFO_TABLE_NAME + " ("
                        + LocalMediaProviderContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + LocalMediaProviderContract.PATH + " TEXT UNIQUE NOT NULL, "
                        + LocalMediaProviderContract.DIR + " TEXT, "
                        + LocalMediaProviderContract.NAME + " TEXT, "
                        + LocalMediaProviderContract.SIZE + " INTEGER DEFAULT 0, "
                        + LocalMediaProviderContract.DURATION + " INTEGER DEFAULT 0, "
                        + LocalMediaProviderContract.WIDTH + " INTEGER DEFAULT 0, "
                        + LocalMediaProviderContract.HEIGHT + " INTEGER DEFAULT 0, "
                        + LocalMediaProviderContract.BOOKMARK + " INTEGER DEFAULT 0, "
                        + LocalMediaProviderContract.LATEST_PLAY_TIME + " INTEGER DEFAULT 0, "
                        + LocalMediaProviderContract.ACTIVE_VIDEO + " INTEGER DEFAULT 1)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + LocalMediaProviderContract.MEDIAINFO_TABLE_NAME);
                onCreate(db);
            }
        };
        return true;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query(LocalMediaProviderContract.MEDIAINFO_TABLE_NAME,
                projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + LocalMediaProviderContract.AUTHORITY + "."
                + LocalMediaProviderContract.MEDIAINFO_TABLE_NAME;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(LocalMediaProviderContract.MEDIAINFO_TABLE_NAME, null, values);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(LocalMediaProviderContract.MEDIAINFO_TABLE_NAME,
                selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(LocalMediaProviderContract.MEDIAINFO_TABLE_NAME,
                values, selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }
}
