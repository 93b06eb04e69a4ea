package com.meltelin.fireplayer.wxapi;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

	/** WeChat can start the callback screen (exported, in <package>.wxapi); it hands back and closes. */
	@Test
	public void weChatCallbackScreenOpensAndCloses() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName(app.getPackageName(), app.getPackageName() + ".wxapi.WXEntryActivity");
		assertTrue(app.getPackageManager().getActivityInfo(name, 0).exported);
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
	}
}
