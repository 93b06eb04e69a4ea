package com.meltelin.service;

public class Config {
	
	public static final int DL_MAX_REDIRECTS = 5;
	public static final int DL_MAX_RETRIES = 5;
	public static final int DL_RETRY_MIN = 30;			// seconds
	public static final int DL_RETRY_MAX = 24 * 60 * 60;// seconds
}
