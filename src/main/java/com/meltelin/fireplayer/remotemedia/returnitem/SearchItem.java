/*
 * Holds a search result parsed from JSON as an array of videos, each with title, image URL, id and
 * URL.
 */
package com.meltelin.fireplayer.remotemedia.returnitem;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

public class SearchItem {
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class VideoItem {
		public String title;
		public String img_url;
		public String video_id;
		public String vid_url;
	}
	
	public VideoItem[] videolist;
}
