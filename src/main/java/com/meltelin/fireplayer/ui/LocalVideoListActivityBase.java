/*
 * Shows a local video list and can play a chosen video on a secondary presentation display,
 * falling back to a full-screen player activity when no such display is usable. Subclasses supply
 * the list fragment, and menu actions, search intents and app broadcasts about scanning, bookmarks
 * and settings are routed to it. The shared state is mPresentationVideoPath: intents, saved state,
 * activity results and player callbacks set it, and onResume or display changes pass it to
 * updatePresentation. That method dismisses any current presentation, builds a RemotePresentation
 * on the monitor's display and shows the remote control panel, holding audio focus while it plays.
 * Screen-off parks the path and pauses playback; after screen-on and keyguard unlock a handler
 * message replays it.
 */
package com.meltelin.fireplayer.ui;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SearchView;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.mediamanager.LocalMediaScannerService;
import com.meltelin.fireplayer.remotemedia.LocalVideoListFragment;
import com.meltelin.fireplayer.util.AppUpdate;
import com.meltelin.fireplayer.util.Utils;
import com.meltelin.fireplayer.videoplayerui.AbstractVideoView;
import com.meltelin.fireplayer.videoplayerui.FloatVideoManager;
import com.meltelin.fireplayer.videoplayerui.FloatVideoService;
import com.meltelin.fireplayer.videoplayerui.SettingDialog;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

/**
 * Base activity that receives remote panel callbacks, presentation display changes, player events
 * from the presentation, audio focus changes and clicks from the list fragment.
 */
