/*
 * Runs the network-video main screen. A headline bar picks which fragment fills the content area,
 * and a local-video mode swaps in the local list and its menu. onCreate sends non-CN locales to
 * the local video activity and restores or creates the headline and home page fragments. It then
 * shows a one-time disclaimer and queries collected videos with finupdate=0. That query's listener
 * posts the found entries to a server, and the reply updates those rows and sets mUpdateNum, which
 * draws a badge on the settings item until a local broadcast with status 1 clears it.
 */
package com.meltelin.fireplayer.remotemedia;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.joanzapata.android.iconify.Iconify;
import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.provider.DataProviderContract;
import com.meltelin.fireplayer.remotemedia.returnitem.SeriesUpdateItem;
import com.meltelin.fireplayer.remotemedia.videodetail.QueryHandler;
import com.meltelin.fireplayer.ui.AppConfig;
import com.meltelin.fireplayer.ui.FourKApplication;
import com.meltelin.fireplayer.ui.LocalVideoListActivity;
import com.meltelin.fireplayer.ui.LocalVideoListActivityBase;
import com.meltelin.fireplayer.ui.SettingActivity;
import com.meltelin.fireplayer.util.AsyncHttplLoader;
import com.meltelin.fireplayer.util.JsonParser;
import com.meltelin.fireplayer.util.Utils;
import com.dralenix.actionitembadge.library.ActionItemBadge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class NetworkVideoMainActivity extends LocalVideoListActivityBase implements
		HeadlineFragment.HeadlineClickListener, HomePageFragment.OnMoreClickListener,
		RemoteMediaListFragment.OnNetworkStateImproveListener {

	public final int CATEGORY_ALL_MEDIA = 0;
	public final int CATEGORY_RECENT_MEDIA = 1;
	public final int CATEGORY_RECODER_MEDIA = 2;

	public final int CATEGORY_OTHER_FOLDER = 3;
	public final int CATEGORY_SEARCH_MEDIA = 4;

	private static final String TAG = "NetworkVideoMainActivity";

	public static final String IMAGE_CACHE_DIR = "thumbs";
	/**
	 * Selected headline position: -1 is local video, 0 is the home page, 1 to 5 are
	 * RemoteMediaListFragment movie types and 6 is RankFragment. It is saved as "headline_pos" and
	 * restored in onCreate.
	 */
	private int mCurrentHeadlinePos;
	private FragmentManager mFragmentManager;

	/**
	 * True only while the position is -1. It decides which options menu onCreateOptionsMenu
	 * builds.
	 */
	private boolean mLocalVideoMode = false;

	Fragment mHeadlineFragment;
	Fragment mHomePageFragment;
	LocalVideoListFragment mLocalVideoFragment;
	/**
	 * The fragment currently shown in R.id.contents. onHeadlineClick removes it before adding the
	 * next one, and switchContent hides it instead.
	 */
	Fragment mContent;
	private static final String FRAGMENT_HOMEPAGE = "fragment.homepage";
	private static final String FRAGMENT_MOVIE = "fragment.movie";
	private static final String FRAGMENT_SERIAL = "fragment.serial";
	private static final String FRAGMENT_CARTOON = "fragment.cartoon";
	private static final String FRAGMENT_VARIETY = "fragment.varity";
	private static final String FRAGMENT_DOCFILM = "fragment.docfilm";
	
	private static final String FRAGMENT_HEADLINE = "fragment.headline";
	private static final String FRAGMENT_LIVEMEDIA = "fragment.livemedia";
	private static final String FRAGMENT_LOCAL_VIDEO = "fragment.localvideo";
	private static final String FRAGMENT_LOGIN = "fragment.login";
	private static final String FRAGMENT_MEDIALIST = "fragment.medialist";
	/**
	 * Set from the "launcher_start" extra. It makes back exit at once and skips the headline
	 * button state update in local mode.
	 */
	private boolean mIsLauncherStarted = false;
	/**
	 * Time in milliseconds of the previous back press, used for the two-second double-press exit.
	 */
	private long mLastBackPressTime = 0;
	private View mBttnLocal;
	/**
	 * Tags indexed by headline positions 0 to 5. Position -1 and the default case set their own
	 * tag in the switch, while position 6 is left with a null tag.
	 */
	private String[] mFragmentTagArray = { FRAGMENT_HOMEPAGE, FRAGMENT_MOVIE,FRAGMENT_SERIAL,FRAGMENT_CARTOON,FRAGMENT_VARIETY,FRAGMENT_DOCFILM };

	Dialog mDisclaimerDialog;

	private NetworkConditionReceiver mNetworkConditionReceiver;
	private QueryHandler mQueryHandler;
	private MenuItem mUpdateMenu;
	private ImageView mActionBarBadgee;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate..." + savedInstanceState);

		// Any country code other than "CN", including an empty one, switches to application mode 0
		// and opens LocalVideoListActivity with statfrom 2. The return keeps the rest of setup
		// from running on the finishing activity.
		Locale locale = getResources().getConfiguration().locale;
		String countryCode = locale.getCountry();
		if(!countryCode.equals("CN")){
			FourKApplication.setApplicationMode(0);
			Intent it = new Intent(this, LocalVideoListActivity.class);
			it.putExtra("statfrom", 2);
			startActivity(it);
			finish();
			return;
		}
		
		setContentView(R.layout.networkvideo_main);
		View logoView = getLayoutInflater().inflate(R.layout.network_logo,null);		  
		getActionBar().setCustomView(logoView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,ActionBar.LayoutParams.WRAP_CONTENT));	
		
		mFragmentManager = getSupportFragmentManager();

		Log.v(TAG, "onCreate... isEmpty  :  "+ mFragmentManager.beginTransaction().isEmpty());

		mHeadlineFragment = mFragmentManager.findFragmentByTag(FRAGMENT_HEADLINE);
		// After a recreation the content fragment and the home page come back from the manager,
		// and the headline position from the saved state.
		mHomePageFragment = mFragmentManager.findFragmentByTag(FRAGMENT_HOMEPAGE);
		mLocalVideoFragment = (LocalVideoListFragment) mFragmentManager.findFragmentByTag(FRAGMENT_LOCAL_VIDEO);
		mContent = mFragmentManager.findFragmentById(R.id.contents);
		// A restored position of -1 turns local mode back on, so the menu built later matches the
		// restored content.
		if (savedInstanceState != null) {
			mCurrentHeadlinePos = savedInstanceState.getInt("headline_pos", 0);
			mLocalVideoMode = mCurrentHeadlinePos == -1;
		}

		// The headline fragment is created only when none was restored. Creating it also resets
		// the position to 0, which overrides a value read from the saved state.
		if (null == mHeadlineFragment) {
			Log.v(TAG, "findFragmentByTag fail 0");
			mHeadlineFragment = new HeadlineFragment();
			mCurrentHeadlinePos = 0;
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			transaction.add(R.id.headlines, mHeadlineFragment, FRAGMENT_HEADLINE).commit();

		}

		mBttnLocal = findViewById(R.id.bttn_local_video);
		mBttnLocal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The local video button goes through the same switching path as a headline with
				// position -1.
				onHeadlineClick(-1);
			}
		});
		Utils.isConnectingToInternet(getApplicationContext());
		
		// A new home page is built unless the manager gave one back. It is only placed into the
		// content area when the headline position is 0.
		if (null == mHomePageFragment) {
			Log.v(TAG, "findFragmentByTag fail 1 mCurrentHeadlinePos="+ mCurrentHeadlinePos);
			mHomePageFragment = new HomePageFragment();
			
			if(mCurrentHeadlinePos == 0){
				FragmentTransaction transaction = mFragmentManager.beginTransaction();
				transaction.add(R.id.contents, mHomePageFragment, FRAGMENT_HOMEPAGE).commit();
				mContent = mHomePageFragment;
			}
		}

		// The media scan check runs only on a first creation, not after the activity is recreated.
		if (savedInstanceState == null) {
			checkIfNeedMediaScan();
		}

		registerReceiver();
		// The disclaimer is shown on each start until its OK button stores "disclaimer_notice" as
		// true.
		boolean disclaimerAccepted = AppConfig.getInstance(this).getBoolean("disclaimer_notice",false);
		if(!disclaimerAccepted){
			showDisclaimerDialog();
		}
		
		Intent it = getIntent();
		if(it != null){
			mIsLauncherStarted = it.getBooleanExtra("launcher_start", false);
			// A launcher start with a nonzero channel hides the headline bar and jumps straight to
			// that position. Channel 0 keeps the home page added above.
			if(mIsLauncherStarted){
				int defcat = it.getIntExtra("channel", 0);
				if(defcat != 0){
					findViewById(R.id.headlines_layout).setVisibility(View.GONE);
					onHeadlineClick(defcat);
				}
			}
		}
		
		// Reads vid and scov of collected videos not yet marked finished. The cursor goes to
		// mCompleteListener, which sends them to the server, and the reply then updates the same
		// rows.
		mQueryHandler = new QueryHandler(getContentResolver(),mCompleteListener);
		String selection = "finupdate=0 ";
		mQueryHandler.startQuery(0, null,
				DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, 
				new String[]{
						"vid",
						"scov"
				}, selection, null, null);
	}

	/* 注册一个接收状态广播的广播接收者 */
	private void registerReceiver() {
		// 注册接收信息的IntentFilter
		IntentFilter statusIntentFilter = new IntentFilter(
				"broadcast_action");
		// The receiver is registered with LocalBroadcastManager, so only in-process broadcasts of
		// "broadcast_action" reach it. onDestroy unregisters it.
		statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// 创建一个广播接收者对象
		mNetworkConditionReceiver = new NetworkConditionReceiver();
		// 注册广播接收者
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mNetworkConditionReceiver,statusIntentFilter);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.v(TAG, "onSaveInstanceState!");
		super.onSaveInstanceState(savedInstanceState);
		// onCreate reads this value back, and -1 there restores local mode.
		savedInstanceState.putInt("headline_pos", mCurrentHeadlinePos);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// Headlines click listener
	@Override
	public void onHeadlineClick(int position) {

		// Choosing the current position does nothing. Leaving position -1 clears local mode and
		// rebuilds the menu before the switch.
		if (position == mCurrentHeadlinePos) {
			return;
		} else if (mCurrentHeadlinePos == -1) {
			// it leads to 2 interface to switch now, with local video and
			// network video
			mLocalVideoMode = false;
			invalidateOptionsMenu();
		}

		mCurrentHeadlinePos = position;

		String tag = null;
		// Only positions 0 to 5 take their tag from the array.
		if (mCurrentHeadlinePos >= 0 && mCurrentHeadlinePos < mFragmentTagArray.length) {
			tag = mFragmentTagArray[mCurrentHeadlinePos];
		}
		
		Fragment frag = null;

		switch (mCurrentHeadlinePos) {
		case -1:
			mLocalVideoMode = true;
			invalidateOptionsMenu();
			// Each entry into local mode builds a new list fragment. It is kept in
			// mLocalVideoFragment so getLocalVideoListFragment hands it to the base class.
			frag = new LocalVideoListFragment();
			mLocalVideoFragment = (LocalVideoListFragment) frag;
			tag = FRAGMENT_LOCAL_VIDEO;
			// When started from the launcher, the headline fragment's local button state is not
			// updated.
			if(!mIsLauncherStarted){
				((HeadlineFragment)mHeadlineFragment).updateButtonLocalState(true);
			}
			
			break;
		case 0:
			// The home page fragment is reused rather than rebuilt, so its state carries over
			// between visits.
			frag = mHomePageFragment;
			break;
		case 1:

			// Positions 1 to 5 each get a fresh RemoteMediaListFragment whose movie type equals
			// the position. For example, position 3 calls setMovieType(3).
			frag = new RemoteMediaListFragment();
			((RemoteMediaListFragment) frag)
					.setMovieType(1);
			break;
		case 2:
			frag = new RemoteMediaListFragment();
			((RemoteMediaListFragment) frag)
					.setMovieType(2);
			break;
		case 3:
			frag = new RemoteMediaListFragment();
			((RemoteMediaListFragment) frag)
					.setMovieType(3);
			break;
		case 4:
			frag = new RemoteMediaListFragment();
			((RemoteMediaListFragment) frag)
					.setMovieType(4);
			break;
		case 5:
			frag = new RemoteMediaListFragment();
			((RemoteMediaListFragment) frag)
					.setMovieType(5);
			break;
		case 6:
			frag = new RankFragment();
			break;

		// Any other position, such as a launcher channel of 9, shows the home page under the
		// position-0 tag. mCurrentHeadlinePos still keeps the out-of-range value.
		default:
			frag = mHomePageFragment;
			tag = mFragmentTagArray[0];
			break;
		}
		// The local button is selected exactly when the position is -1.
		mBttnLocal.setSelected(mCurrentHeadlinePos == -1);

		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		// The old content is removed, not hidden, so remote list fragments are rebuilt on each
		// visit. executePendingTransactions applies the change at once before mContent is
		// reassigned.
		transaction.remove(mContent).add(R.id.contents, frag, tag).show(frag).commit();
		getSupportFragmentManager().executePendingTransactions();
		mContent = frag;
	}

	/**
	 * Hides the old fragment instead of removing it, and adds the target only if it is not yet
	 * added. It does nothing when the target is null or already current, and mContent is set
	 * before the commit.
	 */
	public void switchContent(Fragment fromFragment, Fragment toFragment,
			FragmentManager fragmentManager, String tag) {
		if (mContent != toFragment && toFragment != null) {
			mContent = toFragment;
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			if (!toFragment.isAdded()) {
				transaction.hide(fromFragment)
						.add(R.id.contents, toFragment,tag).commit();
			} else {
				transaction.hide(fromFragment).show(toFragment).commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Local mode uses the base class menu. Network mode calls superOnCreateOptionsMenu and
		// inflates the network menu on top.
		if(mLocalVideoMode){
			super.onCreateOptionsMenu(menu);
		}else{
			super.superOnCreateOptionsMenu(menu);
			getMenuInflater().inflate(R.menu.network_video_mainpage_menu, menu);
			
			// A positive update count puts a red badge showing that count on the settings item.
			// With no count, clicks on the item's action view are forwarded to
			// onOptionsItemSelected.
			if(mUpdateNum > 0){
				mUpdateMenu = menu.findItem(R.id.network_menu_setting);
				ActionItemBadge.update(this, mUpdateMenu, Iconify.IconValue.fa_android,ActionItemBadge.BadgeStyle.RED, mUpdateNum);
	 		}else{
	 			final MenuItem menuItem = menu.findItem(R.id.network_menu_setting);
	 			View actionView = menuItem.getActionView();
	 			actionView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onOptionsItemSelected(menuItem);
					}
				});
	 		}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class sees every item first. This method always returns true, whatever that
		// call returns.
		super.onOptionsItemSelected(item);
		
		int id = item.getItemId();
		switch (id) {
		case R.id.network_menu_search:{
			Intent intent = new Intent(this,
					SearchActivity.class);
			this.startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		} break;			

		case R.id.network_menu_play_history:{
			Intent intent = new Intent(this,
					SettingActivity.class);
			intent.putExtra("defcat", R.string.play_history);
			intent.putExtra("statfrom", 0);
			intent.putExtra("seriesupdate", mUpdateNum);
			this.startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		} break;

		case R.id.network_menu_setting:{
			// The count is captured before it is cleared, so the settings screen still receives
			// it. For example, with 3 updates the intent carries 3 while the badge is hidden and
			// mUpdateNum becomes 0.
			final int num = mUpdateNum;
			if(mUpdateNum > 0){
				ActionItemBadge.hide(item);
				mUpdateNum = 0;
				invalidateOptionsMenu();
			}
			Intent intent = new Intent(this,
					SettingActivity.class);
			intent.putExtra("defcat", R.string.function_settings);
			intent.putExtra("statfrom", 0);
			intent.putExtra("seriesupdate", num);
			this.startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		} break;
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		long currTime = System.currentTimeMillis();
		// Back exits when started from the launcher or when pressed again within 2000 ms. The time
		// is stored either way, so presses at 0 and 1500 ms exit. Presses at 0 and 2500 ms only
		// show the toast, and a third press at 3000 ms exits.
		if (mIsLauncherStarted || currTime - mLastBackPressTime < 2000) {
			super.onBackPressed();
		} else {
			String str = getResources().getString(R.string.back_confirm_msg);
			if (str != null) {
				Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
			}
		}
		mLastBackPressTime = currTime;
	}

	@Override
	public void onMoreClick(int id) {
		// Switches content first, then passes the id to the headline fragment so its selection
		// follows.
		onHeadlineClick(id);
		if(mHeadlineFragment!=null){
			((HomePageFragment.OnMoreClickListener)mHeadlineFragment).onMoreClick(id);
		}
	}

	@Override
	protected LocalVideoListFragment getLocalVideoListFragment() {
		// Returns the latest local list fragment. It is null until local mode is entered, unless
		// one was restored by tag.
		return mLocalVideoFragment;
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered and the disclaimer dismissed before the base class tears
		// down.
		if (mNetworkConditionReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					mNetworkConditionReceiver);
			mNetworkConditionReceiver = null;
		}
		if (mDisclaimerDialog != null) {
			mDisclaimerDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onNetworkStateImprove() {
	}

	private void onNetworkConditionChange() {
	}

	public void showDisclaimerDialog() {

		// The OK button stores acceptance, and the reject button finishes the activity. Both set
		// mDisclaimerDialog to null, so onDestroy does not dismiss it again.
		View dialogView = LayoutInflater.from(this).inflate(R.layout.disclaimer_dialog, null);
		dialogView.findViewById(R.id.disclaimer_id_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// The null check makes a repeated tap after dismissal do nothing.
				if (null != mDisclaimerDialog) {
					mDisclaimerDialog.dismiss();
					
					 Toast.makeText(NetworkVideoMainActivity.this,
							 R.string.disclaimer_agree_in, Toast.LENGTH_LONG).show();
					
					AppConfig.getInstance(NetworkVideoMainActivity.this )
							 .setBoolean("disclaimer_notice",true);
					mDisclaimerDialog = null;
				}

				

			}
		});

		dialogView.findViewById(R.id.disclaimer_id_reject).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				if (null != mDisclaimerDialog) {
					 Toast.makeText(NetworkVideoMainActivity.this,
							 R.string.disclaimer_reject_out, Toast.LENGTH_LONG).show();
					 
					 mDisclaimerDialog.dismiss();
					 mDisclaimerDialog = null;
					 finish();
				}

			}
		});

		mDisclaimerDialog = new Dialog(this,R.style.SimpleDialog);
		// With cancel turned off, back and outside touches cannot close the dialog, so only the
		// two buttons can.
		mDisclaimerDialog.setCancelable(false);
		mDisclaimerDialog.setContentView(dialogView);
		mDisclaimerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {

				if(null != dialog) {
				 dialog.dismiss();
			 	}	
			}
		});

		mDisclaimerDialog.show();

	}
	
	/**
	 * The last update list parsed from the server. mUpdateNum below holds its length and drives
	 * the menu badge.
	 */
	private List<SeriesUpdateItem.Update> mSeriesUpdateArr = null;
	private int mUpdateNum = 0;
	private class NetworkConditionReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only status 1 clears the count and badge. A missing extra reads as -1 and is
			// ignored, like any other status.
			final int status = intent.getIntExtra("com.meltelin.fireplayer.STATUS",-1);
			
			if(status == 1){
				if(mUpdateNum > 0){
					if(mUpdateMenu!=null)
						ActionItemBadge.hide(mUpdateMenu);
					mUpdateNum = 0;
					invalidateOptionsMenu();//refresh menu actionbar
				}
			}
		}
		
	}
	private AsyncHttplLoader.onLoadFinishListener mFinishListener = new AsyncHttplLoader.onLoadFinishListener() {
		
		@Override
		public void onPostExecute(boolean sucess) {

		}
		@Override
		public void onNetworkError(String errString) {
			Log.d("nathan", "@@@@@@ from server "+"onNetworkError  : " +errString);
		}
		
		@Override
		public void onDataLoadFinish(boolean sucess, String content) {
			// Each returned entry updates the row whose vid matches its id, writing scov and
			// upsort 1. For example, two entries cause two startUpdate calls, set mUpdateNum to 2
			// and rebuild the menu with a badge of 2.
			if(sucess){
				JsonParser parser = new JsonParser();
				SeriesUpdateItem item = parser.parserUpdateSeries(content);
				if(item != null){
					if(item.updateseries.length > 0){
						mSeriesUpdateArr = Arrays.asList(item.updateseries);
						for(SeriesUpdateItem.Update upd : item.updateseries) {
							ContentValues values = new ContentValues();
							values.put("scov", upd.scov);
							// When scov contains this marker character, finupdate becomes 1, which
							// keeps the row out of the next finupdate=0 query.
							if(upd.scov != null && upd.scov.contains("全")){
								values.put("finupdate", 1);
							}
							values.put("upsort", 1);
							// bind the server-supplied id instead of concatenating it into the SQL
							String where = "vid=?";
							mQueryHandler.startUpdate(0, null,
									DataProviderContract.COLLECT_VIDEO_TB_CONTENTURI, values, where,
									new String[]{String.valueOf(upd.id)});
						}
						// The count is the number of entries returned, not the number of rows the
						// updates actually change.
						mUpdateNum = item.updateseries.length;
						invalidateOptionsMenu();//refresh menu actionbar
						Log.d("nathan", "@@@@@@ from server "+": " +mSeriesUpdateArr.toString());
					}
				}
			}
			Log.d("nathan", "@@@@@@ from server "+"onDataLoadFinish ");
		}
	};
	private QueryHandler.AsyncQueryCompleteListener mCompleteListener = new QueryHandler.AsyncQueryCompleteListener() {
		
		@Override
		public void onQueryComplete(Cursor cursor) {

			// A null or empty cursor sends no request. A non-null cursor is closed in both
			// branches.
			if(cursor!=null && cursor.getCount()>0){
				HashMap<String, String> map = new HashMap<String, String>();
				ArrayList<SeriesUpdateItem.Update> arr = new ArrayList<SeriesUpdateItem.Update>();
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					int vidPos = cursor.getColumnIndex("vid");
					int scovPos = cursor.getColumnIndex("scov");
					String id = cursor.getString(vidPos);
					String scov = cursor.getString(scovPos);
					SeriesUpdateItem.Update upd = new SeriesUpdateItem.Update();
					upd.id = id;
					// A null scov stays null on the Update. Other values are trimmed before being
					// sent.
					if(scov!=null){
						upd.scov = scov.trim();
					}
					arr.add(upd);
					cursor.moveToNext();
				}
				cursor.close();
				// The "ids" parameter is the list's string form, built from each Update's
				// toString.
				map.put("ids", arr.toString());
				AsyncHttplLoader loader = new AsyncHttplLoader();
				loader.setLoadFinishListener(mFinishListener);
				
				// The server reply arrives in mFinishListener, which parses it and updates the
				// rows.
				loader.post("http://203.0.113.1/seriesupdate", map);
			} else if (cursor != null) {
				cursor.close();
			}
		}

		@Override
		public void onInsertComplete(Uri uri) {}

		@Override
		public void onDeleteComplete(int result) {}
	};

}
