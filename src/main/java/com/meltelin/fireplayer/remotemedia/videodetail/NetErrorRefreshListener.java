/*
 * Click handler that asks the owning detail activity to refresh, passing true, but ignores clicks
 * while setLoading(true) is in effect; the flag starts false and only setLoading changes it.
 */
package com.meltelin.fireplayer.remotemedia.videodetail;

import android.view.View;

public class NetErrorRefreshListener implements View.OnClickListener {
	private NewVideoDetailActivity mNewVideoDetailActivity;
	private boolean mLoading = false;
	
	public NetErrorRefreshListener(NewVideoDetailActivity newVideoDetailActivity) {
		mNewVideoDetailActivity = newVideoDetailActivity;
	}

	@Override
	public void onClick(View v) {
		if(!mLoading) {
			mNewVideoDetailActivity.refresh(true);
		}
	}

	public void setLoading(boolean loading) {
		mLoading = loading;
	}
}
