/*
 * Holds a ranking list parsed from JSON: ranklist is an array of items, each with an id, name,
 * image, areas, a release date and cast roles. Roles and dates supply short strings for display
 * through their toString methods.
 */
package com.meltelin.fireplayer.remotemedia.returnitem;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

public class RankList {
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class RankItem {
		public RDate rdate;
		public Roles roles;
		public String id;
		public String[] area;
		public String name;
		public String img;
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Roles {
		/**
		 * ACTS表示演员
		 */
		public String[] acts;
		
		public String[] voic;
		
		/**
		 * DIRS表示导演。
		 */
		public String[] dirs;
		
		/**
		 * Joins only acts with commas and drops the trailing one, so ["A","B"] gives "A,B"; null
		 * or empty acts give "", and voic and dirs are left out.
		 */
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			if (acts != null){
				for (String act : acts){
					sb.append(act).append(",");
				}
			}
			if (sb.length() > 0){
				sb.deleteCharAt(sb.lastIndexOf(","));
			}
			return sb.toString();
		}
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class RDate {
		/**
		 * YEAR表示上映的年份。
		 */
		public int year;
		
		/**
		 * MONTH表示上映的月份。
		 */
		public int month;
		
		/**
		 * DAY表示上映的日。
		 */
		public int day;
		
		/**
		 * Only the year is shown, so month and day never appear, and a year absent from the JSON
		 * prints as 0.
		 */
		@Override
		public String toString() {
			return String.valueOf(year);
		}
	}
	
	public RankItem[] ranklist;

}
