package com.meltelin.objects;

public class SCell {
	public int MCCMNC;
	public int MCC;
	public int MNC;
	public int LAC;
	public int CID;
}
