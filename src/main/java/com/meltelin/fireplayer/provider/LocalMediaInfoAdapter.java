/*
 * Loads rows of the local media table through the content resolver into one in-memory list, which
 * the thumbnail grid reads by position through getItem and getSize. loadFolderMedias and
 * searchMedias only build a WHERE clause, its arguments and an ORDER BY, then hand them to load,
 * which replaces the whole list. After each load, positions refer to the newest result only. One
 * instance is shared process-wide through getInstance. The other methods query or delete single
 * rows without touching the list, except updateTempMediaInfoBookmark, which edits loaded items in
 * place.
 */
package com.meltelin.fireplayer.provider;

import android.content.Context;
import android.database.Cursor;

import com.meltelin.fireplayer.ui.AppConfig;
import com.meltelin.fireplayer.util.ThumbsWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The local videos the grid shows, loaded from the media table by folder, category or search.
 */
public class LocalMediaInfoAdapter extends ThumbsWorker.ThumbsWorkAdapter {
    /** Every active video (the scan root). */
    public static final String FOLDER_ALL = "/mnt";
    /** Videos played since the play record was last cleared, most recent first. */
    public static final String FOLDER_RECENT = "RecentPlayed";
    /** Camera recordings: videos in a DCIM folder. */
    public static final String FOLDER_RECORD = "RecordVides";
    public static final int SORT_BY_SIZE = 2;
    /** Set in a sort method, it reverses the order. */
    public static final int SORT_REVERSE = 0x80000000;

    /**
     * Column order here fixes the indexes readMediaInfo reads, 0 for _id through 7 for bookmark;
     * changing one means changing the other.
     */
    private static final String[] PROJECTION = {
            LocalMediaProviderContract._ID, LocalMediaProviderContract.PATH, LocalMediaProviderContract.NAME,
            LocalMediaProviderContract.SIZE, LocalMediaProviderContract.DURATION, LocalMediaProviderContract.WIDTH,
            LocalMediaProviderContract.HEIGHT, LocalMediaProviderContract.BOOKMARK
    };
    /**
     * Every list query starts from this, so rows marked gone by a scan are hidden;
     * loadDetailMediaInfo does not use it.
     */
    private static final String ACTIVE = LocalMediaProviderContract.ACTIVE_VIDEO + "=1";
    /**
     * NOCASE makes names that differ only in ASCII letter case sort together.
     */
    private static final String BY_NAME = LocalMediaProviderContract.NAME + " COLLATE NOCASE";

    private static LocalMediaInfoAdapter sInstance;
    private final Context mContext;
    private final ArrayList<LocalMediaInfo> mMediaInfoArray = new ArrayList<LocalMediaInfo>();

