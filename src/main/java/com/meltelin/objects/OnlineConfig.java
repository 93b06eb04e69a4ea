package com.meltelin.objects;

public class OnlineConfig {
	public int mClientMode = -1;
}
