/*
 * Holds a push message parsed from JSON; every field is copied as received, and unknown keys are
 * skipped.
 */
package com.meltelin.fireplayer.remotemedia.returnitem;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PushContent {
	public String cmd;
	public int nd;
	public String cnttt;
	public String msgtt;
	public String cnttx;
	public String p0;
	public String p1;
	public String vid;
	public int silent;
}
