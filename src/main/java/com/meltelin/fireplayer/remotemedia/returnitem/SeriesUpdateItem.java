/*
 * Holds the changed favourite series as an array of Update entries, each an id with its scov text,
 * and lets each entry write itself back out as JSON.
 */
package com.meltelin.fireplayer.remotemedia.returnitem;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

/**
 * The /seriesupdate reply: the favourite series whose update text (scov) has changed.
 */
public class SeriesUpdateItem {
	
	public static class Update {
		public String id;
		public String scov;
		
		/**
		 * The JSON object {"id":"..","scov":".."} (null for a missing value), so that a list of
		 * updates prints as a JSON array; that text is what /seriesupdate reads.
		 */
		@Override
		public String toString() {
			return "{\"id\":" + quote(id) + ",\"scov\":" + quote(scov) + "}";
		}
		
		private static String quote(String s) {
			if (s == null) {
				return "null";
			}
			// JsonStringEncoder escapes quotes, backslashes and control characters but adds no
			// surrounding quotes, so they are put on here; for example the input a"b comes out as
			// "a\"b".
			return "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(s)) + "\"";
		}
	}
	
	public Update[] updateseries;
}
