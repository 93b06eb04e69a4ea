/*
 * Plain mutable holder that LocalMediaInfoAdapter fills from one row of the local media table. Its
 * fields mirror that table's columns and are read and written directly, without accessors.
 */
package com.meltelin.fireplayer.provider;

/**
 * One local video (or picture) as shown in a thumbnail grid.
 */
public class LocalMediaInfo {
    /** The key loadDetailMediaInfo looks the item up by (the row _id for local videos). */
    public int mKey;
    /** The position of the item in its adapter. */
    public int mNum;
    /**
     * The unique key of the file in the table; updateTempMediaInfoBookmark and deleteMedia both
     * match items by it.
     */
    public String mPath;
    public String mName;
    /** Milliseconds. */
    public int mDuration;
    /** Bytes. */
    public long mSize;
    public int mWidth;
    public int mHeight;
    /** The saved play position in milliseconds. */
    public int mBookmark;
    /** 1 once duration, size, width and height have been read. */
    public int mMediaInfoGetted;
}
