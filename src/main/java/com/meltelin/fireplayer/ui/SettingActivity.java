/*
 * Hosts the settings screen in one of two layouts: when the content view has fragment_container it
 * is a single pane, where a HeadlinesFragment list gets replaced by the page a row picks;
 * otherwise it is a large pane, where pages swap inside pane_container. Intent extras choose the
 * first page and, through startFrom, how list rows map to pages. onArticleSelected turns a row
 * into a position, selectFragment turns that into a fragment, and mCurrentFragment records what
 * the next swap removes. On creation the declaration page is fetched when the server's URL differs
 * from the one already cached, and onDataLoadFinish stores the text along with that URL.
 */
package com.meltelin.fireplayer.ui;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.FeedBackFragment;
import com.meltelin.fireplayer.remotemedia.PlayHistoryFragment;
import com.meltelin.fireplayer.util.AsyncHttplLoader;
import com.meltelin.fireplayer.util.DiskLruCache;
import com.meltelin.fireplayer.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

public class SettingActivity extends FragmentActivity implements HeadlinesFragment.OnHeadlineSelectedListener, View.OnClickListener, AsyncHttplLoader.onLoadFinishListener {

    private static String TAG = "SettingActivity";

    /**
     * Tags given to fragments added by onCreate and switchTo, so they can be looked up in the
     * FragmentManager.
     */
    private String PLAY_HISTORY_FRAGMENT = "playhistory";
    private String BASIC_SETTING_FRAGMENT = "basicsetting";

    private String SOFTWARE_UPDATE_FRAGMENT = "softwareupdate";
    private String FEED_BACK_FRAGMENT = "feedback";

    private Fragment mCurrentFragment;
    /**
     * Kept so that repeated picks of the play history row reuse one PlayHistoryFragment instead of
     * building a new one each time.
     */
    private Fragment mPlayHistoryFragment;
    private FragmentManager mFragmentManager;
    /**
     * Position in selectFragment's numbering (0 to 5) of the page now shown, or -1 when only the
     * list is shown; a pick equal to it is ignored.
     */
    private int mCurrentHeadlinePos;
    //前窗口选中的菜单项
    public static final String DEFAULT_CATAGORY = "defcat";
    public static final String START_FROM_ACTIVITY = "statfrom";
    //默认选中的菜单项
    private int deftCategory;

    /**
     * True when the layout has no fragment_container, so pages go into pane_container next to the
     * list.
     */
    private boolean isLargePane;

    /**
     * 0 opens the page named by deftCategory; 1 or 2 opens basic settings and shifts list rows by
     * two in onArticleSelected.
     */
    private int startFrom;

    /**
     * Count taken from the "seriesupdate" extra, default 0, handed out by getUpdateNum.
     */
    private int mSeriesUpdateCount;

