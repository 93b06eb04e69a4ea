/*
 * Shows five ranking pages in a swipeable pager, one per category tab, each holding a grid filled
 * from a network ranking request. onCreateView stores the inflater and then builds
 * ChannelPageAdapter, whose constructor inflates all five page layouts up front. Each time a page
 * is instantiated, a fresh ChannelGridViewAdapter is made for it. That adapter requests its
 * category's list at once, parses the JSON reply into mRankArray in onDataLoadFinish, and then in
 * onPostExecute swaps the loading view for the grid or the error view. Tapping a grid item opens
 * the detail activity for that item's id.
 */
package com.meltelin.fireplayer.remotemedia;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.returnitem.RankList;
import com.meltelin.fireplayer.remotemedia.videodetail.NewVideoDetailActivity;
import com.meltelin.fireplayer.util.AsyncHttplLoader;
import com.viewpagerindicator.TabPageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RankFragment extends Fragment {
	/**
	 * Kept because ChannelPageAdapter and ChannelGridViewAdapter inflate their layouts after
	 * onCreateView has returned.
	 */
	private LayoutInflater mInflater;
	private ChannelPageAdapter mPageAdapter;
	/**
	 * Universal Image Loader's shared instance, used to fetch each ranking item's cover into its
	 * cell.
	 */
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Must be saved before the adapter is built below, since ChannelPageAdapter's constructor
		// inflates its pages with mInflater.
		mInflater = inflater;
		View view = inflater.inflate(R.layout.rank_layout, container, false);
		TabPageIndicator indicator = (TabPageIndicator)view.findViewById(R.id.tab_page_indicator);
		indicator.setOnPageChangeListener(mOnPageChangeListener);
		ViewPager viewPager = (ViewPager)view.findViewById(R.id.view_pager);
		mPageAdapter = new ChannelPageAdapter();
        viewPager.setAdapter(mPageAdapter);
        // The indicator is linked after the adapter is set, so it can read the page count and
        // titles from getCount and getPageTitle.
        indicator.setViewPager(viewPager);
		return view;
	}
	
	/**
	 * All three callbacks are empty, so page changes have no effect beyond the indicator's own
	 * handling.
	 */
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {			
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};
	
	/**
	 * Page index i maps to title mNameArray[i] and, in ChannelGridViewAdapter, to category i+1.
	 */
	class ChannelPageAdapter extends PagerAdapter {

		/**
		 * The order must match the five views in mListViews, since getPageTitle indexes this array
		 * by page position.
		 */
		private int[] mNameArray = new int[]{R.string.movie, R.string.tvserial,
				R.string.cartoon, R.string.varietyshow, R.string.docfilm};
		private List<View> mListViews = new ArrayList<View>();
		public ChannelPageAdapter() {
			// Inflated with a null parent because instantiateItem adds each view to the ViewPager
			// itself.
			mListViews.add(mInflater.inflate(R.layout.rank_grid_layout, null));
			mListViews.add(mInflater.inflate(R.layout.rank_grid_layout, null));
			mListViews.add(mInflater.inflate(R.layout.rank_grid_layout, null));
			mListViews.add(mInflater.inflate(R.layout.rank_grid_layout, null));
			mListViews.add(mInflater.inflate(R.layout.rank_grid_layout, null));
		}
		
		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View view = mListViews.get(position);
			GridView gridView = (GridView)view.findViewById(R.id.rank_gridview);
			View loadingView = view.findViewById(R.id.loading_progress);
			View networkErrorView = view.findViewById(R.id.network_error_container);
			// A page can be instantiated again after destroyItem, so it is reset to the loading
			// state and any error view left from the last load is hidden.
			if(View.GONE == loadingView.getVisibility()) {
				loadingView.setVisibility(View.VISIBLE);
			}
			if(networkErrorView.getVisibility() == View.VISIBLE) {
				networkErrorView.setVisibility(View.GONE);
			}
			// A new adapter is made on every instantiation, so each time the pager re-creates this
			// page the ranking is requested again.
			ChannelGridViewAdapter adapter = new ChannelGridViewAdapter(view, position);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(adapter);
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Positions run from 0 to 4, the size of both mNameArray and mListViews.
			return getResources().getString(mNameArray[position]);
		}
	}	

	/**
	 * Backs one page's grid: it loads the ranking for its category, renders each entry and opens
	 * the detail screen on a tap.
	 */
	class ChannelGridViewAdapter extends BaseAdapter 
		implements AsyncHttplLoader.onLoadFinishListener, AdapterView.OnItemClickListener {
		/**
		 * Six order drawables cover ranks 1 to 6; getView hides the order image from the seventh
		 * item on.
		 */
		private int[] mOrder = new int[]{R.drawable.rank_order_1,R.drawable.rank_order_2,
				R.drawable.rank_order_3,R.drawable.rank_order_4,
				R.drawable.rank_order_5, R.drawable.rank_order_6};
		/**
		 * mBadge and mNameBg are parallel three-entry arrays for the top three ranks.
		 */
		private int[] mBadge = new int[]{R.drawable.badge_1,R.drawable.badge_2,R.drawable.badge_3};
		private String[] mNameBg = new String[]{"#BA1034","#0C89CD","#05A893"};
		private ArrayList<RankList.RankItem> mRankArray = new ArrayList<RankList.RankItem>();
		private View mView;
		private String mCat;
		/**
		 * Set by onDataLoadFinish when a reply can't be turned into a ranking, and read by
		 * onPostExecute.
		 */
		private boolean mParseFailed;
		public ChannelGridViewAdapter(View view, int position) {
			mView= view;
			// The category is the one-based page number: page 0 requests cat=1 and page 4 requests
			// cat=5.
			mCat = String.valueOf((position + 1));
			AsyncHttplLoader loader = new AsyncHttplLoader(); 
			loader.setLoadFinishListener(this);
			String url = "http://203.0.113.10/rank?cat=" + mCat;
			// The request starts in the constructor, and results come back through the listener
			// callbacks below.
			loader.load(url);
		}

		@Override
		public int getCount() {
			return mRankArray.size();
		}

		@Override
		public Object getItem(int position) {
			return mRankArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHold vHold = null;
			if(null == convertView) {
				convertView = mInflater.inflate(R.layout.rank_grid_item_layout, null);
				vHold = new ViewHold();
				vHold.imageView = (ImageView) convertView.findViewById(R.id.imageView);
				vHold.rankBadge = (ImageView)convertView.findViewById(R.id.rank_badge);
				vHold.rankOrder = (ImageView)convertView.findViewById(R.id.rank_order);
				vHold.name = (TextView)convertView.findViewById(R.id.name);
				vHold.actors = (TextView)convertView.findViewById(R.id.actors);
				vHold.year = (TextView)convertView.findViewById(R.id.year);
				vHold.area = (TextView)convertView.findViewById(R.id.area);
				convertView.setTag(vHold);
			} else {
				vHold = (ViewHold)convertView.getTag();
			}
			RankList.RankItem itemData = mRankArray.get(position);
			mImageLoader.displayImage(itemData.img, vHold.imageView);
			
			// Example: position 1 gets the second badge and name color #0C89CD, while position 5
			// gets no badge and black text.
			if(position >= 0 && position < 3) {
				vHold.rankBadge.setVisibility(View.VISIBLE);
				vHold.rankBadge.setBackgroundResource(mBadge[position]);
				vHold.name.setTextColor(Color.parseColor(mNameBg[position]));
			} else {
				vHold.rankBadge.setVisibility(View.GONE);
				// The background is cleared because convertView may be a recycled top-three cell
				// that still shows a badge.
				vHold.rankBadge.setBackground(null);
				vHold.name.setTextColor(Color.parseColor("black"));
			}
			
			// Example: position 5 shows the sixth order drawable, while position 6 and later hide
			// it.
			if(position < mOrder.length) {
				vHold.rankOrder.setBackgroundResource(mOrder[position]);
				vHold.rankOrder.setVisibility(View.VISIBLE);
			} else {
				vHold.rankOrder.setVisibility(View.GONE);
			}
			vHold.name.setText(itemData.name);
			StringBuilder sbBuilder = new StringBuilder();
			sbBuilder.append(getResources().getString(R.string.actors));
			sbBuilder.append(" ").append(itemData.roles.toString());
			vHold.actors.setText(sbBuilder.toString());
			
			// The builder is reused, so each line is cleared before the next label is appended.
			sbBuilder.setLength(0);
			sbBuilder.append(getResources().getString(R.string.releasetime)).append(" ").append(itemData.rdate.toString());
			vHold.year.setText(sbBuilder.toString());
			
			sbBuilder.delete(0, sbBuilder.length());
			// Area is an array, so it is joined by getArrayString instead of being printed with
			// toString.
			sbBuilder.append(getResources().getString(R.string.area_text)).append(" ").append(getArrayString(itemData.area));
			vHold.area.setText(sbBuilder.toString());
			return convertView;
		}

		private class ViewHold {
			ImageView imageView;
			ImageView rankBadge;
			ImageView rankOrder;
			
			TextView name;
			TextView actors;
			TextView year;
			TextView area;
		}
		
		@Override
		public void onDataLoadFinish(boolean success, String data) {
			// A failed request leaves mRankArray empty and mParseFailed unchanged.
			if(success) {
				ObjectMapper objmap = new ObjectMapper();
				RankList rankList =  null;
				try {
					// Jackson maps the JSON reply onto RankList, and any exception is only
					// printed, which leaves rankList null.
					rankList = objmap.readValue(data, RankList.class);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A reply that didn't parse counts as a parse failure, and so does one without a
				// ranklist field.
				if(rankList != null && rankList.ranklist != null) 
					mRankArray.addAll(Arrays.asList(rankList.ranklist));
				else
					mParseFailed = true;
			}
		}

		@Override
		public void onPostExecute(boolean success) {
			// a reply that is no ranking shows the error view, as a failed request does
			if(mParseFailed) {
				// onNetworkError ignores its message, so null is passed.
				onNetworkError(null);
			} else if(success) {
				// The grid is shown only after a successful parse, and notifyDataSetChanged makes
				// it read the items just added.
				mView.findViewById(R.id.loading_progress).setVisibility(View.GONE);
				mView.findViewById(R.id.rank_gridview).setVisibility(View.VISIBLE);
				notifyDataSetChanged();
			}
		}
		
		@Override
		public void onNetworkError(String message) {
			mView.findViewById(R.id.loading_progress).setVisibility(View.GONE);
			mView.findViewById(R.id.network_error_container).setVisibility(View.VISIBLE);
		}

		// Joins the strings with commas
		private String getArrayString(String[] strings) {
			StringBuilder builder = new StringBuilder();
			for(String s : strings) {
				builder.append(s).append(",");
			}
			// Drops the trailing comma: for {"A","B"} the builder holds "A,B," and the method
			// returns "A,B", while an empty array leaves nothing to trim.
			if(builder.length() > 0) {
				builder.deleteCharAt(builder.lastIndexOf(","));
			}
			return builder.toString();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position indexes mRankArray directly, as getItem does.
			RankList.RankItem itemData = mRankArray.get(position);
			Intent intent = new Intent(getActivity(), NewVideoDetailActivity.class);
			intent.putExtra("url", "http://203.0.113.10/detail?id=" + itemData.id);
			intent.putExtra("boot-mode", "internal");
			startActivity(intent);
			// Called after startActivity so that the fade animation applies to the transition just
			// started.
			getActivity().overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
		}
	}
}
