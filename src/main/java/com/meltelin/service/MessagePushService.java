/*
 * Keeps a message poll running between start and stop calls, shows every message newer than the
 * stored id as a notification, and reports device data and start and stop events to the server.
 * All HTTP work is queued on one worker thread, so requests go out one at a time in the order they
 * were submitted. Poll replies come back to the main-thread handler, which owns the poll timer.
 * The round counter ties each reply to the start that asked for it, so a reply that lands after a
 * stop or restart is dropped. Upgrade downloads share the same worker and schedule their retries
 * through the handler.
 */
package com.meltelin.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltelin.common.CommonUtil;
import com.meltelin.common.MySettings;
import com.meltelin.fireplayer.R;
import com.meltelin.objects.OnlineConfig;
import com.meltelin.objects.SCell;
import com.meltelin.objects.SdcardInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 消息推送服务：轮询服务器的新消息并以通知显示，上报设备数据和服务事件，下载升级文件。
 * <p>
 * Requests are JSON POSTs to {@link ServiceConstant#getBaseUrl()} + suffix:
 * <ul>
 * <li>postMessage {"msgid":newest id held} → {"mode":0|1,"messages":[{"id","title","text"}]};
 * mode 0 (CLIENT_MSG_MODE_PERIOD) polls again after POLL_INTERVAL, mode 1
 * (CLIENT_MSG_MODE_CAPTURE) only on the next restart.</li>
 * <li>postDevData {"version","pkg","model","release","sdcard":{"sdtotal","sdavail"} (MB),
 * "cell":{"MCCMNC","MCC","MNC","LAC","CID"}}, once per start of the process and on each new day.</li>
 * <li>postInfo {"event":"SB"|"SE","UP":uptime ms,"EL":elapsed ms} when polling starts / stops.</li>
 * </ul>
 * Network work runs on one worker thread; its results are handled on the main thread.
 */
public class MessagePushService {
	private static final String TAG = "MessagePushService";
	/**
	 * The next poll is timed from when the previous reply is handled, not from when its request
	 * was sent.
	 */
	private static final long POLL_INTERVAL = 30 * 60 * 1000; // 30分钟
	private static final String CHANNEL_ID = "message_push";
	/**
	 * Each notification is posted under this tag with the message id as its notification id, so a
	 * repeated id replaces the earlier entry instead of adding a second one.
	 */
	private static final String NOTIFY_TAG = "message_push";
	/** startUpgrade mode bit: download only while Wi-Fi is active (the default mode 0x02). */
	private static final int UPGRADE_MODE_WIFI_ONLY = 0x02;

	private final Context mContext;
	/**
	 * Poll results and retry timers run here, and mRound is compared on this thread without
	 * locking, so calling start or stop from another thread would race with that check.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * One thread only: a long upgrade download holds back every queued poll and report until it
	 * ends.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final ObjectMapper mMapper = new ObjectMapper();
	/**
	 * Only mClientMode is used here, and it survives between polls, so a failed poll with a null
	 * reply is scheduled by the mode of the last good reply.
	 */
	private final OnlineConfig mOnlineConfig = new OnlineConfig();
	private boolean mStop = true;
	/**
	 * Set before the upload is known to succeed, so a failed device report is not sent again until
	 * a call with newDay true.
	 */
	private boolean mDevDataPosted = false;
	/** Increased on every start and stop, so that results of an earlier run are dropped. */
	private int mRound = 0;

	private final Runnable mPollRunnable = new Runnable() {
		public void run() {
			pollMessage();
		}
	};

	public MessagePushService(Context context) {
		mContext = context;
	}

	/**
	 * Removing the pending poll and bumping the round first means a restart never leaves two poll
	 * chains: an in-flight reply from the earlier round is ignored instead of scheduling its own
	 * next poll. Because the worker runs tasks in order, device data reaches the server before the
	 * start event, and both reach it before the poll request.
	 */
	public void reStartMessageService(boolean newDay) {
		mHandler.removeCallbacks(mPollRunnable);
		mStop = false;
		mRound++;
		if (newDay || !mDevDataPosted) {
			mDevDataPosted = true;
			postInBackground(ServiceConstant.SFX_PUSH_DEV_URL, collectDevData());
		}
		postInBackground(ServiceConstant.SFX_PUSH_INFO_URL, eventInfo(ServiceConstant.EVENT_SERVICE_START));
		pollMessage();
	}

	public void stopMessageService() {
		// An early return keeps the stop event to one per start.
		if (mStop) {
			return;
		}
		mHandler.removeCallbacks(mPollRunnable);
		mStop = true;
		mRound++;
		postInBackground(ServiceConstant.SFX_PUSH_INFO_URL, eventInfo(ServiceConstant.EVENT_SERVICE_STOP));
	}

	public boolean isMessageServiceStop() {
		return mStop;
	}

	/**
	 * shutdownNow drops queued tasks, so a stop event still waiting may never be sent, and the
	 * executor cannot take work again; this instance must not be started after this call.
	 */
	public void onDestory() {
		mStop = true;
		mRound++;
		mHandler.removeCallbacksAndMessages(null);
		mExecutor.shutdownNow();
	}

	private void pollMessage() {
		// The round and the stored message id are read on the calling thread when the poll is
		// queued, not when it runs.
		final int round = mRound;
		final Map<String, Object> request = new LinkedHashMap<String, Object>();
		request.put("msgid", MySettings.sharedInstance().getAllMsgId());
		mExecutor.execute(new Runnable() {
			public void run() {
				JsonNode reply = null;
				try {
					reply = post(ServiceConstant.SFX_PUSH_MSG_URL, request);
				} catch (IOException e) {
					// A failed request still passes a null reply to onMessages below, so the poll
					// chain goes on.
					Log.w(TAG, "postMessage failed: " + e);
				}
				final JsonNode result = reply;
				mHandler.post(new Runnable() {
					public void run() {
						if (round == mRound) {
							onMessages(result);
						}
					}
				});
			}
		});
	}

	/**
	 * Only ids above the stored one are shown, but the stored id becomes the largest id in the
	 * reply, shown or not. Example: stored 5, reply ids 4, 7, 6 shows 7 and 6 and stores 7. A
	 * message without an id reads as 0.
	 */
	private void onMessages(JsonNode reply) {
		if (reply != null) {
			// A reply without a mode counts as period mode.
			mOnlineConfig.mClientMode = reply.path("mode").asInt(ServiceConstant.CLIENT_MSG_MODE_PERIOD);
			int held = MySettings.sharedInstance().getAllMsgId();
			int newest = held;
			for (JsonNode msg : reply.path("messages")) {
				int id = msg.path("id").asInt();
				if (id > held) {
					showMessage(id, msg.path("title").asText(), msg.path("text").asText());
				}
				newest = Math.max(newest, id);
			}
			MySettings.sharedInstance().setAllMsgId(newest);
		}
		// In capture mode no poll is scheduled; the next one comes only from
		// reStartMessageService.
		if (mOnlineConfig.mClientMode != ServiceConstant.CLIENT_MSG_MODE_CAPTURE) {
			mHandler.postDelayed(mPollRunnable, POLL_INTERVAL);
		}
	}

	private void showMessage(int id, String title, String text) {
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Runs for every message; creating a channel whose id already exists keeps that channel
		// and only updates its name.
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					mContext.getString(R.string.message_push_channel), NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
				.setSmallIcon(mContext.getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(title)
				.setAutoCancel(true);
		Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		if (launch != null) {
			// Using the message id as the request code gives each notification its own
			// PendingIntent; FLAG_IMMUTABLE is required on newer Android releases.
			builder.setContentIntent(PendingIntent.getActivity(mContext, id, launch,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		nm.notify(NOTIFY_TAG, id, builder.build());
	}

	private Map<String, Object> eventInfo(String event) {
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("event", event);
		// uptimeMillis stops during deep sleep while elapsedRealtime does not, so the two differ
		// by the time spent asleep since boot.
		info.put(ServiceConstant.EVENT_UPTIME, SystemClock.uptimeMillis());
		info.put(ServiceConstant.EVENT_ELAPSETIME, SystemClock.elapsedRealtime());
		return info;
	}

	private Map<String, Object> collectDevData() {
		SdcardInfo sdcard = new SdcardInfo();
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Shifting by 20 divides by 1,048,576, giving whole megabytes; 64 GiB of bytes becomes
			// 65536. If StatFs rejects the path, both sizes keep whatever SdcardInfo starts with.
			sdcard.sdtotal = (int) (stat.getTotalBytes() >> 20);
			sdcard.sdavail = (int) (stat.getAvailableBytes() >> 20);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "no sdcard: " + e);
		}
		SCell cell = new SCell();
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm == null ? null : tm.getNetworkOperator();
		// The first three digits are the MCC and the rest the MNC: "12345" gives 12345, 123 and
		// 45, and a leading zero in the MNC is lost. The digit check keeps parseInt from throwing
		// on an empty or non-numeric operator.
		if (operator != null && operator.length() > 3 && operator.matches("\\d+")) {
			cell.MCCMNC = Integer.parseInt(operator);
			cell.MCC = Integer.parseInt(operator.substring(0, 3));
			cell.MNC = Integer.parseInt(operator.substring(3));
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("version", ServiceConstant.SPS_VERSION);
		data.put("pkg", mContext.getPackageName());
		data.put("model", Build.MODEL);
		data.put("release", Build.VERSION.RELEASE);
		data.put("sdcard", sdcard);
		data.put("cell", cell);
		return data;
	}

	/**
	 * The reply is discarded and a failure is only logged; nothing is retried.
	 */
	private void postInBackground(final String suffix, final Object body) {
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					post(suffix, body);
				} catch (IOException e) {
					Log.w(TAG, suffix + " failed: " + e);
				}
			}
		});
	}

	private static String serverUrl(String suffix) {
		String base = ServiceConstant.getBaseUrl();
		// Removes one slash where base and suffix both have one: "a/" with "/b" gives "a/b", while
		// "a" with "b" gives "ab" with nothing added.
		if (base.endsWith("/") && suffix.startsWith("/")) {
			return base + suffix.substring(1);
		}
		return base + suffix;
	}

	/**
	 * The body is written as JSON by Jackson. Any status other than 200 becomes an IOException,
	 * and the connection is closed in every case.
	 */
	private JsonNode post(String suffix, Object body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(suffix)).openConnection();
		try {
			conn.setConnectTimeout(ServiceConstant.CONNECT_TIMEOUT);
			conn.setReadTimeout(ServiceConstant.SO_TIMEOUT);
			conn.setRequestProperty("User-Agent", ServiceConstant.USER_AGENT);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			try {
				mMapper.writeValue(out, body);
			} finally {
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			try {
				return mMapper.readTree(in);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Downloads url into DIR_UPGRADE_CACHE under the app's files dir; the file is kept only when
	 * its MD5 matches md5. A failed try is repeated up to Config.DL_MAX_RETRIES times, after
	 * DL_RETRY_MIN seconds doubled on each try, at most DL_RETRY_MAX.
	 */
	public void startUpgrade(String url, String md5, int mode) {
		// The download waits behind any requests already queued on the worker.
		mExecutor.execute(new UpgradeTask(url, md5, mode));
	}

	/**
	 * On a retry the same instance is queued again, so mTries counts every try for one
	 * startUpgrade call.
	 */
	private class UpgradeTask implements Runnable {
		final String mUrl;
		final String mMd5;
		final int mMode;
		int mTries = 0;

		UpgradeTask(String url, String md5, int mode) {
			mUrl = url;
			mMd5 = md5;
			mMode = mode;
		}

		public void run() {
			mTries++;
			try {
				download();
				return;
			} catch (IOException e) {
				Log.w(TAG, "upgrade try " + mTries + " failed: " + e);
			}
			// Only an IOException counts as a failed try. With a minimum of 5 and a maximum of 60,
			// the waits after tries 1 to 5 would be 5, 10, 20, 40 and 60 seconds.
			if (mTries < Config.DL_MAX_RETRIES) {
				// Shifting by mTries - 1 makes the first retry wait exactly DL_RETRY_MIN; the long
				// cast keeps the shift from overflowing an int.
				long delay = Math.min((long) Config.DL_RETRY_MIN << (mTries - 1), Config.DL_RETRY_MAX);
				// The wait runs on the main handler and the download goes back to the worker, so
				// it never runs on the main thread.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						mExecutor.execute(UpgradeTask.this);
					}
				}, delay * 1000);
			}
		}

		private void download() throws IOException {
			// A missing Wi-Fi connection counts as a failed try and uses up one retry.
			if ((mMode & UPGRADE_MODE_WIFI_ONLY) != 0 && !CommonUtil.isWiFiActive(mContext)) {
				throw new IOException("Wi-Fi not active");
			}
			URL url = new URL(mUrl);
			HttpURLConnection conn;
			// Redirects are followed by hand. A relative Location is resolved against the current
			// URL, and up to DL_MAX_REDIRECTS hops are allowed; the next one fails. Following them
			// here also lets a hop switch between http and https, which HttpURLConnection's own
			// follower refuses.
			for (int redirects = 0;; redirects++) {
				conn = (HttpURLConnection) url.openConnection();
				conn.setInstanceFollowRedirects(false);
				conn.setConnectTimeout(ServiceConstant.CONNECT_TIMEOUT);
				conn.setReadTimeout(ServiceConstant.SO_TIMEOUT);
				conn.setRequestProperty("User-Agent", ServiceConstant.USER_AGENT);
				int code = conn.getResponseCode();
				// Any code outside 3xx other than 200 fails; a 3xx such as 304 without a Location
				// also fails below.
				if (code / 100 != 3) {
					if (code != HttpURLConnection.HTTP_OK) {
						conn.disconnect();
						throw new IOException("HTTP " + code);
					}
					break;
				}
				String location = conn.getHeaderField("Location");
				conn.disconnect();
				if (location == null || redirects >= Config.DL_MAX_REDIRECTS) {
					throw new IOException("bad redirect");
				}
				url = new URL(url, location);
			}
			// The file is named after the last path segment of the final URL after redirects; an
			// empty name, as for a path ending in "/", falls back to "upgrade.apk".
			String name = new File(url.getPath()).getName();
			File dir = new File(mContext.getFilesDir(), ServiceConstant.DIR_UPGRADE_CACHE);
			dir.mkdirs();
			File file = new File(dir, name.length() > 0 ? name : "upgrade.apk");
			// Data goes to a .part file and is renamed only after the MD5 check, so a partial or
			// corrupt download never sits under the final name.
			File part = new File(dir, file.getName() + ".part");
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(e);
			}
			try {
				// The digest is updated as bytes are read, so the file needs no second pass.
				InputStream in = new DigestInputStream(conn.getInputStream(), digest);
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
					in.close();
				}
			} catch (IOException e) {
				// Any read or write error removes the partial file before rethrowing.
				part.delete();
				throw e;
			} finally {
				conn.disconnect();
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// Each byte becomes two lowercase hex digits, and the comparison ignores case; a
				// null md5 never matches, so the download is then always discarded.
				hex.append(String.format("%02x", b & 0xff));
			}
			if (!hex.toString().equalsIgnoreCase(mMd5)) {
				part.delete();
				throw new IOException("md5 mismatch for " + file.getName());
			}
			// An earlier copy is removed first so the rename replaces it.
			file.delete();
			if (!part.renameTo(file)) {
				part.delete();
				throw new IOException("cannot keep " + file);
			}
			Log.i(TAG, "upgrade kept: " + file);
		}
	}
}
