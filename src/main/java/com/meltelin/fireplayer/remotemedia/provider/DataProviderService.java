/*
 * Runs the app's history and collect table writes and row counts off the caller's thread. Each
 * started Intent reaches onHandleIntent on the IntentService worker, which picks one handler by
 * the action string. The handlers read their inputs from Intent extras keyed by
 * DataProviderContract column names or this class's constants, and act through the ContentResolver
 * on the three table URIs. Only the two count queries answer back, through a local broadcast that
 * carries the count and a type tag; the insert and delete handlers send nothing back to the
 * caller.
 */
package com.meltelin.fireplayer.remotemedia.provider;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class DataProviderService extends IntentService {

	private static String TAG = "DataProviderService";
	
	/**
	 * These are the action and extra-key strings shared with callers: an Intent is routed by its
	 * action, and each handler reads its inputs by these keys.
	 */
	public static final String GET_PLAY_VIDEO_ACTION = "getplayinfo";
	public static final String UPDATE_PLAY_VIDEO_ACTION = "updateplayinfo";
	public static final String INSERT_PLAY_VIDEO_ACTION = "insertplayinfo";
	public static final String DELETE_PLAY_VIDEO_ACTION = "deleteplayinfo";
	public static final String INSERT_SEARCH_HISTORY_ACTION = "insertsearchinfo";
	public static final String DELETE_SEARCH_HISTORY_ACTION = "deletesearchinfo";
	public static final String TOTAL_TIME = "tottim";
	public static final String CURRENT_TIME = "currtim";
	public static final String UPDATE_VIDEO_ID = "vid";
	public static final String DELETE_PLAY_VIDEO_ITEM = "delviditm";
	/**
	 * This serves both as the action that selects deleteCollectRecord and as the extra key for the
	 * array of vids to delete.
	 */
	public static final String DELETE_COLLECT_VIDEO_ITEM = "delcollect";
	public static final String INSERT_SEARCH_VIDEO_NAME = "insearnam";
	/**
	 * This and QUERY_SEARCH_RECORD_NUM each act as an action and also as the "type" value in the
	 * reply broadcast.
	 */
	public static final String QUERY_PLAY_RECORD_NUM = "playnum";
	public static final String QUERY_SEARCH_RECORD_NUM = "searchnum";
	
	/**
	 * This is the action of the count broadcast; receivers read the count from the "num" extra and
	 * which table it counts from "type".
	 */
	public static final String VIDEO_INFO_BROADCAST_ACTION = "num";

	/**
	 * It is created on the first count query and then reused by both query handlers.
	 */
	private LocalBroadcastManager mBroadcaster;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public DataProviderService() {
		super(TAG);
	}

	//insert a played video record, replacing any record with the same vid
	private void insertPlayedRecord(Intent intent) {
		// Column names double as the extra keys here; absent numbers default to catalog 0, play
		// time -1 and total play time 0.
		int video_cat = intent.getIntExtra(DataProviderContract.VIDEO_CATALOG, 0);
		String url = intent.getStringExtra(DataProviderContract.PLAY_URL);
		Log.d(TAG, "@@@@@@@ onHandleIntent playUrl : " + url);
		String video_name = intent.getStringExtra(DataProviderContract.VIDEO_NAME);
		String video_vid = intent.getStringExtra(DataProviderContract.VIDEO_VID);
		String img_url = intent.getStringExtra(DataProviderContract.VIDEO_IMAG_URL);
		
		int playTime = intent.getIntExtra(DataProviderContract.PLAY_TIME, -1);
		long totalPlayTime = intent.getLongExtra(DataProviderContract.TOTAL_PLAY_TIME, 0);
		String serieIndex = intent.getStringExtra(DataProviderContract.SERIES_INDEX);
		String source = intent.getStringExtra(DataProviderContract.VIDEO_SOURCE);
		
		// The query only tests whether a row with this vid exists; the projected columns are never
		// read.
		String[] projection = new String[]{DataProviderContract.SERIES_INDEX, DataProviderContract.PLAY_TIME};
		String where = DataProviderContract.VIDEO_VID + "=?";
		String[] whereArgs = new String[]{String.valueOf(video_vid)};
		
		Cursor cursor = getContentResolver().query(DataProviderContract.PLAYED_VIDEO_HISTORY_TB_CONTENTURI, projection, where, whereArgs, null);
		
		// Deleting before inserting leaves a single row for this vid, holding only the values from
		// this intent.
		if(cursor != null && cursor.getCount() > 0){
			//have the record , then delete this record
			getContentResolver().delete(DataProviderContract.PLAYED_VIDEO_HISTORY_TB_CONTENTURI, where, whereArgs);
		}
		
		ContentValues mContentValues = new ContentValues();
		
		mContentValues.put(DataProviderContract.PLAY_URL, url);
		mContentValues.put(DataProviderContract.VIDEO_NAME, video_name );
		mContentValues.put(DataProviderContract.VIDEO_VID, video_vid);
		mContentValues.put(DataProviderContract.VIDEO_IMAG_URL, img_url );
		mContentValues.put(DataProviderContract.PLAY_TIME, playTime);
		mContentValues.put(DataProviderContract.TOTAL_PLAY_TIME, totalPlayTime);
		mContentValues.put(DataProviderContract.SERIES_INDEX, serieIndex);
		mContentValues.put(DataProviderContract.VIDEO_SOURCE, source);
		mContentValues.put(DataProviderContract.VIDEO_CATALOG, video_cat);
		
		getContentResolver().insert(DataProviderContract.PLAYED_VIDEO_HISTORY_TB_CONTENTURI, mContentValues);
		
		// The cursor is closed only after the insert; it is null when the resolver returns no
		// cursor, which this check allows for.
		if(cursor != null)
			cursor.close();
	}
	
	//delete the given play history records by url, or all of them when none are given
	private void deletePlayedRecord(Intent intent) {
		Log.d("DELETE_PLAY_VIDEO_ACTION", "DELETE_PLAY_VIDEO_ACTION start");
		String[] selectedUrls = intent.getStringArrayExtra(DataProviderService.DELETE_PLAY_VIDEO_ITEM);
		 
			if(selectedUrls != null) {
				
				// Builds one placeholder per url. For example, three urls give "playurl=? OR
				// playurl=? OR playurl=?". An empty array (nothing selected) deletes nothing.
				int len = selectedUrls.length;
				StringBuffer sb = new StringBuffer();
				for(int i=0; i<len; i++) {
					
					if(i < len-1){
						sb.append(DataProviderContract.PLAY_URL);
						sb.append("=? OR ");
					} else if(i == len-1){
						sb.append(DataProviderContract.PLAY_URL);
						sb.append("=?");
					}
				}
				String selection = sb.toString();
				// Each argument binds to the placeholder at the same position, one url per
				// question mark.
				String[] selectionArgs = new String[len];
				for(int i=0; i<len; i++) {
					selectionArgs[i] = String.valueOf(selectedUrls[i]);
				}
				if(len > 0)
					getContentResolver().delete(DataProviderContract.PLAYED_VIDEO_HISTORY_TB_CONTENTURI, selection, selectionArgs);
			}else {
				// With no array given, every play history row is removed; delVideo holds the count
				// removed and is only logged.
				int delVideo = getContentResolver().delete(DataProviderContract.PLAYED_VIDEO_HISTORY_TB_CONTENTURI, null, null);
				Log.d("DELETE_PLAY_VIDEO_ACTION", "DELETE_PLAY_VIDEO_ACTION end delVideo : " + delVideo);
			}
	}
	
	//delete the given collect records by vid, or all of them when none are given
	private void deleteCollectRecord(Intent intent) {
		// The vids are read from the same key that selects this handler as an action.
		String[] selectedVids = intent.getStringArrayExtra(DataProviderService.DELETE_COLLECT_VIDEO_ITEM);
		
		if(selectedVids != null) {
			
			// Uses the same OR chain as deletePlayedRecord but on vid. For example, two ids give
			// "vid=? OR vid=?", and an empty array deletes nothing.
			int len = selectedVids.length;
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<len; i++) {
				
				if(i < len-1){
					sb.append(DataProviderContract.VIDEO_VID);
					sb.append("=? OR ");
				} else if(i == len-1){
					sb.append(DataProviderContract.VIDEO_VID);
					sb.append("=?");
				}
			}
			String selection = sb.toString();
			String[] selectionArgs = new String[len];
			for(int i=0; i<len; i++) {
				selectionArgs[i] = String.valueOf(selectedVids[i]);
			}
			if(len > 0)
				getContentResolver().delete(DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, selection, selectionArgs);
		}else {
			// Without an array, the whole collect table is cleared.
			getContentResolver().delete(DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, null, null);
		}
	}
	
	//insert the search text, or refresh its timestamp when it is already recorded
	private void insertSearchHistory(Intent intent) {
		
		 // A missing search text makes this call do nothing.
		 final String searchTxt = intent.getStringExtra(DataProviderService.INSERT_SEARCH_VIDEO_NAME);
		 
		 if(searchTxt != null){
			// Save search text to search records
			final ContentValues cv = new ContentValues();
			cv.put(DataProviderContract.SEARCH_TEXT, searchTxt);
			cv.put(DataProviderContract.SEARCH_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
			
			// Updating first means a repeated search only refreshes its timestamp instead of
			// adding a row; zero rows updated means the text is new, and it is inserted with the
			// same values.
			final int rowAffected = getContentResolver().update(DataProviderContract.SEARCH_HISTORY_TB_CONTENTURI, cv, 
					DataProviderContract.SEARCH_TEXT + " = ? ", new String[] {
				searchTxt
			});
			if (rowAffected == 0){
				getContentResolver().insert(DataProviderContract.SEARCH_HISTORY_TB_CONTENTURI, cv);
			}
		 }
	}
	
	//delete all the search history records
	private void deleteSearchHistory(Intent intent) {
		// The intent carries no filter here; the whole search history table is always cleared.
		getContentResolver().delete(DataProviderContract.SEARCH_HISTORY_TB_CONTENTURI, null, null);
	}
	
    // query the play record
    private void queryPlayRecordNum(Intent intent) {
    	//query the played video table size
    	String[] projection = new String[]{DataProviderContract.VIDEO_VID};
    	// Rows are counted by fetching one column of every row and reading the cursor's size.
    	Cursor cursor = getContentResolver().query(DataProviderContract.PLAYED_VIDEO_HISTORY_TB_CONTENTURI, projection, null, null, null);
    	
		int num = cursor.getCount();
		cursor.close();
    	Intent mIntent = new Intent();
		mIntent.setAction(VIDEO_INFO_BROADCAST_ACTION);
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mIntent.putExtra("num", num);
		// Both count queries share one broadcast action, so this tag is how a receiver tells the
		// play count from the search count.
		mIntent.putExtra("type", QUERY_PLAY_RECORD_NUM);
		if (mBroadcaster == null){
			mBroadcaster = LocalBroadcastManager.getInstance(this);
		}
		mBroadcaster.sendBroadcast(mIntent);
		
		Log.d("QUERY_PLAY_RECORD_NUM", "@@@@@@@@@@@@ QUERY_PLAY_RECORD_NUM : " + num);
	}
    
    // query the search record
    private void querySearchRecordNum(Intent intent) {
    	//query the search history table size
    	String[] projection = new String[]{DataProviderContract.ROW_ID};
    	// This counts search history rows the same way, by projecting only _id.
    	Cursor cursor = getContentResolver().query(DataProviderContract.SEARCH_HISTORY_TB_CONTENTURI, projection, null, null, null);
    	
		int num = cursor.getCount();
		cursor.close();
    	Intent mIntent = new Intent();
		mIntent.setAction(VIDEO_INFO_BROADCAST_ACTION);
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mIntent.putExtra("num", num);
		mIntent.putExtra("type", QUERY_SEARCH_RECORD_NUM);
		if (mBroadcaster == null){
			mBroadcaster = LocalBroadcastManager.getInstance(this);
		}
		mBroadcaster.sendBroadcast(mIntent);
		
		Log.d("QUERY_SEARCH_RECORD_NUM", "@@@@@@@@@@@@ QUERY_SEARCH_RECORD_NUM : " + num);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "@@@@@ onHandleIntent");
		// IntentService handles intents one at a time on a single worker thread, so a delete
		// queued after an insert runs after it.
		final String action = intent.getAction();
		
		// Intent.setAction interns the action string, so identity comparison works here
		if (INSERT_PLAY_VIDEO_ACTION == action) {
			Log.d(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ INSERT_PLAY_VIDEO_ACTION");
			insertPlayedRecord(intent);
		}else if (DELETE_PLAY_VIDEO_ACTION == action) {
			deletePlayedRecord(intent);
		}else if (DELETE_COLLECT_VIDEO_ITEM == action) {
			deleteCollectRecord(intent);
		}else if (INSERT_SEARCH_HISTORY_ACTION == action) {
			insertSearchHistory(intent);
		}else if (DELETE_SEARCH_HISTORY_ACTION == action) {
			deleteSearchHistory(intent);
		}else if (QUERY_PLAY_RECORD_NUM == action) {
			queryPlayRecordNum(intent);
		}else if (QUERY_SEARCH_RECORD_NUM == action) {
			querySearchRecordNum(intent);
		}
	}

}
