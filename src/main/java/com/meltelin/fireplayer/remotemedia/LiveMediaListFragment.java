/*
 * Shows a list of live media whose row count comes from an HttpJsonLoader of video-list type, and
 * tracks paging state for it. The first view creation builds the loader and adapter and calls
 * loadMore, and so does scrolling to the end of the list and coming to rest. loadMore sets
 * mLoading and shows a progress bar. The loader's finish callback advances the start index,
 * refreshes the adapter and clears the flag, while a network error only hides the bar and clears
 * the flag.
 */
package com.meltelin.fireplayer.remotemedia;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.meltelin.fireplayer.R;

public class LiveMediaListFragment extends Fragment 
        implements HttpJsonLoader.onJsonLoaderFinishListener, AdapterView.OnItemClickListener {

    private static final String TAG = "LiveMediaListFragment";

    /* 记载缩略图缓存路径 */
    public static final String IMAGE_CACHE_DIR = "thumbs";
    /* 加载步长 */
    private static final int LOAD_STEP = 54;
    /* 加载起始位置 */
    private int mLoadStartIndex = 0;
    private ProgressBar mLoadingProgressBar;
    /* 加载更多。user在滑屏时启动加载更多动作 */
    private boolean mLoading = false;
    /* 是否完成初始化 */
    private boolean mInited = false;

    private ListView mListView;
    private Drawable mEmptyDrawable;
    private RemoteMediaListAdapter mAdapter;
    private HttpJsonLoader mVideoListsLoader;

    private LayoutInflater mLayoutInflater;

    // mark the category selected by user.
    private String mSelectedCategoryTag;
    private String mSelectedAreaTag;
    private String mSelectedYearTag;

    private String mCategoryUrl = "";


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.v(TAG, "onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle b) {
        mLayoutInflater = inflater;
        View v = inflater.inflate(R.layout.live_media_listview, parent, false);
        mListView = (ListView) v.findViewById(R.id.live_media_listview);
        mLoadingProgressBar = (ProgressBar) v.findViewById(R.id.loading_progress);
        mEmptyDrawable = getResources().getDrawable(R.drawable.empty_thumb);
        // The loader and adapter are built once per fragment instance, so a view recreated after
        // onDestroyView reattaches to the same data instead of starting empty.
        if(!mInited) {
            mVideoListsLoader = new HttpJsonLoader(getActivity(), HttpJsonLoader.JSON_TYPE_MEDIA_LIST);
            mVideoListsLoader.setJsonLoaderFinishListener(this);
            mAdapter = new RemoteMediaListAdapter(getActivity());
        }
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Updated on every scroll callback and read only when scrolling stops.
            private Boolean isLastVisibleItemIndex;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Checking only at rest means loadMore runs once per stop at the bottom, not on
                // every scroll frame that passes the end.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (isLastVisibleItemIndex && !mLoading) { // listview滑到最后一个,则进行加载
                        Log.i(TAG, "loading more...");
                        loadMore();
                    }
                }

            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // True when the last row on screen is the adapter's last row; for example, first
                // visible 50 plus 4 visible rows equals a count of 54.
                isLastVisibleItemIndex = (firstVisibleItem + visibleItemCount == mAdapter.getCount());

            }
        });
        Log.v(TAG, "mLoadStartIndex=" + mLoadStartIndex + " mInited=" + mInited);
        // Only a fragment that has received no items yet starts loading here; once
        // onJsonLoaderFinish has raised the index, recreating the view keeps the loaded rows
        // without a new load.
        if(mLoadStartIndex == 0) {
            loadMore();
        }
        mInited = true;
        return v;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v(TAG, "onAttach...");
    }

    public void onDestroyView() {
        super.onDestroyView();
        Log.v(TAG, "onDestroyView...");
    }

    public void onDetach() {
        super.onDetach();
        Log.v(TAG, "onDetach...");
    }
    public void onSaveInstanceState(Bundle bundle) {
        Log.v(TAG, "onSaveInstanceState!");
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume(); 
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Sets the busy flag that blocks further scroll-triggered calls until onJsonLoaderFinish or
     * onNetworkError clears it.
     */
    private void loadMore() {

        mLoading = true;
        mLoadingProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

    }

    /**
     * Takes its row count from the loader, while each row is the bare live_media_item layout.
     */
    private class RemoteMediaListAdapter extends BaseAdapter {

        private int mMediaListCount;

        public RemoteMediaListAdapter(Context context) {
        }

        @Override
        public int getCount() {
            // Read live from the loader, so notifyDataSetChanged after a load picks up appended
            // items without the adapter holding its own copy.
            mMediaListCount = mVideoListsLoader.getSize();
            return mMediaListCount;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself as the item, not loader data.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled rows; a new row is inflated with no parent.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.live_media_item, null);
            }

            return convertView;
        }
    }


    @Override
    public void onJsonLoaderFinish(int type, int addedSize) {

        // Only media-list results update the list; with an addedSize of 0 the index stays put and
        // only the busy state is cleared.
        if (type == HttpJsonLoader.JSON_TYPE_MEDIA_LIST) {
            mLoadStartIndex += addedSize;
            mAdapter.notifyDataSetChanged();

            mLoadingProgressBar.setVisibility(View.GONE);
            mLoading = false;
        }
    }

    private void loadNewSearch() {
    }

	@Override
	public void onNetworkError(String err) {
		// Clears the busy state without moving mLoadStartIndex, so the next stop at the end of the
		// list can call loadMore again from the same index.
		mLoadingProgressBar.setVisibility(View.GONE);
		mLoading = false;
	}
}
