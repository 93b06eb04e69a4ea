/*
 * Backs a grid of screenshot thumbnails. Items come from a ScreenshotListMediaInfoAdapter, which
 * is reloaded when this adapter is built and again on every notifyDataSetChanged. Each cell's
 * image is loaded asynchronously by Universal Image Loader from the item's local path, with one
 * placeholder drawable and memory and disk caching.
 */
package com.meltelin.fireplayer.videoplayerui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.provider.LocalMediaInfo;

public class ScreenshotlistViewAdapter extends BaseAdapter {
    private static final String TAG = "ScreenshotlistViewAdapter";
    private final Context mContext;
    private final LayoutInflater mInflater;
    private ScreenshotListMediaInfoAdapter mPlaylistMediaInfoAdapter;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mOptions;

    public ScreenshotlistViewAdapter(Context mContext) {
        this.mContext = mContext;
        this.mInflater = LayoutInflater.from(this.mContext);
        // Obtained with the application context and loaded right away, so getCount has data before
        // the grid first lays out.
        mPlaylistMediaInfoAdapter = ScreenshotListMediaInfoAdapter.getInstance(this.mContext.getApplicationContext());
        mPlaylistMediaInfoAdapter.loadPlayListMediaInfo();
        mImageLoader = ImageLoader.getInstance();
        // The same placeholder covers loading, an empty URI and failure. RGB_565 stores 2 bytes
        // per pixel instead of 4 for ARGB_8888, halving thumbnail memory.
        mOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.empty_thumb) // resource or drawable
			.showImageForEmptyUri(R.drawable.empty_thumb) // resource or drawable
			.showImageOnFail(R.drawable.empty_thumb) // resource or drawable
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
    }


    @Override
    public void notifyDataSetChanged() {
        // Reload the screenshot list before the views refresh
        mPlaylistMediaInfoAdapter.loadPlayListMediaInfo();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPlaylistMediaInfoAdapter.getSize();
    }

    @Override
    public Object getItem(int position) {
        return mPlaylistMediaInfoAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change whenever the list is reloaded.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHold viewHold;
        // Recycled cells keep their ViewHold in the tag, so findViewById runs only when a cell is
        // first inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.screenshotlist_grid_item, null);
            viewHold = new ViewHold();
            viewHold.img = (ImageView) convertView
                .findViewById(R.id.grid_item_image);

            convertView.setTag(viewHold);
        } else {
            viewHold = (ViewHold) convertView.getTag();
        }

        LocalMediaInfo item = (LocalMediaInfo) mPlaylistMediaInfoAdapter.getItem(position);
        mImageLoader.displayImage("file://" +  item.mPath, viewHold.img, mOptions);
        return convertView;
    }

    private class ViewHold {
        public ImageView img;
    }

}
