package com.meltelin.objects;

public class LatitudeAndLongitude {
	public String latitude;
	public String longitude;
}
