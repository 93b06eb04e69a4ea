/*
 * Holds one page of recommended videos parsed from JSON: the total count, page number and size,
 * and an array of short video entries.
 */
package com.meltelin.fireplayer.remotemedia.returnitem;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

public class ReturnRecommandVideoItem {
	
	public static class RecommamdVideoItem {
		public String id;
		public String name;
		public String scov;
		public String img;
		public String qxd;
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public int totalCount;
	public int pageNo;
	public int pageSize;
	public RecommamdVideoItem[] shows;

}
