/*
 * Jackson fills these public fields by name from the /recomm JSON, and absent fields stay null;
 * AdvGalleryAdapter replaces a null slider or recommend with an empty value.
 */
package com.meltelin.fireplayer.remotemedia.returnitem;

import java.util.List;
import java.util.Map;

/**
 * The /recomm reply: the home page's slider and its recommended rows. recommend is keyed by the
 * category number as text, "0" (today) and "1".."5" (movie, TV, cartoon, variety, documentary).
 */
public class RetrunHomeRecommandItem {
	
	public static class Slider {
		public String id;
		public String name;
		public String desc;
		/**
		 * The picture URL AdvGalleryAdapter.getView loads; id is the value getItemPlayId returns.
		 */
		public String img;
	}
	
	public static class Video {
		public String id;
		public String name;
		public String img;
		public String scov;
		public String qxd;
	}
	
	public Slider[] slider;
	public Map<String, List<Video>> recommend;
}
