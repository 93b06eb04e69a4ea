/*
 * Data holder for the category filter reply: one CategoryInfo per category, each carrying its
 * type, area and year label lists.
 */
package com.meltelin.fireplayer.remotemedia.returnitem;

/**
 * The /classfy reply: per category (name 1..5) the filter labels for type, area and year. The
 * first label of each list stands for "all".
 */
public class ReturnCategory {
	
	public static class CategoryInfo {
		public int name;
		public String[] type;
		public String[] area;
		public String[] year;
	}
	
	public CategoryInfo[] category;
}
