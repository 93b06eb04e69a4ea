/*
 * Saves and looks up playback positions in one of two stores chosen by setBookmarkType. The local
 * type (0) is also the default, because mBookmarkType starts at 0. For local videos, setBookmark
 * updates the media-info row whose path equals mId and sends a broadcast. For network videos, it
 * passes the data to DataProviderService with action "insertplayinfo". getBookmark reads the
 * media-info table by path, or the played-history table by vid, matching the current type. The
 * type should therefore be set before either call.
 */
package com.meltelin.fireplayer.videoplayerui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.meltelin.fireplayer.provider.LocalMediaProviderContract;
import com.meltelin.fireplayer.remotemedia.provider.DataProviderContract;
import com.meltelin.fireplayer.remotemedia.provider.DataProviderService;
import com.meltelin.fireplayer.ui.AppConfig;

import java.io.Serializable;
import java.util.regex.Pattern;

public class BookmarkManage {
  /**
   * Serializable carrier for one position. For local videos mId is the row path, and for network
   * videos mUrl serves as the vid that getBookmark later queries by. mCurrentTime holds the
   * position.
   */
  public static class Bookmark implements Serializable {
    private static final long serialVersionUID = 1L;
    public String mId;
    public String mUrl;
    public String mName;
    public String mImgUrl;
    public int mCurrentTime;
    public long mDuration;

    public int mCatalog;
    public String mSeriesIndex;
    public String mSourceName;
    public String mAction;
  }

  private String TAG = "BookmarkManage";

  private Context mContext;
  private ContentResolver mContentResolver;
  private int mBookmarkType;
  public static final int BOOKMARK_TYPE_LOCAL_VIDEO = 0;
  public static final int BOOKMARK_TYPE_NETWORK_VIDEO = 1;

  public BookmarkManage(Context ctx) {
    mContext = ctx;
    mContentResolver = mContext.getContentResolver();
  }

  public void setBookmarkType(int type) {
    mBookmarkType = type;
  }

  /**
   * A null bookmark is ignored, and nothing is written or sent.
   */
  public void setBookmark(Bookmark bookmark) {
    if (null != bookmark) {
      Log.v(TAG, "------------updateBookmark id = " + bookmark.mId + " bookmark = "
          + bookmark.mCurrentTime);

      if (mBookmarkType == BOOKMARK_TYPE_LOCAL_VIDEO) {
        ContentValues cv = new ContentValues();
        cv.put("bookmark", bookmark.mCurrentTime);

        // Reads the latest_playtime counter, adds one and writes it back to both AppConfig and the
        // row. This gives each save a larger value than the one before. For example, a stored 41
        // gives the row 42 and leaves 42 in AppConfig.
        int last_playtime = AppConfig.getInstance(mContext.getApplicationContext()).getInt(
            "latest_playtime", 0);
        AppConfig
            .getInstance(mContext.getApplicationContext())
            .setInt("latest_playtime", last_playtime + 1);
        cv.put("latestplaytime", last_playtime + 1);

        // If no row's path equals mId, nothing is updated, but the broadcast below is still sent.
        mContentResolver.update(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, cv,
            "path=?", new String[] { bookmark.mId });

        Intent it = new Intent();
        it.setAction("com.meltelin.fireplayer.BROADCAST.bookmark");
        it.putExtra("com.meltelin.fireplayer.BROADCAST.bookmarkpath", bookmark.mId);
        // The "bookmarkduration" extra carries the saved position, mCurrentTime, not mDuration.
        it.putExtra("com.meltelin.fireplayer.BROADCAST.bookmarkduration", bookmark.mCurrentTime);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        mContext.sendBroadcast(it);
      }
      else {
        Intent intent = new Intent(mContext, DataProviderService.class);
        intent.setAction("insertplayinfo");
        // mUrl is sent both as vid and as playurl, which is why getBookmark for network videos
        // takes the URL as its id.
        intent.putExtra("vid", bookmark.mUrl);
        intent.putExtra("playurl", bookmark.mUrl);
        intent.putExtra("videoname", bookmark.mName);
        intent.putExtra("img_url", bookmark.mImgUrl);
        intent.putExtra("playtime", bookmark.mCurrentTime);
        intent.putExtra("totalplaytime", bookmark.mDuration);

        // For catalog values above 1, every non-digit is removed from mSeriesIndex, so it must be
        // non-null here. Catalogs 2 and 3 keep all the digits, while higher values keep at most
        // the first eight. For example, "2015-06-12 Ep 3" becomes "201506123" and is then cut to
        // "20150612".
        if (bookmark.mCatalog > 1) {
          // keep only the digits of the series index
          Pattern pattern = Pattern.compile("[^0-9]");
          String temp = bookmark.mSeriesIndex;
          String result;
          if (bookmark.mCatalog == 2
              || bookmark.mCatalog == 3) {
            result = pattern.matcher(temp).replaceAll("");
          }
          else {
            result = pattern.matcher(temp).replaceAll("");
            Log.d(TAG, "insertDbPlayHistory () result : " + result);
            if (result.length() >= 8) {
              result = result.substring(0, 8);
            }
          }

          intent.putExtra("seri_index", result);
        }
        else {
          // Catalog values of 1 or below pass the series index on unchanged, including null.
          intent.putExtra("seri_index", bookmark.mSeriesIndex);
        }
        intent.putExtra("source", bookmark.mSourceName);
        intent.putExtra("video_cat", bookmark.mCatalog);
        mContext.startService(intent);
      }
    }
  }

