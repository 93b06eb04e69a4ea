/*
 * Holds one video's detail reply as public fields with no logic of its own. The nested static
 * classes give the shape of its nested objects: source sites with their episode pages, cast and
 * director lists, related videos, video entries and the release date.
 */
package com.meltelin.fireplayer.remotemedia.returnitem;

/**
 * The /detail reply for one video. cat is 1 movie, 2 TV, 3 cartoon, 4 variety, 5 documentary.
 * sites lists the episode pages per source site; each page URL is resolved to a stream by
 * UriParseEngine.
 */
public class ReturnVideoDetail {
	
	public static class Sites {
		/**
		 * The site code, one of R.array.source_arr_en.
		 */
		public String site;
		public SitesList[] list;
	}
	
	public static class SitesList {
		/**
		 * The episode's name; its digits are the episode number or an 8-digit date.
		 */
		public String name;
		/**
		 * The episode's web page.
		 */
		public String url;
	}
	
	public static class RelativeVideo {
		public String id;
		public String name;
		public String img;
		public String qxd;
		public String banben;
	}
	
	public static class Video {
		public String purl;
	}
	
	public static class Roles {
		/**
		 * ACTS表示演员
		 */
		public String[] acts;
		/**
		 * DIRS表示导演。
		 */
		public String[] dirs;
	}
	
	public static class RDate {
		public int year;
	}
	
	public String id;
	public String name;
	public String img;
	public int cat;
	public String scov;
	public String qxd;
	public String desc;
	public String[] type;
	public String[] area;
	/**
	 * The release date comes wrapped in an object that holds only the year, so read it as
	 * rdate.year after checking rdate for null.
	 */
	public RDate rdate;
	public String dur;
	public Roles roles;
	public String vendor;
	/**
	 * One entry per source site; each entry's list holds that site's episode pages.
	 */
	public Sites[] sites;
	public RelativeVideo[] relat;
	public Video[] videos;
}
