/*
 * Fragment that shows the episodes of the selected source in one of three layouts, chosen by
 * setPlaylistController from the controller's video type and episode count. Types above 3 get a
 * plain list of episode names. Lower types with at most mDivider episodes get a single numbered
 * grid. Larger counts get an expandable list of 30-episode ranges, where each group's only child
 * is a grid for that range. setPlaylistController and setPlayedSeriexIndex must run before
 * onCreateView, which reads the layout flags, group list and played index. Clicks turn a group and
 * a cell into an absolute episode index for OnSerieseClickListener. notifySourceChange and
 * changeSelectSeriesBtn move the checked cell later, using mSeriesDate to remember which group and
 * cell are checked.
 */
package com.meltelin.fireplayer.remotemedia.videodetail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.mediamanager.PlaylistController;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SeriesFragment extends Fragment implements ExpandableListView.OnGroupExpandListener,
        ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnChildClickListener {

    private LayoutInflater mInflater;
    private LinearLayout mNodataLayout;
    private ExpandableListView mSubSeriesExpandableListView;

    private SeriesGridView mSeriesGridView;
    private ListView mSubSeriesListView;
    private OnSerieseClickListener mOnSerieseClickListener;
    private PlaylistController mPlaylistController;
    /**
     * Video type from the controller; the display branches below act only on values 2 to 5.
     */
    private int mCatalog;
    private SeriesViewAdapter mSeriesViewAdapter;
    private ExpandableListViewAdapter mExpandableAdapter;
    @SuppressWarnings("unused")
    private View mContainer;
    private String TAG = "@@@@SeriesFragment@@@@";
    /**
     * Episodes per group in the expandable layout, and the largest count still shown as one grid.
     */
    private int mDivider = 30;
    /**
     * One inclusive 1-based range per expandable group, rebuilt by each setPlaylistController call
     * on the expandable path.
     */
    private ArrayList<GroupMetaData> mSeriesGroupNameList = new ArrayList<GroupMetaData>();

    private boolean mPresentByExpandableLis = true; // 选择用ExpandableListView来显示剧集
    private boolean mPresentByGridView = false; // 选择gridview来显示剧集
    /**
     * Group and cell of the checked episode; the expandable adapter re-checks it each time a child
     * grid is bound.
     */
    private SeriesDate mSeriesDate = new SeriesDate();
    private int mPlayedSeriexIndex = 0; // 正在播放的剧集集数

    private boolean mLoading = true;

    public void setOnSerieseClickListener(OnSerieseClickListener onSerieseClickListener) {
        this.mOnSerieseClickListener = onSerieseClickListener;
    }

    /**
     * Returns false, and leaves both flags at their defaults, when the controller is null or a
     * type-3-or-lower video has no selected source or zero episodes.
     */
    public boolean setPlaylistController(PlaylistController playlistController) {

        if (null != playlistController) {
            mPlaylistController = playlistController;
            // Any type above 3 selects the plain name list and needs no grouping.
            mCatalog = mPlaylistController.getVideoType();
            if (mCatalog > 3) {
                mPresentByExpandableLis = false;
                return true;
            } else if (null != mPlaylistController.getSelectSourceSite() && 0 != mPlaylistController.getSelectSeriesLength()) {

                // Grouping uses the up-to-date site length, even though the guard above tests the
                // selected series length.
                int len = mPlaylistController.getUpToDateSiteLength();
                // Up to mDivider episodes fit in the single grid, e.g. 25 episodes give one grid
                // numbered 1 to 25.
                if (len <= mDivider) {
                    mPresentByGridView = true;
                    return true;
                } else {
                    mPresentByGridView = false;
                    if (null == mSeriesGroupNameList) {
                        mSeriesGroupNameList = new ArrayList<SeriesFragment.GroupMetaData>();
                    } else {
                        mSeriesGroupNameList.clear();
                    }

                    // Example with 65 episodes: groupSize is 2 and mod is 5, giving the groups
                    // 1-30, 31-60 and 61-65; with 60 episodes mod is 0, giving only 1-30 and
                    // 31-60.
                    int groupSize = len / mDivider;
                    int mod = len % mDivider;
                    // Full groups come first, and the extra last iteration holds the partial
                    // remainder, ending at len.
                    if (groupSize > 0 && mod > 0) {
                        for (int i = 0; i <= groupSize; i++) {
                            if (i != groupSize) {
                                GroupMetaData oneGroup = new GroupMetaData();
                                oneGroup.mFrom = i * mDivider + 1;
                                oneGroup.mTo = (i + 1) * mDivider;
                                mSeriesGroupNameList.add(oneGroup);
                            } else {
                                GroupMetaData oneGroup = new GroupMetaData();
                                oneGroup.mFrom = i * mDivider + 1;
                                oneGroup.mTo = len;
                                mSeriesGroupNameList.add(oneGroup);
                            }
                        }
                    } else if (groupSize == 0 && mod > 0) {
                        GroupMetaData oneGroup = new GroupMetaData();
                        oneGroup.mFrom = 1;
                        oneGroup.mTo = mod;
                        mSeriesGroupNameList.add(oneGroup);
                    } else if (groupSize > 0 && mod == 0) {
                        for (int i = 0; i < groupSize; i++) {
                            GroupMetaData oneGroup = new GroupMetaData();
                            oneGroup.mFrom = i * mDivider + 1;
                            oneGroup.mTo = (i + 1) * mDivider;
                            mSeriesGroupNameList.add(oneGroup);
                        }
                    }
                    Log.d("<<<<<<<<SeriesFragment>>>>>>>>", mSeriesGroupNameList.toString());
                    return true;
                }
            }
        }
        // Also reached by a type-3-or-lower video without a source or episodes; the defaults then
        // choose the expandable layout with whatever group list is already present.
        return false;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View viewRoot = inflater.inflate(R.layout.video_detail_tab_series, null);
        mContainer = viewRoot;

        // Which layout is built here depends on the flags left by setPlaylistController.
        if (mPresentByExpandableLis) {
            if (!mPresentByGridView) {
                mSubSeriesExpandableListView = (ExpandableListView) viewRoot.findViewById(R.id.video_detail_series_expandablelistview);
                mSubSeriesExpandableListView.setVisibility(View.VISIBLE);
                mSubSeriesExpandableListView.setOnGroupClickListener(this);
                mSubSeriesExpandableListView.setOnChildClickListener(this);
                mSubSeriesExpandableListView.setOnGroupCollapseListener(this);
                mSubSeriesExpandableListView.setOnGroupExpandListener(this);

                mExpandableAdapter = new ExpandableListViewAdapter();
                mSubSeriesExpandableListView.setAdapter(mExpandableAdapter);

                // Maps the zero-based played index to a group and a cell, e.g. index 45 becomes
                // group 1, cell 15.
                int group = mPlayedSeriexIndex / mDivider;
                int mod = mPlayedSeriexIndex % mDivider;
                mSeriesDate.mGroupPosition = group;
                mSeriesDate.mChildPosition = mod;
                // Only a group that exists is expanded; expanding it fires onGroupExpand, which
                // collapses every other group.
                if (mSeriesGroupNameList.size() > group) {
                    mSubSeriesExpandableListView.expandGroup(group);
                }
            } else {
                mSeriesGridView = (SeriesGridView) viewRoot.findViewById(R.id.one_group_gridview);
                mSeriesGridView.setVisibility(View.VISIBLE);
                // Without a selected source the adapter stays null, and the grid is given no data.
                if (null != mPlaylistController.getSelectSourceSite()) {
                    GroupMetaData gmd = new GroupMetaData();
                    gmd.mFrom = 1;
                    gmd.mTo = mPlaylistController.getUpToDateSiteLength();
                    // The single grid covers episodes 1 to the site length, so cell 0 shows "1".
                    mSeriesViewAdapter = new SeriesViewAdapter(gmd, 2);
                }
                mSeriesGridView.setAdapter(mSeriesViewAdapter);
                mSeriesGridView.setOnItemClickListener(new OnItemClickListenerImpl(0));
                // Grid positions equal zero-based episode indices here, so the played index is
                // checked directly.
                mSeriesGridView.setItemChecked(mPlayedSeriexIndex, true);
            }
        } else {
            // Name-list layout for types above 3; each row shows a name from the controller's
            // list.
            mSubSeriesListView = (ListView) viewRoot.findViewById(R.id.video_detail_series_listview);
            mSubSeriesListView.setVisibility(View.VISIBLE);
            if (null != mPlaylistController.getSelectSourceSite()) {
                mSeriesViewAdapter = new SeriesViewAdapter(mPlaylistController.getSelectSourceVideoNameList());
            }
            mSubSeriesListView.setAdapter(mSeriesViewAdapter);
            mSubSeriesListView.setOnItemClickListener(new OnItemClickListenerImpl(0));
            mSubSeriesListView.setItemChecked(mPlayedSeriexIndex, true);

        }

        mNodataLayout = (LinearLayout) viewRoot.findViewById(R.id.video_detail_series_nodata_layout);
        return viewRoot;
    }

    /* implements for ExpandableListView */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning false leaves expand and collapse to ExpandableListView's default handling.
        return false;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Scrolls to the opened group and collapses all the others, so at most one group's grid is
        // open at a time.
        mSubSeriesExpandableListView.setSelectedGroup(groupPosition);
        int len = mSeriesGroupNameList.size();
        for (int i = 0; i < len; i++) {
            if (groupPosition != i) {
                mSubSeriesExpandableListView.collapseGroup(i);
            }
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition) {

    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // Episode clicks arrive through the child grid's own item listener, not here.
        return false;
    }

    /* 三种样式的适配器 */
    private class SeriesViewAdapter extends BaseAdapter {
        /**
         * Row count: the list size for the name constructor, or the inclusive range length for the
         * range constructor.
         */
        private int mSize = 0;
        private int mResource = R.layout.video_detail_gridview_single_series;

        /**
         * First episode number of the range; cell text is mStart plus the position.
         */
        private int mStart = 0;
        private ArrayList<String> mVideoNameList;
        private int mType = 0;

        /**
         * Name-list constructor used by the plain list; a null list gives zero rows.
         */
        public SeriesViewAdapter(ArrayList<String> videoNameList) {
            if (null != videoNameList) {
                mSize = videoNameList.size();
                mVideoNameList = videoNameList;
            } else {
                mSize = 0;
            }
            mResource = R.layout.video_detail_gridview_installment_layout;
        }

        /**
         * Range constructor, e.g. the range 31-60 gives 30 cells whose text runs from "31" to
         * "60".
         */
        public SeriesViewAdapter(GroupMetaData gmd, int type) {
            mResource = R.layout.video_detail_gridview_single_series;
            mStart = gmd.mFrom;
            int end = gmd.mTo;
            mSize = end - mStart + 1;
            mType = type;
        }

        /**
         * Refresh replaces the size with the controller's selected series length and reloads the
         * name list, whichever constructor built this adapter.
         */
        @Override
        public void notifyDataSetChanged() {
            mSize = mPlaylistController.getSelectSeriesLength();
            mVideoNameList = mPlaylistController.getSelectSourceVideoNameList();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Object getItem(int position) {

            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused without a holder, and the text view is looked up on every
            // bind.
            View view = convertView;
            if (convertView == null) {
                view = mInflater.inflate(mResource, null);
            }
            TextView seriesText = (TextView) view.findViewById(R.id.single_series_text);
            // Types 2 and 3 show episode numbers, types 4 and 5 show names; any other type leaves
            // the inflated or recycled text unchanged.
            if (mCatalog == 2 || mCatalog == 3) {
                seriesText.setText(Integer.toString(mStart + position));
            } else if (mCatalog == 4 || mCatalog == 5) {
                seriesText.setText(mVideoNameList.get(position));
            }

            return view;
        }

    }

    /**
     * Inclusive 1-based episode range; toString gives the group header text, such as "31-60".
     */
    private class GroupMetaData {
        public int mFrom;
        public int mTo;

        @Override
        public String toString() {
            return mFrom + "-" + mTo;
        }

    }

    /* 标识当前单击或展开的的哪个剧集 */
    private class SeriesDate {
        /**
         * Both values are zero-based and correspond to the inputs of setItemChecked on the child
         * grid.
         */
        public int mGroupPosition = 0;
        public int mChildPosition = 0;
    }

    /**
     * Adapter with one group per range in mSeriesGroupNameList and exactly one child per group: a
     * grid of that range.
     */
    private class ExpandableListViewAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return mSeriesGroupNameList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupPosition;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The child object is only a "group:child" string and is not used by the views here.
            return groupPosition + ":" + childPosition;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View groupItem = convertView;

            if (convertView == null) {
                groupItem = mInflater.inflate(R.layout.video_detail_single_lineview, null);
            }
            TextView groupName = (TextView) groupItem.findViewById(R.id.video_detailseries_line_text);
            // The header shows the range text, and the arrow drawable follows the expanded state.
            groupName.setText(mSeriesGroupNameList.get(groupPosition).toString());

            ImageView imgView = (ImageView) groupItem.findViewById(R.id.video_detailseries_line_rightimage);
            if (isExpanded) {
                imgView.setBackgroundResource(R.drawable.test_detail_img_packup);
            } else {
                imgView.setBackgroundResource(R.drawable.test_detail_img_packdown);
            }
            return groupItem;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View childItem = convertView;
            if (convertView == null) {
                childItem = mInflater.inflate(R.layout.video_detail_one_series_group_girdview, null);
            }
            // Each bind gives the grid a new range adapter and a click listener that carries the
            // group, so a cell click can be mapped back to an absolute index.
            GridView gv = (GridView) childItem.findViewById(R.id.one_group_gridview);

            GroupMetaData gmd = mSeriesGroupNameList.get(groupPosition);
            SeriesViewAdapter adapter;
            adapter = new SeriesViewAdapter(gmd, 1);
            gv.setAdapter(adapter);
            gv.setOnItemClickListener(new OnItemClickListenerImpl(groupPosition));
            if (null != mSeriesDate) {
                // Only the grid of the remembered group gets a checked cell.
                if (groupPosition == mSeriesDate.mGroupPosition) {
                    gv.setItemChecked(mSeriesDate.mChildPosition, true);
                }
            }

            return childItem;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    /*
     * 通知SeriesFragment 当前的剧集组位置、播放位置
     */
    public void notifySourceChange(int extendIndex, int playIndex) {
        // Does nothing before setPlaylistController has stored a controller; extendIndex is not
        // read.
        if (null != mPlaylistController) {

            if (2 == mCatalog || 3 == mCatalog) {
                if (mPresentByGridView) {
                    if (null != mSeriesGridView && null != mSeriesViewAdapter) {
                        mSeriesViewAdapter.notifyDataSetChanged();
                        mSeriesGridView.setItemChecked(playIndex, true);
                    }
                } else {
                    // Returns early if the expandable views have not been created yet.
                    if (null == mExpandableAdapter || null == mSubSeriesExpandableListView) {
                        return;
                    }
                    // Example: playIndex 30 gives group 1, cell 0.
                    int group = playIndex / mDivider;
                    int mod = playIndex % mDivider;

                    mSeriesDate.mGroupPosition = group;
                    mSeriesDate.mChildPosition = mod;

                    // Rebinding the child grids re-checks the cell now recorded in mSeriesDate.
                    mExpandableAdapter.notifyDataSetChanged();
                    // When playback moves to the first episode of the next range (cell 0 of a
                    // group above 0), the previous group is collapsed and the new one is expanded.
                    if (playIndex > 0 && group > 0 && mod == 0) {
                        mSubSeriesExpandableListView.collapseGroup(group - 1);
                        mSubSeriesExpandableListView.expandGroup(group);
                    }
                }
            }
            // Types 4 and 5 only refresh the name list and check the row, once that list exists.
            if (4 == mCatalog || 5 == mCatalog) {
                if (null == mSeriesViewAdapter || null == mSubSeriesListView) {
                    return;
                }
                mSeriesViewAdapter.notifyDataSetChanged();
                mSubSeriesListView.setItemChecked(playIndex, true);
            }
        }
    }

    /*
     * 仅设置正在播放的集数
     */
    public void setPlayedSeriexIndex(int playIndex) {
        // Only records the index; it takes effect the next time onCreateView runs.
        mPlayedSeriexIndex = playIndex;
    }

    public void changeSelectSeriesBtn(int extendIndex, boolean expand) {// 不仅改变剧集选择的按钮，而且要改变剧集组
        // In the name-list and single-grid layouts, extendIndex is checked directly as a position.
        if (mCatalog == 4 || mCatalog == 5) {
            if (null != mSubSeriesListView) {
                mSubSeriesListView.setItemChecked(extendIndex, true);
            }

        } else if (2 == mCatalog || mCatalog == 3) {
            if (mPresentByGridView) {
                if (null != mSeriesGridView && null != mSeriesViewAdapter) {
                    mSeriesViewAdapter.notifyDataSetChanged();
                    mSeriesGridView.setItemChecked(extendIndex, true);
                }
            } else {
                // Same zero-based split as onCreateView, e.g. index 61 gives group 2, cell 1.
                int group = extendIndex / mDivider;
                int mod = extendIndex % mDivider;
                // Expanding records the new checked cell before refreshing the adapter, so the
                // rebound grid shows it checked.
                if (expand) {
                    if (null != mSubSeriesExpandableListView && null != mExpandableAdapter) {

                        mSeriesDate.mGroupPosition = group;
                        mSeriesDate.mChildPosition = mod;
                        mSubSeriesExpandableListView.expandGroup(group);
                        mExpandableAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Collapsing leaves mSeriesDate unchanged, so the same cell is checked again
                    // when the group reopens.
                    if (null != mSubSeriesExpandableListView) {
                        mSubSeriesExpandableListView.collapseGroup(group);
                    }
                }
            }

        }

    }

    /* 剧集单击接口 */
    public interface OnSerieseClickListener {
        public void onOneSerieseClick(int positon);

    }

    /**
     * Item listener shared by every layout; for numbered types it turns a cell in a group into an
     * absolute zero-based episode index.
     */
    private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {

        /**
         * Always 0 for the single grid and the name list, and the group index for a child grid.
         */
        private int mGroupPosition;

        public OnItemClickListenerImpl(int groupPosition) {
            mGroupPosition = groupPosition;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int set = position;
            if (mCatalog == 2 || mCatalog == 3) {
                mSeriesDate.mGroupPosition = mGroupPosition;
                mSeriesDate.mChildPosition = position;
                // Example: group 2, cell 4 gives 2 * 30 + 4 = 64.
                set = mGroupPosition * mDivider + position;
            }
            // Requires setOnSerieseClickListener to have been called; the listener is not
            // null-checked here.
            mOnSerieseClickListener.onOneSerieseClick(set);

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // After detach, clears the support Fragment's private child fragment manager field through
        // reflection; a missing field or denied access is rethrown as a RuntimeException.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {

            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}
