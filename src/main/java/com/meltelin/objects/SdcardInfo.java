package com.meltelin.objects;

/**
 * sdcard信息，包含sdcard总存储容量，可用容量
 *
 */
public class SdcardInfo {
	/**
	 * sdcard总存储容量
	 */
	public int sdtotal;
	/**
	 * sdcard可用容量
	 */
	public int sdavail;
	
}
