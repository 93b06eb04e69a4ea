/*
 * Defines the names shared by the content provider's callers: the provider authority, one content
 * URI per table and the column names those tables use. The column strings also serve as Intent
 * extra keys when a played video is handed to the data service, so renaming one changes both the
 * stored column and the extra that carries its value.
 */
package com.meltelin.fireplayer.remotemedia.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class DataProviderContract implements BaseColumns {
	public static final String DATABASE_NAME = "DataProvider";
	
    public static final String PLAYED_VIDEO_HISTORY_TB_NAME = "PlayedVideoHistory";
    public static final String SEARCH_HISTORY_TB_NAME = "NetworkSearchHistory";
    public static final String COLLECT_VIDEO_TB_NAME = "CollectVideo";
    
    public static final String SCHEME = "content";
    public static final String AUTHORITY = "com.meltelin.fireplayer";
    /**
     * Each table URI appends its table name to this base URI, so the last path segment of each URI
     * is exactly its table name constant.
     */
    public static final Uri CONTENT_URI = Uri.parse(SCHEME + "://" + AUTHORITY);
    public static final Uri PLAYED_VIDEO_HISTORY_TB_CONTENTURI =  
    		Uri.withAppendedPath(CONTENT_URI, PLAYED_VIDEO_HISTORY_TB_NAME);// content://com.meltelin.fireplayer/PlayedVideoHistory
    public static final Uri SEARCH_HISTORY_TB_CONTENTURI =  
    		Uri.withAppendedPath(CONTENT_URI, SEARCH_HISTORY_TB_NAME);// content://com.meltelin.fireplayer/NetworkSearchHistory
    public static final Uri COLLECT_VIDEO_TB_CONTENTURI =  
    		Uri.withAppendedPath(CONTENT_URI, COLLECT_VIDEO_TB_NAME);// content://com.meltelin.fireplayer/CollectVideo

    // Table PlayedVideoHistory Column
    public static final String ROW_ID = BaseColumns._ID;
    public static final String PLAY_URL = "playurl";
    public static final String PLAY_TIME = "playtime";
    public static final String TOTAL_PLAY_TIME = "totalplaytime";
	public static final String VIDEO_VID = "vid"; //视频的唯一标识
	public static final String VIDEO_NAME = "videoname";
	public static final String VIDEO_IMAG_URL = "img_url"; //视频的图片地址
	public static final String SERIES_INDEX = "seri_index"; //视频的第几集或是第几期
	public static final String VIDEO_CATALOG = "video_cat"; //视频的分类
	
	//Table SearchHistory Column
	public static final String SEARCH_TEXT = "SearchText";
	/**
	 * The data service writes this as the decimal string of System.currentTimeMillis(), not as a
	 * numeric value.
	 */
	public static final String SEARCH_TIMESTAMP = "SearchTimestamp";
	
	//Network Search like play history
    public static final String VIDEO_SOURCE = "source"; //表示搜索来源
    public static final String VIDEO_UPDATE = "scov"; //表示最新一集或是最新一期
    public static final String FINISH_UPDATE = "finupdate"; //表示视频是否完结
    public static final String UPDATE_SORT = "upsort"; //表示第几个更新
	
    /**
     * The constructor is private, so the class only serves as a holder of constants and cannot be
     * instantiated from outside.
     */
    private DataProviderContract() {}
}
