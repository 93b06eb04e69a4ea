/*
 * Sets the layout, attaches the local list fragment under a fixed tag, and on a fresh start asks
 * the base class whether a media scan is needed. The base class reaches the fragment through
 * getLocalVideoListFragment, so mLocalVideoListFragment is set before checkIfNeedMediaScan runs.
 */
package com.meltelin.fireplayer.ui;

import android.os.Bundle;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.LocalVideoListFragment;

/**
 * The local video home: the local list fragment in the {@code contents} frame, with the search,
 * scan, sort and settings menu of LocalVideoListActivityBase.
 */
public class LocalVideoListActivity extends LocalVideoListActivityBase {

    private static final String FRAGMENT_LOCAL = "local_video_list";

    private LocalVideoListFragment mLocalVideoListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.localvideo_list_activity);

        // After a restart the fragment manager has already restored the fragment under its tag;
        // looking it up first avoids adding a second copy.
        mLocalVideoListFragment = (LocalVideoListFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_LOCAL);
        if (mLocalVideoListFragment == null) {
            mLocalVideoListFragment = new LocalVideoListFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contents, mLocalVideoListFragment, FRAGMENT_LOCAL).commit();
            // Added at once, so that the first-run scan below can show its dialog in it.
            getSupportFragmentManager().executePendingTransactions();
        }

        // Only on a fresh start; after a restore the scan check is not repeated.
        if (savedInstanceState == null) {
            checkIfNeedMediaScan();
        }
    }

    @Override
    protected LocalVideoListFragment getLocalVideoListFragment() {
        return mLocalVideoListFragment;
    }
}
