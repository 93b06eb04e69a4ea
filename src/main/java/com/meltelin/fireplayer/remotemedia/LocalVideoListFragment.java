/*
 * Shows the device's local videos as a thumbnail grid with filter tabs for all, recent, recorded
 * and per-folder videos. The shared LocalMediaInfoAdapter singleton both loads the current list
 * and feeds the ThumbsFetcher, and the grid adapter reads its items through that fetcher, so every
 * filter, sort, search or delete reloads the singleton and then calls notifyDataSetChanged. A
 * click first offers the path to the host activity, which must implement
 * OnActivityCallbackListener, and otherwise opens a float window or the full-screen player.
 * Sorting, app-mode saving, deleting and refreshing the recent list are posted to a handler that
 * holds the fragment weakly. Animated thumbnails are switched by lifecycle, app mode, full-screen
 * and float-video events, with the pause and resume helpers keeping the suspended flag in step.
 */
package com.meltelin.fireplayer.remotemedia;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.provider.LocalMediaInfo;
import com.meltelin.fireplayer.provider.LocalMediaInfoAdapter;
import com.meltelin.fireplayer.provider.LocalMediaProviderContract;
import com.meltelin.fireplayer.ui.AppConfig;
import com.meltelin.fireplayer.ui.CustomDialogBuilder;
import com.meltelin.fireplayer.ui.LocalVideoListActivityBase;
import com.meltelin.fireplayer.ui.VideoPlayerActivity;
import com.meltelin.fireplayer.ui.VideoThumbsTextureViewManager;
import com.meltelin.fireplayer.util.SimpleNotifyDialog;
import com.meltelin.fireplayer.util.ThumbsCache;
import com.meltelin.fireplayer.util.ThumbsFetcher;
import com.meltelin.fireplayer.util.Utils;
import com.meltelin.fireplayer.videoplayerui.FloatVideoManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LocalVideoListFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, FloatVideoManager.OnFullscreenListener, View.OnTouchListener,
        View.OnClickListener {
    /**
     * Implemented by the host activity. onAttach casts the activity to this type, and onItemClick
     * asks it first; returning true means the activity handled the path and the fragment opens no
     * player.
     */
    public interface OnActivityCallbackListener {
        public boolean onVideoItemClick(String path);
    }

    private final static String TAG = "LocalVideoListFragment";

    /**
     * Category codes; CATEGORY_ALL_MEDIA through CATEGORY_FAVORITE_MEDIA double as the position
     * argument of onFolderSelected for the fixed tabs.
     */
    public static final int CATEGORY_ALL_MEDIA = 0;
    public static final int CATEGORY_RECENT_MEDIA = 1;
    public static final int CATEGORY_RECODER_MEDIA = 2;
    public static final int CATEGORY_FAVORITE_MEDIA = 3;
    public static final int CATEGORY_OTHER_FOLDER = 4;
    public static final int CATEGORY_SEARCH_MEDIA = 5;

    public static final String IMAGE_CACHE_DIR = "thumbs";

    /**
     * Message codes handled by HandlerExtension.
     */
    private final static int MSG_SORT_MEDIA = 0;
    private final static int MSG_SAVE_APPMODE = 1;
    private final static int MSG_UPDATE_RECENTPLAY_UI = 2;
    private final static int MSG_DELETE_MEDIA = 3;


    private VideoThumbsAdapter mAdapter;
    private ThumbsFetcher mThumbsFetcher;
    private LayoutInflater mLayoutInflater;
    private boolean mAnimationSuspended;
    private LinearLayout mNoMedia;
    private OnActivityCallbackListener mCallback;
    private FloatVideoManager mFloatVideoManager;
    private VideoThumbsTextureViewManager mThumbsTextureViewManager;
    private View mMediaScanProgressView = null;
    /**
     * Number of outstanding show requests for the scan progress bar; it is never allowed below
     * zero.
     */
    private int mMediaScanProgressViewRefCounter = 0;
    private boolean isRetainOK = false;
    private boolean mFuzzy = false;
    /**
     * Last item count shown in the empty-state view, replayed onto a new view by subViewInitial
     * when isRetainOK is set.
     */
    private int mMediaCount = 0;
    private SimpleNotifyDialog mMeidaScannerDialog = null;
    private LocalMediaInfoAdapter mLocalMediaInfoAdapter;
    private int mCategory = CATEGORY_ALL_MEDIA;
    /**
     * Current sort method; bit 31 holds the order flag toggled by sortMedias, so the value may be
     * negative.
     */
    private int mSortMehod = 1;
    /**
     * "/mnt" is the folder used for the all-videos category, and setCategory resets to it.
     */
    private String mSelectedFolder = "/mnt";
    private View mTabbarFilterView;
    private TextView mButtonAllVideo;
    private TextView mButtonRecentVideo;
    private TextView mButtonRecordVideo;
    private TextView mButtonFileFolds;
    DisplayMetrics mDisplayMetrics = new DisplayMetrics();
    private GestureDetector mGestureDetector;
    /**
     * Full folder paths and their short aliases, filled together by loadFolderList; the popup
     * shows aliases but selects by index into the full-path list.
     */
    private List<String> mFoldersList = new ArrayList<String>();
    private List<String> mFoldersAliasList = new ArrayList<String>();
    private FolderListViewAdapter mFolderListViewAdapter;
    private ListView mFolderListView;
    private PopupWindow mPopupWindow;
    /**
     * Set by the fixed filter tabs so the next popup opening clears its checked folder row.
     */
    private boolean mUnselectFolder = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mFloatVideoManager = FloatVideoManager.getInstance(getActivity().getApplicationContext());
        mFloatVideoManager.setListener(this);

        mAdapter = new VideoThumbsAdapter();

        ThumbsCache.ImageCacheParams cacheParam = Utils.getCacheParameter(getActivity(), 5);
        Log.d(TAG, "CacheSize=" + cacheParam.memCacheSize);
        mThumbsFetcher = new ThumbsFetcher(getActivity());
        mLocalMediaInfoAdapter = LocalMediaInfoAdapter.getInstance(getActivity().getApplicationContext());
        mThumbsFetcher.setAdapter(mLocalMediaInfoAdapter);
        mThumbsFetcher.setLoadingImage(R.drawable.empty_thumb);
        mThumbsFetcher.setImageCache(ThumbsCache.findOrCreateCache(getActivity(), cacheParam));

        mThumbsTextureViewManager = VideoThumbsTextureViewManager.getInstance(getActivity());
        mThumbsFetcher.setVideoThumbsTextureViewManager(mThumbsTextureViewManager);

        mThumbsFetcher.setAthumbEnable(AppConfig.getInstance(getActivity().getApplicationContext()).getBoolean("athumb_enable", true));
        loadFolderMedias(mSortMehod, mSelectedFolder, mFuzzy);
        mAdapter.notifyDataSetChanged();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        mAnimationSuspended = true;
    }

    /**
     * Binds the freshly inflated layout to the long-lived fields. With setRetainInstance(true)
     * this runs again on every view re-creation while the adapter and fetcher survive, so it only
     * re-attaches listeners and view references. The all-videos tab is always marked selected
     * here, whatever category is current.
     */
    public void subViewInitial(View view, LayoutInflater inflater) {
        GridView gridView = (GridView) view.findViewById(R.id.gridView);
        mNoMedia = (LinearLayout) view.findViewById(R.id.no_media);
        mTabbarFilterView = view.findViewById(R.id.tabbar_filter);
        mMediaScanProgressView = view.findViewById(R.id.progressbar_mediascan);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        mGestureDetector = new GestureDetector(new DefaultGestureDetector());
        gridView.setOnTouchListener(this);

        mLayoutInflater = inflater;
        if (isRetainOK)
            setBackgroundTextview(mMediaCount);

        mButtonAllVideo = (TextView) view.findViewById(R.id.allvideos);
        mButtonAllVideo.setOnClickListener(this);
        mButtonAllVideo.setSelected(true);
        mButtonRecentVideo = (TextView) view.findViewById(R.id.rencentvideos);
        mButtonRecentVideo.setOnClickListener(this);
        mButtonRecordVideo = (TextView) view.findViewById(R.id.recordvideos);
        mButtonRecordVideo.setOnClickListener(this);
        mButtonFileFolds = (TextView) view.findViewById(R.id.filefolds);
        mButtonFileFolds.setOnClickListener(this);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.localvideo_list_grid_fragment, container, false);
        subViewInitial(view, inflater);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnActivityCallbackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Returns early when the fragment is not attached, because getActivity would then have no
     * activity to build the dialog with.
     */
    public void showMediaScannerDialog(boolean show) {
        if (!isAdded())
            return;
        // The dialog cannot be cancelled by the user. A hide dismisses it and clears the field, so
        // a later show builds a new one; a show while it is up keeps it.
        if (show && mMeidaScannerDialog == null) {
            mMeidaScannerDialog = new SimpleNotifyDialog(getActivity(), R.style.SimpleDialog);
            mMeidaScannerDialog.setView(R.layout.update_checking, getActivity().getResources().getString(R.string.media_scanning));
            mMeidaScannerDialog.setCancelable(false);
            mMeidaScannerDialog.show();
        } else if (!show) {
            if (mMeidaScannerDialog != null) {
                mMeidaScannerDialog.dismiss();
                mMeidaScannerDialog = null;
            }
        }
    }

    /**
     * Guarded by mAnimationSuspended, so repeated calls from onResume and onHiddenChanged act only
     * once. It lets fetch tasks run fully again, restarts the texture views and redraws the grid
     * so stopped cells reload.
     */
    private void resume() {
        if (mAnimationSuspended) {
            mAnimationSuspended = false;
            mThumbsFetcher.setExitTasksEarly(false);
            mThumbsTextureViewManager.resumeAllTextureView();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Counterpart of resume: tells fetch tasks to exit early and suspends all texture views, only
     * if not already suspended.
     */
    private void pause() {
        if (!mAnimationSuspended) {
            mThumbsFetcher.setExitTasksEarly(true);
            mThumbsTextureViewManager.suspendAllTextureView();
            mAnimationSuspended = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        pause();
    }

    @Override
    public void onStart() {
        super.onStart();
        setLoaded(true);
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Called for its effect only; the instance is obtained before the static getAppMode read.
        AppConfig.getInstance(getActivity().getApplicationContext());
        int appMode = AppConfig.getAppMode();

        LocalMediaInfo mediaInfo = (LocalMediaInfo) mThumbsFetcher.getMediaInfo(position);

        updatePlayCounter(mediaInfo.mPath);

        if (!mCallback.onVideoItemClick(mediaInfo.mPath)) {
            Boolean defaultOpenFS = AppConfig.getInstance(getActivity().getApplicationContext()).
                    getBoolean("default_open_fullscreen", true);

            if ((appMode == 0) || (!defaultOpenFS)) {
                boolean ret = mFloatVideoManager.openFloatView(mediaInfo.mPath);
                if (!ret)
                    Log.e(TAG, "can't open, maybe max number reach");
            } else {
                Intent i = new Intent(getActivity(), VideoPlayerActivity.class);
                i.putExtra("path", mediaInfo.mPath);
                i.putExtra("boot-mode", "internal");
                startActivityForResult(i, LocalVideoListActivityBase.REQUEST_CODE_VPLAYER);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        showMediaDetailInfoDialog(position, true);
        return true;
    }

    /**
     * Runs on a new thread because it does a content-provider update. latest_playtime is a global
     * counter incremented once per play and written into the row whose path matches, so a larger
     * value marks a more recent play; for example a stored 41 becomes 42 for this video. The UI
     * refresh goes through the handler instead of being done on this thread.
     */
    private void updatePlayCounter(String path) {
        final String vpath = path;
        new Thread(new Runnable() {
            public void run() {
                ContentValues cv = new ContentValues();
                int latestPlayTime;
                // Two plays in quick succession must not read the same counter value.
                synchronized (AppConfig.class) {
                    latestPlayTime = AppConfig.getInstance(getActivity().getApplicationContext()).
                            getInt("latest_playtime", 0);
                    latestPlayTime++;
                    AppConfig.getInstance(getActivity().getApplicationContext()).
                            setInt("latest_playtime", latestPlayTime);
                }
                cv.put("latestplaytime", latestPlayTime);
                getActivity().getContentResolver().update(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, cv,
                        "path=?", new String[]{vpath});
                if (mCategory == CATEGORY_RECENT_MEDIA)
                    mHandler.sendEmptyMessage(MSG_UPDATE_RECENTPLAY_UI);
            }
        }).start();
    }

    /**
     * Shows the empty-state view with a search-specific or general message when the count is zero,
     * and hides it otherwise. When mNoMedia is null nothing happens, and mMediaCount is not
     * updated either.
     */
    private void setBackgroundTextview(int mediaNum) {
        if (mNoMedia != null) {
            if (mediaNum == 0) {
                String textViewInfo;
                if (mCategory == CATEGORY_SEARCH_MEDIA) {
                    textViewInfo = getResources().getString(R.string.str_no_search_media);
                } else {
                    textViewInfo = getResources().getString(R.string.str_no_media);
                }
                ((TextView) mNoMedia.findViewById(R.id.no_media_text)).setText(textViewInfo);
                mNoMedia.setVisibility(View.VISIBLE);
            } else {
                mNoMedia.setVisibility(View.GONE);
            }
            mMediaCount = mediaNum;
        }
    }

    /**
     * Reloads the shared adapter for the given sort, folder and fuzzy flag, and updates the empty
     * state from the returned count. It does not store its arguments; the public two-argument
     * overload does that.
     */
    private int loadFolderMedias(int sortMethod, String folder, boolean fuzzy) {
        int num = mLocalMediaInfoAdapter.loadFolderMedias(sortMethod, folder, fuzzy);
        setBackgroundTextview(num);
        return num;
    }

    /**
     * Reference-counted visibility: two shows followed by one hide leave the count at 1 and the
     * bar visible; a second hide makes it 0 and hides it, and any extra hide is clamped at 0.
     * Nothing is counted while the view is null.
     */
    public void showMediaScannerProgressBar(boolean show) {
        if (mMediaScanProgressView != null) {
            if (show) {
                mMediaScanProgressViewRefCounter++;
            } else {
                mMediaScanProgressViewRefCounter--;
            }
            if (mMediaScanProgressViewRefCounter < 0)
                mMediaScanProgressViewRefCounter = 0;
            mMediaScanProgressView.setVisibility((mMediaScanProgressViewRefCounter <= 0) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Reloads the full record by the cached item's key, because the grid's cached entry is used
     * only to find it. The delete button posts the loaded record to the handler, which deletes it
     * and reloads the list.
     */
    private void showMediaDetailInfoDialog(int position, boolean isGridView) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.media_detail_info, (ViewGroup) getActivity().findViewById(R.id.media_detail));

        LocalMediaInfo mediaInfoCached = (LocalMediaInfo) mThumbsFetcher.getMediaInfo(position);
        final LocalMediaInfo mediaInfo = mLocalMediaInfoAdapter.loadDetailMediaInfo(mediaInfoCached.mKey);
        TextView tv = (TextView) layout.findViewById(R.id.mediainfo_title);
        tv.setText(mediaInfo.mName);
        TextView tv1 = (TextView) layout.findViewById(R.id.mediainfo_pos);
        String path = mediaInfo.mPath;
        // Keeps the directory part up to and including the last slash; without a slash,
        // lastIndexOf gives -1 and the text is empty.
        path = path.substring(0, path.lastIndexOf("/") + 1);
        tv1.setText(path);
        TextView tv2 = (TextView) layout.findViewById(R.id.mediainfo_duration);
        tv2.setText(Utils.stringForTime(mediaInfo.mDuration));
        TextView tv3 = (TextView) layout.findViewById(R.id.mediainfo_size);
        // Megabytes rounded to two decimals: a size of 5242880 gives 5120, then 512000, then 500,
        // and 500 / 100 gives "5.0M".
        tv3.setText((float) Math.round(((mediaInfo.mSize / 1024) * 100) / 1024) / 100 + "M");
        TextView tv4 = (TextView) layout.findViewById(R.id.mediainfo_width);
        tv4.setText("" + mediaInfo.mWidth);
        TextView tv5 = (TextView) layout.findViewById(R.id.mediainfo_height);
        tv5.setText("" + mediaInfo.mHeight);


        CustomDialogBuilder qustomDialogBuilder = new CustomDialogBuilder(getActivity())
                .setTitle(getResources().getString(R.string.mediainfo_dialog_title))
                .setCustomBodyView(layout);
        qustomDialogBuilder.setPositiveButton(getResources().getString(R.string.close), null);
        qustomDialogBuilder.setNegativeButton(getResources().getString(R.string.str_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_DELETE_MEDIA, mediaInfo));

                    }
                });
        Dialog dialog = qustomDialogBuilder.create();
        dialog.show();

        WindowManager m = getActivity().getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Widens the shown dialog to 70% of the display width; the attributes are applied after
        // show().
        lp.width = (int) (d.getWidth() * 0.7);
        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Picking the current method again flips only the order bit: with 1 stored, sortMedias(1)
     * stores 0x80000001, and calling it again restores 1. Any other method replaces the value and
     * clears the bit. The reload itself runs later through MSG_SORT_MEDIA.
     */
    public void sortMedias(int sortMethod) {
        // The top bit of the sort method selects the sort order.
        if ((mSortMehod & 0x7fffffff) == sortMethod)
            mSortMehod ^= 0x80000000;
        else
            mSortMehod = sortMethod;
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SORT_MEDIA, mSortMehod));
    }

    /**
     * App mode 2 turns animated thumbnails off and every other mode turns them on. The fetcher and
     * views change only when the setting actually differs, while the new mode is always persisted
     * through MSG_SAVE_APPMODE.
     */
    public void changeAppMode(int appmode) {
        boolean athumbEnable;
        if (appmode == 2)
            athumbEnable = false;
        else
            athumbEnable = true;

        if (athumbEnable != mThumbsFetcher.getAthumbEnable()) {
            mThumbsFetcher.setAthumbEnable(athumbEnable);
            if (!athumbEnable) {
                mThumbsTextureViewManager.suspendAllTextureView();
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SAVE_APPMODE, appmode));
    }

    /**
     * Same switch as changeAppMode without saving a mode; it is ignored before onCreate has
     * created the fetcher.
     */
    public void changeAthumbConfig(boolean enable) {
        if (mThumbsFetcher != null && enable != mThumbsFetcher.getAthumbEnable()) {
            mThumbsFetcher.setAthumbEnable(enable);
            if (!enable) {
                mThumbsTextureViewManager.suspendAllTextureView();
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Only acts when the fragment is attached. It reloads with the stored sort, folder and fuzzy
     * flag, rebuilds the folder lists and refreshes the popup adapter only if showPopwindow has
     * already created it.
     */
    public void setLoaded(boolean loaded) {
        if (isAdded()) {
            Log.v(TAG, "mSelectedFolder:" + mSelectedFolder);
            loadFolderMedias(mSortMehod, mSelectedFolder, mFuzzy);
            loadFolderList();
            if (mFolderListViewAdapter != null) {
                mFolderListViewAdapter.notifyDataSetChanged();
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    public int getCategory() {
        return mCategory;
    }

    /**
     * Only the all-media category resets the folder; the other categories rely on the caller to
     * pass their folder next, as onFolderSelected does.
     */
    public void setCategory(int category) {
        mCategory = category;

        if (mCategory == CATEGORY_ALL_MEDIA) {
            mSelectedFolder = "/mnt";
        }
    }

    /**
     * Stores the folder and fuzzy flag so later sorts, deletes and setLoaded reuse them, then
     * reloads and redraws.
     */
    public void loadFolderMedias(String folder, boolean fuzzy) {
        mSelectedFolder = folder;
        mFuzzy = fuzzy;
        Log.v(TAG, "loadFolderMedias:" + mSelectedFolder);

        loadFolderMedias(mSortMehod, folder, fuzzy);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Does not change the stored folder, so a later sort or setLoaded returns to the folder list.
     * The search-specific empty text appears only if the category was set to CATEGORY_SEARCH_MEDIA
     * beforehand.
     */
    public void searchMedias(String query, boolean fuzzy) {
        int num = mLocalMediaInfoAdapter.searchMedias(query, fuzzy);
        setBackgroundTextview(num);
        mAdapter.notifyDataSetChanged();
        if (num > 0) {
            Toast.makeText(getActivity(), "" + num + " founded", Toast.LENGTH_SHORT).show();
        }
    }

    public void syncBookMark(String path, int bookmark) {
        mLocalMediaInfoAdapter.updateTempMediaInfoBookmark(path, bookmark);
    }

    /**
     * Grid adapter that holds no data itself: size and items come from the fetcher's adapter,
     * which is the shared LocalMediaInfoAdapter.
     */
    private class VideoThumbsAdapter extends BaseAdapter {

        public VideoThumbsAdapter() {
        }

        @Override
        public int getCount() {
            return mThumbsFetcher.getAdapter().getSize();
        }

        @Override
        public Object getItem(int position) {
            return mThumbsFetcher.getAdapter().getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled cell when given one, and lets the fetcher fill it for this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            View v = convertView;
            if (v == null) {
                v = mLayoutInflater.inflate(R.layout.localvideo_thumbs_grid_item, null);
            }
            mThumbsFetcher.loadThumbs(position, v, 0);
            return v;
        }
    }

    @Override
    public void onFullScreen(boolean fs) {
        if (mThumbsFetcher == null) {
            mThumbsFetcher = new ThumbsFetcher(getActivity());
            mThumbsFetcher.setAdapter(mLocalMediaInfoAdapter);
            mThumbsFetcher.setLoadingImage(R.drawable.empty_thumb);
            ThumbsCache.ImageCacheParams cacheParam = Utils.getCacheParameter(getActivity(), 5);
            mThumbsFetcher.setImageCache(ThumbsCache.findOrCreateCache(getActivity(), cacheParam));
            mThumbsFetcher.setVideoThumbsTextureViewManager(mThumbsTextureViewManager);
        }

        mThumbsFetcher.setAthumbEnable(!fs);
        if (fs) {
            mThumbsTextureViewManager.suspendAllTextureView();
        }
    }

    @Override
    public void onVideoOpen() {
        if (isVisible()) {
            boolean athumb_enable = AppConfig.getInstance(getActivity().getApplicationContext())
                    .getBoolean("athumb_enable", true);
            if (athumb_enable) {
                mThumbsFetcher.setAthumbEnable(false);
                mThumbsTextureViewManager.suspendAllTextureView();
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onVideoClose() {
        if (isVisible()) {
            boolean athumb_enable = AppConfig.getInstance(getActivity().getApplicationContext())
                    .getBoolean("athumb_enable", true);
            if (athumb_enable) {
                mThumbsFetcher.setAthumbEnable(true);
                mAdapter.notifyDataSetChanged();
            }

        }

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * For the fixed tabs, groupFolder is true and the position is the category code: the recent
     * tab passes 1, giving CATEGORY_RECENT_MEDIA. Folders from the popup pass groupFolder false
     * and always become CATEGORY_OTHER_FOLDER.
     */
    public void onFolderSelected(String folder, boolean fuzzy, boolean collapse, boolean groupFolder, int position) {
        int new_category = CATEGORY_OTHER_FOLDER;
        if (groupFolder && position < CATEGORY_OTHER_FOLDER) {
            new_category = position;
        }
        setCategory(new_category);
        loadFolderMedias(folder, fuzzy);
    }

    private void unSelectAllFilterButton() {
        mButtonAllVideo.setSelected(false);
        mButtonRecentVideo.setSelected(false);
        mButtonRecordVideo.setSelected(false);
        mButtonFileFolds.setSelected(false);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.allvideos:
                mUnselectFolder = true;
                unSelectAllFilterButton();
                mButtonAllVideo.setSelected(true);
                onFolderSelected("/mnt", false, true, true, CATEGORY_ALL_MEDIA);
                break;
            case R.id.rencentvideos:
                mUnselectFolder = true;
                unSelectAllFilterButton();
                mButtonRecentVideo.setSelected(true);
                onFolderSelected("RecentPlayed", false, true, true, CATEGORY_RECENT_MEDIA);
                break;
            case R.id.recordvideos:
                mUnselectFolder = true;
                unSelectAllFilterButton();
                mButtonRecordVideo.setSelected(true);
                onFolderSelected("RecordVides", false, true, true, CATEGORY_RECODER_MEDIA);
                break;
            case R.id.filefolds:
                unSelectAllFilterButton();
                mButtonFileFolds.setSelected(true);
                showPopwindow(v);
                break;

        }
    }

    /**
     * Static and holding the fragment through a WeakReference, so queued messages do not keep it
     * alive; a message arriving after collection is dropped.
     */
    private static class HandlerExtension extends Handler {
        WeakReference<LocalVideoListFragment> mExternalClass;

        HandlerExtension(LocalVideoListFragment fragment) {
            mExternalClass = new WeakReference<LocalVideoListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            LocalVideoListFragment theExternalClass = mExternalClass.get();
            if (theExternalClass == null)
                return;
            switch (msg.what) {
                case MSG_SAVE_APPMODE:
                    int appMode = (Integer) msg.obj;
                    AppConfig.getInstance(theExternalClass.getActivity().getApplicationContext()).setAppMode(appMode, true);
                    break;

                // The sort value in the message equals mSortMehod at posting time. Texture views
                // are suspended before the redraw so cells restart with the reordered items.
                case MSG_SORT_MEDIA:
                    int sortMethod = (Integer) msg.obj;
                    theExternalClass.loadFolderMedias(sortMethod, theExternalClass.mSelectedFolder, theExternalClass.mFuzzy);
                    theExternalClass.mThumbsTextureViewManager.suspendAllTextureView();
                    theExternalClass.mAdapter.notifyDataSetChanged();
                    break;
                case MSG_UPDATE_RECENTPLAY_UI:
                    // Goes through the public overload, which also stores "RecentPlayed" as the
                    // folder and clears the fuzzy flag.
                    theExternalClass.loadFolderMedias("RecentPlayed", false);
                    break;
                case MSG_DELETE_MEDIA:
                    final LocalMediaInfo mediaInfo = (LocalMediaInfo) msg.obj;
                    // A positive count means rows were deleted; the list is then reloaded with the
                    // stored settings. Otherwise a failure toast is shown.
                    if (theExternalClass.mLocalMediaInfoAdapter.deleteMedia(mediaInfo) > 0) {
                        theExternalClass.loadFolderMedias(theExternalClass.mSortMehod, theExternalClass.mSelectedFolder, theExternalClass.mFuzzy);
                        theExternalClass.mAdapter.notifyDataSetChanged();
                    } else {
                        String toastString = theExternalClass.getResources().getString(R.string.str_delete_fail);
                        if (toastString != null) {
                            Toast.makeText(theExternalClass.getActivity(), toastString, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Created when the fragment is constructed, so it exists before any method that posts to it
     * runs.
     */
    private Handler mHandler = new HandlerExtension(this);

    class DefaultGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            final int FLING_MIN_DISTANCE = (int) (mDisplayMetrics.density * 50);
            if ((e1.getY() - e2.getY()) > FLING_MIN_DISTANCE) {
                Log.v(TAG, "向上滑动");
                mTabbarFilterView.setVisibility(View.GONE);
            } else if ((e2.getY() - e1.getY()) > FLING_MIN_DISTANCE) {
                Log.v(TAG, "向下滑动");
                mTabbarFilterView.setVisibility(View.VISIBLE);
            }
            return false;
        }
    }

    /**
     * Clears and refills both lists together. The alias is the text after the last slash, so
     * "/mnt/sdcard/Movies" becomes "Movies", and a path without a slash gets no alias.
     */
    private void loadFolderList() {
        mFoldersList.clear();
        mFoldersAliasList.clear();

        LocalMediaInfoAdapter.getInstance(getActivity()).loadAllFolders(mFoldersList);
        for (String folder : mFoldersList) {
            int slash_index = folder.lastIndexOf("/");
            if (slash_index != -1) {
                mFoldersAliasList.add(folder.substring(slash_index + 1));
            }
        }
    }

    /**
     * Popup list adapter sized by the alias list; getItem returns the position itself.
     */
    private class FolderListViewAdapter extends BaseAdapter {
        private Context context;

        public FolderListViewAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return mFoldersAliasList.size();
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
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.sw_simple_expandable_list_item_1, parent, false);
            }

            TextView tv = (TextView) view.findViewById(R.id.text1);
            tv.setText(mFoldersAliasList.get(position));
            return view;
        }
    }

    /**
     * The popup and its list are built once and reused on later openings, so it shows the folder
     * lists as last loaded by setLoaded. Its width equals the anchor tab's width, and it drops
     * down shifted right by three tab widths. Focusable and outside-touchable settings plus a
     * background drawable let a touch outside it dismiss it.
     */
    private void showPopwindow(View v) {
        if (mPopupWindow == null) {

            View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.localvideo_folder_list, null);
            mFolderListView = (ListView) popupView.findViewById(R.id.folder_listview);

            mFolderListViewAdapter = new FolderListViewAdapter(getActivity());
            mFolderListView.setAdapter(mFolderListViewAdapter);

            mFolderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Uses the full path at the same position as the alias shown, as its own category.
                    onFolderSelected(mFoldersList.get(position), false, true, false, position);
                }
            });

            mPopupWindow = new PopupWindow(popupView, v.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
        }

        if (mUnselectFolder) {
            mFolderListView.setItemChecked(mFolderListView.getCheckedItemPosition(), false);
            mUnselectFolder = false;
        }

        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.showAsDropDown(v, v.getWidth() * 3, 0);

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            pause();
        } else {
            resume();
        }
    }
}
