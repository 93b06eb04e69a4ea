/*
 * Shows the rows of the collect video table in a grid, loaded through a CursorLoader and reloaded
 * whenever the content observer registered in onAttach sees that table change. onLoadFinished
 * copies each row into a CursorHolder keyed by cursor position in mDataMap, and the adapter's
 * bindView reads those holders instead of the cursor columns. In normal mode a tap opens the
 * detail activity for the row's vid. In edit mode taps toggle positions in mSelectIndexSet, the
 * select button marks or clears every row, and delete sends the chosen vids to DataProviderService
 * after a confirmation dialog. mActionModel, set just before each notifyDataSetChanged call, tells
 * bindView how to redraw the selection markers.
 */
package com.meltelin.fireplayer.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.provider.DataProviderContract;
import com.meltelin.fireplayer.remotemedia.provider.DataProviderService;
import com.meltelin.fireplayer.remotemedia.videodetail.NewVideoDetailActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MyCollectFragment extends Fragment implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	private static final String TAG = "MyCollectFragment";

	/**
	 * Id passed to initLoader, restartLoader and destroyLoader; it is the only id onCreateLoader
	 * builds a loader for.
	 */
	private static final int URL_LOADER = 0;

	private GridView gridView;
	/**
	 * Cursor positions picked in edit mode. Null until the first load that returns rows, and
	 * replaced by an empty set on each such load.
	 */
	private Set<Integer> mSelectIndexSet;
	private LinearLayout mContainer;
	private LinearLayout mNoRecord;

	private Drawable mEmptyDrawable;
	private Drawable mSelect;
	private Drawable mUnSelect;
	private TextView play_history_main_edit_btn;
	private TextView play_history_main_delete_btn;
	private TextView play_history_main_select_btn;
	/**
	 * Switches onItemClick between opening the detail page and toggling a row's selection.
	 */
	private boolean mIsEditState = false;
	private GridViewCursorAdapter mAdapter;
	private DisplayImageOptions mOption;
	/**
	 * True while the select button reads "select all", so its next tap selects every row; false
	 * while it reads the cancel text, so its next tap clears them.
	 */
	private boolean allSel = true;
	private TextView mNumTextView;
	/**
	 * Cursor position to row snapshot. Replaced only when a load returns rows, so an empty load
	 * leaves the previous map in place.
	 */
	private HashMap<Integer, CursorHolder> mDataMap;
	/**
	 * Tells bindView how to draw the selection marker on the next redraw: 0 all selected, 1 all
	 * cleared, 2 edit entered (markers shown as mSelectIndexSet holds them), 3 edit left. -1
	 * hides the marker.
	 */
	private int mActionModel = -1;
	/**
	 * Format string for the selected-count label, filled with one integer count.
	 */
	private String mFromat;
	private String mLastwatchTime;
	AlertDialog dialog = null;
	/**
	 * Row count of the last load that returned rows, reduced by deleteAction; it drives the
	 * select-all count and the empty-list toast.
	 */
	private int mCurrentItemSize;

	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private ProgressBar play_history_loading_progress;

	/**
	 * CursorAdapter needs the "_id" column; the other names match the columns read in
	 * onLoadFinished.
	 */
	private String[] PROJECTION = { "_id", "vid", "videoname", "img_url", "scov", "upsort" };

	private Activity mActivity = null;

	/**
	 * Snapshot of one row. bindView also sets it as the cell's tag so onItemClick can read the
	 * vid. mNewUpdate is filled only when mUpdateSort is 1.
	 */
	public static class CursorHolder {
		public String mVid;
		public String mName;
		public String mImgUrl;

		public String mNewUpdate;
		public int mUpdateSort;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		ContentResolver cr = activity.getContentResolver();
		// Descendant URIs are included, so a change under the collect table URI also restarts the
		// loader; the observer is unregistered in onDetach.
		cr.registerContentObserver(DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, true, mObserver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same placeholder thumb serves while loading, for an empty URI and on failure.
		// RGB_565 uses two bytes per pixel instead of four.
		mOption = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.empty_thumb)
				.showImageForEmptyUri(R.drawable.empty_thumb)
				.showImageOnFail(R.drawable.empty_thumb).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.play_history_main, container,
				false);

		mContainer = (LinearLayout) view.findViewById(R.id.container);
		mNoRecord = (LinearLayout) view.findViewById(R.id.no_record);
		mNumTextView = (TextView) view.findViewById(R.id.num_textview);

		play_history_main_edit_btn = (TextView) view
				.findViewById(R.id.play_history_main_edit_btn);
		play_history_main_edit_btn.setOnClickListener(this);
		play_history_main_delete_btn = (TextView) view
				.findViewById(R.id.play_history_main_delete_btn);
		play_history_main_delete_btn.setOnClickListener(this);
		play_history_main_select_btn = (TextView) view
				.findViewById(R.id.play_history_main_select_btn);

		play_history_loading_progress = (ProgressBar) view
				.findViewById(R.id.play_history_loading_progress);
		play_history_main_select_btn.setOnClickListener(this);
		gridView = (GridView) view.findViewById(R.id.play_history_main_gridview);
		mEmptyDrawable = getResources().getDrawable(R.drawable.empty_thumb_vertical);
		mSelect = getResources().getDrawable(R.drawable.play_recoed_select);
		mUnSelect = getResources().getDrawable(R.drawable.play_recoed_unselect);

		mAdapter = new GridViewCursorAdapter(getActivity());
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(this);

		// Progress stays visible until onLoadFinished hides it.
		getLoaderManager().initLoader(URL_LOADER, null, this);
		play_history_loading_progress.setVisibility(View.VISIBLE);

		Resources res = getActivity().getResources();
		mFromat = res.getString(R.string.total_select_num);
		mLastwatchTime = res.getString(R.string.last_watch_time);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (!mIsEditState) {
			// The tag is the CursorHolder bindView stored, so this relies on the cell having been
			// bound.
			CursorHolder cursorHolder = (CursorHolder) view.getTag();
			Intent it = new Intent(getActivity(), NewVideoDetailActivity.class);
			String vid = cursorHolder.mVid;
			String url = "http://203.0.113.10/detail?id=" + vid;
			it.putExtra("url", url);
			it.putExtra("boot-from", "collect");
			startActivity(it);
			getActivity().overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		} else {

			ImageView imageView = (ImageView) view.findViewById(
					R.id.grid_item_imageview);
			// The adapter position equals the cursor position used as the key in mDataMap and
			// mSelectIndexSet.
			boolean isContain = mSelectIndexSet.contains(position);

			if (!isContain) {
				imageView
						.setBackgroundResource(R.drawable.play_recoed_select);
				mSelectIndexSet.add(position);
				String text = String.format(mFromat, mSelectIndexSet.size());
				mNumTextView.setText(text);

				// Once every row is selected by hand, the button turns into "cancel select all"
				// and allSel goes false, so the next tap clears the selection.
				if (mSelectIndexSet.size() == mDataMap
						.size()) {
					Resources res = getActivity()
							.getResources();
					String cancelSel = res
							.getString(R.string.str_cancel)
							+ res.getString(R.string.str_check_all);
					play_history_main_select_btn
							.setText(cancelSel);
					allSel = false;
				}

			} else {
				imageView
						.setBackgroundResource(R.drawable.play_recoed_unselect);
				mSelectIndexSet.remove(position);
				String text = String.format(mFromat, mSelectIndexSet.size());
				mNumTextView.setText(text);

				// Deselecting the last row turns the button back into "select all", and allSel
				// goes true.
				if (mSelectIndexSet.size() == 0) {
					String cancelSel = getActivity().getResources().getString(
							R.string.str_check_all);
					play_history_main_select_btn
							.setText(cancelSel);
					allSel = true;
				}
			}

		}
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		switch (id) {
		case R.id.play_history_main_select_btn:
			// The grid rebinds on its next layout pass, by which time the loop below has filled
			// the set, so bindView with mode 0 draws every cell selected.
			if (allSel) {
				mActionModel = 0;
				mAdapter.notifyDataSetChanged();
				allSel = !allSel;

				for (Integer position : mDataMap.keySet()) {
					mSelectIndexSet.add(position);
				}
				// The label shows mCurrentItemSize, not the set size.
				String text = String.format(mFromat, mCurrentItemSize);
				mNumTextView.setText(text);
				Resources res = getActivity().getResources();
				String cancelSel = res.getString(R.string.str_cancel)
						+ res.getString(R.string.str_check_all);
				play_history_main_select_btn.setText(cancelSel);
			} else {
				// Mode 1 redraws every marker from the cleared set, so all show as unselected.
				mActionModel = 1;
				mAdapter.notifyDataSetChanged();
				allSel = !allSel;
				if (mSelectIndexSet != null) {
					mSelectIndexSet.clear();
				}

				String text = String.format(mFromat, 0);
				mNumTextView.setText(text);
				String cancelSel = getActivity().getResources().getString(
						R.string.str_check_all);
				play_history_main_select_btn.setText(cancelSel);
			}

			break;
		case R.id.play_history_main_delete_btn:

			// No rows left (or none loaded yet) and an empty selection each get their own
			// toast.
			if (mSelectIndexSet != null && mSelectIndexSet.size() > 0) {
				String title = getActivity().getResources().getString(
						R.string.dialog_notice);
				String message = getActivity().getResources().getString(
						R.string.sure_delete);

				// The dialog is kept in the field so both footer listeners can dismiss it and null
				// it.
				CustomDialogBuilder qustomDialogBuilder = new CustomDialogBuilder(
						v.getContext())
						.setTitle(title)
						.setMessage(message)
						.setCustomView(R.layout.custom_dialog_footer,
								v.getContext());

				qustomDialogBuilder.setPositiveOnClickListener(null,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The null check makes a second tap after dismissal do nothing.
								if (dialog != null) {
									dialog.dismiss();
									// Only the selection and counters change here; the grid itself
									// reloads through the content observer when the table changes.
									deleteAction(mSelectIndexSet);
									String numText = String.format(mFromat, 0);
									mNumTextView.setText(numText);
									Toast.makeText(getActivity(), "删除成功！",
											2000).show();
									dialog = null;
								}
							}
						});

				qustomDialogBuilder.setNegativeOnClickListener(null,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								dialog = null;
							}
						});

				dialog = qustomDialogBuilder.create();
				dialog.show();

				// Width is set after show so the dialog window exists; for example, a 1920 px wide
				// display gives 1920 × 0.45 = 864 px.
				WindowManager m = getActivity().getWindowManager();
				Display d = m.getDefaultDisplay();
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				lp.width = (int) (d.getWidth() * 0.45);
				dialog.getWindow().setAttributes(lp);
			} else if (mCurrentItemSize == 0) {
				Toast.makeText(getActivity(), "播放记录为空", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), "请选择要删除的文件", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.play_history_main_edit_btn:
			mIsEditState = !mIsEditState;
			if (mIsEditState) {

				// Mode 2 shows every marker and draws it from the set, which was cleared when edit
				// mode was last left.
				mActionModel = 2;
				mAdapter.notifyDataSetChanged();

				String text = String.format(mFromat, 0);

				mNumTextView.setText(text);
				mNumTextView.setVisibility(View.VISIBLE);
				play_history_main_edit_btn.setText(R.string.str_cancel);

				play_history_main_delete_btn.setVisibility(View.VISIBLE);
				play_history_main_select_btn.setVisibility(View.VISIBLE);
				play_history_main_select_btn.setText(R.string.str_check_all);
				allSel = true;

			} else {
				// Mode 3 hides the markers and resets them to unselected; the set is cleared
				// afterwards and allSel restored so the next edit session starts fresh.
				mActionModel = 3;
				mAdapter.notifyDataSetChanged();

				play_history_main_edit_btn.setText(R.string.str_edit);
				play_history_main_delete_btn.setVisibility(View.GONE);
				play_history_main_select_btn.setVisibility(View.GONE);
				mNumTextView.setVisibility(View.GONE);
				if(mSelectIndexSet != null){
					mSelectIndexSet.clear();
				}				
				allSel = true;
			}
			break;
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		switch (id) {
		case URL_LOADER:
			// Reads the whole table with no selection or sort order, so rows come in the
			// provider's default order.
			loader = new CursorLoader(getActivity(),
					DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI,
					PROJECTION, null, null, null);
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		play_history_loading_progress.setVisibility(View.GONE);
		// The starting position is saved so that it can be restored after the scan below, before
		// the cursor goes to the adapter.
		int size = cursor.getCount();
		int pos = cursor.getPosition();
		if(size > 0){
			mDataMap = new HashMap<Integer, MyCollectFragment.CursorHolder>(size);
			mSelectIndexSet = new HashSet<Integer>();
			mCurrentItemSize = size;
			mContainer.setVisibility(View.VISIBLE);			
			mNoRecord.setVisibility(View.GONE);
		}else{
			mContainer.setVisibility(View.GONE);
			mNoRecord.setVisibility(View.VISIBLE);
		}

		// Walks every row once; for an empty cursor moveToFirst leaves it after last, so the loop
		// body never runs.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			int vidIndex = cursor.getColumnIndex("vid");
			String vid = cursor.getString(vidIndex);
			int nameIndex = cursor.getColumnIndex("videoname");
			String name = cursor.getString(nameIndex);
			int imagUrlIndex = cursor.getColumnIndex("img_url");
			String imagUrl = cursor.getString(imagUrlIndex);
			int updateSort = cursor.getInt(cursor.getColumnIndex("upsort"));
			CursorHolder cursorHolder = new CursorHolder();

			int position = cursor.getPosition();

			cursorHolder.mVid = vid;
			cursorHolder.mName = name;
			cursorHolder.mImgUrl = imagUrl;
			cursorHolder.mUpdateSort = updateSort;

			// "scov" is read only for rows whose upsort is 1; other holders keep mNewUpdate null.
			if (updateSort == 1) {
				cursorHolder.mNewUpdate = cursor.getString(cursor.getColumnIndex("scov"));
			}

			// Keys run from 0 to size − 1, matching the positions bindView and onItemClick look
			// up.
			mDataMap.put(position, cursorHolder);

			cursor.moveToNext();
		}

		cursor.moveToPosition(pos);

		// changeCursor closes the previous cursor and rebinds the grid from the new one.
		mAdapter.changeCursor(cursor);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the loader's cursor before the loader releases it.
		mAdapter.changeCursor(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// ImageLoader.getInstance returns a shared instance, so this clears cached bitmaps for
		// every screen that uses it.
		mImageLoader.clearMemoryCache();
	}

	@Override
	public void onDestroyView() {
		gridView = null;
		if (mEmptyDrawable != null) {
			// Clearing the callback stops the drawable from holding a reference to a view that is
			// being torn down.
			mEmptyDrawable.setCallback(null);
			mEmptyDrawable = null;
		}

		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		// Any error during teardown is swallowed so that super.onDetach always runs.
		try {
			mActivity.getContentResolver().unregisterContentObserver(mObserver);
			getLoaderManager().destroyLoader(URL_LOADER);
			if (mAdapter != null) {
				mAdapter.changeCursor(null);
				mAdapter = null;
			}
		} catch (Throwable e) {
		}
		super.onDetach();
	}

	/**
	 * The Handler binds to the thread that creates the fragment, and onChange is delivered there
	 * before restartLoader discards the old results and queries again.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
		}
	}) {
		@Override
		public void onChange(boolean selfChange) {
			getLoaderManager().restartLoader(URL_LOADER, null,
					MyCollectFragment.this);
		}
	};

	/**
	 * Maps each selected position to its vid through mDataMap and sends them in one "delcollect"
	 * service intent. For example, with 5 rows and positions {1, 3} selected, two vids are sent
	 * and mCurrentItemSize drops to 3. At 0 the no-record view replaces the grid. An empty set
	 * does nothing.
	 */
	private void deleteAction(Set<Integer> set) {
		int size = set.size();
		if (size != 0) {
			Intent serviceIntent = new Intent(getActivity(),
					DataProviderService.class);
			serviceIntent.setAction("delcollect");
			Integer[] toArray = new Integer[size];
			set.toArray(toArray);
			String[] array = new String[size];
			for (int i = 0; i < size; i++) {
				array[i] = (mDataMap.get(toArray[i])).mVid;
			}

			serviceIntent.putExtra("delcollect",
					array);						
			getActivity().startService(serviceIntent);
			set.clear();
			mCurrentItemSize -= size;
			if(mCurrentItemSize == 0){
				mContainer.setVisibility(View.GONE);
				mNoRecord.setVisibility(View.VISIBLE);	
			}
		}
	}

	private class GridViewCursorAdapter extends CursorAdapter {

		public GridViewCursorAdapter(Context context) {
			// Starts with no cursor and without auto-requery; rows arrive through changeCursor in
			// onLoadFinished.
			super(context, null, false);
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void bindView(View convertView, Context context, Cursor cursor) {
			ImageView photoView = (ImageView) convertView.findViewById(R.id.grid_item_image);
			TextView titleTextView = (TextView) convertView.findViewById(R.id.grid_item_title);

			ImageView imageView = (ImageView) convertView.findViewById(R.id.grid_item_imageview);
			
		
        // Row data comes from the holder for this position, not from the cursor's columns.
        CursorHolder cursorHolder = mDataMap.get(cursor.getPosition());
			if(cursorHolder != null){
				if(cursorHolder.mUpdateSort == 1){
				ImageView newUpdate = (ImageView)convertView.findViewById(R.id.new_update);
				newUpdate.setVisibility(View.VISIBLE);
				TextView scov = (TextView)convertView.findViewById(R.id.grid_item_timeinfo);
				if(cursorHolder.mNewUpdate != null){
					scov.setText(cursorHolder.mNewUpdate);
				}
			     }else{
				// A reused cell may still show another row's mark and text.
				convertView.findViewById(R.id.new_update).setVisibility(View.GONE);
				((TextView)convertView.findViewById(R.id.grid_item_timeinfo)).setText(null);
			     }
			}

			// mActionModel decides whether the marker shows; while it does, it follows the row's
			// place in mSelectIndexSet.
			Drawable marker = mSelectIndexSet != null
					&& mSelectIndexSet.contains(cursor.getPosition()) ? mSelect : mUnSelect;
			// Mode 0 and mode 1 only repaint the marker and keep its visibility; mode 2 shows it,
			// mode 3 hides and resets it, and -1 hides it.
			switch (mActionModel) {
			case 0:
				imageView.setBackground(marker);
				break;
			case 1:
				imageView.setBackground(marker);
				break;
			case 2:
				imageView.setVisibility(View.VISIBLE);
				imageView.setBackground(marker);
				break;
			case 3:
				imageView.setVisibility(View.GONE);
				imageView.setBackground(mUnSelect);
				break;
			default:
				imageView.setVisibility(View.GONE);

			}

			// Title and thumbnail come from the same holder that is stored as the tag below.
			String name = cursorHolder.mName;

			titleTextView.setText(name);

			mImageLoader.displayImage(cursorHolder.mImgUrl, photoView, mOption);
			convertView.setTag(cursorHolder);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Only inflates the cell; every field is filled in bindView, including on reuse.
			return LayoutInflater.from(context).inflate(
					R.layout.play_history_grid_item, parent, false);
		}
	}

	@Override
	public void onPause() {
		// Clears the edit button's selected look before the screen is paused.
		if(play_history_main_edit_btn != null && play_history_main_edit_btn.isSelected()){			
			play_history_main_edit_btn.setSelected(false);
		}
		// Leaves edit mode as the edit button would, so after resume a tap opens the detail page
		// and the buttons agree.
		if (mIsEditState) {
			onClick(play_history_main_edit_btn);
		}
		// Forced false even when the branch above did not run, so resume always starts outside
		// edit mode.
		mIsEditState = false;
		super.onPause();
	}
}
