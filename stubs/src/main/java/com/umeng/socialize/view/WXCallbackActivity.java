/*
 * Stand-in for the Umeng social SDK's com.umeng.socialize.view.WXCallbackActivity, which is not
 * served. WeChat starts it after a share to hand back the result; there is no share SDK to pass
 * the result to here, so it only closes itself.
 */
package com.umeng.socialize.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
