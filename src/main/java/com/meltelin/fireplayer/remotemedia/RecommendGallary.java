/*
 * Builds one titled row of up to five video covers, made of a title, a "more" link and a grid
 * whose cells show a cover, name, score or update text and a quality badge. The two-argument
 * constructor wires the "more" link to a CatalogClickListener and item taps to the detail
 * activity. The one-argument constructor sets up the grid without either listener and without a
 * column count. setData stores the row's title resource, replaces the list and refreshes the
 * adapter. That title resource later decides how getView styles the info text and what
 * onCatalogClick receives.
 */
package com.meltelin.fireplayer.remotemedia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.returnitem.RetrunHomeRecommandItem;
import com.meltelin.fireplayer.remotemedia.videodetail.NewVideoDetailActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
* 云视频的推荐/分类 页面的每一个条目
*/
public class RecommendGallary extends LinearLayout implements AdapterView.OnItemClickListener{
	private static final String TAG = "RecommendGallary";
	private Context context;
	private LayoutInflater inflater;
	private GridView mRecomendGridview;
	private RecommendGallaryAdapter mRecomendAdapter;
	private List<RetrunHomeRecommandItem.Video> mItemList;
	/**
	 * Sets the grid's column count and also caps getCount, so a row never shows more than five
	 * videos even if setData receives more.
	 */
	private static final int NUM_COLUME = 5;
	private DisplayImageOptions mOptions;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private TextView mGalleryTitle;
	/**
	 * Title string resource from setData: getView compares it with R.string.movie and
	 * R.string.today_recommend to choose score styling, and the more link passes it to the
	 * listener.
	 */
	private int mTitleResId;
	private View mMoreVideo;
	private CatalogClickListener listener = null;
	
	public RecommendGallary(Context context) {
		super(context);
		this.context = context;
		inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.recommend_gallery, this, true);
		mGalleryTitle = (TextView)findViewById(R.id.rowname);
		mMoreVideo = findViewById(R.id.morevideo);
		mRecomendGridview = (GridView) findViewById(R.id.recommend_gridview);
		mItemList = new ArrayList<RetrunHomeRecommandItem.Video>();
		mRecomendAdapter = new RecommendGallaryAdapter();
		mRecomendGridview.setAdapter(mRecomendAdapter);
		
