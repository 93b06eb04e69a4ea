/*
 * Drives a search screen that switches between a stored keyword history and a paged grid of remote
 * video results. History rows come from a content provider through a CursorLoader, and a
 * ContentObserver on the history URI restarts that loader whenever the table changes. Submitting a
 * keyword URL-encodes it, builds a search URL, asks HttpJsonLoader for the first page and sends
 * the keyword to DataProviderService to be stored. Results arrive in onJsonLoaderFinish, which
 * refreshes the grid and computes the page count. Scrolling to the end of the grid calls loadMore
 * until mPageCount is reached, and mDisplayPageMode decides whether the back control leaves the
 * screen or returns to history.
 */
package com.meltelin.fireplayer.remotemedia;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.provider.DataProviderContract;
import com.meltelin.fireplayer.remotemedia.provider.DataProviderService;
import com.meltelin.fireplayer.remotemedia.returnitem.ReturnRecommandVideoItem;
import com.meltelin.fireplayer.remotemedia.videodetail.NewVideoDetailActivity;
import com.meltelin.fireplayer.ui.CustomDialogBuilder;
import com.meltelin.fireplayer.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Acts as its own click listener, history loader callback and JSON loader listener, so every
 * callback below runs on this activity's state.
 */
public class SearchActivity extends Activity implements View.OnClickListener,
												   LoaderManager.LoaderCallbacks<Cursor>, HttpJsonLoader.onJsonLoaderFinishListener{
    private static final String TAG = "SearchActivity";
    
    /**
     * Modes accepted by UpdateUiDisplayMode; the third is a transition request that shows the
     * progress bar and is then stored as SEARCH_RESULT_PAGE.
     */
    private static final int SEARCH_HISTORY_PAGE = 0;
    private static final int SEARCH_RESULT_PAGE = 1;
    private static final int SEARCH_HISTORY_TO_RESULT_PAGE = 2;
    
    /**
     * Holds only SEARCH_HISTORY_PAGE or SEARCH_RESULT_PAGE; showHistroyPage and the back control
     * both read it.
     */
    private int mDisplayPageMode;
    
	private Button mButtonSearch;
	private ClearEditText mSearchInputText;
	private GridView mSearchHistoryGridView;
	private ProgressBar mLoadingProgressBar;
	private GridView mSearchResultGridView;
	private LinearLayout mSearchHistoryPage;
	private LinearLayout mNoHistoryPage;
	private LinearLayout mSearchFailPage;
	private Button mButtonClear;
	private TextView mSearchResultHint;
	
	private Drawable mEmptyDrawable;
	
	private static final int URL_LOADER = 0;

	private DisplayImageOptions mOptions;
	
	private HttpJsonLoader mVideoListsLoader;
	private RemoteMediaListAdapter mSearchResultAdapter;

	/**
	 * Base search URL for the current keyword, without a page number; loadMore appends "&pageNo="
	 * to it.
	 */
	private String mSearchUrl;
    /**
     * Total pages reported for the current search, set in onJsonLoaderFinish and reset to 0 by
     * doSearch, so loadMore before the first reply only shows the last-page toast.
     */
    private int mPageCount;
    /**
     * Index of the last page asked for; 0 stands for the first request, which carries no pageNo
     * parameter.
     */
    private int mPageNo;

	private InputMethodManager  mImm;
    private AlertDialog mDeleteAlertDialog;
    
    /**
     * CursorAdapter needs a column named "_id"; SearchText is the keyword shown in each history
     * cell.
     */
    private String[] PROJECTION = {"_id", "SearchText"};
	private SearchHistoryCursorAdapter mSearchHistoryAdapter;
	private SearchHistoryContentObserver mSearchHistoryObserver;
	
	/**
	 * True while a loadMore request is pending, so the scroll listener does not send it twice;
	 * only onJsonLoaderFinish clears it.
	 */
	private Boolean mLoading = false;
	
	// 初始化ImageLoader  
    private ImageLoader mImageLoader = ImageLoader.getInstance();  
	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity_main);
		mDisplayPageMode = SEARCH_HISTORY_PAGE;
		// 获取系统InputMethodManager
		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		//设置actionbar
		View v = getLayoutInflater().inflate(R.layout.sw_actionbar_simple_title, null);
		ActionBar actionBar = getActionBar();
		android.app.ActionBar.LayoutParams layoutParams = new android.app.ActionBar.LayoutParams(
								android.app.ActionBar.LayoutParams.MATCH_PARENT,
								android.app.ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(v, layoutParams);
		v.findViewById(R.id.activity_back).setOnClickListener(this);
		((TextView)v.findViewById(R.id.activity_title)).setText("搜索");
		
		//注册cleartext对edittext的focus进行监听
		mSearchInputText = (ClearEditText) findViewById(R.id.search_text_input);
		// Gaining focus brings the history back, and the change is then passed to the input's own
		// onFocusChange so it still receives it.
		mSearchInputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					UpdateUiDisplayMode(SEARCH_HISTORY_PAGE);
				}
				mSearchInputText.onFocusChange(v, hasFocus);
			}
		});
		// 为输入法的搜索键设置回调
		mSearchInputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
            	boolean flag = false;
                // Returns true only for the search key, leaving other editor actions to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	doSearch(mSearchInputText.getText().toString());
                	flag = true;
                }
            	return flag;
            }
        });
		
		mButtonSearch = (Button) findViewById(R.id.search_submit);
		mSearchHistoryGridView = (GridView) findViewById(R.id.search_histroy_gridview);
		mLoadingProgressBar = (ProgressBar) findViewById(R.id.loading_progress);
		mSearchResultGridView = (GridView) findViewById(R.id.search_result_gridview);
		mSearchHistoryPage = (LinearLayout) findViewById(R.id.search_history_page);
		mSearchFailPage = (LinearLayout) findViewById(R.id.search_fail_page);
		mNoHistoryPage = (LinearLayout) findViewById(R.id.no_history_page);
		mButtonClear = (Button) findViewById(R.id.clear_search_history);
		mSearchResultHint = (TextView) findViewById(R.id.search_result_hint);
				
		mEmptyDrawable = getResources().getDrawable(R.drawable.empty_thumb);
		
		mButtonSearch.setOnClickListener(this);
		mButtonClear.setOnClickListener(this);
		
		mSearchHistoryObserver = new SearchHistoryContentObserver();
		// Registered with descendants included so changes under the history URI also trigger a
		// reload; onDestroy unregisters it.
		this.getContentResolver().registerContentObserver(DataProviderContract.SEARCH_HISTORY_TB_CONTENTURI, true, mSearchHistoryObserver);
		
		// Starts without a cursor; onLoadFinished supplies one.
		mSearchHistoryAdapter = new SearchHistoryCursorAdapter(this);
		// 设置显示历史输入列表
		mSearchHistoryGridView.setAdapter(mSearchHistoryAdapter);
		mSearchHistoryGridView.setOnItemClickListener(mSearchHistoryItemClickListener);
				
		// One loader instance serves every search; doSearch clears its list before each new query,
		// and the result adapter reads items from it directly.
		mVideoListsLoader = new HttpJsonLoader(this, HttpJsonLoader.JSON_TYPE_MEDIA_LIST);
		mVideoListsLoader.setJsonLoaderFinishListener(this);
		
		// 设置适配器
		mSearchResultAdapter = new RemoteMediaListAdapter(this);
		mSearchResultGridView.setAdapter(mSearchResultAdapter);
		mSearchResultGridView.setOnItemClickListener(mSearchResultItemClickListener);
		// 添加滑动监听事件
		mSearchResultGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private Boolean isLastVisibleItemIndex;
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 当前屏幕停止滚动时，并且正好滑到了最后一个，就会为true，到达加载更多条件
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
						&& isLastVisibleItemIndex && !mLoading) {
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 判断是否滚到最后一行
				isLastVisibleItemIndex = (firstVisibleItem + visibleItemCount ==
										mSearchResultAdapter.getCount());	
			}
			
		});
		// 调用此方法触发loader回调，根据ID初始化一个loader
		getLoaderManager().initLoader(URL_LOADER, null, this);
		
		UpdateUiDisplayMode(SEARCH_HISTORY_PAGE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; the image cache cleared next belongs to the
		// shared ImageLoader instance.
		this.getContentResolver().unregisterContentObserver(mSearchHistoryObserver);
		mImageLoader.clearMemoryCache();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // The analytics agent's pause and resume calls are paired across these two lifecycle
	    // methods.
	    MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Runs for touches no view consumed; a touch on or past any edge of the focused input
		// drops focus and hides the keyboard.
		if (mSearchInputText.isFocused() 
				&& (event.getX() <= mSearchInputText.getLeft()
						|| event.getY() <= mSearchInputText.getTop()
						|| event.getX() >= mSearchInputText.getRight()
						|| event.getY() >= mSearchInputText.getBottom())) {
			hideSoftInputFromWindow();
		}
		return super.onTouchEvent(event);		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.search_submit:
				// 触发搜索操作
				doSearch(mSearchInputText.getText().toString());
				break;
			case R.id.clear_search_history:
				hideSoftInputFromWindow();
				showAleatDialog(R.string.menu_clear_search_history);
				break;
			case R.id.activity_back:
				// From the result page the back control returns to history instead of leaving the
				// activity.
				if (mDisplayPageMode == SEARCH_HISTORY_PAGE) {
					onBackPressed();
		            this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
				else {
					// 切换回历史记录页面
					UpdateUiDisplayMode(SEARCH_HISTORY_PAGE);
				}
				break;
			default:
				break;
		}
	}

	private void showAleatDialog(int resid) {
        String title = getResources().getString(R.string.dialog_notice);
        String param = getResources().getString(resid);
        // The confirmation text is the setting_sure_delete format string filled with the name of
        // the resource passed in.
        String message = String.format(getResources().getString(R.string.setting_sure_delete), param);
        CustomDialogBuilder qustomDialogBuilder = new CustomDialogBuilder(this).setTitle(title).setMessage(message).setCustomView(R.layout.custom_dialog_footer, SearchActivity.this);
        qustomDialogBuilder.setPositiveOnClickListener(null, new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the field after the first click makes a repeated click do nothing.
                if (mDeleteAlertDialog != null) {
                    mDeleteAlertDialog.dismiss();
                    
                    // The delete is handed to DataProviderService; if the provider notifies the
                    // history URI, the observer reloads the grid and it becomes empty.
                    Intent intent = new Intent(SearchActivity.this, DataProviderService.class);
                    intent.setAction("deletesearchinfo");
                    SearchActivity.this.startService(intent);
                    
                    String toastString = v.getContext().getResources().getString(R.string.delete_sucess);
                    if (toastString != null) {
                    	Toast.makeText(SearchActivity.this, toastString, Toast.LENGTH_SHORT).show();
                    }
                    mDeleteAlertDialog = null;
                }
            }
        });
        qustomDialogBuilder.setNegativeOnClickListener(null, new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDeleteAlertDialog.dismiss();
                mDeleteAlertDialog = null;

            }
        });
        mDeleteAlertDialog = qustomDialogBuilder.create();
        mDeleteAlertDialog.show();
	}
	
	// 搜索操作
	private void doSearch(String keyWord) {
		// 隐藏键盘, 并且使editText失去焦点
		hideSoftInputFromWindow();
		
		// 如果关键字为空，则切换回历史记录页面
		if (keyWord.equals("")) {
			UpdateUiDisplayMode(SEARCH_HISTORY_PAGE);
		}
		else {
			String enKeyWord = null;
			try {
				// Encodes for a query string, so "a b" is sent as "a+b".
				enKeyWord = URLEncoder.encode(keyWord, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The page size of 30 here is the divisor used for mPageCount in onJsonLoaderFinish.
			// Java always supports UTF-8, so the catch above is not reached for this charset.
			String searchUrl = "http://203.0.113.10/search?" + "pageSize=" + 30 + "&key=" + enKeyWord;
			mSearchUrl = Utils.appendCustomUrl(searchUrl);
			// Resetting paging makes the next loadMore start again from the second page of the new
			// query.
			mPageNo = 0;
			mPageCount = 0;
			
			mVideoListsLoader.clearVideoList();
			mVideoListsLoader.loadUrl(mSearchUrl);
			
			// 隐藏历史输入列表
			// 显示搜索结果
			UpdateUiDisplayMode(SEARCH_HISTORY_TO_RESULT_PAGE);
			mSearchInputText.clearFocus();
			// 将搜索关键字写入到数据库
			Intent intent = new Intent(this, DataProviderService.class);
			intent.setAction("insertsearchinfo");
			// The keyword is stored as typed, not encoded.
			intent.putExtra("insearnam", keyWord);
			this.startService(intent);
		}
	}
	
	private void hideSoftInputFromWindow() {
		// 使编辑框失去焦点
		mSearchInputText.clearFocus();
		// Uses the input's window token, so the keyboard closes for the whole window.
		mImm.hideSoftInputFromWindow(mSearchInputText.getWindowToken(), 0);
		
	}
	
	private void showHistroyPage() {
		// Acts only in history mode, so a history reload that arrives while results are showing
		// leaves the result page alone.
		if (mDisplayPageMode == SEARCH_HISTORY_PAGE) {
			if (mSearchHistoryAdapter.getCount() == 0) {
				mNoHistoryPage.setVisibility(View.VISIBLE);
				mSearchHistoryPage.setVisibility(View.GONE);
			}
			else {
				mNoHistoryPage.setVisibility(View.GONE);
				mSearchHistoryPage.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void UpdateUiDisplayMode(int mode) {
		switch (mode) {
			case SEARCH_HISTORY_PAGE:
				// The mode is set before showHistroyPage runs because that method checks it.
				mDisplayPageMode = SEARCH_HISTORY_PAGE;
				mLoadingProgressBar.setVisibility(View.GONE);
				mSearchResultGridView.setVisibility(View.GONE);
				mSearchResultHint.setVisibility(View.GONE);
				showHistroyPage();
				mSearchFailPage.setVisibility(View.GONE);
				break;
			case SEARCH_RESULT_PAGE:
				mDisplayPageMode = SEARCH_RESULT_PAGE;
				mLoadingProgressBar.setVisibility(View.GONE);
				mSearchResultGridView.setVisibility(View.VISIBLE);
				mSearchHistoryPage.setVisibility(View.GONE);
				mNoHistoryPage.setVisibility(View.GONE);
				break;
			case SEARCH_HISTORY_TO_RESULT_PAGE:
				// Stored as the result mode, so back and showHistroyPage treat it like
				// SEARCH_RESULT_PAGE.
				mDisplayPageMode = SEARCH_RESULT_PAGE;
				mLoadingProgressBar.setVisibility(View.VISIBLE);
				mSearchResultGridView.setVisibility(View.VISIBLE);
				mSearchHistoryPage.setVisibility(View.GONE);
				mNoHistoryPage.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}
	
	private AdapterView.OnItemClickListener mSearchHistoryItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TextView tv = (TextView)view;
			String keyWord = tv.getText().toString();
			// doSearch clears focus from the input, which otherwise would switch back to the
			// history page.
			doSearch(keyWord);
			// doSearch将编辑框失去焦点，所以在后面再还原显示关键字
			mSearchInputText.setText(tv.getText());
		}
	};

	private AdapterView.OnItemClickListener mSearchResultItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent it = new Intent(SearchActivity.this, NewVideoDetailActivity.class);
            // Grid positions map one to one to the loader's list, since the result adapter counts
            // and draws from that same list.
            ReturnRecommandVideoItem.RecommamdVideoItem videoItem = mVideoListsLoader.getItem(position);
            it.putExtra("url", "http://203.0.113.10/detail?" + "id=" + videoItem.id + "&from=search");
            it.putExtra("boot-mode", "internal");
            startActivity(it);
            SearchActivity.this.overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);				
		}
		
	};
    
	// 实现LoaderCallbacks需要用到的回调函数
    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle arguments) {
        CursorLoader loader = null;
        switch (loaderID) {
            case URL_LOADER:
                // Newest searches come first because rows are sorted by SearchTimestamp
                // descending; any other id returns null.
                loader = new CursorLoader(this, DataProviderContract.SEARCH_HISTORY_TB_CONTENTURI, PROJECTION, null, null, "SearchTimestamp DESC");
                break;
            default:
                break;
        }
        return loader;
    }
    
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor returnCursor) {
        // swapCursor leaves the old cursor open because the loader owns and closes it; the empty
        // or filled history page is then chosen again.
        mSearchHistoryAdapter.swapCursor(returnCursor);
        showHistroyPage();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Drops the adapter's reference before the loader closes the cursor.
		mSearchHistoryAdapter.swapCursor(null);
	}
	
    // 实现Observer的回调
    private class SearchHistoryContentObserver extends ContentObserver {
        public SearchHistoryContentObserver() {
        	// A Handler built on the main thread makes onChange run there, where restarting the
        	// loader is allowed.
        	super(new Handler());
        }
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.i(TAG, "ContentObserver onChange!");
            // 观察者监测到变化时，重启loader即重新加载数据
            getLoaderManager().restartLoader(URL_LOADER, null, SearchActivity.this);
        }
    }
	
	// 定义CursorAdater
    private class SearchHistoryCursorAdapter extends CursorAdapter {
        public SearchHistoryCursorAdapter(Context context) {
        	// No cursor and no automatic requery; fresh data comes only from the loader.
        	super(context, null, false);
        }

        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
			// The TextView was stored as the tag in newView, so binding skips a view lookup.
			TextView textView = (TextView) view.getTag();
			// 获得搜索关键字的索引
			int videoNameIndex = cursor.getColumnIndex("SearchText");
			// 获得搜索关键字
			String videoName = cursor.getString(videoNameIndex);
			textView.setText(videoName);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View layoutView = LayoutInflater.from(context).inflate(R.layout.search_history_grid_item, null);
			View textView = layoutView.findViewById(R.id.search_activity_gridview_item_textview);
        	// Tags the row with its TextView for bindView to reuse.
        	layoutView.setTag(textView);
            return layoutView;
        }
    }

    private class RemoteMediaListAdapter extends BaseAdapter {
        private int mMediaListCount;
        private LayoutInflater mLayoutInflater = getLayoutInflater();

        public RemoteMediaListAdapter(Context context) {
        }
        
        @Override
        public int getCount() {
            // The count always reflects the loader's current list, so notifyDataSetChanged is
            // enough after each page arrives.
            mMediaListCount = mVideoListsLoader.getSize();
            return mMediaListCount;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the item; callers fetch the item from mVideoListsLoader
            // themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every field below is set again for each position.
            if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.search_result_item, null);
            }
            ReturnRecommandVideoItem.RecommamdVideoItem videoItem = mVideoListsLoader.getItem(position);
            TextView tv = (TextView) convertView.findViewById(R.id.video_title);
            tv.setText(videoItem.name);
            convertView.findViewById(R.id.video_score_or_update).setVisibility(View.GONE);
            
            ImageView networkImageView = (ImageView) convertView.findViewById(R.id.video_cover);
            // mOptions is built in onJsonLoaderFinish before the adapter is first notified of
            // items.
            mImageLoader.displayImage(videoItem.img, networkImageView, mOptions);

            return convertView;
        }
    }

	// 实现接口onJsonLoaderFinishListener的回调方法
	@Override
	public void onJsonLoaderFinish(int type, int addedSize) {
		// Skips UI updates when a reply arrives after the activity has begun finishing.
		if (!isFinishing()) {
			mLoadingProgressBar.setVisibility(View.GONE);
			// The count shown is getTotalCount, the number of results on the server.
			mSearchResultHint.setText("共有" + mVideoListsLoader.getTotalCount() + "个搜索结果");
			mSearchResultHint.setVisibility(View.VISIBLE);
			// A later page that adds nothing keeps the results already shown.
			if (mVideoListsLoader.getSize() == 0) {
				// 显示搜索失败页面
				mSearchFailPage.setVisibility(View.VISIBLE);
			}
			else {
				// 设置默认图片
		        mOptions = new DisplayImageOptions.Builder()
		        			.showImageOnLoading(R.drawable.empty_thumb)
		        			.showImageForEmptyUri(R.drawable.empty_thumb)
		        			.showImageOnFail(R.drawable.empty_thumb)
		        			.cacheInMemory(false)
		        			.cacheOnDisk(true)
		        			.considerExifParams(true)
		        			.bitmapConfig(Bitmap.Config.RGB_565)
		        			.build(); 
				mSearchResultAdapter.notifyDataSetChanged();
			}
			// Rounds up to whole pages of 30: 61 results give (61 + 29) / 30 = 3 pages, 60 give 2,
			// and 0 give 0.
			mPageCount = (mVideoListsLoader.getTotalCount() + 30 - 1) / 30;
			mLoading = false;
		}
	}

	@Override
	public void onNetworkError(String errString) {	}
	
	// 加载新的一页
	private void loadMore() {
		// With 3 pages, calls raise mPageNo to 1 and 2 and request pageNo 2 and 3; the third call
		// reaches 3 and only shows the last-page toast.
		mPageNo++;
		if (mPageNo >= mPageCount) {
			String toastString = getResources().getString(R.string.str_last_page);
			if (toastString != null) {
				Toast.makeText(this, toastString, Toast.LENGTH_SHORT).show();
			}
		}
		else {
			mLoading = true;
			mLoadingProgressBar.setVisibility(View.VISIBLE);
			// The requested page is mPageNo + 1 because the first page was fetched without a
			// pageNo.
			mVideoListsLoader.loadUrl(mSearchUrl + "&pageNo=" + (mPageNo + 1));
			Log.i(TAG, "loading more..." + mSearchUrl + "&pageNo=" + (mPageNo));
		}
	}
	
}
