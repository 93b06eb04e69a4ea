package com.meltelin.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.meltelin.common.CommonUtil;
import com.meltelin.common.MySettings;

import java.util.ArrayList;
import java.util.List;

/**
 * 核心服务实现类
 * 
 */

public class MelteLinService extends Service {
	private static final String TAG = "MelteLinService";
	private static final int MSG_SEND_BROADCAST = 0;
	private static final int MSG_BROADCAST_OVER = 1;
	private static int BOOT_MSG_DELAY = 20 * 1000;// 20秒
	private static int BROADCAST_OVER_DELAY = 20 * 1000;// 20秒
	private static final int MSG_CHECK_DAY_CHANGE = 2;
	private static final int SWS_STATE_IDEL = 0;
	private static final int SWS_STATE_WHO = 1;
	private static final int SWS_STATE_SERVICE = 2;
	private static final int SWS_STATE_STOP = 3;

	private static int mSwsState = SWS_STATE_IDEL;
	private static boolean mReceiveBootAction = false;
	private Intent mIntentMaster;
	private Context mContext;

	private List<SWSClientInfo> mPidList;
	private MessagePushService mMessagePushService;
	private ScreenStatReceiver mScreenStatReceiver;

	private class SWSClientInfo {
		int mPid;
		boolean isSystemApp;

		SWSClientInfo(int pid, boolean system) {
			mPid = pid;
			isSystemApp = system;
		}
	}

	@Override
	public void onCreate() {
		mContext = this;
		mSwsState = SWS_STATE_IDEL;
		MySettings.sharedInstance().init(mContext);
		ServiceConstant.setBaseUrl(ServiceConstant.DEFAULT_BASE_URL);
		mPidList = new ArrayList<SWSClientInfo>();
		mMessagePushService = new MessagePushService(this);
		mScreenStatReceiver = new ScreenStatReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mScreenStatReceiver, intentFilter);
		// Handle crash
		mHandler.postDelayed(mCrashRunnable, 30 * 1000);
	}

	private Runnable mCrashRunnable = new Runnable() {
		public void run() {
			Log.v("", "crRunnable");
			if (mSwsState == SWS_STATE_IDEL) {
				mIntentMaster = new Intent(ServiceConstant.ACTION_CRASH_RESTART);
				sendBroadcast(mIntentMaster);
			}
		}
	};

	@SuppressWarnings("deprecation")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEND_BROADCAST:
				// 询问其他的sertwinner
                boolean isSystemApp = false;
                try {
					PackageInfo pi = getPackageManager().getPackageInfo(
						mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
					isSystemApp = (pi.applicationInfo.flags &(ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				mIntentMaster = new Intent(ServiceConstant.ACTION_MASTER)
						.putExtra("pid", android.os.Process.myPid())
						.putExtra("system", isSystemApp);
				sendBroadcast(mIntentMaster);
				mHandler.sendMessageDelayed(
						mHandler.obtainMessage(MSG_BROADCAST_OVER),
						BROADCAST_OVER_DELAY);
				break;
			case MSG_BROADCAST_OVER:
				// 判断结果：
				SWSClientInfo swsClientSel = null;
				for (SWSClientInfo sci : mPidList) {

					if (swsClientSel == null) {
						swsClientSel = sci;
						continue;
					}

					if (sci.isSystemApp) {
						// 当前进程是系统进程
						if (sci.mPid < swsClientSel.mPid) {
							swsClientSel = sci;
						} else if (!swsClientSel.isSystemApp) {
							swsClientSel = sci;
						}
					} else {
						// 当前进程不是系统进程
						if (!swsClientSel.isSystemApp && sci.mPid < swsClientSel.mPid) {
							swsClientSel = sci;
						}
					}
				}

				if (swsClientSel != null) {
					if (swsClientSel.mPid == android.os.Process.myPid()) {
						mSwsState = SWS_STATE_SERVICE;
						Intent intent = new Intent()
								.setAction(ServiceConstant.ACTION_START_SERVICE);
						actionProcessSevice(intent);
					} else {
						mSwsState = SWS_STATE_STOP;
					}
				} else {
					Log.w(TAG, "search timeout!");
					mSwsState = SWS_STATE_SERVICE;
					Intent intent = new Intent()
							.setAction(ServiceConstant.ACTION_START_SERVICE);
					actionProcessSevice(intent);
				}
				break;
			case MSG_CHECK_DAY_CHANGE:
				if (mSwsState == SWS_STATE_SERVICE) {
					if (MySettings.sharedInstance().checkDailyMsgIdChange()) {
						mMessagePushService.reStartMessageService(true);
					}
				}
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		mMessagePushService.onDestory();
		unregisterReceiver(mScreenStatReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void actionProcessSevice(Intent intent) {
		String action = intent.getAction();
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
				|| action.equals(ServiceConstant.ACTION_START_SERVICE)) {
			if (CommonUtil.isWiFiActive(mContext)) {
				mMessagePushService.reStartMessageService(false);
			} else {
				mMessagePushService.stopMessageService();
			}

		} else if (action.equals(ServiceConstant.ACTION_UPGRADE)) {
			String url = intent.getStringExtra("url");
			String md5 = intent.getStringExtra("md5");
            int mode = intent.getIntExtra("mode", 0x02);
			mMessagePushService.startUpgrade(url, md5, mode);
		} else if (action.equals(ServiceConstant.ACTION_MASTER)) {
			SWSClientInfo sender = new SWSClientInfo(intent.getIntExtra("pid", -1), intent.getBooleanExtra("system", false));
			if (sender.mPid != android.os.Process.myPid()) {
				sendBroadcast(mIntentMaster);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		String action = intent.getAction();
		if (action == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		mHandler.removeCallbacks(mCrashRunnable);
		if (mSwsState == SWS_STATE_IDEL) {
			if (action.equals(Intent.ACTION_BOOT_COMPLETED)
                    || action.equals(ServiceConstant.ACTION_DEBUG_BOOT)) {
				// 重置最大消息ID
				MySettings.sharedInstance().setAllMsgId(0);
			}

			if (action.equals(Intent.ACTION_BOOT_COMPLETED)
					|| action.equals(ServiceConstant.ACTION_DEBUG_BOOT)
					|| action.equals(ServiceConstant.ACTION_CRASH_RESTART)
					|| (!mReceiveBootAction && SystemClock.uptimeMillis() > (120 * 1000))) {
				mReceiveBootAction = true;
				mSwsState = SWS_STATE_WHO;
				mPidList.clear();
				mHandler.sendMessageDelayed(
						mHandler.obtainMessage(MSG_SEND_BROADCAST),
						BOOT_MSG_DELAY);
			}
		} else if (mSwsState == SWS_STATE_WHO) {
			if (action.equals(ServiceConstant.ACTION_MASTER)) {
				SWSClientInfo sender = new SWSClientInfo(intent.getIntExtra("pid", -1), intent.getBooleanExtra("system", false));
				mPidList.add(sender);
			}
		} else if (mSwsState == SWS_STATE_SERVICE) {
			// 进入启动消息推送服务状态
			actionProcessSevice(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private class ScreenStatReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				mMessagePushService.stopMessageService();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				// Only the elected instance polls, and only on Wi-Fi.
				if (mSwsState == SWS_STATE_SERVICE && CommonUtil.isWiFiActive(mContext)
						&& mMessagePushService.isMessageServiceStop()) {
					mMessagePushService.reStartMessageService(false);
				}

				if (mSwsState == SWS_STATE_SERVICE) {
					//灭屏到亮屏隔天检查消息ID
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CHECK_DAY_CHANGE), 10 * 1000);
				}
			}
		}
	}

}