public abstract class LocalVideoListActivityBase extends FragmentActivity implements RemoteControlPanel.RemoteControlPanelCallback,
	PresentationScreenMonitor.PresentationScreenMonitorListener,
	MediaPlayerEventInterface.MeidaPlayerEventListener,
	AudioManager.OnAudioFocusChangeListener, LocalVideoListFragment.OnActivityCallbackListener {

    private static final String TAG = "LocalVideoListActivityBase";

	/**
	 * Intent action handled in handleIntent, which reads the same switchToPresentation and path
	 * extras as the launch intent.
	 */
	public static final String FKM_ACTION_SWITCH_PRESENTATION = "com.meltelin.fireplayer.action.switch_presentation";
    /**
     * Request code for VideoPlayerActivity; onActivityResult does not check it and reads the
     * extras of any returned result.
     */
    public static final int REQUEST_CODE_VPLAYER = 5;

    private static final int MSG_CHECK_UPDATE = 1;
    /**
     * Posted after screen-on to replay the video that was parked at screen-off.
     */
    private static final int MSG_RESUME_PESENTATION_VIDEO = 2;

    /**
     * Holds the activity only through a weak reference, so the delayed messages (update check
     * after 1000 ms, resume after 200 ms) do not keep a finished activity alive; if it was
     * collected, the message is dropped.
     */
    private static class HandlerExtension extends Handler
    {
        WeakReference<LocalVideoListActivityBase> mActivity;
        HandlerExtension(LocalVideoListActivityBase activity)
        {
            mActivity = new WeakReference<LocalVideoListActivityBase>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LocalVideoListActivityBase theActivity = mActivity.get();

            if ( theActivity != null ) {
                switch(msg.what) {
                    case MSG_CHECK_UPDATE:
                        AppConfig.getInstance(theActivity);
                        // mUpgradeCheck comes from the "upgrade" extra read in handleIntent, which
                        // runs before this message fires one second after onCreate.
                        AppUpdate.checkFirmwareUpdate(theActivity, AppConfig.isForceUpdate(), theActivity.mUpgradeCheck);
                        break;
                    case MSG_RESUME_PESENTATION_VIDEO:
                        // reload is true, so if no presentation can be shown the player activity
                        // opens instead; clearing the parked path afterwards lets the next
                        // screen-off park a path again.
                        theActivity.updatePresentation(theActivity.mSuependPresentationVideoPath, true);
                        theActivity.mSuependPresentationVideoPath = null;
                        break;
                    // Settings-change messages from the SettingsObserver are consumed here without
                    // further action.
                    case SettingsObserver.MSG_SETTINGS_CHANGED:
                        break;

                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }

	/**
	 * Default display metrics, filled once in onCreate and read only by screenAdapter.
	 */
	private DisplayMetrics mMetric;
    private boolean mIsRetina = false;
    private boolean mMediaScanned = false;
    private boolean mDimenPxMode;
    private PresentationScreenMonitor mPresentationScreenMonitor;
    private AudioManager mAudioManager;
    /**
     * One-shot request to show mPresentationVideoPath on the presentation at the next onResume,
     * which clears it.
     */
    private boolean mSwitchToPresentation;
    private FloatVideoManager mFloatVideoManager;
    private SettingsObserver mSettingsObserver;
    private Menu mMenu = null;
    private SearchView mSearchView;
    /**
     * True between onPause and onResume; scan broadcasts then skip list updates, and
     * updatePresentation treats a dismissal as final.
     */
    private Boolean mActivityOnPause = false;
    private Boolean mUpgradeCheck = false;

	private RemotePresentation mPresentation = null;
    /**
     * Video meant for the presentation display; it is saved across recreation and replayed
     * whenever the display changes.
     */
    private String mPresentationVideoPath = null;
    /**
     * Path parked at screen-off; while non-null a resume is pending and later screen-offs do not
     * overwrite it.
     */
    private String mSuependPresentationVideoPath = null;
    private FourKBroadcastReceiver mFourKBroadcastReceiver;
    private SuspendReceiver mSuspendReceiver = null;
    /**
     * Polling thread that waits for the keyguard to unlock; at most one runs at a time.
     */
    private Thread delayedResumeVideosThread = null;
    private RemoteControlPanel mRemoteControlPanel = null;
    private SettingDialog mSettingDialog = null;
    /**
     * Created during field initialisation, so it binds to the looper of the thread that constructs
     * the activity.
     */
    private Handler mHandler = new HandlerExtension(this);

	/**
	 * Subclasses return the list fragment; it may be null, and most call sites here check for that
	 * first.
	 */
	protected abstract LocalVideoListFragment getLocalVideoListFragment();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        MobclickAgent.updateOnlineConfig(this);

		// The path survives recreation, but it is shown again only if mSwitchToPresentation is
		// set, which is read further down from the intent.
		if ( savedInstanceState != null) {
            mPresentationVideoPath = savedInstanceState.getString("presentation_path");
        }

        mMetric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mMetric);

        // Sets up the AppConfig singleton with the application context before any values are read
        // from it.
        AppConfig.getInstance(getApplicationContext());
        mDimenPxMode = AppConfig.getInstance(getApplicationContext()).getBoolean("dimen_px", false);

        mFloatVideoManager = FloatVideoManager.getInstance(getApplicationContext());

        // Must follow the metrics lookup above, because screenAdapter reads mMetric.
        screenAdapter();

        // Handles scan start and finish, bookmark sync and the settings broadcasts; it stays
        // registered until onDestroy.
        mFourKBroadcastReceiver = new FourKBroadcastReceiver();
        IntentFilter filter = new IntentFilter("com.meltelin.fireplayer.BROADCAST.mediascan_start");
        filter.addAction("com.meltelin.fireplayer.BROADCAST.mediascan_finish");
        filter.addAction("com.meltelin.fireplayer.BROADCAST.bookmark");
        filter.addAction("change_preview_action");
        filter.addAction("change_hdmi_action");
        filter.addAction("clear_play_record");
        filter.addAction("clear_search_record");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mFourKBroadcastReceiver, filter);

        // Only a fresh start handles the launch intent, so a recreation does not rerun a search
        // and mUpgradeCheck stays false.
        if ( savedInstanceState == null ) {
            handleIntent(getIntent());
        }

        mHandler.sendEmptyMessageDelayed(MSG_CHECK_UPDATE, 1000);

        // Reads the launch intent again even after recreation: an intent with switchToPresentation
        // true and path "/mnt/a.mp4" makes onResume call updatePresentation("/mnt/a.mp4", true),
        // overriding any restored path.
        Intent intent = getIntent();
        mSwitchToPresentation = intent.getBooleanExtra("switchToPresentation", false);
        if (mSwitchToPresentation) {
            mPresentationVideoPath = intent.getStringExtra("path");
        }
        Log.v(TAG, "onCreate() end mSwitchToPresentation=" + mSwitchToPresentation
            + " mPresentationVideoPath=" + mPresentationVideoPath);
        
        // The monitor is a shared singleton whose presentation can outlive this activity; onResume
        // adopts it.
        mPresentationScreenMonitor = PresentationScreenMonitor.getInstance(getApplicationContext());

        if( mSuspendReceiver == null )
        {
            mSuspendReceiver = new SuspendReceiver();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(mSuspendReceiver, intentFilter);
        }

        // The observer is registered only between onResume and onPause.
        mSettingsObserver = new SettingsObserver(this, mHandler);
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Scans only until the first scan finishes; the mediascan_finish handler stores media_scanned
     * as true, so later calls do nothing.
     */
    public void checkIfNeedMediaScan() {
        mMediaScanned = AppConfig.getInstance(getApplicationContext()).getBoolean("media_scanned", false);
        if ( ! mMediaScanned ) {
            mediaScan("/mnt", "com.meltelin.fireplayer.ACTION_MEDIASCAN", true);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Intents delivered to a running instance take the same path as the launch intent;
        // getIntent still returns the original one.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Log.v(TAG, "handleIntent:" + intent.getAction());

        // A search is handled only once the options menu has created mSearchView; the query
        // becomes the hint, is saved as a recent suggestion and drives the result list.
        if ( Intent.ACTION_VIEW.equals(intent.getAction()) ) {
        } else if ( Intent.ACTION_SEARCH.equals(intent.getAction()) ) {
            if ( mSearchView != null ) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                mSearchView.setQueryHint(query);
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                                "com.meltelin.fireplayer.MySuggestionProvider", 3);
                suggestions.saveRecentQuery(query, null);
                showSearchResults(query);
            }
            mActivityOnPause = false;
        } else if (FKM_ACTION_SWITCH_PRESENTATION.equals(intent.getAction())) {
            mSwitchToPresentation = intent.getBooleanExtra("switchToPresentation", false);
            if (mSwitchToPresentation) {
                mPresentationVideoPath = intent.getStringExtra("path");
            }
        }

        // Runs for every intent after the branches above, so an intent without the extra resets
        // mSwitchToPresentation to false, and mUpgradeCheck is replaced each time.
        mSwitchToPresentation = intent.getBooleanExtra("switchToPresentation", false);
        if (mSwitchToPresentation) {
            mPresentationVideoPath = intent.getStringExtra("path");
        }
        mUpgradeCheck = intent.getBooleanExtra("upgrade", false);
    }

    private void showSearchResults(String query) {
        // Category 5 marks search results; the SearchView close listener checks for 5 to return to
        // category 0 and reload "/mnt".
        setCategory(5);
        if( getLocalVideoListFragment() != null){
            getLocalVideoListFragment().searchMedias(query, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("presentation_path", mPresentationVideoPath);
    }

    @Override
    public void onDestroy() {
        if ( mFourKBroadcastReceiver != null ) {
            unregisterReceiver(mFourKBroadcastReceiver);
            mFourKBroadcastReceiver = null;
        }

        if ( mSuspendReceiver != null ) {
            unregisterReceiver(mSuspendReceiver);
            mSuspendReceiver = null;
        }

        // Releases audio focus in case a presentation still held it when the activity is
        // destroyed.
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // The setting dialog belongs to this activity's window, so it is closed whenever the
        // activity leaves the foreground.
        dissmissSettingDialog();
        mActivityOnPause = true;
        mSettingsObserver.unRegisterObserver();

        Log.v(TAG, "onPause()");
    }

    @Override
    protected void onResume() {
    	super.onResume();
        MobclickAgent.onResume(this);
        mSettingsObserver.registerObserver();
        mActivityOnPause = false;

        Log.v(TAG, ">>>> onResume() mPresentation=" + mPresentation
            + " switch=" + mSwitchToPresentation
            + " getPresentation=" + mPresentationScreenMonitor.getPresentation());

        // The monitor's presentation may have been replaced or cleared while this activity was in
        // the background; the stale reference is dropped and its panel hidden.
        if ( mPresentation != null &&
            mPresentation != mPresentationScreenMonitor.getPresentation() ) {
            RemoteControlPanelShow(false, false);
            dissmissSettingDialog();
            mPresentation = null;
        }

        // Adopts a presentation that is already showing and points its player events here; the
        // panel opens with auto set to true.
        if ( mPresentation == null &&
            mPresentationScreenMonitor.getPresentation() != null ) {
            mPresentation = mPresentationScreenMonitor.getPresentation();
            mPresentation.setMeidaPlayerEventListener(this);
            RemoteControlPanelShow(true, true);
        }
        mPresentationScreenMonitor.setListener(0, this);

        // Replays a pending switch request once, after the presentation state above has been
        // brought up to date.
        if (mSwitchToPresentation) {
            updatePresentation(mPresentationVideoPath, true);
            mSwitchToPresentation = false;
        }
    }

    @Override
    public void onBackPressed() {
	    // Clearing the path first keeps anything from replaying it; floating windows, the
	    // presentation and the floating video service all stop before the activity finishes.
	    mPresentationVideoPath = null;
        mFloatVideoManager.closeAllWindows();
        dismissPresentation();
       	Intent intent = new Intent(this, FloatVideoService.class);
        stopService(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The framework calls this before onResume, so the extras returned by the player decide
        // whether onResume reopens the video on the presentation display.
        mSwitchToPresentation = false;
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle.getBoolean("clearPresentationPath", false)) {
                mSwitchToPresentation = false;
                mPresentationVideoPath = null;
            } else {
                mSwitchToPresentation = bundle.getBoolean("switchToPresentation", false);
                mPresentationVideoPath = bundle.getString("path");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Home is consumed without any action.
            case android.R.id.home:
				break;
			// A manual refresh returns the list to category 0, rescans "/mnt" with the dialog, and
			// collapses the search view.
			case R.id.refresh:
                setCategory(0);
                mediaScan("/mnt", "com.meltelin.fireplayer.ACTION_MEDIASCAN", true);
                mSearchView.setIconified(true);
                break;
            case R.id.sort_by_alpha:
				if( getLocalVideoListFragment() != null){
					getLocalVideoListFragment().sortMedias(1);
				}
                break;
            case R.id.sort_by_size:
                if( getLocalVideoListFragment() != null){
					getLocalVideoListFragment().sortMedias(2);
				}
                break;
                case R.id.menu_setting: {
                    Intent it = new Intent(this, SettingActivity.class);
                    // Forwards the launch intent's START_FROM_ACTIVITY value to the settings
                    // screen, defaulting to 1.
                    it.putExtra(SettingActivity.START_FROM_ACTIVITY, getIntent().getIntExtra(SettingActivity.START_FROM_ACTIVITY, 1));
                    startActivity(it);
                    break;
                }
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Replace the search button icon of the SearchView.
        MenuItem searchViewMenuItem = menu.findItem(R.id.menu_search);
        // The framework's search button has no public id, so it is looked up by name; if the
        // lookup finds no view, the default icon stays.
        if (searchViewMenuItem != null) {
            mSearchView = (SearchView) searchViewMenuItem.getActionView();
            int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
            ImageView v = (ImageView) mSearchView.findViewById(searchImgId);
            if ( v != null ) {
                v.setImageResource(R.drawable.ic_menu_search);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Lets subclasses call FragmentActivity's menu creation directly, skipping the main_menu
     * inflation below.
     */
    public boolean superOnCreateOptionsMenu(Menu menu){
        return super.onCreateOptionsMenu(menu);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Kept so mediaScan and the scan-finish broadcast can disable and re-enable the refresh
        // item.
        mMenu = menu;

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Searchable info for this component makes submitted queries come back as ACTION_SEARCH
        // intents to handleIntent.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setIconifiedByDefault(true); // Don't always expand in SearchBar mode
        mSearchView.setFocusable(false);
        menu.findItem(R.id.menu_search).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {

                @Override
                public boolean onClose() {
                    // Clears the hint that handleIntent set from the query; leaving search results
                    // (category 5) restores category 0 and reloads "/mnt", and returning false
                    // keeps the default close behaviour.
                    mSearchView.setQueryHint(null);
                    if ( getLocalVideoListFragment() != null &&
                        getLocalVideoListFragment().getCategory() == 5 ) {
                        // change the category
                        setCategory(0);
                        getLocalVideoListFragment().loadFolderMedias("/mnt", true);
                    }
                    return false;
                }
            }
        );
		return true;
    }

    // set category for the local video list fragment
    private void setCategory(int category) {
        if(getLocalVideoListFragment() != null){
            getLocalVideoListFragment().setCategory(category);
        }
    }

    private void updateAppwidget()
    {
    }

    private void clearSearchHistory() {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                "com.meltelin.fireplayer.MySuggestionProvider", 3);
        suggestions.clearHistory();
    }

    /**
     * Disables refresh until the mediascan_finish broadcast re-enables it, optionally shows the
     * scanner dialog, and starts the scanner service with the given action and root path.
     */
    private void mediaScan(String rootPath, String action, boolean showDialog) {
        if ( mMenu != null ) {
            mMenu.findItem(R.id.refresh).setEnabled(false);
        }
        if ( showDialog ) {
            Log.v(TAG, "mediaScan ...");
            if ( getLocalVideoListFragment() != null ) {
                getLocalVideoListFragment().showMediaScannerDialog(true);
            }
        }
        Intent it = new Intent(this, LocalMediaScannerService.class).setAction(action)
                .putExtra("extra_dev_path", rootPath);
        startService(it);
    }

    /**
     * Dispatches app broadcasts by action; scan and bookmark updates reach the fragment, and
     * settings toggles are stored in AppConfig and passed on.
     */
    private class FourKBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.v(TAG, "onReceive"+intent.getAction());
            if (intent.getAction() == "com.meltelin.fireplayer.BROADCAST.mediascan_start")
            {
                // The progress bar is shown only while the activity is in the foreground.
                if ( ! mActivityOnPause ) {
                    final LocalVideoListFragment localVideoListFragment = getLocalVideoListFragment();
                    if ( localVideoListFragment != null ) {
                        localVideoListFragment.showMediaScannerProgressBar(true);
                    }
                }
            } else if ( intent.getAction() == "com.meltelin.fireplayer.BROADCAST.mediascan_finish")
            {
                // The scanner dialog is closed even while paused, so it is never left open after a
                // scan.
                final LocalVideoListFragment localVideoListFragment = getLocalVideoListFragment();
                if ( localVideoListFragment != null ) {
                    localVideoListFragment.showMediaScannerDialog(false);
                }

                // Marks the first scan as done so checkIfNeedMediaScan will not start another
                // automatically.
                if ( !mMediaScanned )
                {
                    AppConfig.getInstance(LocalVideoListActivityBase.this).setBoolean("media_scanned", true);
                }

                Log.v(TAG, "mActivityOnPause = "+String.valueOf(mActivityOnPause));
                // Only a foreground activity reloads its list at category 0; a paused one gets no
                // refresh from this broadcast.
                if(!mActivityOnPause)
                {
                    if ( localVideoListFragment != null )
                    {
                        setCategory(0);
                        getLocalVideoListFragment().setLoaded(true);
                        getLocalVideoListFragment().showMediaScannerProgressBar(false);
                    }
                    updateAppwidget();
                }

                // The refresh item is re-enabled in every case, undoing the disable done in
                // mediaScan.
                if ( mMenu != null && mMenu.findItem(R.id.refresh) != null )
                {
                    mMenu.findItem(R.id.refresh).setEnabled(true);
                }
            } else if ( intent.getAction() == "com.meltelin.fireplayer.BROADCAST.bookmark") {
                // Bookmark updates are ignored while the list fragment is hidden; a missing
                // duration is passed as 0.
                if ( getLocalVideoListFragment() == null || !getLocalVideoListFragment().isVisible() ) {
                    return;
                }

                getLocalVideoListFragment().syncBookMark(
                    intent.getStringExtra("com.meltelin.fireplayer.BROADCAST.bookmarkpath"),
                    intent.getIntExtra("com.meltelin.fireplayer.BROADCAST.bookmarkduration", 0)
                );
            } else if (intent.getAction() == "change_preview_action") {
                // Stored as athumb_enable, which enableAnimationThumb reads before toggling
                // thumbnail animation.
                boolean ischecked = intent.getBooleanExtra("change_preview_action", true);
                AppConfig.getInstance(getApplicationContext()).setBoolean("athumb_enable", ischecked);
                if(getLocalVideoListFragment() == null){
                    return ;
                }
                getLocalVideoListFragment().changeAthumbConfig(ischecked);
            } else if (intent.getAction() == "change_hdmi_action") {
                boolean ischecked = intent.getBooleanExtra("change_hdmi_action", true);
                // Stored and passed to the monitor, which controls whether presentations are used.
                AppConfig.getInstance(getApplicationContext()).setBoolean("presentation_enable", ischecked);
                mPresentationScreenMonitor.setPresentationEnable(ischecked);
            } else if (intent.getAction() == "clear_play_record") {
                Log.d(TAG, "action : clear_play_record");
                // Copies latest_playtime into recorded_playtime instead of zeroing it; for example
                // latest 7 makes recorded 7.
                AppConfig.getInstance(getApplicationContext()).setInt("recorded_playtime", AppConfig
                                .getInstance(getApplicationContext()).getInt("latest_playtime", 0));
                if(getLocalVideoListFragment() != null){
                    getLocalVideoListFragment().setLoaded(true);
                }
                updateAppwidget();
            } else if (intent.getAction() == "clear_search_record") {
                Log.d(TAG, "action : clear_search_record");
                // Collapses the search view before the saved queries are cleared.
                if (mSearchView != null) {
                    mSearchView.setIconified(true);
                }
                clearSearchHistory();
            }
            Log.v(TAG, "onReceive end");
        }
    }

    /**
     * Called just before a presentation is shown; a permanent loss of focus then closes the
     * presentation in onAudioFocusChange.
     */
    private void requestAudioFocus() {
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void screenAdapter() {
        Log.v(TAG, "densityDpi=" + mMetric.densityDpi
            + " widthPixels=" + mMetric.widthPixels
            + " heightPixels="+ mMetric.heightPixels);
        // Needs density above 240 and at least 2,073,600 pixels: 1920x1080 at 320 dpi qualifies,
        // 1280x720 at 320 dpi (921,600 pixels) does not, and 1920x1080 at exactly 240 dpi does
        // not.
        if( (mMetric.densityDpi > 240)
            && mMetric.widthPixels*mMetric.heightPixels >= 1920*1080){
            mIsRetina = true;
        } 

        // Only a true value is written, so a retina_screen value stored earlier is never reset
        // here.
        if (mIsRetina) {
            AppConfig.getInstance(getApplicationContext()).setBoolean("retina_screen", mIsRetina);
        }
    }

    /**
     * Shows path on the presentation display, replacing any current presentation; with reload set
     * it opens VideoPlayerActivity when no presentation can be shown. Returns true only if a
     * presentation is showing afterwards, and does nothing below Android 4.2.
     */
    @TargetApi(17)
	public synchronized boolean updatePresentation(String path, boolean reload) {
    	boolean ret = false;
       	// Get the current presentation display.
        if ( Utils.isSdkJB42OrAbove() ) {

        	final Display presentationDisplay = mPresentationScreenMonitor.getPresentationDisplay();
        	// Recorded before the dismissal below, which may still clear it when the activity is
        	// paused.
        	mPresentationVideoPath = path;
        	boolean hasDismissPresentation = false;
        	// Dismiss the current presentation.
			if (mPresentation != null) {
                dismissPresentation();
                hasDismissPresentation = true;
                // While paused, a dismissal is final: the path is dropped, so neither a new
                // presentation nor the player activity starts, as when the display changes in the
                // background.
                if ( mActivityOnPause ) {
                    path = null;
                    mPresentationVideoPath = null;
                }
			}
			Log.v(TAG, ">>>>updatePresentation mPresentation=" + mPresentation
                + " presentationDisplay=" + presentationDisplay
                + " getPresentation=" + mPresentationScreenMonitor.getPresentation());

            // The monitor can still hold a presentation this activity does not own; it is closed
            // so that two presentations never run at once.
            if ( mPresentationScreenMonitor.getPresentation() != null ) {
                // dumplicated presentation created, so dismiss
                mPresentationScreenMonitor.getPresentation().dismiss();
                mPresentationScreenMonitor.setPresentation(null);
            }

            // A new presentation needs no current one, an available display and a path.
            if (mPresentation == null && presentationDisplay != null && path != null) {
                Log.i(TAG, "Showing presentation on display: " + presentationDisplay);
                // The video moves to the secondary display, so floating windows close and list
                // thumbnails stop animating.
                mFloatVideoManager.closeAllWindows();
                enableAnimationThumb(false);
                // Reset so that the final step does not turn thumbnail animation back on while the
                // new presentation plays.
                hasDismissPresentation = false;
                mPresentation = new RemotePresentation(getApplicationContext(), presentationDisplay, path);
                mPresentation.setMeidaPlayerEventListener(this);
                // Registering with the monitor lets onResume and other users of the monitor adopt
                // this presentation.
                mPresentationScreenMonitor.setPresentation(mPresentation);
                Window win = mPresentation.getWindow();
                // From Android 11 a presentation has its own window context, which refuses any other type.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R)
                    win.setType(WindowManager.LayoutParams.TYPE_TOAST);
                // Opaque pixel format, full screen, no button backlight, full alpha and no
                // background drawable for the video window.
                win.setFormat(PixelFormat.RGBX_8888);
                WindowManager.LayoutParams winParams = win.getAttributes();
                winParams.buttonBrightness = 0;
                winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                winParams.alpha = 1.0f;
                win.setAttributes(winParams);
                win.setBackgroundDrawable(null); 

                // Not cancelable, so only this activity's own calls dismiss the presentation.
                mPresentation.setCancelable(false);
                requestAudioFocus();
                // If the display vanished before show, the reference and audio focus are released,
                // so the reload branch below falls back to the player activity.
                try {
                    mPresentation.show();
                } catch (WindowManager.InvalidDisplayException ex) {
                    // Couldn't show presentation - display was already removed
                    Log.w(TAG, "Couldn't show presentation!  Display was removed in "
                        + "the meantime.", ex);
                    mPresentation = null;
                    mAudioManager.abandonAudioFocus(this);
                }
                // After a failed show mPresentation is null, and this call leaves the panel
                // untouched.
                RemoteControlPanelShow(true, false);
                // A presentation is now active, so any video parked at screen-off is dropped.
                mSuependPresentationVideoPath = null;
            }
            
        	// Fallback to the full-screen player; its result returns through onActivityResult and
        	// may ask for a switch back to the presentation.
        	if (reload && (mPresentation == null) && (path != null)) {
        		Intent i = new Intent(this, VideoPlayerActivity.class);
        		i.putExtra("path", path);
        		i.putExtra("boot-mode", "internal");
        		startActivityForResult(i, REQUEST_CODE_VPLAYER);
        	}
            // Thumbnails animate again only when a presentation was closed and none replaced it.
            if (hasDismissPresentation) {
                enableAnimationThumb(true);
            }
            if (mPresentation != null) {
                ret = true;
            }
        }
        return ret;
    }

    /**
	 * play the video when video item has been clicked,
	 * update presentation and dismiss activity.
	 */
    @Override
    public boolean onVideoItemClick(String path) {
        // Passes no reload, so a false result means nothing opened and playback is left to the
        // caller.
        return updatePresentation(path, false);
    }

    private void toggleSettingDialog() {
        if (mSettingDialog == null) {
            // Built once against the presentation's video view and reused until
            // dissmissSettingDialog drops it.
            mSettingDialog = new SettingDialog(this, R.style.SettingDialog, mPresentation.getVideoSurfaceTextureView());
            mSettingDialog.setCancelable(true);
        }
        if(!mSettingDialog.isShowing()) {
            mSettingDialog.show();
        } else {
            dissmissSettingDialog();
        }
    }

    /**
     * Dropping the reference makes the next toggle build the dialog against the current video
     * view.
     */
    private void dissmissSettingDialog() {
        if (mSettingDialog != null) {
            mSettingDialog.dismiss();
            mSettingDialog = null;
        }
    }

    /**
     * Showing needs a presentation: the panel is created once, added to the contents frame and
     * tagged, then retargeted to each new video view; hiding only sets it GONE and keeps it.
     */
    private void RemoteControlPanelShow (boolean show, boolean auto) {
        FrameLayout fl = (FrameLayout) findViewById(R.id.contents);
        if (show) {
            if (mPresentation != null) {
                if (mRemoteControlPanel == null) {
                    mRemoteControlPanel = new RemoteControlPanel(this, mPresentation.getVideoSurfaceTextureView()) {
                        @Override
                        public void onSettingButtonClick(View v) {
                            LocalVideoListActivityBase.this.toggleSettingDialog();
                        }
                    };
                    mRemoteControlPanel.setListener(this);
                    View remoteControlView = mRemoteControlPanel.getView();
                    fl.addView(remoteControlView, mRemoteControlPanel.getLayoutParams());
                    remoteControlView.setTag("remoteControlBar");
                } else {
                    mRemoteControlPanel.updateVideoView(mPresentation.getVideoSurfaceTextureView());
                }
                mRemoteControlPanel.getView().setVisibility(View.VISIBLE);
                // auto is true when onResume adopts an existing presentation and false for one
                // just created.
                mRemoteControlPanel.onShow(auto);
            }
        } else if (mRemoteControlPanel != null && mRemoteControlPanel.getView() != null) {
            mRemoteControlPanel.getView().setVisibility(View.GONE);
        }
    }

    /**
     * Hides controls and suspends the video before closing the panel, the dialog and the
     * presentation, then has the monitor forget it and releases audio focus. The path is not
     * cleared, and callers that want a final close clear it first.
     */
    @TargetApi(17)
	private void dismissPresentation() {
        if (mPresentation != null) {
            AbstractVideoView vv = mPresentation.getVideoSurfaceTextureView();
            if (vv != null) {
                vv.getMovieControlPanel().hideControls();
                vv.suspend();
            }
            RemoteControlPanelShow(false, false);
            dissmissSettingDialog();
            mPresentation.dismiss();

            mPresentationScreenMonitor.setPresentationToNull(mPresentation);
            mPresentation = null;
            mAudioManager.abandonAudioFocus(this);
        }
    }

    /**
     * The flag is inverted: enable true calls onFullScreen(false). Nothing changes when the
     * athumb_enable setting (default true) is off.
     */
    private void enableAnimationThumb(boolean enable) {
        boolean athumb_enable = AppConfig.getInstance(getApplicationContext()).getBoolean("athumb_enable", true);
        if (athumb_enable && getLocalVideoListFragment() != null) {
            getLocalVideoListFragment().onFullScreen(enable ? false : true);
        }
    }

	/**
	 * Pauses the presentation video at screen-off and starts the resume sequence at screen-on.
	 */
	class SuspendReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, " suspend receiver action " + intent.getAction());      
            String action = intent.getAction();
              
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Parks the path only if a presentation display exists and nothing is parked yet;
                // a null path here means screen-on resumes nothing.
                if( mPresentationScreenMonitor.getPresentationDisplay() != null && mSuependPresentationVideoPath == null) {
                    mSuependPresentationVideoPath = mPresentationVideoPath; //保留好presentation的影片路径
                    if( mPresentation != null && mPresentation.getVideoSurfaceTextureView() != null) {
                        mPresentation.getVideoSurfaceTextureView().pause();
                    }
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                delayedResumeVideos();
            }
        }
    }

    @TargetApi(16)
    private void delayedResumeVideos() {
        // If unlocked, the resume message goes out after 200 ms; otherwise a thread polls every
        // 100 ms until unlock and then posts the same message.
        if ( mSuependPresentationVideoPath != null) {
            KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
            if (!km.isKeyguardLocked()) {
                // Restored here so the path stays current while the resume message is pending.
                mPresentationVideoPath = mSuependPresentationVideoPath;
                mHandler.sendEmptyMessageDelayed(MSG_RESUME_PESENTATION_VIDEO, 200);
            } else if (delayedResumeVideosThread ==null || !delayedResumeVideosThread.isAlive()) {
                // Wait until the keyguard is unlocked, then resume the presentation video
                delayedResumeVideosThread = new Thread( new Runnable() {
                    @Override
                    public void run() {
                        // The polling thread only sends a message; updatePresentation runs later
                        // on the handler's thread.
                        KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                        while(km.isKeyguardLocked()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                // An interrupt is only logged; the loop keeps waiting for the
                                // unlock.
                                e.printStackTrace();
                            }                              
                        }
                        mHandler.sendEmptyMessageDelayed(MSG_RESUME_PESENTATION_VIDEO, 200);
                    }                
                });
                delayedResumeVideosThread.start();
            } else {
                Log.v(TAG, "Thread is running");
            }
        }
    }

    @Override
    public void onRemoteMediaClose() {
        // The path is cleared before dismissing so nothing replays this video; thumbnail animation
        // then resumes.
        mPresentationVideoPath = null;
        dismissPresentation();
        enableAnimationThumb(true);
    }

    @Override
    public void onCompletion() {
        mRemoteControlPanel.updatePlayBttnDrawable(true);
        dissmissSettingDialog();
    }

    @Override
    public void onNewSource(String path) {
        // Tracked so saved state, display changes and screen-off resume use the video now playing.
        mPresentationVideoPath = path;
        mRemoteControlPanel.updateTitleView();
        dissmissSettingDialog();
    }

    @Override
    public void onPresentationDisplayChanged(Display presentationDisplay) {
        // With reload set, losing the display while a path is set opens the player activity,
        // unless the activity is paused, which drops the path.
        updatePresentation(mPresentationVideoPath, true);
    }

    @Override
    public void onMediaPlayerError() {
        // Clears the path and closes the presentation; unlike onRemoteMediaClose, this does not
        // turn thumbnail animation back on.
        mPresentationVideoPath = null;
        dismissPresentation();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.v(TAG, "onAudioFocusChange " + focusChange);
        // Only a permanent loss closes the presentation; transient losses and focus gains are
        // ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                mPresentationVideoPath = null;
                dismissPresentation();
                enableAnimationThumb(true);
                break;
			default:
		}
    }
}
