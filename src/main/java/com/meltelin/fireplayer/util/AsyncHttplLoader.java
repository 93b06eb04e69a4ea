/*
 * load and post both lead to start, which runs request on a new daemon thread and posts the
 * outcome through a main-looper Handler. request opens an HttpURLConnection, writes the form for a
 * POST, throws for a non-2xx code and decodes the body with the response's charset. Any
 * IOException or RuntimeException on the worker thread becomes one onNetworkError through fail.
 * mListener is read only when a result is delivered, so a listener set after load but before
 * delivery still receives it.
 */
package com.meltelin.fireplayer.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches one URL over HTTP (GET, or POST of a form) on a background thread and reports the body
 * to the listener on the main thread, never from inside load() or post(). A 2xx reply gives
 * onDataLoadFinish(true, body) then onPostExecute(true); a connection failure or any other status
 * gives onNetworkError(message) only. The listener may be null, and the loader may be created on
 * any thread.
 */
public class AsyncHttplLoader {
    private static final String TAG = "AsyncHttplLoader";
    /**
     * In milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 15000;

    public interface onLoadFinishListener {
        public void onDataLoadFinish(boolean sucess, String data);
        public void onPostExecute(boolean sucess);
        public void onNetworkError(String message);
    }

    /**
     * Every listener call goes through this main-looper handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private onLoadFinishListener mListener;

    public AsyncHttplLoader() {
    }

    public void setLoadFinishListener(onLoadFinishListener listener) {
        mListener = listener;
    }

    public void load(String url) {
        load(url, null);
    }

    /** GET with the given request headers (for example User-Agent). */
    public void load(String url, HashMap<String, String> headers) {
        start(url, headers, null);
    }

    /** POST of params as an application/x-www-form-urlencoded form (UTF-8). */
    public void post(String url, HashMap<String, String> params) {
        StringBuilder form = new StringBuilder();
        try {
            // params must not be null. Keys and values are URL-encoded, a null value becomes
            // empty, and entries are joined with '&' in HashMap order, e.g. a=1&b= or b=&a=1. An
            // empty map still sends a POST with an empty body, because the form string is
            // non-null.
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            // UTF-8 is always there
        }
        start(url, null, form.toString());
    }

    private void start(final String url, final HashMap<String, String> headers, final String form) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String body = request(url, headers, form);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onDataLoadFinish(true, body);
                                mListener.onPostExecute(true);
                            }
                        }
                    });
                } catch (IOException e) {
                    fail(url, e);
                } catch (RuntimeException e) {
                    // a malformed URL or a refused header counts as a network failure
                    fail(url, e);
                }
            }
        }, TAG);
        // A daemon thread, so a pending request does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private void fail(String url, Exception e) {
        // The message is the exception's toString, e.g. "java.io.IOException: HTTP 404 " plus the
        // URL for a bad status.
        final String message = e.toString();
        Log.w(TAG, "load failed: " + url + " " + message);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onNetworkError(message);
                }
            }
        });
    }

    private static String request(String url, HashMap<String, String> headers, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            // A non-null form selects POST; a GET sends no body and keeps the default method.
            if (form != null) {
                byte[] data = form.getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Fixed-length streaming sends the body without buffering it and sets
                // Content-Length to data.length.
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            // Any status outside 200..299, including a redirect the connection did not follow,
            // becomes an IOException and so an onNetworkError.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try {
                byte[] b = new byte[8192];
                int n;
                // The loop stops at end of stream (-1); a read of 0 bytes also ends it.
                while ((n = in.read(b)) > 0) {
                    buf.write(b, 0, n);
                }
            } finally {
                in.close();
            }
            // Decoded only after all bytes are collected, so a multi-byte character split across
            // two reads stays whole.
            return new String(buf.toByteArray(), charsetOf(conn.getContentType()));
        } finally {
            // Runs on every path, including the throw for a bad status.
            conn.disconnect();
        }
    }

    /** The charset named in a Content-Type header, UTF-8 when none or an unknown one is named. */
    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                // Matches charset= case-insensitively: 'text/html; Charset="GBK"' gives GBK once
                // the quotes are stripped. An unsupported name breaks out of the loop and falls
                // back to UTF-8.
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        return Charset.forName(part.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException e) {
                        break;
                    }
                }
            }
        }
        return Charset.forName("UTF-8");
    }
}
