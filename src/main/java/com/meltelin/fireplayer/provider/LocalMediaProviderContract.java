/*
 * Holds the names shared by LocalMediaProvider, which builds the table from them, and
 * LocalMediaInfoAdapter, which queries it: the database, the table, the authority, the content URI
 * and the columns. BaseColumns supplies _ID, the row key the adapter stores as mKey.
 */
package com.meltelin.fireplayer.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The local video table filled by LocalMediaScannerService, one row per video file path.
 */
public final class LocalMediaProviderContract implements BaseColumns {
    public static final String DATABASE_NAME = "LocalMedia";
    public static final String MEDIAINFO_TABLE_NAME = "mediainfo";

    public static final String AUTHORITY = "com.meltelin.fireplayer.localmedia";
    public static final Uri MEDIAINFO_TABLE_CONTENTURI =
            Uri.parse("content://" + AUTHORITY + "/" + MEDIAINFO_TABLE_NAME);

    public static final String PATH = "path";
    /** The parent folder of path, without a trailing "/". */
    public static final String DIR = "dir";
    /** The file name, the default sort key. */
    public static final String NAME = "name";
    /** Bytes. */
    public static final String SIZE = "size";
    /** Milliseconds. */
    public static final String DURATION = "duration";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    /** The saved play position in milliseconds. */
    public static final String BOOKMARK = "bookmark";
    /** The value of the "latest_playtime" counter when the video was last played; 0 = never. */
    public static final String LATEST_PLAY_TIME = "latestplaytime";
    /** 1 while the file was found by the latest scan, 0 once it is gone. */
    public static final String ACTIVE_VIDEO = "activevideo";

    private LocalMediaProviderContract() {}
}