    /**
     * Kept after onCreate so onDataLoadFinish can record which URL the cached declaration text
     * came from.
     */
    private String serverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity_main);

        mFragmentManager = this.getSupportFragmentManager();

        LayoutInflater inflater = getLayoutInflater();
        // Replaces the action bar's content with a back button and the settings title; the back
        // button routes to onClick.
        View customView = inflater.inflate(R.layout.sw_actionbar_simple_title, null);
        customView.findViewById(R.id.activity_back).setOnClickListener(this);
        TextView activity_title = (TextView) customView.findViewById(R.id.activity_title);
        activity_title.setText(getResources().getString(R.string.str_setting));
        getActionBar().setCustomView(customView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));

        // deftCategory is a string resource id, not a row index; switchTo maps it to a page and
        // falls back to play history.
        deftCategory = getIntent().getIntExtra(SettingActivity.DEFAULT_CATAGORY, R.string.play_history);
        startFrom = getIntent().getIntExtra(SettingActivity.START_FROM_ACTIVITY, 1);
        mSeriesUpdateCount = getIntent().getIntExtra("seriesupdate",0);

        if (findViewById(R.id.fragment_container) != null) {
            HeadlinesFragment headlinesFragment = new HeadlinesFragment();
            getSupportFragmentManager().beginTransaction().
                    add(R.id.fragment_container, headlinesFragment).commit();
            // The list is what a row pick replaces, and no page is shown yet.
            mCurrentFragment = headlinesFragment;
            mCurrentHeadlinePos = -1;
            isLargePane = false;
        } else {
            isLargePane = true;
            if (startFrom == 0) {
                switchTo(deftCategory);

            } else if (1 == startFrom || 2 == startFrom) {
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                BasicSettingFragment basicSettingFragment = new BasicSettingFragment();
                transaction.add(R.id.pane_container, basicSettingFragment, BASIC_SETTING_FRAGMENT)
                        .commit();
                mCurrentFragment = basicSettingFragment;
            }
        }

        //服务器申明网址与本地不同时重新加载
        serverUrl = AppConfig.getInstance(this).getSeverDeclareUrl();
        String localUrl = AppConfig.getInstance(this).getLocalDeclareUrl();
        // Nothing is fetched when the server URL is null or empty, or when it equals the URL whose
        // text was already cached.
        if (serverUrl != null && !"".equals(serverUrl) && !serverUrl.equals(localUrl)) {
            //加载申明网页
            load(serverUrl);
        }
    }


    public void load(String url) {
        Log.v(TAG, "load url=" + url);

        AsyncHttplLoader loader = new AsyncHttplLoader();

        loader.setLoadFinishListener(this);
        loader.load(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }


    /**
     * Used only for the large pane with startFrom 0. It adds the page for a category id and sets
     * mCurrentHeadlinePos to that page's selectFragment position (1 for play history, 2 for
     * settings), so picking the matching row later does nothing.
     */
    public void switchTo(int position) {
        Fragment mainFragment = null;
        String tagString = null;
        switch (position) {
            case R.string.play_history:
                mainFragment = new PlayHistoryFragment();
                mPlayHistoryFragment = mainFragment;
                tagString = PLAY_HISTORY_FRAGMENT;
                mCurrentHeadlinePos = 1;
                break;
            case R.string.function_settings:
                mainFragment = new BasicSettingFragment();
                tagString = BASIC_SETTING_FRAGMENT;
                mCurrentHeadlinePos = 2;
                break;
            default:
                mainFragment = new PlayHistoryFragment();
                tagString = this.PLAY_HISTORY_FRAGMENT;
                mCurrentHeadlinePos = 1;
                break;

        }
        mFragmentManager.beginTransaction().add(R.id.pane_container, mainFragment, tagString).commit();
        mCurrentFragment = mainFragment;
    }

    @Override
    public void onArticleSelected(int position) {

        // A row of the list arrives here; with startFrom 1 or 2 the list's rows start at settings,
        // so row 0 becomes position 2, row 1 becomes 3 and row 2 becomes 4.
        Log.d(TAG,"position : " +position);
        if (1 == startFrom || 2 == startFrom) {
            position = position + 2;
        }
        if (mCurrentHeadlinePos != position) {
            mCurrentHeadlinePos = position;
            if (isLargePane) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                Fragment newFragment = selectFragment(position);
                Log.v(TAG, " pane_container :" + R.id.pane_container + "  newFragment : " + newFragment);
                // The previous page is removed before the new one is added, so pane_container
                // holds one page at a time.
                transaction.remove(mCurrentFragment).add(R.id.pane_container, newFragment).show(newFragment);
                transaction.commit();
                // Runs the commit at once, so the fragment swap is finished before
                // mCurrentFragment is updated.
                getSupportFragmentManager().executePendingTransactions();
                mCurrentFragment = newFragment;
            } else {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                Fragment newFragment = selectFragment(position);
                Log.v(TAG, " fragment_container :" + R.id.pane_container + "  newFragment : " + newFragment);
                // In the single pane the picked page takes the list's place in fragment_container.
                transaction.remove(mCurrentFragment).add(R.id.fragment_container, newFragment);
                transaction.commit();
                mCurrentFragment = newFragment;
            }
        }
    }



    /**
     * Maps a position to a new page, except play history, which is reused. Position 4 gives
     * AboutUsFragment when startFrom is 2 and FeedBackFragment otherwise; any position outside 0
     * to 5 logs an error and falls back to AboutUsFragment.
     */
    private Fragment selectFragment(int position) {
        Fragment newFragment;
        switch (position) {
            case 0:
                newFragment = new MyCollectFragment();
                break;
            case 1:
                if (mPlayHistoryFragment == null) {
                    mPlayHistoryFragment = new PlayHistoryFragment();
                }
                newFragment = mPlayHistoryFragment;
                break;
            case 2:
                newFragment = new BasicSettingFragment();
                break;
            case 3:
                newFragment = new SoftwareUpdateFragment();
                break;
            case 4:
                if (startFrom == 2) {
                    newFragment = new AboutUsFragment();
                } else {
                    newFragment = new FeedBackFragment();
                }
                break;
            case 5:
                newFragment = new AboutUsFragment();
                break;
            default:
                newFragment = new AboutUsFragment();
                Log.e(TAG, "Out of selectFragment define :position=" + position);
                break;
        }
        return newFragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_back:
                // Closes the screen the same way the system back key does, then swaps in fade
                // animations for the transition.
                onBackPressed();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            default:
                break;
        }
    }

    @Override
    public int getPosition() {
        // Returns the category resource id from the intent, not a row index.
        return deftCategory;
    }

    @Override
    public int startFrom() {
        return startFrom;
    }

    @Override
    public void onDataLoadFinish(boolean sucess, String content) {
        //写入文本
        try {
            // Writes the fetched text to a "declare" file in the disk cache, then saves serverUrl
            // as the local URL; onCreate's comparison then skips the fetch until the server URL
            // changes.
            String cachePath = DiskLruCache.getDiskCacheDir(this, "declare").getAbsolutePath();
            Utils.writeFile(cachePath, content);
            AppConfig.getInstance(this).setLocalDeclareUrl(serverUrl);
        } catch (IOException e) {
            // If writing fails, the local URL is left as it was, so the fetch is tried again on
            // the next creation.
            e.printStackTrace();
        }
    }

    @Override
    public void onPostExecute(boolean sucess) {

    }

    @Override
    public void onNetworkError(String error) {

    }

    @Override
    public int getUpdateNum() {
        return mSeriesUpdateCount;
    }

}
