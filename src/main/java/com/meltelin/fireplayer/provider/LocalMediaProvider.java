/*
 * Reuses DataProvider's query, insert, update, delete and change notifications for the local media
 * table by swapping two things. onCreate installs a helper for its own database in place of
 * DataProvider's, and tableOf maps every URI to the one table. Rows inserted without activevideo
 * default to 1, so a new row shows in the lists at once.
 */
package com.meltelin.fireplayer.provider;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.meltelin.fireplayer.remotemedia.provider.DataProvider;

/**
 * Serves LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI (the only URI the app gives it)
 * from its own SQLite database, with DataProvider's reads and writes.
 */
public class LocalMediaProvider extends DataProvider {

    private static final int DATABASE_VERSION = 1;

    @Override
    public boolean onCreate() {
        // Assigning mHelper here replaces the parent's onCreate entirely, so DataProvider's three
        // tables are never created in this database.
        mHelper = new SQLiteOpenHelper(getContext(), LocalMediaProviderContract.DATABASE_NAME, null,
                DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // PATH is UNIQUE NOT NULL, so inserting a second row with a known path fails and
                // DataProvider.insert returns null.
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
                // Any version change drops the table, losing every stored bookmark and play time.
                db.execSQL("DROP TABLE IF EXISTS " + LocalMediaProviderContract.MEDIAINFO_TABLE_NAME);
                onCreate(db);
            }
        };
        return true;
    }

    /**
     * No UriMatcher check is made: every URI, including one with an id appended, maps to this
     * table.
     */
    @Override
    protected String tableOf(Uri uri) {
        return LocalMediaProviderContract.MEDIAINFO_TABLE_NAME;
    }
}