		// In this constructor the loader keeps covers neither in memory nor on disk, unlike the
		// two-argument constructor.
		mOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.empty_thumb)
		.showImageForEmptyUri(R.drawable.empty_thumb)
		.showImageOnFail(R.drawable.empty_thumb)
		.cacheInMemory(false)
		.cacheOnDisk(false)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}
	
	public RecommendGallary(Context context, CatalogClickListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.recommend_gallery, this, true);
		
		mGalleryTitle = (TextView)findViewById(R.id.rowname);
		mMoreVideo = findViewById(R.id.morevideo);
		// The listener field is read at click time, so a null listener makes the click do nothing.
		mMoreVideo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(RecommendGallary.this.listener != null) {
					RecommendGallary.this.listener.onCatalogClick(mTitleResId);
				}
			}
		});		
		
		mRecomendGridview = (GridView) findViewById(R.id.recommend_gridview);
		mItemList = new ArrayList<RetrunHomeRecommandItem.Video>();
		mRecomendAdapter = new RecommendGallaryAdapter();
		mRecomendGridview.setNumColumns(NUM_COLUME);
		mRecomendGridview.setAdapter(mRecomendAdapter);
		mRecomendGridview.setOnItemClickListener(this);
		
		//初始化视频缩略图配置
		mOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.empty_thumb)
		.showImageForEmptyUri(R.drawable.empty_thumb)
		.showImageOnFail(R.drawable.empty_thumb)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	private class ViewHolder {
		ImageView imageView;
		TextView titleTxt;
		TextView infoTxt;
		ImageView imgQuality;
	}
	
	private class RecommendGallaryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return Math.min(mItemList.size(), NUM_COLUME);
		}
		@Override
		public Object getItem(int position) {
			// Returns the position rather than the video, because onItemClick reads mItemList
			// itself.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHoder = null;
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.recommend_gallery_item, null);
				viewHoder = new ViewHolder();
				viewHoder.imageView = (ImageView) convertView.findViewById(R.id.video_cover);
				viewHoder.titleTxt  = (TextView)  convertView.findViewById(R.id.video_title);
				viewHoder.infoTxt   = (TextView)  convertView.findViewById(R.id.video_score_or_update);
				convertView.setTag(viewHoder);
			} else {
				viewHoder = (ViewHolder) convertView.getTag();
			}
			RetrunHomeRecommandItem.Video video = mItemList.get(position);
			mImageLoader.displayImage(video.img, viewHoder.imageView, mOptions);
			viewHoder.titleTxt.setText(video.name);
			viewHoder.infoTxt = (TextView) convertView.findViewById(R.id.video_score_or_update);
			String scoreOrUpdate = video.scov;
			// Null or empty info text hides the view.
			if(scoreOrUpdate == null || "".equals(scoreOrUpdate)) {
				viewHoder.infoTxt.setVisibility(View.GONE);
			} else {
				viewHoder.infoTxt.setVisibility(View.VISIBLE);
				// Movie rows always try score styling, while the today row does so only when the
				// text contains a decimal number such as 7.9; any other row sets the text plain.
				if(mTitleResId == R.string.movie ||
					(mTitleResId == R.string.today_recommend
						&& Pattern.compile("[\\d]+\\.[\\d]+").matcher(scoreOrUpdate).find())) {
					String score = null;
					Pattern p = Pattern.compile("[\\d]+\\.[\\d]+");
					Matcher m = p.matcher(scoreOrUpdate);
					// Takes the first number that has a decimal point; movie text without one
					// falls through to plain text.
					if(m.find()) score = m.group(0);
					if(score != null) {
						float fScore = Float.valueOf(score);
						// index is where the score starts, and the color and bold spans run from
						// there to the end of the text, so anything after the score is styled too.
						int index = scoreOrUpdate.indexOf(score);
						ForegroundColorSpan fcs = null;
						// The bands are: above 0 up to 4 is low, above 4 up to 7 is medium, and
						// above 7 up to 10 is high; 0, a negative score or a score above 10 shows
						// in black. A score of 8.5 uses the high color.
						if(0.0f < fScore && fScore <= 4.0) {
							fcs = new ForegroundColorSpan(context.getResources().getColor(R.color.score_low));
						} else if(4.0 < fScore && fScore <= 7.0) {
							fcs = new ForegroundColorSpan(context.getResources().getColor(R.color.score_medium));
						} else if(7.0 < fScore && fScore <= 10.0) {
							fcs = new ForegroundColorSpan(context.getResources().getColor(R.color.score_hight));
						} else {
							fcs = new ForegroundColorSpan(Color.BLACK);
						}
						
						SpannableStringBuilder style = new SpannableStringBuilder(scoreOrUpdate);
						style.setSpan(fcs, index, scoreOrUpdate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						AbsoluteSizeSpan aScoreNum = new AbsoluteSizeSpan(18, true);
						AbsoluteSizeSpan aScoreW = new AbsoluteSizeSpan(16, true);
						// The first character of the score is drawn at 18dp and the rest of the
						// text at 16dp; for "8.5", the "8" is large and ".5" is smaller.
						style.setSpan(aScoreNum, index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						style.setSpan(aScoreW, index + 1, scoreOrUpdate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
						style.setSpan(styleSpan, index, scoreOrUpdate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						viewHoder.infoTxt.setText(style);
					} else {
						viewHoder.infoTxt.setText(scoreOrUpdate);
					}
				} else {
					viewHoder.infoTxt.setText(scoreOrUpdate);
				}
			}
			viewHoder.imgQuality = (ImageView) convertView.findViewById(R.id.source_quality);
			// The quality label is compared with three fixed strings, each mapped to its own
			// badge. Any other value gets a transparent background, so a recycled cell drops its
			// old badge.
			if(video.qxd .equals("高清")) {
				viewHoder.imgQuality.setBackgroundResource(R.drawable.qxd_high_def);
			} else if(video.qxd .equals("超清")) {
				viewHoder.imgQuality.setBackgroundResource(R.drawable.qxd_ultra_high);
			} else if(video.qxd .equals("蓝光")) {
				viewHoder.imgQuality.setBackgroundResource(R.drawable.qxd_blu_ray);
			} else {
				viewHoder.imgQuality.setBackgroundResource(R.drawable.transparent);
			}
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(mItemList != null) {
			// Position indexes mItemList directly, and getCount keeps it within the first five
			// items.
			RetrunHomeRecommandItem.Video video = mItemList.get(position);
			Intent intent = new Intent(context, NewVideoDetailActivity.class);
			intent.putExtra("url", "http://203.0.113.10/detail?id=" + video.id);
			intent.putExtra("boot-mode", "internal");
			context.startActivity(intent);
			((Activity)context).overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
		}
	}

	public void setData(int resId, List<RetrunHomeRecommandItem.Video> data) {
		mTitleResId = resId;
		mItemList.clear();
		// The items are copied into the adapter's own list, so later changes to the caller's list
		// don't show until setData is called again.
		mItemList.addAll(data);
		mGalleryTitle.setText(resId);
		// The today-recommend row hides its more link, and every other title shows it.
		mMoreVideo.setVisibility(resId == R.string.today_recommend ? View.GONE : View.VISIBLE);
		mRecomendAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Receives the row's title resource, as passed to setData, when the row's more link is tapped.
	 */
	interface CatalogClickListener {
		void onCatalogClick(int title);
	}
}
