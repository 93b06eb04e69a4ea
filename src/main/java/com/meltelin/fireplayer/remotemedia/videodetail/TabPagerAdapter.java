/*
 * Builds the tab pages of the video detail screen: a series tab first when the playlist controller
 * reports a video type above 1, and always a relevant-videos tab after it. The constructor fills
 * two parallel lists, titles and fragments, and FragmentPagerAdapter reads them through
 * getPageTitle, getItem and getCount. The series methods forward to the fragment at index 0 only
 * when that fragment is a SeriesFragment.
 */
package com.meltelin.fireplayer.remotemedia.videodetail;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.mediamanager.PlaylistController;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Tab titles, index-aligned with mFragmentList; getCount uses this list's size, so both lists
	 * must always grow together.
	 */
	private ArrayList<String> mTabList = new ArrayList<String>();
	private ArrayList<Fragment> mFragmentList = new ArrayList<Fragment>();

	/**
	 * 创建Tab Adapter, 如果是非连续剧，只显示相关视频界面
	 */
	public TabPagerAdapter(Context context, FragmentManager fm,
			SeriesFragment.OnSerieseClickListener seriesClickListener,
			RelevantFragment.OnRelativeVideoClickListener relativeVideoClickListener,
			PlaylistController playlistController) {
		super(fm);

		Resources res = context.getResources();
		// Example: a video type of 2 gives two tabs, series at index 0 and relevant at index 1; a
		// type of 1 or below gives only the relevant tab, at index 0.
		if (playlistController.getVideoType() > 1) {
			mTabList.add(res.getString(R.string.series));
			SeriesFragment sf = new SeriesFragment();
			sf.setOnSerieseClickListener(seriesClickListener);
			sf.setPlaylistController(playlistController);
			mFragmentList.add(sf);
		}
		mTabList.add(res.getString(R.string.relevant));
		RelevantFragment relevantFragment = new RelevantFragment();
		relevantFragment.setData(playlistController.getRelativeVideo(), relativeVideoClickListener);
		mFragmentList.add(relevantFragment);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Uppercased with the device's default locale.
		return mTabList.get(position).toUpperCase();
	}

	@Override
	public Fragment getItem(int position) {
		return mFragmentList.get(position);
	}

	@Override
	public int getCount() {
		return mTabList.size();
	}

	/**
	 * 通知剧集选择界面，剧集选项有变化
	 */
	public void notifiySeriesAdapterChange(int sourceIndex, int seriesIndex) {
		// With no series tab, index 0 holds the RelevantFragment, the instanceof check fails and
		// the call does nothing; the two methods below behave the same way.
		Fragment f = mFragmentList.get(0);
		if (f != null && f instanceof SeriesFragment) {
			((SeriesFragment)f).notifySourceChange(sourceIndex, seriesIndex);
		}
	}

	public void setPlayedSeriexIndex(int seriesNum) {
		Fragment f = mFragmentList.get(0);
		if (f != null && f instanceof SeriesFragment) {
			((SeriesFragment)f).setPlayedSeriexIndex(seriesNum);
		}
	}

	public void changeSelectSeriesBtn(int seriesNum, boolean moreThanThree) {
		Fragment f = mFragmentList.get(0);
		if (f != null && f instanceof SeriesFragment) {
			((SeriesFragment)f).changeSelectSeriesBtn(seriesNum, moreThanThree);
		}
	}

	/**
	 * 返回各个Tab页对应的Fragment列表
	 */
	public ArrayList<Fragment> getFragmentArray() {
		return mFragmentList;
	}

}
