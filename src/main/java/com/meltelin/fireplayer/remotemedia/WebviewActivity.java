/*
 * Shows a web page in a WebView, finds the page's HTML5 video source through injected JavaScript,
 * and hands that source to the app's own video player instead of playing it in the page. onCreate
 * loads the URL passed in the intent. Once load progress passes 10 the chrome client injects a
 * script that keeps the page's video paused, and onPageFinished injects a polling script that
 * reports a source through the H5VideoJs bridge. The bridge's openVideo stores the source and, on
 * the UI thread, enables the play button. The play button or a fullscreen request then launches
 * the player with a resume position read from play history.
 */
package com.meltelin.fireplayer.remotemedia;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.provider.DataProviderContract;

@SuppressLint("SetJavaScriptEnabled")
public class WebviewActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "WebviewActivity";
    private static final String IPAD_USERAGENT = "Mozilla/5.0 (iPad;U;CPU OS 5_1_1 like Mac OS X; zh-cn)AppleWebKit/534.46.0(KHTML, like Gecko)CriOS/19.0.1084.60 Mobile/9B206 Safari/7534.48.3";
    private static final String JB_USERAGENT = "Mozilla/5.0 (Linux; U; Android 4.0; en-us; Xoom Build/HMJ25) AppleWebKit/534.13 (KHTML, like Gecko) Version/4.0 Safari/534.13";
    
    private WebView mWebView = null;
    private String mTitle;
    private String mUrl;
    private String mVendor;
    private String mHtml5VideoUrl = null;
    private ImageView mPlayButton;
    private TextView mVideoTitleTextView;
    private View mLoadingView;
    private FrameLayout mRootView;
    
    /**
     * Makes onPageFinished inject the sniffing script only once, since that callback can fire
     * repeatedly. The refresh button clears it so the reloaded page is scanned again.
     */
    private boolean mH5VideoJsInjected;
    private String video_id;
    
    /**
     * Steps for the per-page injection sequence. onPageStarted resets the step to START, and
     * onProgressChanged moves it to DISABLE_AUTOPLAY once the autoplay script has been injected.
     */
    private static final int LOADSTEP_START = 0;
    private static final int LOADSTEP_DISABLE_AUTOPLAY = 1;
    private static final int LOADSTEP_SNIFF_H5_SOURCE = 2;
    private static final int LOADSTEP_END = 3;
    private int mLoadStep = LOADSTEP_START;
    
    private WebChromeClient mChromeClient = new WebChromeClient() 
    {
    	  
    	// Runs when the page asks to show its video fullscreen. The custom view is never attached
    	// to the layout; the request is turned into a local play.
    	@Override  
        public void onShowCustomView(View view, CustomViewCallback callback)  {  
            Log.v(TAG, "onShowCustomView()...." );
            super.onShowCustomView(view, callback);
            runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// fullscreen before the sniffing script found a source has nothing to play
					if(mHtml5VideoUrl != null) localPlay();
					
				}
			});
            
            // Reports the custom view as hidden straight away so the WebView leaves its fullscreen
            // state while the player activity opens.
            callback.onCustomViewHidden();
		}
    	
    	public void onProgressChanged(WebView view, int progress) {
    		super.onProgressChanged(view, progress);
    		Log.v(TAG, "progress: " + progress);
    		// Gated on the step so the script is injected once per page. For example, progress 5
    		// does nothing, 11 injects and advances the step, and later values such as 80 are
    		// ignored.
    		if(progress > 10) {
    			if(mLoadStep == LOADSTEP_START) {
    				DisableH5AutoPlayJs();
    				mLoadStep = LOADSTEP_DISABLE_AUTOPLAY;
    			}
    		}
    	};
    };  

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_html5_video);
		
		// The custom action bar holds the back and refresh buttons and a text view that shows the
		// title from the intent.
		View v = getLayoutInflater().inflate(R.layout.webview_custom_actionbar, null);
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(v, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        v.findViewById(R.id.activity_back).setOnClickListener(this);
        
        mVideoTitleTextView = (TextView)v.findViewById(R.id.tv_url);
        
        v.findViewById(R.id.refresh).setOnClickListener(this);
        
        mRootView = (FrameLayout)findViewById(R.id.root_view);
	    mWebView = (WebView)findViewById(R.id.webview);
	    mPlayButton = (ImageView)findViewById(R.id.button_play);
	    // Stays disabled until openVideo has a usable source to pass to localPlay.
	    mPlayButton.setEnabled(false);
	    mPlayButton.setOnClickListener(this);
	    mLoadingView = findViewById(R.id.loading_progress);
	    WebSettings setting = mWebView.getSettings();
	    setting.setJavaScriptEnabled(true);
        // Registered before the first loadUrl so the injected scripts can call window.H5VideoJs on
        // the first page.
        mWebView.addJavascriptInterface(new H5VideoJSInterface(this), "H5VideoJs");
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(mChromeClient);
        
        Intent intent = getIntent();
        mUrl = intent.getStringExtra("url");
        mTitle = intent.getStringExtra("title");
        mVendor = intent.getStringExtra("vendor");
        // Optional extra; when it is absent, localPlay sends no resume position.
        video_id = intent.getStringExtra("video_id");
        mVideoTitleTextView.setText(mTitle);
        
        mH5VideoJsInjected = false;
        mWebView.loadUrl(mUrl);
        
        Log.v(TAG, "onCreate()");
	}
	
    // Polls the page for <video> elements and passes the first usable source to openVideo()
    private void H5VideoJs()
    {
        if(!mH5VideoJsInjected)
        {
            mH5VideoJsInjected=true;
            mWebView.loadUrl("javascript:window.H5VideoJs.getTitle(document.title);");
            // Stops any earlier sniffing timer before a new one starts under the same name, so two
            // polls don't run together.
            mWebView.loadUrl("javascript:window.clearInterval(timeid_h5);");
            // Every second, scans all video elements and takes each one's src, falling back to the
            // src of its first source child. It pauses any element with a usable source and
            // reports that source to openVideo. The timer runs until openVideo accepts a URL and
            // clears it.
            mWebView.loadUrl("javascript:var timeid_h5=window.setInterval(function(){var objs = document.getElementsByTagName('video'); var source = null;window.H5VideoJs.log(objs.length.toString());for(var i=0;i<objs.length;i++)  {window.H5VideoJs.log(objs[i].src);source = objs[i].src;if(!source ||  source== \"undefined\") { \tsource = objs[i].getElementsByTagName('source')[0].src; }if(source && source!=\"undefined\") { objs[i].pause();  window.H5VideoJs.openVideo(source); }}},1000);");
        }
        
    }
    
    // Keeps the page's first video from autoplaying
    private void DisableH5AutoPlayJs() {
    	// The timer is never cleared, so for the life of the page the first video keeps being
    	// paused every second, even if the user starts it.
    	mWebView.loadUrl("javascript:var disableH5AutoPlay = window.setInterval(function(){if(document.getElementsByTagName('video').length > 0 ){var vd = document.getElementsByTagName('video')[0];vd.removeAttribute('autoplay');vd.pause(); }},1000);");
    }
    
    /**
     * Returns the playtime column of the first history row whose vid matches, or 0 when there is
     * no such row.
     */
    private int getBookmark(String vid) {
        int pos = 0;
        String[] dateProjection = new String[]{
                "vid",
                "videoname",
                "img_url",
                "playurl",
                "playtime",
        };
        Cursor cursor = getContentResolver().query(DataProviderContract.PLAYED_VIDEO_HISTORY_TB_CONTENTURI, dateProjection,
                    "vid=?", new String[]{vid}, null);

        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            pos = cursor.getInt(cursor.getColumnIndex("playtime"));
        }
        cursor.close();
        return pos;
    }

	private void localPlay() {
		// Explicit intent to the app's VideoPlayerActivity, with the sniffed URL as data and the
		// title and vendor as extras.
		Intent intent = new Intent(Intent.ACTION_VIEW);  
        Uri uri = Uri.parse(mHtml5VideoUrl);  
        String type = "video/* ";  
        intent.setClassName("com.meltelin.fireplayer", "com.meltelin.fireplayer.ui.VideoPlayerActivity");  
        intent.setDataAndType(uri, type);  
        intent.putExtra("title", mTitle);
        intent.putExtra("vendor", mVendor);
        
        // The resume position is looked up only when a video_id came in, so each play starts from
        // the most recent saved playtime.
        if(video_id != null) {
	        intent.putExtra("video_id", video_id);
	        intent.putExtra("position", getBookmark(video_id));
        }

        startActivity(intent);  
        overridePendingTransition(android.R.anim.fade_in,//new activity animation
                android.R.anim.fade_out); //current activity animation
	}
    
    public class H5VideoJSInterface {

        public H5VideoJSInterface(Context c) {
        }

        @JavascriptInterface
        public void log(String log)
        {
            Log.v(TAG,"webjs log .......... " + log);
        }
        
        @JavascriptInterface
        public void openVideo(String url){
            Log.v(TAG,"openVideo .......... " + url + " mUrl=" + mUrl);
            if (null != url && !url.startsWith(mUrl)){
                // Written here on the bridge thread and read on the UI thread by localPlay.
                mHtml5VideoUrl = url; 
                runOnUiThread(new Runnable(){
                    public void run() {  
                        // Stops the sniffing timer so the accepted source is not reported again.
                        mWebView.loadUrl("javascript:window.clearInterval(timeid_h5);");
                        mPlayButton.setEnabled(true);
                        mPlayButton.setVisibility(View.VISIBLE);
                        mLoadingView.setVisibility(View.GONE);
                    }
                });
            }
        }
    
        @JavascriptInterface
        public void getTitle(String title){
            Log.v(TAG,"getTitle .......... " + title);
        }
    }
    
    private class MyWebViewClient extends WebViewClient {
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// The default returns false, so every navigation stays inside this WebView.
    		return super.shouldOverrideUrlLoading(view, url);
    	}
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		super.onPageFinished(view, url);
    		// Does nothing after the first injection until refresh clears the flag.
    		H5VideoJs();
    		Log.v(TAG, "onPageFinished()" + "......................................." );
    	}
    	
    	@Override
    	public void onPageStarted (WebView view, String url, Bitmap favicon) {
    		view.getSettings().setJavaScriptEnabled(true);
    		super.onPageStarted(view, url, favicon);
    		
    		// A new page starts at START, so its load progress injects the autoplay script again.
    		mLoadStep = LOADSTEP_START;
    	}
    	@Override
    	public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
    		super.onReceivedError(view, errorCode, description, failingUrl);
    	}
    }

	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		case R.id.refresh:
			// Clearing the flag lets onPageFinished inject the sniffing script into the reloaded
			// page. mHtml5VideoUrl and the button's enabled state are left as they were.
			mH5VideoJsInjected = false;
			mWebView.reload();
			mPlayButton.setVisibility(View.GONE);
			mLoadingView.setVisibility(View.VISIBLE);
			
			break;
			
		case R.id.button_play:
			localPlay();
			break;
			
		case R.id.activity_back:
			onBackPressed();
			break;
		}
		
	}
    
    @Override
    public void onPause() {
    	super.onPause();
    	// finish() destroys the WebView and sets it to null, so a pause that follows finish must
    	// skip it.
    	if(mWebView != null) {
    		mWebView.onPause();
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	mWebView.onResume();
    }
    
    @Override
    public void finish() {
    	// Detaches and destroys the WebView before the activity closes, so page scripts and timers
    	// stop with it.
    	mRootView.removeView(mWebView);
        if(mWebView !=null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.finish();
        overridePendingTransition(R.anim.fade_in_activity,//new activity animation
                R.anim.fade_out_activity); //current activity animation
    }
    
    @Override
    public void onBackPressed() {
    	// Back always closes the activity instead of going back through the WebView's history.
    	finish();
    }
}
