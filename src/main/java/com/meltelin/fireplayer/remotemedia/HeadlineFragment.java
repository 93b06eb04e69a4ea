/*
 * Shows a vertical list of seven image rows, one per selector drawable, used as category
 * navigation. A click passes the row index to the host activity's HeadlineClickListener and
 * records it as the one checked row. That index is saved across recreation and checked again in
 * onResume. updateButtonLocalState clears it to -1, and onMoreClick (driven by HomePageFragment)
 * checks a row without calling the listener. The host activity must implement
 * HeadlineClickListener because onAttach casts it.
 */
package com.meltelin.fireplayer.remotemedia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.meltelin.fireplayer.R;

public class HeadlineFragment extends ListFragment implements HomePageFragment.OnMoreClickListener{
	
	private static final String TAG = "HeadlineFragment";
	
	public static final String IMAGE_CACHE_DIR = "thumbs";

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface HeadlineClickListener {
		public void onHeadlineClick(int index);
	}
	
	/**
	 * The row count is this array's length, so rows run 0 to 6, and a row's position is the index
	 * sent to the listener and to setItemChecked.
	 */
	private int selectorIndex[] = {R.drawable.network_home_selector,
			R.drawable.network_movie_selector,
			R.drawable.network_tvserial_selector,
			R.drawable.network_cartoon_selector,
			R.drawable.network_variety_selector,
			R.drawable.network_docfilm_selector,
			R.drawable.network_rank_selector
	};
	

	/**
	 * Bundle key under which mPosition is saved and restored.
	 */
	private String POSITION = "pos";
	/**
	 * Index of the checked row; -1 means none, and onResume then checks nothing.
	 */
	private int mPosition = 0;

	private ListViewAdapter mListAdapter;

	private HeadlineClickListener mListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.v(TAG, "onCreate...");
		if (savedInstanceState != null) {
			// Falls back to row 0 when the key is absent.
			mPosition = savedInstanceState.getInt(POSITION, 0);
		}

		mListAdapter = new ListViewAdapter(getActivity());
		// The adapter is set before any view exists; ListFragment attaches it once its ListView is
		// created.
		setListAdapter(mListAdapter);
	}
	
	@Override
	public void onStart() {
		Log.v(TAG, "onStart...");
		super.onStart();
		// Single choice mode makes setItemChecked keep at most one row checked. The transparent
		// selector and null divider leave only each row's own drawable states visible.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setSelector(getResources().getDrawable(android.R.color.transparent));
		getListView().setDivider(null);
		
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (mListener != null) {
			mListener.onHeadlineClick(position);
		}

		mPosition = position;
		setSelection(mPosition);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(POSITION, mPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		Log.v(TAG, "onResume...");
		super.onResume();
		if (mPosition >= 0) {
			// Reapplies the remembered check after recreation or return, since the restored
			// mPosition is not otherwise shown.
			getListView().setItemChecked(mPosition, true);
		}
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause...");
		super.onPause();
	}
	
	/**
	 * Only true has an effect: it unchecks the current row and sets -1 so onResume will not check
	 * it again; false leaves the state as is.
	 */
	public void updateButtonLocalState(boolean isLocal) {

		if (isLocal) {
			getListView().setItemChecked(mPosition, false);
			mPosition = -1;
		}
	}

	

	/**
	 * 列表适配器
	 */
	private class ListViewAdapter extends BaseAdapter {
		private Context context;

		public ListViewAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return selectorIndex.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int aPosition, View convertView, ViewGroup aParent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.network_video_mainpage_headline, aParent, false);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.networkvideo_headline_item_actionimage);
			// aPosition always falls in 0 to 6 because getCount returns the array length.
			int resid = selectorIndex[aPosition];
			// Set as background so the selector's checked and pressed states drive the row's look.
			iv.setBackgroundResource(resid);
			return convertView;
		}
	}

	@Override
	public void onMoreClick(int catalog) {
		// Only the checked state changes here; the headline listener is not notified. mPosition
		// follows, so onResume checks this row again.
		mPosition = catalog;
		getListView().setItemChecked(catalog, true);
	}

	@Override
	public void onAttach(Activity activity) {
		Log.v(TAG, "onAttach...");
		// Throws ClassCastException if the activity does not implement HeadlineClickListener.
		mListener = (HeadlineClickListener) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy...");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Log.v(TAG, "onDetach...");
		super.onDetach();
	}

	/**
	 * 界面已经停止绘制，并将要进入不可见状态
	 */
	@Override
	public void onStop() {
		Log.v(TAG, "onStop...");
		super.onStop();
	}
	
}
