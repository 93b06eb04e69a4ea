/*
 * Shows the play history stored in a content provider as a grid of cards, each with a thumbnail, a
 * title with episode suffix, a progress bar and the last watch position. A CursorLoader queries
 * the provider, and onLoadFinished copies every row into a CursorHolder keyed by cursor position
 * in mDataMap before handing the cursor to the adapter, whose bindView reads only from that map.
 * In edit mode, mActionModel tells bindView how to draw each cell's selection mark on the next
 * notifyDataSetChanged, while mSelectIndexSet holds the picked positions. Delete, after a confirm
 * dialog, sends the picked play urls to DataProviderService; outside edit mode a tap opens the
 * video detail screen.
 */
package com.meltelin.fireplayer.remotemedia;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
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
import com.meltelin.fireplayer.ui.CustomDialogBuilder;
import com.meltelin.fireplayer.util.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class PlayHistoryFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    /**
     * Tag for the debug line logged for each play url in onLoadFinished.
     */
    private String TAG = "PlayHistoryFragment";

    /**
     * Columns asked of the provider; onLoadFinished finds each by name, so their order here does
     * not matter, while "_id" is needed because CursorAdapter requires that column.
     */
    private static final String[] PROJECTION = new String[]{
        "_id",
        "playurl",
        "vid",
        "videoname",
        "playtime",
        "totalplaytime",
        "img_url",
        "seri_index",
        "video_cat"
    };
    /**
     * Loader id used by initLoader and destroyLoader and matched in onCreateLoader.
     */
    private static final int URL_LOADER = 0;

    private LinearLayout mContainer;
    private LinearLayout mNoRecord;
    private GridView gridView;
    private GridViewCursorAdapter mAdapter;
    private TextView mNumTextView;
    private DisplayImageOptions mOption;
    /**
     * Format string with one placeholder for the selected count, filled with 0, a set size or
     * mCurrentItemSize.
     */
    private String mFromat;
    /**
     * Prefix placed before the formatted play time in each cell.
     */
    private String mLastwatchTime;
    /**
     * Cursor position to row snapshot, rebuilt on each load; bindView and deleteAction look rows
     * up here, so it must be filled before the adapter gets the cursor.
     */
    private HashMap<Integer, CursorHolder> mDataMap;
    /**
     * Positions picked in edit mode, using the same keys as mDataMap; stays null until a load
     * returns at least one row.
     */
    private Set<Integer> mSelectIndexSet;
    private boolean mIsEditState = false;
    /**
     * True when the next press of the select button selects everything, false when it clears the
     * selection.
     */
    private boolean allSel = true;

    /**
     * Loaded in onCreateView; mSelect and mUnSelect are the backgrounds bindView applies to the
     * selection mark.
     */
    private Drawable mEmptyDrawable, mSelect, mUnSelect;

    private ProgressBar play_history_loading_progress;

    private TextView play_history_main_edit_btn;
    private TextView play_history_main_delete_btn;
    private TextView play_history_main_select_btn;
    // 0: select all, 1: unselect all, 2: enter edit mode, 3: leave edit mode
    private int mActionModel = -1;
    /**
     * Row count of the last non-empty load, reduced by each delete; when it reaches 0 the grid
     * gives way to the no-record layout.
     */
    private int mCurrentItemSize;

    private View view;

    /**
     * Confirm dialog while it is showing; both button listeners check it for null and then set it
     * to null, so a repeated tap does nothing.
     */
    AlertDialog dialog = null;

    private ImageLoader mImageLoader = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every failure case shows the same placeholder; RGB_565 stores two bytes per pixel
        // instead of the four of ARGB_8888, halving bitmap memory at the cost of alpha.
        mOption = new DisplayImageOptions.Builder().
            showImageOnLoading(R.drawable.empty_thumb)
            .showImageForEmptyUri(R.drawable.empty_thumb)
            .showImageOnFail(R.drawable.empty_thumb)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.play_history_main, container, false);
        mContainer = (LinearLayout) view.findViewById(R.id.container);
        mNoRecord = (LinearLayout) view.findViewById(R.id.no_record);
        mNumTextView = (TextView) view.findViewById(R.id.num_textview);
        play_history_main_edit_btn = (TextView) view.findViewById(R.id.play_history_main_edit_btn);
        play_history_main_edit_btn.setOnClickListener(this);
        play_history_main_delete_btn = (TextView) view.findViewById(R.id.play_history_main_delete_btn);
        play_history_main_delete_btn.setOnClickListener(this);
        play_history_main_select_btn = (TextView) view.findViewById(R.id.play_history_main_select_btn);
        play_history_loading_progress = (ProgressBar) view.findViewById(R.id.play_history_loading_progress);
        play_history_main_select_btn.setOnClickListener(this);
        gridView = (GridView) view.findViewById(R.id.play_history_main_gridview);
        mEmptyDrawable = getResources().getDrawable(R.drawable.empty_thumb_vertical);
        mSelect = getResources().getDrawable(R.drawable.play_recoed_select);
        mUnSelect = getResources().getDrawable(R.drawable.play_recoed_unselect);
        mAdapter = new GridViewCursorAdapter(getActivity());
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(this);
        // The progress bar shown next stays up until onLoadFinished hides it.
        getLoaderManager().initLoader(URL_LOADER, null, this);
        play_history_loading_progress.setVisibility(View.VISIBLE);
        Resources res = getActivity().getResources();
        // Both strings are read here once and reused by every bind and count update.
        mFromat = res.getString(R.string.total_select_num);
        mLastwatchTime = res.getString(R.string.last_watch_time);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // ImageLoader is a singleton, so this clears the memory cache shared by every user of it,
        // not only this grid's thumbnails.
        mImageLoader.clearMemoryCache();
    }

    @Override
    public void onDestroyView() {
        gridView = null;
        if (mEmptyDrawable != null) {
            // Clearing the callback detaches the drawable from any view it was drawn into.
            mEmptyDrawable.setCallback(null);
            mEmptyDrawable = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        try {
            // changeCursor(null) closes the adapter's cursor; any Throwable from teardown is
            // swallowed so super.onDetach still runs.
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
     * Created with no cursor and without auto-requery; the cursor comes only from onLoadFinished
     * and onLoaderReset.
     */
    private class GridViewCursorAdapter extends CursorAdapter {
        public GridViewCursorAdapter(Context context) {
            super(context, null, false);
        }

        /**
         * setBackground exists from API 16 on, hence the target annotation.
         */
        @TargetApi(16)
        @Override
        public void bindView(View convertView, Context context, Cursor cursor) {

            ImageView photoView = (ImageView) convertView.findViewById(R.id.grid_item_image);
            ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.grid_item_bp_progress);
            TextView titleTextView = (TextView) convertView.findViewById(R.id.grid_item_title);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.grid_item_imageview);

            // The cursor is used only for its position; all row data comes from the snapshot made
            // in onLoadFinished.
            CursorHolder cursorHolder = mDataMap.get(cursor.getPosition());
            long totalTime = cursorHolder.mTotalPlayTime;
            long currentTimw = cursorHolder.mPlayTime;
            pb.setVisibility(View.VISIBLE);
            // A zero total avoids division by zero and shows no progress. Multiplying first keeps
            // precision, e.g. 30000 of 120000 gives 100*30000/120000 = 25.
            if(0 != totalTime) {
                pb.setProgress((int) (100 * currentTimw / totalTime));
            } else {
                pb.setProgress(0);
            }

            // Applies to every cell bound, not per row: 0 marks all selected, 1 all unselected, 2
            // shows an unselected mark, 3 and the initial -1 hide it.
            switch (mActionModel) {
                case 0:
                    imageView.setBackground(mSelect);
                    break;
                case 1:
                    imageView.setBackground(mUnSelect);
                    break;
                case 2:
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setBackground(mUnSelect);
                    break;

                case 3:
                    imageView.setVisibility(View.GONE);
                    imageView.setBackground(mUnSelect);
                    break;
                default:
                    imageView.setVisibility(View.GONE);
                    break;
            }

            String titleName = cursorHolder.mName;
            // Title suffix by catalog, e.g. name "X" with index "5" gives "X 第5集" for catalog 2 or
            // 3 and "X 5期" for catalog 4; other catalogs or a null index keep the bare name.
            if(cursorHolder.mSeriesIndex != null && cursorHolder.mCatalog != null) {
                switch (cursorHolder.mCatalog) {
                    case 2:
                    case 3:
                        titleName = cursorHolder.mName + " " + "第" + cursorHolder.mSeriesIndex + "集";
                        break;
                    case 4:
                        titleName = cursorHolder.mName + " " + cursorHolder.mSeriesIndex + "期";
                        break;
                }
            }
            titleTextView.setText(titleName);

            TextView timeTextView = (TextView) convertView.findViewById(R.id.grid_item_timeinfo);
            // The play time is passed to Utils.stringForTime as stored, with no unit conversion
            // here.
            String timeInfo = mLastwatchTime + Utils.stringForTime(currentTimw);
            timeTextView.setText(timeInfo);
            mImageLoader.displayImage(cursorHolder.mImgUrl, photoView, mOption);
            // The tag lets onItemClick read this row's snapshot straight from the clicked view.
            convertView.setTag(cursorHolder);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.play_history_grid_item, parent, false);
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the select, delete and edit buttons, each of which is only wired up in
        // onCreateView.
        int id = v.getId();
        switch (id) {
            case R.id.play_history_main_select_btn:
                if (allSel) {
                    // Select all: mode 0 redraws every mark as selected, every mDataMap key joins
                    // the set and the count shows the full item count.
                    mActionModel = 0;
                    mAdapter.notifyDataSetChanged();
                    allSel = !allSel;

                    Set<Integer> sets = mDataMap.keySet();
                    for (Integer position : sets) {
                        mSelectIndexSet.add(position);
                    }

                    String text = String.format(mFromat, mCurrentItemSize);
                    mNumTextView.setText(text);

                    Resources res = getActivity().getResources();
                    // The label becomes the cancel string followed by the select-all string, so
                    // the next press clears.
                    String cancelSel = new StringBuilder(res.getString(R.string.str_cancel)).
                            append(res.getString(R.string.str_check_all)).toString();
                    play_history_main_select_btn.setText(cancelSel);
                } else {
                    // Clear all: mode 1 redraws every mark as unselected and the count returns to
                    // 0.
                    mActionModel = 1;
                    mAdapter.notifyDataSetChanged();
                    allSel = !allSel;

                    if (mSelectIndexSet != null) {
                        mSelectIndexSet.clear();
                    }

                    String text = String.format(mFromat, 0);
                    mNumTextView.setText(text);

                    String cancelSel = getActivity().getResources().getString(R.string.str_check_all);
                    play_history_main_select_btn.setText(cancelSel);
                }
                break;
            case R.id.play_history_main_delete_btn:
                // Three cases: something picked opens the confirm dialog, a null set with no items
                // means the history is empty, and anything else asks the user to pick rows first.
                if (mSelectIndexSet != null && mSelectIndexSet.size() > 0) {
                    String title = getActivity().getResources().getString(R.string.dialog_notice);
                    String message = getActivity().getResources().getString(R.string.sure_delete);
                    CustomDialogBuilder qustomDialogBuilder = new CustomDialogBuilder(v.getContext())
                            .setTitle(title)
                            .setMessage(message)
                            .setCustomView(R.layout.custom_dialog_footer, v.getContext());

                    //设置dialog正确按钮响应事件
                    qustomDialogBuilder.setPositiveOnClickListener(null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null) {
                                dialog.dismiss();
                                // Deletion runs only after the dialog is dismissed, and the shown
                                // count is reset to 0 since deleteAction empties the selection.
                                deleteAction(mSelectIndexSet);
                                String numText = String.format(mFromat, 0);
                                mNumTextView.setText(numText);
                                Toast.makeText(getActivity(), "删除成功！", 2000).show();
                                dialog = null;
                            }
                        }
                    });

                    //设置dialog取消按钮响应事件
                    qustomDialogBuilder.setNegativeOnClickListener(null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                        }
                    });

                    // The dialog is shown before its window attributes are changed, so the width
                    // below overrides the width it opened with.
                    dialog = qustomDialogBuilder.create();
                    dialog.show();

                    //调整对话框大小
                    WindowManager m = getActivity().getWindowManager();
                    Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
                    android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                    lp.width = (int)(d.getWidth()*0.45); //宽度为屏幕的45%
                    // For a 1920 pixel wide display the width becomes 1920*0.45 = 864 pixels.
                    dialog.getWindow().setAttributes(lp);
                } else if(mSelectIndexSet == null && mCurrentItemSize == 0) {
                    Toast.makeText(getActivity(), "播放记录为空", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "请选择要删除的文件", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.play_history_main_edit_btn:
                // The edit button flips the flag; entering shows a zero count plus the delete and
                // select buttons, leaving hides them and clears the selection.
                mIsEditState = !mIsEditState;
                if (mIsEditState) {
                    mActionModel = 2;
                    mAdapter.notifyDataSetChanged();

                    String text = String.format(mFromat, 0);
                    mNumTextView.setText(text);
                    mNumTextView.setVisibility(View.VISIBLE);

                    play_history_main_edit_btn.setText(R.string.str_cancel);
                    play_history_main_delete_btn.setVisibility(View.VISIBLE);
                    play_history_main_select_btn.setVisibility(View.VISIBLE);
                    play_history_main_select_btn.setText(R.string.str_check_all);
                    // Either way the select button starts again in its select-all role.
                    allSel = true;
                } else {
                    mActionModel = 3;
                    mAdapter.notifyDataSetChanged();

                    play_history_main_edit_btn.setText(R.string.str_edit);
                    play_history_main_delete_btn.setVisibility(View.GONE);
                    play_history_main_select_btn.setVisibility(View.GONE);
                    mNumTextView.setVisibility(View.GONE);
                    if (mSelectIndexSet != null) {
                        mSelectIndexSet.clear();
                    }
                    allSel = true;
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Outside edit mode a tap opens the detail screen with the row's url, play position,
        // episode index and catalog, marked as coming from play history.
        if (!mIsEditState) {
            CursorHolder cursorHolder = (CursorHolder) view.getTag();
            Intent it = new Intent(getActivity(), NewVideoDetailActivity.class);
            it.putExtra("url", cursorHolder.mPlayUrl);
            it.putExtra("boot-from", "playhistory");
            it.putExtra("playtime", cursorHolder.mPlayTime);
            it.putExtra("seriesindex", cursorHolder.mSeriesIndex);
            it.putExtra("catalog", cursorHolder.mCatalog);
            startActivity(it);
            getActivity().overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        } else {
            // In edit mode the tapped position toggles in the set and only this cell's mark is
            // redrawn, leaving mActionModel and the other cells as they are.
            ImageView imageView = (ImageView) view.findViewById(R.id.grid_item_imageview);
            boolean isContain = mSelectIndexSet.contains(position);
            if (!isContain) {
                imageView.setBackgroundResource(R.drawable.play_recoed_select);

                mSelectIndexSet.add(position);

                String text2 = String.format(mFromat, mSelectIndexSet.size());
                mNumTextView.setText(text2);

                // Once every row is picked by hand, the select button switches to "cancel select
                // all" and allSel follows, so the next press clears the selection.
                if (mSelectIndexSet.size() == mDataMap.size()) {
                    Resources res = getActivity().getResources();
                    String cancelSel = new StringBuilder(res.getString(R.string.str_cancel)).
                            append(res.getString(R.string.str_check_all)).toString();
                    play_history_main_select_btn.setText(cancelSel);
                    allSel = false;
                }

            } else {
                imageView.setBackgroundResource(R.drawable.play_recoed_unselect);

                // remove is given the boxed position, so the Set removes that element rather than
                // an index.
                mSelectIndexSet.remove(position);
                String text2 = String.format(mFromat, mSelectIndexSet.size());
                mNumTextView.setText(text2);

                // Clearing the last pick sets allSel back, so the select button again selects
                // all.
                if (mSelectIndexSet.size() == 0) {
                    String cancelSel = getActivity().getResources().getString(R.string.str_check_all);
                    play_history_main_select_btn.setText(cancelSel);
                    allSel = true;
                }
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader's result ends the loading state whether or not rows came back.
        play_history_loading_progress.setVisibility(View.GONE);
        int size = cursor.getCount();
        // The starting position is saved so the cursor goes back to the adapter where the loader
        // left it after the copy loop moves through it.
        int pos = cursor.getPosition();
        if (size > 0) {
            // mSelectIndexSet is only created when rows exist. After a first empty load it stays
            // null, which the delete button uses to tell "no records" from "nothing selected".
            mDataMap = new HashMap<Integer, CursorHolder>(size);
            mSelectIndexSet = new HashSet<Integer>();
            mCurrentItemSize = size;
            mContainer.setVisibility(View.VISIBLE);
        } else {
            // An empty load leaves mSelectIndexSet and mCurrentItemSize as they were, and only the
            // no-record layout is shown.
            mDataMap = new HashMap<Integer, CursorHolder>();
            mNoRecord.setVisibility(View.VISIBLE);
        }

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            int playUrlIndex = cursor.getColumnIndex("playurl");
            String playUrl = cursor.getString(playUrlIndex);
            Log.d(TAG, "GridViewCursorAdapter  playUrl : " + playUrl);

            int vidIndex = cursor.getColumnIndex("vid");
            int vid = cursor.getInt(vidIndex);

            int nameIndex = cursor.getColumnIndex("videoname");
            String name = cursor.getString(nameIndex);

            int currentTimwIndex = cursor.getColumnIndex("playtime");
            // Both times are read as strings and parsed below, so a null or non-numeric value
            // leaves the holder's default of 0.
            String currentTimw = cursor.getString(currentTimwIndex);

            int totalTimeIndex = cursor.getColumnIndex("totalplaytime");
            String totalTime = cursor.getString(totalTimeIndex);

            int imagUrlIndex = cursor.getColumnIndex("img_url");
            String imagUrl = cursor.getString(imagUrlIndex);

            int seriIndex = cursor.getColumnIndex("seri_index");
            String seriesIndex = cursor.getString(seriIndex);

            int catalogIndex = cursor.getColumnIndex("video_cat");
            Integer catalog = cursor.getInt(catalogIndex);

            CursorHolder cursorHolder = new CursorHolder();
            int position = cursor.getPosition();
            cursorHolder.mVid = vid;
            cursorHolder.mPlayUrl = playUrl;
            cursorHolder.mName = name;
            cursorHolder.mCatalog = catalog;
            cursorHolder.mSeriesIndex = seriesIndex;
            cursorHolder.mImgUrl = imagUrl;
            if (totalTime != null) {
                try {
                    // A bad total leaves 0, which bindView treats as no progress instead of
                    // dividing by it.
                    cursorHolder.mTotalPlayTime = Long.parseLong(totalTime);
                } catch (NumberFormatException e){

                }
            }
            if (currentTimw != null) {
                try {
                    cursorHolder.mPlayTime = Long.parseLong(currentTimw);
                } catch (NumberFormatException e){

                }
            }
            // Positions run from 0 to size - 1, matching the positions the adapter binds.
            mDataMap.put(position, cursorHolder);
            cursor.moveToNext();
        }

        cursor.moveToPosition(pos);

        // changeCursor closes any previous cursor and makes the grid rebind from the new mDataMap.
        mAdapter.changeCursor(cursor);
    }

    /**
     * Turns selected positions into play urls through mDataMap and passes them as a String array
     * to DataProviderService with the "deleteplayinfo" action; an empty set returns before
     * anything is sent.
     */
    private void deleteAction(Set<Integer> set) {
        int size = set.size();
        if(size == 0) {
            return;
        }
        Intent serviceIntent = new Intent(getActivity(), DataProviderService.class);
        serviceIntent.setAction("deleteplayinfo");
        Integer[] toArray = new Integer[size];
        set.toArray(toArray);
        String[] array = new String[size];
        for(int i = 0; i < size; i++) {
            // Example: picks {0, 2} send the play urls stored at positions 0 and 2.
            array[i] = mDataMap.get(toArray[i]).mPlayUrl;
        }

        serviceIntent.putExtra("delviditm", array);
        getActivity().startService(serviceIntent);
        // This set is mSelectIndexSet when called from the dialog, so the selection is emptied
        // here, and the rows left are drawn unselected with the select button set to "select all".
        set.clear();
        // Mode 2 draws the rows left with an unselected mark at their next bind.
        mActionModel = 2;
        allSel = true;
        play_history_main_select_btn.setText(R.string.str_check_all);
        // Example: deleting 2 of 5 rows leaves mCurrentItemSize at 3; deleting the last rows
        // brings it to 0 and shows the no-record layout.
        mCurrentItemSize -= size;
        if(mCurrentItemSize == 0) {
            mContainer.setVisibility(View.GONE);
            mNoRecord.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        CursorLoader loader = null;
        switch (loaderId) {
            case URL_LOADER:
                // No selection, arguments or sort order are given, so the provider decides the row
                // order.
                loader = new CursorLoader(getActivity(), DataProviderContract.PLAYED_VIDEO_HISTORY_TB_CONTENTURI,
                    PROJECTION, null, null, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader's data is no longer valid.
        mAdapter.changeCursor(null);
    }

    /**
     * Leaves edit mode as the edit button does, so labels, visibility and mActionModel follow the
     * edit flag.
     */
    @Override
    public void onPause() {
        // The edit button's selected state is cleared first so it does not stay highlighted after
        // pausing.
        if(play_history_main_edit_btn != null && play_history_main_edit_btn.isSelected()) {
            play_history_main_edit_btn.setSelected(false);
        }
        if (mIsEditState) {
            // Going through onClick flips mIsEditState to false and runs the leave branch,
            // restoring labels, hiding buttons and clearing the selection.
            onClick(play_history_main_edit_btn);
        }
        mIsEditState = false;
        super.onPause();
    }

    /**
     * Snapshot of one history row; both times default to 0 when missing or unparseable, and
     * mCatalog is boxed so bindView can test it for null.
     */
    public static class CursorHolder {
        public int mVid;
        public Integer mCatalog;
        public String mName;
        public String mSeriesIndex;
        public String mPlayUrl;
        public String mImgUrl;
        public long mPlayTime = 0;
        public long mTotalPlayTime = 0;
    }
}
