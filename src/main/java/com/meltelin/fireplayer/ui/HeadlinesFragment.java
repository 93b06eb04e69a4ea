/*
 * Shows a list of settings headlines whose row count and first entry depend on the host's
 * startFrom(). Mode 0 shows all six entries, mode 1 shows four starting at the third, and mode 2
 * shows two starting at the third. The host activity must implement OnHeadlineSelectedListener:
 * onAttach casts it, and the adapter and onResume query it for the mode, the initial selection and
 * the update count. On first resume, the checked row is derived from the host's position string
 * resource; it is then kept across resumes and replaced on each click. In mode 0, the first row
 * carries a badge with the update count; clicking it hides the badge and may send a local status
 * broadcast.
 */
package com.meltelin.fireplayer.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltelin.fireplayer.R;

public class HeadlinesFragment extends ListFragment {

	private OnHeadlineSelectedListener mCallback;
	private String[] actionName;
	private ListViewAdapter listViewAdapter;
	/**
	 * Selector drawables in full row order. With startFrom 1 or 2, rows read from index 2 on.
	 */
	private int[] selectorIndex;
    /**
     * The badge is created only while this is above 0. It is reset to 0 once the badge row is
     * clicked, so rebinding does not recreate the badge.
     */
    private int mUpdateNum = 0;
    private BadgeView mBadgeView;
    /**
     * Checked row, re-applied on every resume.
     */
    private int position = 0; 
    /**
     * Row chosen on first resume. The first badge click broadcasts only when this is not 0.
     */
    private int mFirstResumePosition = 0;
    private boolean mFirstResume = true;
    /**
     * Limits that broadcast to the first badge click.
     */
    private boolean mFirstClick = true;
	public interface OnHeadlineSelectedListener {
		public void onArticleSelected(int position);
		public int getPosition();
        public int startFrom();
        public int getUpdateNum();
	}

	public HeadlinesFragment() {
		selectorIndex = new int[]{R.drawable.my_collect_selector,
				                  R.drawable.play_history_selector,
				                  R.drawable.basic_setting_selector,
				                  R.drawable.software_update_selector,
				                  R.drawable.feed_back_selector,
				                  R.drawable.about_us_selector};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionName = getResources().getStringArray(R.array.setting_activity_headline_itemname);
		// Created once. Its getCount and getView read mCallback, which is null after onDetach.
		if(listViewAdapter == null)
		    listViewAdapter = new ListViewAdapter(getActivity().getApplicationContext());
		setListAdapter(listViewAdapter);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Single choice mode lets setItemChecked highlight exactly one row.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mCallback = (OnHeadlineSelectedListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the host that lacks the interface.
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onResume(){
		super.onResume();

		if(mFirstResume){
			// Example: play_history selects row 1, function_settings selects row 2, and any other
			// id falls back to row 1.
			switch(mCallback.getPosition()){
			case R.string.play_history:
				position = 1;
				break;
			case R.string.function_settings:
				position = 2;
				break;
			default:
				position = 1;
				break;
			}
			mFirstResume = false;
			// startFrom 1 and 2 list from basic settings on, and always open on the first row.
			if (mCallback.startFrom() == 1 || mCallback.startFrom() == 2)
			    position = 0;
			mFirstResumePosition = position;
		}

		getListView().setItemChecked(position, true);
		// Refreshed on each resume so the next bind uses the host's current count.
		mUpdateNum = mCallback != null ? mCallback.getUpdateNum():0;	
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

        // Acts only when a badge was created, is visible, and row 0 was clicked.
        if(mBadgeView != null)
        if(mBadgeView.isShown() && position == 0){
            mBadgeView.toggle();
            mUpdateNum = 0;
            // Forces a rebind; with mUpdateNum now 0, getView does not recreate the badge.
            listViewAdapter.notifyDataSetInvalidated();
			if (mFirstClick){
			    // Example: when the list opened on row 1, the first badge click broadcasts state
			    // 1; when it opened on row 0, nothing is sent.
			    if (mFirstResumePosition != 0)
			        broadcastIntentWithState(1);
			    mFirstClick = false;
			}
		}
		// The host is told after the badge handling, whichever row was clicked.
		mCallback.onArticleSelected(position);	
		this.position = position;
	}

	public void broadcastIntentWithState(int state){
		// Sent through LocalBroadcastManager, so only receivers registered there in this process
		// see it.
		LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getActivity());
		Intent intent = new Intent();
		intent.setAction("broadcast_action");
		intent.putExtra("com.meltelin.fireplayer.STATUS", state);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the host reference so the fragment does not hold a detached activity.
		mCallback = null;
	}

	private class ListViewAdapter extends BaseAdapter {

		private Context context;

		public ListViewAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			int num = 0;
			// Example: six selectors give 6 rows in mode 0 and 4 in mode 1. Mode 2 has a fixed 2,
			// and any other mode value yields 0 rows.
			switch(mCallback.startFrom()){
			case 0:
                num = selectorIndex.length;
	            break;
			case 1:
                num = selectorIndex.length -2;
                break;
			case 2:
                num = 2;
			    break;
			}	
			return num;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when the list offers one.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.setting_activity_headline, parent, false);
            }
			TextView actionName_txt = (TextView) convertView.findViewById(R.id.setting_activity_headline_item_actionname);
			ImageView actionImage = (ImageView) convertView.findViewById(R.id.setting_activity_headline_item_actionimage);
			int selectorId =0;
			if(mCallback.startFrom() == 0){
				actionName_txt.setText(actionName[position]);
				selectorId = selectorIndex[position];
			}else if(1 == mCallback.startFrom()
					|| 2 == mCallback.startFrom()){
				// Shifts by 2 so the short lists begin at the third name and selector.
				actionName_txt.setText(actionName[position + 2]);
				selectorId = selectorIndex[position+2];
			}
			actionImage.setBackgroundResource(selectorId);
			if(mCallback.startFrom() == 0){
				// A new badge is attached each time row 0 is bound with pending updates; its text
				// comes from the host's current count.
				if(position == 0 && mUpdateNum > 0){
                	mBadgeView = new BadgeView(getActivity(), actionName_txt);
                	mBadgeView.setBadgePosition(2);
	                mBadgeView.setBadgeMargin(45, 15);
	                mBadgeView.setTextSize(12);
	                mBadgeView.setText(String.valueOf(mCallback.getUpdateNum()));
	                mBadgeView.show();
	            }
			}
			return convertView;
		}

	}
}
