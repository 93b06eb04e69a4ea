/*
 * Sets up PlaylistController the way the detail page does and checks which site and episode it
 * picks, how a source change keeps the episode, and the order of automatic fallback. The listener
 * records every event, and a source-change event opens the requested playlist as the page does, so
 * each test sees the URL after the switch. Each entry's URL is its site code, a slash and its
 * position, so "c/3" is the fourth entry of site c.
 */
package com.meltelin.fireplayer.mediamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltelin.fireplayer.remotemedia.returnitem.ReturnVideoDetail;
import com.meltelin.fireplayer.videoplayerui.BookmarkManage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The detail page's playlist rules: up-to-date site, source change by episode digits, fallback order. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistControllerTest {
	/**
	 * JUnit builds a new test instance for every method, so events start empty in each test but
	 * gather over several load calls within one.
	 */
	private final List<String> events = new ArrayList<String>();

	private static ReturnVideoDetail.Sites site(String code, String... names) {
		ReturnVideoDetail.Sites s = new ReturnVideoDetail.Sites();
		s.site = code;
		s.list = new ReturnVideoDetail.SitesList[names.length];
		for (int i = 0; i < names.length; i++) {
			s.list[i] = new ReturnVideoDetail.SitesList();
			s.list[i].name = names[i];
			s.list[i].url = code + "/" + i;
		}
		return s;
	}

	/** A controller as the page sets it up: the history bookmark (source, episode digits), then the detail. */
	private PlaylistController load(int cat, String source, String episode, ReturnVideoDetail.Sites... sites) {
		final PlaylistController pc = new PlaylistController(RuntimeEnvironment.getApplication());
		pc.setOnPlaylistControllerEventListenner(new PlaylistController.onPlaylistControllerEvent() {
			public void toChangeSeriesIndex(int i) { events.add("series " + i); }
			public void toChangeSourceIndex(int i) { events.add("source " + i); pc.openPlaylist(i); }
		});
		BookmarkManage.Bookmark b = new BookmarkManage.Bookmark();
		b.mSourceName = source;
		b.mSeriesIndex = episode;
		// The bookmark is set before the detail because the detail is what triggers the choice of
		// source and episode.
		pc.setBookmark(b);
		ReturnVideoDetail d = new ReturnVideoDetail();
		d.cat = cat;
		d.sites = sites;
		pc.setReturnVideoDetail(d);
		return pc;
	}

	@Test
	public void longestSiteIsUpToDateAndEpisodesPastTheSelectedOneSwitchToIt() {
		// Source b is index 1 and episode "2" is its second entry, b/1. Sites c and d have the
		// most entries, 4. Asking for position 3, past b's three entries, switches to c, the first
		// of the longest, which sends "source 2" and plays c/3.
		PlaylistController pc = load(2, "b", "2", site("a", "第1集", "第2集"), site("b", "第1集", "第2集", "第3集"),
				site("c", "1", "2", "3", "4"), site("d", "1", "2", "3", "4"));
		assertEquals(1, pc.getSelectSourceIndex());
		assertEquals("b/1", pc.getPlayUrl());
		assertEquals(4, pc.getUpToDateSiteLength());
		// the grid offers 4 episodes; the 4th is only on c, the first of the longest sites
		assertTrue(pc.setSeriesIndex(3));
		assertEquals(Arrays.asList("source 2"), events);
		assertEquals("c/3", pc.getPlayUrl());
		assertTrue(pc.isUpToDateSiteIndexEnd());
	}

	@Test
	public void sourceChangeKeepsTheEpisodeByItsDigits() {
		// With no source the first site is used; episode 3 is a/2. b lists "第3集" first, so b/0. c
		// has no third episode, so its last entry c/0 plays and a toast is shown.
		PlaylistController pc = load(2, null, "3", site("a", "第1集", "第2集", "第3集"), site("b", "第3集", "第4集"), site("c", "第1集"));
		assertEquals("a/2", pc.getPlayUrl());
		pc.openPlaylist(1);
		assertEquals("b/0", pc.getPlayUrl());
		pc.openPlaylist(0);
		assertEquals("a/2", pc.getPlayUrl());
		// no third episode on c: its last one, with a toast
		pc.openPlaylist(2);
		assertEquals("c/0", pc.getPlayUrl());
		assertEquals("新源剧集更新较慢", ShadowToast.getTextOfLatestToast());
		// variety and documentaries match the issue date, the first 8 digits
		pc = load(4, null, "20140111", site("a", "20140104期", "20140111期"), site("b", "2014-01-11 第2期", "2014-01-04"));
		assertEquals("a/1", pc.getPlayUrl());
		pc.openPlaylist(1);
		assertEquals("b/0", pc.getPlayUrl());
	}

	@Test
	public void dateSourceChangeNeedsTheSameDateNotAnyDigitsInIt() {
		// "第1期" has digits that also occur in 20140111, but only the full 8-digit date counts, so
		// b/2 is chosen.
		PlaylistController pc = load(4, null, "20140111", site("a", "20140104期", "20140111期"),
				site("b", "花絮", "第1期", "2014-01-11 第2期"));
		pc.openPlaylist(1);
		assertEquals("b/2", pc.getPlayUrl());
	}

	@Test
	public void siteWithoutEpisodeListLoadsWithNothingToPlay() {
		ReturnVideoDetail.Sites bare = site("a");
		bare.list = null;
		// the history's source is gone, so the first site is chosen
		PlaylistController pc = load(2, "x", "3", bare, site("b", "第1集", "第2集", "第3集"));
		assertEquals(null, pc.getPlayUrl());
		assertEquals(0, pc.getSelectSeriesLength());
		assertTrue(pc.getSelectSourceVideoNameList().isEmpty());
	}

	@Test
	public void fallbackTriesEveryOtherSiteInOrderOnce() {
		PlaylistController pc = load(1, "b", null, site("a", "正片"), site("b", "正片"), site("c", "正片"));
		List<Integer> tried = new ArrayList<Integer>();
		// Starting on b, each call offers the next site not yet tried, and -1 once all have been;
		// b itself is never offered.
		for (int next = pc.autoChangeSource(); next != -1; next = pc.autoChangeSource()) {
			tried.add(next);
			pc.openPlaylist(next);
		}
		assertEquals(Arrays.asList(0, 2), tried);
	}
}
