/*
 * A text label for one tab that stores its position in the tab bar, set by its owner through
 * setIndex and read back by click handling; until setIndex is called the index is 0.
 */
package com.meltelin.fireplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * PageControlView的一个标签：记住自己在标签栏中的序号，点击时据此切换页面。
 */
public class TabView extends TextView {

	private int mIndex;

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public int getIndex() {
		return mIndex;
	}
}
