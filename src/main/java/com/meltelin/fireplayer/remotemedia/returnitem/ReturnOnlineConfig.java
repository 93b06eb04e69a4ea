/*
 * Holds the remote configuration: HTTP settings with header key/value pairs and two URLs, plus
 * home picture, notice and update fields, all as received.
 */
package com.meltelin.fireplayer.remotemedia.returnitem;

public class ReturnOnlineConfig {
	
	public static class KVPair {
		public String key;
		public String value;
	}
	
	public static class HttpParam {
		public KVPair[] headers;//header键值对
		public String crackjsurl;
		public String parseurl;
	}
	
	public HttpParam httpparam;
	public String homepicurl;
	public int homepicdur;
	public String declare_url;
	public String umengupdate;
	public String forceupdate;
}
