/*
 * Fragment that lists related videos for a detail screen in a ListView, each row showing a cover
 * image, name, a version line and a quality badge. The owner must call setData before the view is
 * created, because onCreateView reads the empty flag that setData sets. With no data, the list is
 * hidden and a no-data layout is shown instead. Otherwise the adapter, the item-click listener and
 * the image display options are set up together. A row click builds a detail URL from the item's
 * id and reports it to the listener passed to setData.
 */
package com.meltelin.fireplayer.remotemedia.videodetail;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.returnitem.ReturnVideoDetail;

import java.lang.reflect.Field;

public class RelevantFragment extends Fragment {
    /**
     * Read by the adapter and the click handler by position, so each list position indexes this
     * array directly.
     */
    private ReturnVideoDetail.RelativeVideo[] mRelativeVideo = null;
    private OnRelativeVideoClickListener mOnRelativeVideoClickListener;
    LayoutInflater mInflater;
    
    /**
     * Set only to true here, by setData when the array is null or empty; onCreateView picks the
     * no-data layout from it.
     */
    private boolean mNORelativeVideo = false;
    
    // 设置相关影片数据
    public void setData(ReturnVideoDetail.RelativeVideo[] relativeVideo, OnRelativeVideoClickListener onRelativeVideoClickListener) {
        mRelativeVideo = relativeVideo;
        // On the empty path the listener is not stored, so it stays null and item clicks are
        // ignored.
        if (null == mRelativeVideo || 0 == mRelativeVideo.length) {
            mNORelativeVideo = true;
        } else {
            mOnRelativeVideoClickListener = onRelativeVideoClickListener; // 单击相关影片时，通知监听者
        }
    }
    
    // 单击相关影片接口
    public interface OnRelativeVideoClickListener {
        public void onRelativeVideoClick(int position, String detailUrl, String videoName);

    }

    // 一个影片图片对应的信息：一个图片、图片右上角信息、图片下面的影片信息
    private class ViewHold {
        /**
         * View holder kept in each row's tag so a recycled row skips the findViewById lookups.
         */
        public ImageView imageView;
        public ImageView imgQuality; // 影片质量指标：蓝光、超清、高清
        public TextView videoName;
        public TextView videoDirector; // 影片的其他详细信息
    }

    // 相关影片列表适配器
    private class ListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows while no data has been set, so the list never indexes a null array.
            return mRelativeVideo != null ? mRelativeVideo.length : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the video; callers read mRelativeVideo
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // mInflater 会在 onCreatView 函数中调用，本类只是使用，不可能先于onCreatView调用
        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            ViewHold viewHold;
            // Position comes from getCount, so it is always within the array bounds.
            ReturnVideoDetail.RelativeVideo video = mRelativeVideo[position];
            // Inflate and cache the child views only for a new row; a recycled row reuses the
            // holder from its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.relative_list_item, null);
                viewHold = new ViewHold();
                viewHold.imageView = (ImageView) convertView.findViewById(R.id.img_cover);
                viewHold.imgQuality = (ImageView) convertView.findViewById(R.id.source_quality);
                viewHold.videoName = (TextView) convertView.findViewById(R.id.video_name);
                viewHold.videoDirector = (TextView) convertView.findViewById(R.id.banben);
                convertView.setTag(viewHold);
            } else {
                viewHold = (ViewHold) convertView.getTag();
            }

            viewHold.videoName.setText(video.name);
            viewHold.videoDirector.setText(video.banben);
            // Uses the options built in initImageLoader, which onCreateView runs on the same path
            // that installs this adapter.
            imageLoader.displayImage(video.img, viewHold.imageView, options);

            // Maps the quality label to its badge drawable; any other label gets the transparent
            // drawable, so a recycled row never keeps a stale badge.
            if (video.qxd.equals("高清")) {
                viewHold.imgQuality.setBackgroundResource(R.drawable.qxd_high_def);
            } else if (video.qxd.equals("超清")) {
                viewHold.imgQuality.setBackgroundResource(R.drawable.qxd_ultra_high);
            } else if (video.qxd.equals("蓝光")) {
                viewHold.imgQuality.setBackgroundResource(R.drawable.qxd_blu_ray);
            } else {
                viewHold.imgQuality.setBackgroundResource(R.drawable.transparent);
            }
            return convertView;
        }

    }

    /**
     * Shared item-click handler; it does nothing when setData received no videos, because the
     * listener was then never stored.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View clickView, int position, long arg3) {
            if (mOnRelativeVideoClickListener != null) {
                // The detail URL is a fixed query prefix followed by the clicked item's id; the
                // position, the URL and the video name all go to the listener.
                String detailUrl = "http://203.0.113.10/detail?id=" + mRelativeVideo[position].id;
                mOnRelativeVideoClickListener.onRelativeVideoClick(position, detailUrl, mRelativeVideo[position].name);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the adapter, whose getView inflates rows with it.
        mInflater = inflater;
        View viewRoot = inflater.inflate(R.layout.video_detail_tab_relative, null);
        ListView listview = (ListView) viewRoot.findViewById(R.id.relative_listview);
        // The branch depends on setData having run before the view was created.
        if (!mNORelativeVideo) {
            listview.setAdapter(new ListViewAdapter());
            listview.setOnItemClickListener(mOnItemClickListener);
            // Builds the options that getView passes to displayImage, with the same placeholder
            // used for loading, an empty URI and failure.
            initImageLoader();
        } else {
            // Empty data hides the list and shows the no-data layout in its place.
            listview.setVisibility(View.GONE);
            viewRoot.findViewById(R.id.video_detail_content_view_relative_no_data_layout).setVisibility(View.VISIBLE);
        }

        return viewRoot;
    }

    /* 各种工具 */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Stays null until initImageLoader runs, which happens only when there is data to show.
     */
    private DisplayImageOptions options;

    private void initImageLoader() {
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_thumb)
                .showImageForEmptyUri(R.drawable.empty_thumb).showImageOnFail(R.drawable.empty_thumb).resetViewBeforeLoading(true)
                .cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();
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
