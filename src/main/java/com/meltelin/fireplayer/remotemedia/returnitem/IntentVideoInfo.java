/*
 * Bundles a video's URL, name, parse type, stream flags, timeout, user agent, bookmark and vendor
 * details into one Serializable value that can be passed as a whole.
 */
package com.meltelin.fireplayer.remotemedia.returnitem;

import com.meltelin.fireplayer.videoplayerui.BookmarkManage;

import java.io.Serializable;

public class IntentVideoInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	public int parseType;
	public String videoUrl;
	public String videoName;
	public boolean isNetworkStream;
	public int timeout;
	public String useragent;
	
	/**
	 * This field is not transient, so serializing the object needs the Bookmark to be serializable
	 * too.
	 */
	public BookmarkManage.Bookmark mBookmark;

	public String definition;
	
	public String vendorName;
	public boolean isTemporaryDecoder;
	
	public String path_link1;
	public String path_link2;
}
