/*
 * Turns broadcasts from the push SDK into system notifications. onReceive switches on the integer
 * "action" extra; in the payload case it first sends a feedback receipt to the push service, then
 * decodes the payload as UTF-8 and hands it to executeCommand. executeCommand parses the text into
 * a PushContent and passes commands beginning with "go" to showNotify. showNotify maps "govd" to
 * the video detail screen and "gomn" to the main screen, then posts a notification whose tap opens
 * that screen. A static counter gives each notification its own id and PendingIntent.
 */
package com.meltelin.fireplayer.thirdparty;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.igexin.sdk.PushManager;
import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.NetworkVideoMainActivity;
import com.meltelin.fireplayer.remotemedia.returnitem.PushContent;
import com.meltelin.fireplayer.remotemedia.videodetail.NewVideoDetailActivity;
import com.meltelin.fireplayer.util.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class GetuiPushReceiver extends BroadcastReceiver {
	private static final String TAG = "GetuiPushReceiver";
	
	/**
	 * Shared by every receiver instance in the process and starting again from its initial value
	 * when the process restarts; it grows only when a notification is actually posted.
	 */
	private static int mMessageNotificationID = 2000;
	
	private JsonParser mJsonParser = new JsonParser();

    @Override
    public void onReceive(Context context, Intent intent) {
    	
        Bundle bundle = intent.getExtras();
		Log.d(TAG, "onReceive() action=" + bundle.getInt("action"));
		switch (bundle.getInt("action")) {
				// 透传消息数据
				case 10001:{
					// 消息数据所在的缓冲数组
					byte[] payload = bundle.getByteArray("payload");
				
					//向服务器发送回执
					String taskid = bundle.getString("taskid");
					String messageid = bundle.getString("messageid");
					// The receipt is sent before the payload is checked, so it goes out even when
					// the payload is missing or cannot be parsed.
					boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
					System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));
					
					if (payload != null) {
						try {
							// Decoding failures only print a stack trace and drop the message.
							String data = new String (payload, "utf-8");			
							executeCommand(context, data);
						} catch (UnsupportedEncodingException e) {
						    e.printStackTrace();
						}		
					}
					break;
				}
	
				// 获取clientid
				case 10002:	{
					// 手机上注册id的地方
					bundle.getString("clientid");
					
					break;
				}
	
				default:break;
		}
	}
    
	/**
	 * 根据cmd指定的命令执行指令
	 * @param context
	 * @param json
	 */
    private void executeCommand(Context context, String json) {
    	// Any parse exception leaves content null, so the check below discards the message without
    	// a notification.
    	PushContent content = null;
		try {
			content  = mJsonParser.parserPushContent(json);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	if (content!=null && content.cmd!=null) {
	        // Only "go" commands reach showNotify; of those, only "govd" and "gomn" produce a
	        // notification.
	        if (content.cmd.startsWith("go")) {
	        	showNotify(context, content);
	        }
		}
	}
    
    /**
     * 根据cmd指令，分别执行不同的任务
     */
    private void showNotify(Context context, PushContent content) {
    	
        // Creates an Intent for the Activity
    	Intent resultIntent = null;
    	TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The vid field is appended unencoded as the id query parameter of the detail URL passed
        // in the "url" extra.
        if ("govd".equals(content.cmd)) {
        	//gotovideodetail
        	String url = "http://203.0.113.1/detail?id=" + content.vid;
	        resultIntent = new Intent(context, NewVideoDetailActivity.class).
	        		putExtra("url", url);
	       // Adds the parent activities declared for the detail screen, so Back from a
	       // notification-opened detail page goes to its parent rather than leaving the app.
	       stackBuilder.addParentStack(NewVideoDetailActivity.class);
        	
        } else if ("gomn".equals(content.cmd)) {
        	//gotomainninterface
        	
	        resultIntent = new Intent(context, NetworkVideoMainActivity.class);
        } else {
        	Log.w(TAG, "unkown command!");
        	return;
        }
        
	    // The target intent goes on top of the stack; for "gomn" it is the only entry.
	    stackBuilder.addNextIntent(resultIntent);
	    // The request code is the notification's id, so each notification keeps its own extras.
	    PendingIntent resultPendingIntent =
	            stackBuilder.getPendingIntent(
	                mMessageNotificationID,
	                PendingIntent.FLAG_UPDATE_CURRENT
	            );
	    
	    if (resultPendingIntent != null) {
		
		    // The large icon is decoded from resources on each notification.
		    Bitmap bmLargeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_applogo);
		    
			// content.nd is passed straight to setDefaults, so it must hold NotificationCompat
			// default flags such as sound or vibrate.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.ic_applogo_48)
		        .setLargeIcon(bmLargeIcon)
		        .setContentTitle(content.cnttt)
		        .setContentText(content.cnttx)
		        .setTicker(content.msgtt)
		        .setAutoCancel(true)	//点击后消失
		        .setDefaults(content.nd);
			
		    //点击通知后， intent开启目的Activity
		    mBuilder.setContentIntent(resultPendingIntent);
	   
	
			NotificationManager mNotificationManager =
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
			// mMessageNotificationID identifies the notification; it is
			// increased after each notification so that earlier ones are kept.
			mNotificationManager.notify(mMessageNotificationID, mBuilder.build());
	
			// Example: the first notification uses id 2000 and request code 2000; the next uses
			// 2001, so the newer one does not replace the earlier one or its extras.
			mMessageNotificationID ++;
	    }
    }
}
