/*
 * Holds the home page payload parsed from JSON: an advert block with a count and URL array, and a
 * list of recommendation rows, each with a type and its items.
 */
package com.meltelin.fireplayer.remotemedia.returnitem;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

public class ReturnHomePage {

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Adv {
		/**
		 * The count is a string read as given and is not derived from the length of urls.
		 */
		public String count;
		public String[] urls;
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class RecommendItems {
		public String type;
		public RecommendItem[] items_row;
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class RecommendItem {
		public String title;
	    public String img_url;
	    public String video_id;
	    public String vid_url;
	    
	}
	
	public Adv adv;
	public RecommendItems[] items_list;
}
