package com.meltelin.fireplayer.remotemedia.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves the play history, search history and collect tables of DataProviderContract from the
 * SQLite database DataProviderContract.DATABASE_NAME. Queries watch their table URI and every
 * write notifies it, so CursorLoaders and ContentObservers on a table reload after a change.
 * LocalMediaProvider serves its table with the same reads and writes.
 */
public class DataProvider extends ContentProvider {

	private static final int DATABASE_VERSION = 1;
	/**
	 * Order matters: a table's index is its UriMatcher code, so a new table goes at the end and
	 * also into onCreate.
	 */
	private static final String[] TABLES = {
		DataProviderContract.PLAYED_VIDEO_HISTORY_TB_NAME,
		DataProviderContract.SEARCH_HISTORY_TB_NAME,
		DataProviderContract.COLLECT_VIDEO_TB_NAME
	};
	/** Newest rows first when the caller gives no order: a re-inserted row gets a fresh _id. */
	private static final String DEFAULT_SORT_ORDER = DataProviderContract.ROW_ID + " DESC";

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < TABLES.length; i++) {
			// Only the bare table path is registered, so a URI with an id appended, like the one
			// insert returns, matches nothing.
			sUriMatcher.addURI(DataProviderContract.AUTHORITY, TABLES[i], i);
		}
	}

	/**
	 * Protected so a subclass can supply a helper for another database from its own onCreate.
	 */
	protected SQLiteOpenHelper mHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DataProviderContract.DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + DataProviderContract.PLAYED_VIDEO_HISTORY_TB_NAME + " ("
					+ DataProviderContract.ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ DataProviderContract.PLAY_URL + " TEXT, "
					+ DataProviderContract.VIDEO_VID + " TEXT, "
					+ DataProviderContract.VIDEO_NAME + " TEXT, "
					+ DataProviderContract.PLAY_TIME + " INTEGER, "
					+ DataProviderContract.TOTAL_PLAY_TIME + " INTEGER, "
					+ DataProviderContract.VIDEO_IMAG_URL + " TEXT, "
					+ DataProviderContract.SERIES_INDEX + " TEXT, "
					+ DataProviderContract.VIDEO_CATALOG + " INTEGER, "
					+ DataProviderContract.VIDEO_SOURCE + " TEXT)");
			db.execSQL("CREATE TABLE " + DataProviderContract.SEARCH_HISTORY_TB_NAME + " ("
					+ DataProviderContract.ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ DataProviderContract.SEARCH_TEXT + " TEXT, "
					+ DataProviderContract.SEARCH_TIMESTAMP + " TEXT)");
			db.execSQL("CREATE TABLE " + DataProviderContract.COLLECT_VIDEO_TB_NAME + " ("
					+ DataProviderContract.ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ DataProviderContract.VIDEO_VID + " TEXT, "
					+ DataProviderContract.VIDEO_NAME + " TEXT, "
					+ DataProviderContract.VIDEO_IMAG_URL + " TEXT, "
					+ DataProviderContract.SERIES_INDEX + " TEXT, "
					+ DataProviderContract.VIDEO_CATALOG + " INTEGER, "
					+ DataProviderContract.VIDEO_UPDATE + " TEXT, "
					+ DataProviderContract.FINISH_UPDATE + " INTEGER DEFAULT 0, "
					+ DataProviderContract.UPDATE_SORT + " INTEGER DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops all three tables, losing all history and collections.
			for (String table : TABLES) {
				db.execSQL("DROP TABLE IF EXISTS " + table);
			}
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	/** The table a URI names; any other URI is refused as the framework does. */
	protected String tableOf(Uri uri) {
		int match = sUriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			// Thrown before any database access, so an unknown URI never opens the database.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return TABLES[match];
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = tableOf(uri);
		// No GROUP BY or HAVING is used; a null sortOrder falls back to newest first.
		Cursor cursor = mHelper.getReadableDatabase().query(table, projection, selection, selectionArgs,
				null, null, sortOrder == null ? DEFAULT_SORT_ORDER : sortOrder);
		// Ties the cursor to the table URI, so a notifyChange on that URI from insert, update or
		// delete tells it to reload.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Every table reports a directory type, e.g.
		// vnd.android.cursor.dir/vnd.<authority>.<table>.
		return "vnd.android.cursor.dir/vnd." + uri.getAuthority() + "." + tableOf(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = tableOf(uri);
		long id = mHelper.getWritableDatabase().insert(table, null, values);
		// SQLiteDatabase.insert returns -1 on failure, such as a constraint conflict; then nothing
		// is notified and null is returned.
		if (id < 0) {
			return null;
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = tableOf(uri);
		// A null selection deletes every row, as SQLiteDatabase.delete does; observers hear of it
		// only when something was removed.
		int count = mHelper.getWritableDatabase().delete(table, selection, selectionArgs);
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = tableOf(uri);
		int count = mHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
		// As with delete, observers are notified only when at least one row changed.
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}
}