    private LocalMediaInfoAdapter(Context context) {
        // The application context is kept so the long-lived singleton does not hold on to an
        // activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized LocalMediaInfoAdapter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalMediaInfoAdapter(context);
        }
        return sInstance;
    }

    /**
     * Loads the videos of folder and returns their count. folder is FOLDER_ALL, FOLDER_RECENT,
     * FOLDER_RECORD or a directory (with fuzzy, its subdirectories too). sortMethod sorts by name,
     * or is SORT_BY_SIZE, possibly with SORT_REVERSE; the recent list keeps its own order.
     */
    public int loadFolderMedias(int sortMethod, String folder, boolean fuzzy) {
        String selection = ACTIVE;
        String[] args = null;
        String order;
        if (FOLDER_RECENT.equals(folder)) {
            // Only videos played after this recorded counter value pass; with it at 0, every video
            // with a nonzero play time passes. sortMethod and fuzzy are ignored on this path.
            int recorded = AppConfig.getInstance(mContext).getInt("recorded_playtime", 0);
            selection += " AND " + LocalMediaProviderContract.LATEST_PLAY_TIME + ">?";
            args = new String[] { String.valueOf(recorded) };
            order = LocalMediaProviderContract.LATEST_PLAY_TIME + " DESC";
        } else {
            if (FOLDER_RECORD.equals(folder)) {
                selection += " AND " + LocalMediaProviderContract.DIR + " LIKE ?";
                // The pattern matches DCIM anywhere in the directory, e.g.
                // /mnt/sdcard/DCIM/Camera, ignoring ASCII case as SQLite LIKE does.
                args = new String[] { "%/DCIM%" };
            } else if (!FOLDER_ALL.equals(folder)) {
                // With fuzzy, /mnt/sdcard becomes the pattern /mnt/sdcard%, which takes the folder
                // and everything below it; without it, only the exact directory matches.
                selection += " AND " + LocalMediaProviderContract.DIR + (fuzzy ? " LIKE ?" : "=?");
                args = new String[] { fuzzy ? folder + "%" : folder };
            }
            String direction = ((sortMethod & SORT_REVERSE) != 0) ? " DESC" : " ASC";
            // For SORT_BY_SIZE | SORT_REVERSE the high bit gives DESC and the masked value 2 picks
            // size, giving size DESC, name COLLATE NOCASE; names break ties in ascending order.
            // Any other method value sorts by name.
            if ((sortMethod & ~SORT_REVERSE) == SORT_BY_SIZE) {
                order = LocalMediaProviderContract.SIZE + direction + ", " + BY_NAME;
            } else {
                order = BY_NAME + direction;
            }
        }
        return load(selection, args, order);
    }

    /** Loads the videos whose name contains query (fuzzy) or equals it; returns their count. */
    public int searchMedias(String query, boolean fuzzy) {
        String selection = ACTIVE + " AND " + LocalMediaProviderContract.NAME + (fuzzy ? " LIKE ?" : "=?");
        // Fuzzy wraps the query in %, so abc matches xabcy; results always sort by name ascending.
        return load(selection, new String[] { fuzzy ? "%" + query + "%" : query }, BY_NAME + " ASC");
    }

    private int load(String selection, String[] args, String order) {
        // Clearing first means a null cursor leaves an empty list and a count of 0.
        mMediaInfoArray.clear();
        Cursor cursor = mContext.getContentResolver().query(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI,
                PROJECTION, selection, args, order);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                mMediaInfoArray.add(readMediaInfo(cursor));
            }
            cursor.close();
        }
        return mMediaInfoArray.size();
    }

    private static LocalMediaInfo readMediaInfo(Cursor cursor) {
        LocalMediaInfo info = new LocalMediaInfo();
        // Indexes follow PROJECTION; mNum and mMediaInfoGetted are left at 0 here.
        info.mKey = cursor.getInt(0);
        info.mPath = cursor.getString(1);
        info.mName = cursor.getString(2);
        info.mSize = cursor.getLong(3);
        info.mDuration = cursor.getInt(4);
        info.mWidth = cursor.getInt(5);
        info.mHeight = cursor.getInt(6);
        info.mBookmark = cursor.getInt(7);
        return info;
    }

    /** Sets the bookmark of the loaded item with path, as the player just saved it. */
    public void updateTempMediaInfoBookmark(String path, int bookmark) {
        // Only the in-memory copy changes; the stored row is not written here. PATH is unique in
        // the table, so at most one loaded item matches.
        for (LocalMediaInfo info : mMediaInfoArray) {
            if (info.mPath.equals(path)) {
                info.mBookmark = bookmark;
            }
        }
    }

    /** The stored row of the video with key (its _id); null when there is none. */
    public LocalMediaInfo loadDetailMediaInfo(int key) {
        LocalMediaInfo info = null;
        // Matches on _id alone, so an inactive row is found too; with no sort order given, the
        // provider applies its default.
        Cursor cursor = mContext.getContentResolver().query(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI,
                PROJECTION, LocalMediaProviderContract._ID + "=?", new String[] { String.valueOf(key) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                info = readMediaInfo(cursor);
            }
            cursor.close();
        }
        return info;
    }

    /** Deletes the video file and its row; returns the rows deleted, 0 when the file stays. */
    public int deleteMedia(LocalMediaInfo info) {
        File file = new File(info.mPath);
        // A missing file still lets the row be deleted. Only a file that exists but cannot be
        // deleted stops it, returning 0 with the row kept.
        if (file.exists() && !file.delete()) {
            return 0;
        }
        return mContext.getContentResolver().delete(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI,
                LocalMediaProviderContract.PATH + "=?", new String[] { info.mPath });
    }

    /** Adds to folders each directory holding an active video, in order. */
    public void loadAllFolders(List<String> folders) {
        // The cursor is ordered by dir ascending, and the set keeps each directory once in
        // first-seen order. folders therefore receives the sorted distinct list, appended after
        // whatever it already held.
        LinkedHashSet<String> dirs = new LinkedHashSet<String>();
        Cursor cursor = mContext.getContentResolver().query(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI,
                new String[] { LocalMediaProviderContract.DIR }, ACTIVE, null, LocalMediaProviderContract.DIR);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                dirs.add(cursor.getString(0));
            }
            cursor.close();
        }
        folders.addAll(dirs);
    }

    @Override
    public Object getItem(int num) {
        // Throws IndexOutOfBoundsException for num outside 0 to getSize() - 1 of the latest load.
        return mMediaInfoArray.get(num);
    }

    @Override
    public int getSize() {
        return mMediaInfoArray.size();
    }
}
