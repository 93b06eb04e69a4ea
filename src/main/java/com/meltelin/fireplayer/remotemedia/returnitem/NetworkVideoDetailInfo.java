/*
 * Holds one video's detail record parsed from JSON, including an array of play URLs and text
 * fields; Jackson skips unknown keys for this class.
 */
package com.meltelin.fireplayer.remotemedia.returnitem;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NetworkVideoDetailInfo {
	public String[] play_url;
	public String title;
	public String actors;
	public String description;
	public String directors;
	public String area;
	public String duration;
	public String release_date;
	public String img_url;
	public String vendor;
	public String label;
	public String url;
	public String movie_type;
}
