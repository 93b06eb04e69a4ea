package com.meltelin.service;

import android.os.Build;

import java.util.Locale;

/**
 * <p>
 * 类 名：ServiceConstant
 * </p>
 * <p>
 * 功 能：保存Service所用到的常量
 * </p>
 * 
 * 
 */
public class ServiceConstant {
    public static final String EVENT_BOOT_COMPLETE = "BC";// 监听开机事件
    public static final String EVENT_SCREEN_ON = "SO";// 监听屏幕亮
    public static final String EVENT_SCREEN_OFF = "SF";// 监听屏幕灭
    public static final String EVENT_SERVICE_START = "SB";// 监听服务开始
    public static final String EVENT_SERVICE_STOP = "SE";// 监听服务停止
    public static final String EVENT_ELAPSETIME = "EL";
    public static final String EVENT_UPTIME = "UP";// 检测开机时长

    
    public static String mBaseUrl = "http://203.0.113.10/sbs/";
    public static String getBaseUrl() {
		return mBaseUrl;
	}

	public static void setBaseUrl(String baseUrl) {
		ServiceConstant.mBaseUrl = baseUrl;
	}

	public static final String SFX_PUSH_MSG_URL = "/postMessage";
    public static final String SFX_PUSH_DEV_URL = "/postDevData";
    public static final String SFX_PUSH_INFO_URL = "/postInfo";
    public static final String DEFAULT_BASE_URL = "http://203.0.113.10/sbs/";
    public static final boolean DEBUG = false;
    public static final String SPS_VERSION = "2.1.0";
    
    public static final String ACTION_MASTER = "MeltelinService.action.MASTER";
    public static final String ACTION_START_SERVICE = "MeltelinService.action.START_SERVICE";
    public static final String ACTION_CRASH_RESTART = "MeltelinService.action.CRASH_RESTART";
    public static final String ACTION_UPGRADE = "MeltelinService.action.Upgrade";
    public static final String ACTION_DEBUG_BOOT = "MeltelinService.action.DEBUG_BOOT";
    

    
    public static final String DIR_UPGRADE_CACHE = "/apks/";
    
    public static final String KEY_TOKEN = "SimplePushService.token";
    

    public static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + ";"
            + Locale.getDefault().toString() + "; " + Build.DEVICE + "/" + Build.ID +")";
    
    public static final int CONNECT_TIMEOUT = 10 * 1000; /* milliseconds */
    public static final int SO_TIMEOUT = 20 * 1000; /* milliseconds */
    
    public static final int CLIENT_MSG_MODE_PERIOD = 0;/* 周期性获取消息 */
    public static final int CLIENT_MSG_MODE_CAPTURE = 1; /* 指定特殊事件获取消息 */
    public static final int CLIENT_MSG_MODE_END = CLIENT_MSG_MODE_CAPTURE;
    
    
}