  /**
   * Returns null when id is null, the query yields no cursor, or no row matches. Otherwise it
   * returns a Bookmark built from the first matching row. In local mode only mCurrentTime is
   * filled. In network mode mSeriesIndex and mSourceName are filled as well, while other fields
   * keep their defaults.
   */
  public Bookmark getBookmark(String id) {
    Log.v(TAG, "------------getBookmark id = " + id + " mBookmarkType=" + mBookmarkType);

    Bookmark bookmark = null;
    if (id == null) {
      bookmark = null;
    }
    else {
      if (mBookmarkType == BOOKMARK_TYPE_LOCAL_VIDEO) {
        String[] projection = { "_id", "bookmark" };
        Cursor cursor = mContentResolver.query(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI,
            projection, "path=?", new String[] { id }, null);

        if (cursor != null && cursor.moveToFirst()) {
          bookmark = new Bookmark();
          int bIndex = cursor.getColumnIndex("bookmark");
          bookmark.mCurrentTime = cursor.getInt(bIndex);
          Log.v(TAG, "------------getBookmark id = " + id + " bookmark = " + bookmark.mCurrentTime);
        }
        // The cursor is closed whether or not a row was found.
        if (cursor != null) {
          cursor.close();
        }
      }
      else {
        String[] projection = { "_id", "playtime", "seri_index", "source" };
        Cursor cursor = mContentResolver.query(DataProviderContract.PLAYED_VIDEO_HISTORY_TB_CONTENTURI,
            projection, "vid=?", new String[] { id }, null);

        if (cursor != null && cursor.moveToFirst()) {
          bookmark = new Bookmark();
          int bIndex = cursor.getColumnIndex("playtime");
          int playtime = cursor.getInt(bIndex);
          bIndex = cursor.getColumnIndex("seri_index");
          String seri_index = cursor.getString(bIndex);

          bIndex = cursor.getColumnIndex("source");
          String source_name = cursor.getString(bIndex);

          Log.v(TAG, "------------getBookmark id = " + id + " bookmark = " + playtime);
          bookmark.mCurrentTime = playtime;
          bookmark.mSeriesIndex = seri_index;
          bookmark.mSourceName = source_name;
        }
        // This close also runs when the query matched nothing.
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return bookmark;
  }

}
