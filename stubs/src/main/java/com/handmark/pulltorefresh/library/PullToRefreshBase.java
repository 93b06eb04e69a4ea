/*
 * Stand-in for the pull-to-refresh library com.handmark.pulltorefresh.library (not served):
 * PullToRefreshBase, only the members the app calls. A downward drag, started while the wrapped
 * view is scrolled to its top, pulls a header down; released past the threshold it calls the
 * OnRefreshListener and shows "refreshing" until onRefreshComplete().
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Only a pull from the top is handled; the library also has modes for pulling from the bottom or
 * both ends, which have no counterpart here.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Pull distance (dp) past which a release refreshes. */
	private static final int REFRESH_THRESHOLD_DP = 60;
	/** The header follows the finger at half speed. */
	private static final float FRICTION = 2.0f;

	private static final int STATE_RESET = 0;
	private static final int STATE_PULLING = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;

	T mRefreshableView;
	private TextView mHeader;
	private OnRefreshListener<T> mOnRefreshListener;
	private int mState = STATE_RESET;
	private int mTouchSlop;
	private int mThreshold;
	private float mInitialY;
	private float mInitialX;
	private boolean mBeingDragged;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (REFRESH_THRESHOLD_DP * getResources().getDisplayMetrics().density);

		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setText("下拉刷新");
		addView(mHeader, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));

		mRefreshableView = createRefreshableView(context, attrs);
		// the wrapped view takes the XML attributes (columns, spacing, padding), but not this
		// layout's id or visibility, and the padding only once
		mRefreshableView.setId(View.NO_ID);
		mRefreshableView.setVisibility(View.VISIBLE);
		setPadding(0, 0, 0, 0);
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final void onRefreshComplete() {
		setState(STATE_RESET);
		setHeaderHeight(0);
	}

	/** True when the wrapped list or grid shows its first item at the top (or is empty). */
	private boolean isReadyForPull() {
		AbsListView list = (AbsListView) mRefreshableView;
		if (list.getCount() == 0 || list.getChildCount() == 0) {
			return true;
		}
		return list.getFirstVisiblePosition() == 0
				&& list.getChildAt(0).getTop() >= list.getListPaddingTop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mState == STATE_REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			mInitialX = event.getX();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mInitialY;
			float dx = Math.abs(event.getX() - mInitialX);
			if (!mBeingDragged && dy > mTouchSlop && dy > dx && isReadyForPull()) {
				mBeingDragged = true;
				mInitialY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mState == STATE_REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			mInitialX = event.getX();
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			if (!mBeingDragged) {
				float dy = event.getY() - mInitialY;
				if (dy > mTouchSlop && isReadyForPull()) {
					mBeingDragged = true;
					mInitialY = event.getY();
				}
				return true;
			}
			int pull = (int) (Math.max(0, event.getY() - mInitialY) / FRICTION);
			setHeaderHeight(pull);
			setState(pull >= mThreshold ? STATE_RELEASE_TO_REFRESH : STATE_PULLING);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mBeingDragged) {
				return false;
			}
			mBeingDragged = false;
			if (mState == STATE_RELEASE_TO_REFRESH && mOnRefreshListener != null) {
				setState(STATE_REFRESHING);
				setHeaderHeight(mThreshold);
				mOnRefreshListener.onRefresh(this);
			} else {
				setState(STATE_RESET);
				setHeaderHeight(0);
			}
			return true;
		}
		return false;
	}

	/**
	 * The header jumps to its new height at once, both on release and in onRefreshComplete, where
	 * the library scrolls it back with an animation.
	 */
	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeader.getLayoutParams();
		if (lp.height != height) {
			lp.height = height;
			mHeader.setLayoutParams(lp);
		}
	}

	/**
	 * The labels are fixed Chinese strings here, whereas the library takes them from its string
	 * resources, so they follow the device language.
	 */
	private void setState(int state) {
		if (mState == state) {
			return;
		}
		mState = state;
		switch (state) {
		case STATE_RELEASE_TO_REFRESH:
			mHeader.setText("松开刷新");
			break;
		case STATE_REFRESHING:
			mHeader.setText("正在刷新...");
			break;
		default:
			mHeader.setText("下拉刷新");
			break;
		}
	}
}
