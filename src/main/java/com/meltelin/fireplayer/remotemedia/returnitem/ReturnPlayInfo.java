/*
 * Holds a play-info reply parsed from JSON: suc and msg status strings, then playlinkmap entries
 * that each hold a name and qxd with a list of links carrying index, language and duration.
 */
package com.meltelin.fireplayer.remotemedia.returnitem;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReturnPlayInfo {
	public String suc;
	public String msg;
	public Playlinkmap[] playlinkmap;
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Playlinkmap{
		public String qxd;
		public Urllist[] urllist;
		public String name;
	}
		
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Urllist{
		public String link;
		public int idx;
		public String lang;
		public int dur;
	}
}
