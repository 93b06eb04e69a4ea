/*
 * Holds a live-channel list parsed from JSON by Jackson: livechannel holds groups, each with a
 * name and its channels, and each channel has text fields plus an array of URL strings.
 */
package com.meltelin.fireplayer.remotemedia.returnitem;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

public class ChannelItem {
	
	public static class ChannelGroup {
		public String name;
		public Channel[] channels;
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Channel {
		public String area;
		public String epgid;
		public String huibo;
		public String icon;
		public String id;
		public String itemid;
		public String name;
		public String num;
		public String pinyin;
		public String[] urllist;
	}
	
	public ChannelGroup[] livechannel;
}
