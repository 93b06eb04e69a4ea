/*
 * Draws a row of tabs, one per entry of titles, and keeps the highlighted tab in step with a
 * ScrollLayout. bindScrollViewGroup must run first. It draws the row for the current screen, has
 * the row rebuilt on each screen change the layout reports, and stores the layout that tab clicks
 * then tell to move. Each rebuild shows a window of at most six titles that holds the current
 * page.
 */
package com.meltelin.fireplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.meltelin.fireplayer.R;

/**
 * 本类主要是实现文件列表分页的的底栏的控件。 它主要是负责的分页标签的显示，点击换页功能。 它的功能主要是和ScrollLayout联系起来。
 * 
 */
public class PageControlView extends LinearLayout {

	private final String TAG = "PageControlView";

	private Context context;

	private int count;

	private static final int TITLE_SHOW_ITEM_NUMBER = 6;

	public String[] titles = { "央视频道", "卫视频道", "体育频道", "地方频道", "新闻频道",
			"高清频道" };
	public String[] remote_channel_list = { "cctv", "tv_channel", "sport",
	"entertainment", "news", "hd" };
	


	private ScrollLayout mScrollViewGroup;

	public PageControlView(Context context) {
		super(context);
		init(context);
	}

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * 函数功能：把ScrollLayout和PageControlView绑定起来。他们相互监听相互控制。
	 * 既可以通过点击标签选择页面，也可以通过手势拖动页面选择页面。
	 */
	public void bindScrollViewGroup(ScrollLayout scrollViewGroup) {
		// The number of tabs drawn comes from titles.length, not from this child count.
		this.count = scrollViewGroup.getChildCount();
		this.mScrollViewGroup = scrollViewGroup;
		System.out.println("count=" + this.count);
		generatePageControl(scrollViewGroup.getCurrentScreenIndex());
		scrollViewGroup
				.setOnScreenChangeListener(new ScrollLayout.OnScreenChangeListener() {
					@Override
					public void onScreenChange(int currentIndex) {
						generatePageControl(currentIndex);
					}
				});
	}

	private void init(Context context) {
		this.context = context;
	}

	private int mCurrentIndex = 0;

	private int pageSum = 0;

	/**
	 * 函数功能： 被bindScrollViewGroup调用，它是主要是实现了分页标签的移动显示。 要实现标签的移动显示，确定标签是关键。
	 * 这里的标签确定是通过，当前页面号currentIndex，和最多的标签显示TITLE_SHOW_ITEM_NUMBER来确定。
	 */
	private void generatePageControl(int currentIndex) {

		// Clearing first keeps each rebuild from adding to the previous row of tabs.
		this.removeAllViews();

		currentIndex = currentIndex + 1;
		
		pageSum = titles.length;

		mCurrentIndex = currentIndex - 1;

		if (pageSum > 1) {

			int count = TITLE_SHOW_ITEM_NUMBER;

			int topid = -1;

			// Worked through with 1-based pages: index 0 becomes page 1, and since 1 % 6 != 0,
			// topid is 0, so titles 0 to 5 appear with the first selected. Index 5 becomes page 6
			// and still gives topid 0. Index 6 becomes page 7, giving topid 6; with six titles the
			// loop then breaks at once and the row stays empty.
			if (currentIndex % count == 0) {
				topid = currentIndex / count - 1;
			} else {
				topid = currentIndex / count;
			}

			topid = topid * count;
			if (topid < 0) {
				topid = 0;
			}

			for (int i = 0; i < count; ++i) {
				if (topid + i + 1 > pageSum) {
					break;
				}

				if (pageSum < 2) {
					break;
				}
				View tabItem = LayoutInflater.from(context).inflate(
						R.layout.tabview, null);

				TabView tabView = (TabView) tabItem
						.findViewById(R.id.tabview);
				// The index is the slot within the window, which equals the page number while
				// topid is 0; clicks pass it to ChannelToAimScreen.
				tabView.setIndex(i);
				tabView.setFocusable(true);
				tabView.setClickable(true);
				tabView.setOnClickListener(mTabClickListener);
				tabView.setText(titles[topid + i]);

				if (topid + i + 1 == currentIndex) {
					tabView.setSelected(true);
				} else {
					tabView.setSelected(false);
				}
				// Zero width with a weight of 1 splits the row equally among the tabs shown.
				this.addView(tabItem, new LinearLayout.LayoutParams(0,
						LayoutParams.MATCH_PARENT, 1.0f));
			}
		}

	}

	private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			TabView vtab = (TabView) v;

			int oldSel = mCurrentIndex;
			int newSel = vtab.getIndex();

			// Clicking the tab of the current page does nothing.
			if (oldSel != newSel) {

				mScrollViewGroup.ChannelToAimScreen(newSel);
			}

		}
	};
	
	
	public String [] getRemoteChannelList(){
		return remote_channel_list;
	}

}
