/*
 * Full-screen activity that resolves a video link and hands the playable address to
 * PresentationProcess for display. onCreate takes the link from a serialized IntentVideoInfo extra
 * or a plain "url" extra and asks UriParseEngine to parse it. If parseUri returns false, the link
 * is shown as it is. Otherwise onUriParsed later shows the result when it starts with "http". Back
 * dismisses the presentation and detaches this listener before the activity finishes.
 */
package com.meltelin.fireplayer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.UriParseEngine;
import com.meltelin.fireplayer.remotemedia.returnitem.IntentVideoInfo;
import com.umeng.analytics.MobclickAgent;

public class PresentationActivity extends Activity implements PresentationProcess.PresentationCallback, UriParseEngine.onUriParsedListener{

	private static final String TAG = "PresentationActivity";
	private PresentationProcess mPresentationProcess;
	private UriParseEngine mUriParseEngine;

	private IntentVideoInfo mIntentVideoInfo;

	private String mUrl;



	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Log.v(TAG,"dbg ---------------- onCreate");
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.presentation_activity);
		Intent it = this.getIntent();
		if(it != null){
			// The serialized IntentVideoInfo is preferred; the plain "url" extra is read only when
			// it is absent, and is then the link resolved and shown.
			mIntentVideoInfo = (IntentVideoInfo)it.getSerializableExtra("IntentVideoInfo");
			if(mIntentVideoInfo != null){
				mUrl = mIntentVideoInfo.videoUrl;
			}else{
				mUrl = it.getStringExtra("url");
				mIntentVideoInfo = new IntentVideoInfo();
				mIntentVideoInfo.path_link1 = mUrl;
			}
		}
		mPresentationProcess = new PresentationProcess(this);
		mPresentationProcess.setRootView((ViewGroup) findViewById(R.id.content));
		mPresentationProcess.setPresentationEventListener(this);

		mUriParseEngine = new UriParseEngine(this);
		mUriParseEngine.setOnUriParsedListener(this);
		// A false return means the engine will not call back, so the raw link is presented at
		// once.
		boolean willparser =  mUriParseEngine.parseUri(mIntentVideoInfo.path_link1, mIntentVideoInfo.parseType, 
				mIntentVideoInfo.useragent, mIntentVideoInfo.definition, mIntentVideoInfo.timeout);
		if(!willparser){
			mPresentationProcess.updatePresentation(mIntentVideoInfo.path_link1, true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume so the analytics session covers only the foreground time.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onBackPressed() {
		mPresentationProcess.dismissPresentation();
		// Cleared so that no presentation callbacks reach this activity once it is leaving.
		mPresentationProcess.setPresentationEventListener(null);
		super.onBackPressed();
	}

	@Override
	public void onPresentationStateChage(int state) {
		// No presentation state needs handling here.
		switch(state){
		default:
			return;
		}	
	}

	@Override
	public boolean onPresentationDisplayChanged(Display presentationDisplay) {
		// Returns false for every display change.
		return false;
	}

	@Override
	public void onUriParsed(final String url) {
		// runOnUiThread keeps the view updates on the main thread whichever thread the engine
		// calls back on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(url.startsWith("http")) {
					// path_link2 holds the resolved address; path_link1 keeps the link that was
					// parsed.
					mIntentVideoInfo.path_link2 = url;
					mPresentationProcess.updatePresentation(url, true);
				}else{
					Log.e(TAG, "parse error!");
					Toast.makeText(PresentationActivity.this, "parse error!", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	@Override
	public void onParseError(int errorType) {
		Log.e(TAG, "onParseError:"+errorType);
		Toast.makeText(this, "parse error!", Toast.LENGTH_SHORT).show();
	}


}
