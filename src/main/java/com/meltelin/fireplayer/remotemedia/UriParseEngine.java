/*
 * Resolves a video page address into a playable stream address and reports it through
 * onUriParsedListener. In NORMAL mode parseUri fills the parse-service template, fetches it
 * asynchronously, and onDataLoadFinish picks the requested quality from the JSON reply, keeping
 * one link per other quality in mQualityMap. It then loads a script page into the WebView, whose
 * JavaScript reads the chosen link back through getOriginUrl or getPlayURL, fetches pages through
 * curl or loadPage, and hands the final address to playFinalUri. In LIVE mode the input address
 * goes straight to a live configuration page. Errors reach the listener as codes: 0 network, 1
 * non-http address, 2 no usable link, 3 unreadable reply.
 */
package com.meltelin.fireplayer.remotemedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltelin.fireplayer.remotemedia.data.HomePageDataLoader;
import com.meltelin.fireplayer.remotemedia.returnitem.ReturnOnlineConfig;
import com.meltelin.fireplayer.remotemedia.returnitem.ReturnPlayInfo;
import com.meltelin.fireplayer.util.AsyncHttplLoader;
import com.meltelin.fireplayer.util.Utils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * The engine is its own AsyncHttplLoader listener, so every reply writes to the shared mUrl and
 * mQualityMap fields, whichever parseUri call started it.
 */
public class UriParseEngine implements AsyncHttplLoader.onLoadFinishListener {
    private static final String TAG = "UriParseEngine";
    /**
     * Modes are fixed at construction; the one-argument constructor leaves NORMAL.
     */
    public static final int NORMAL = 0;
    public static final int LIVE = 1;

    private WebView mWebView;



    private int mType = NORMAL;
    /**
     * Read back by the page script: the raw input in LIVE mode, the chosen quality's first link in
     * NORMAL mode; null until one of those is set.
     */
    private String mUrl;
    /**
     * Set only by a NORMAL parseUri, so a LIVE parse leaves loadPage with the previous user agent
     * or null.
     */
    private String mUa;
    /**
     * Compared with each Playlinkmap's name to choose the quality.
     */
    private String mQxd;
    private int mParseType;
    /**
     * Used for the HomePageDataLoader lookups behind the headers and both configured addresses.
     */
    private Context mApplicationContext;


    private onUriParsedListener mListener;
    /**
     * Only logs load progress; no decision depends on it.
     */
    private WebChromeClient mChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            Log.v(TAG, "progress: " + newProgress);
        }  
    };
    
    /**
     * Maps a Playlinkmap.qxd to the first link of every quality not chosen; cleared by each
     * parseUri and drained one entry per changeResolution call.
     */
    private HashMap<String, String> mQualityMap;
    
    /**
     * Callbacks made from the JavaScript-interface methods arrive on the WebView's bridge thread,
     * not the main thread.
     */
    public interface onUriParsedListener{
        public void onUriParsed(String uri);
        void onParseError(int error);
    }
    
    public UriParseEngine(Context context) {
        mWebView = new WebView(context);
        // Without JavaScript the loaded page cannot run, so none of the interface methods would
        // ever be called.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // the parsing page calls back into the @JavascriptInterface methods below as "myvst"
        mWebView.addJavascriptInterface(this, "myvst");
        // Setting any WebViewClient makes the WebView handle navigations itself instead of handing
        // them to another app.
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(mChromeClient);
        mQualityMap = new HashMap<String, String>();
        mApplicationContext = context.getApplicationContext();
    }
    
    public UriParseEngine(Context context, int type) {
        this(context);
        mType = type;
    }
    
    public void setOnUriParsedListener(onUriParsedListener listener) {
        mListener = listener;
    }
    
    /**
     * Returns true only when a request was started; the parsed address always comes later through
     * the listener. False means the listener, WebView or uri was missing, and no callback follows.
     */
    public boolean parseUri(String uri, int parseType, String ua, String qxd, int timeout) {
        boolean ret = false;
        
        // Cleared before the argument check, so even a rejected call discards the previous parse's
        // fallback qualities.
        mQualityMap.clear();
        
        if(uri != null) Log.v(TAG, "parser url: "+uri + " qxd:"+qxd);
        
        if(mWebView == null ||mListener == null || uri == null){
            if(uri != null) Log.e(TAG, "parser para error!");
        }else{
            if(mType == NORMAL) {
                String  parseUrl;
                
                try {
                	 parseUrl= getParseUrl().replace("{url}", URLEncoder.encode(uri, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    parseUrl = getParseUrl().replace("{url}", uri);
                    
                }
                Log.d("jdoe", "@@@ : " + parseUrl);
                // Stored before the request starts because onDataLoadFinish reads mQxd and
                // loadPage reads mUa when the reply arrives.
                mUa = ua;
                mQxd = qxd;
                mParseType = parseType;
                AsyncHttplLoader loader = new AsyncHttplLoader() ;
                loader.setLoadFinishListener(this);
                // Uses the same configured headers as the later script-page load.
                loader.load(parseUrl,getHeaders());
                
                ret = true;
            }else if(mType == LIVE) {
                // Set before loadUrl so the live page can read it through getOriginUrl.
                mUrl = uri;
                    mWebView.loadUrl("http://proxy.myvst.net/liveconfig.html?ver=v2");
                ret = true; 
            }
        }
        
        return ret;
        
    }
    
    
    @JavascriptInterface
    public void log(String info) {
        Log.v(TAG, "webjs log .......... " + info);
    }
    
    @JavascriptInterface
    public void playUri(String uri) {
        Log.v(TAG, "playUri .......... " + uri);
    }
    
    @JavascriptInterface
    public String getOriginUrl() {
        return mUrl;
    }
    
    /**
     * Blocking GET on the bridge thread, so the page script waits for it (up to 10 s to connect
     * and 10 s per read). Sends mUa and returns the body on status 200, otherwise null; unlike
     * curl it never calls the listener.
     */
    @JavascriptInterface
    public String loadPage(String url) {
        String content = null;
        Log.v(TAG, "load url="+url);
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 10000;
        int timeoutSocket = 10000;
        httpParameters.setIntParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 5000);
        // Caps the wait for a pooled connection at 1 s.
        ConnManagerParams.setTimeout(httpParameters, 1000);
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
        HttpClient client = new DefaultHttpClient(httpParameters);
        HttpGet httpget = new HttpGet(url);
        httpget.setHeader("User-Agent", mUa);
        try {
            HttpResponse response = client.execute(httpget);
            StatusLine statusLine = response.getStatusLine();
            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                content = EntityUtils.toString(response.getEntity());
            }else{
                Log.e(TAG, "Failed to download file");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Http Async task Io exception : " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "Http Async task Io exception");
        } finally {
            // Each call builds its own client, so shutting it down in finally frees its
            // connections on success and failure alike.
            client.getConnectionManager().shutdown();
        }
        
        return content;
    }
    
    @JavascriptInterface
    public String curl(String url, String ua) {
        // The shorter overloads pass null for the missing arguments.
        return curl(url, ua, null);
    }
    
    @JavascriptInterface
    public String curl(String url, String ua, String ref) {
        return curl(url, ua, ref, null);
    }
    
    @JavascriptInterface
    public String curl(String url, String ua, String referer, String cookie) {
        Log.v(TAG, "...................load url="+url);
        String content = null;
        if(!url.startsWith("http://") && !url.startsWith("https://")) {
            mListener.onParseError(1);
            content  = "";
        }else{
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 10000;
            int timeoutSocket = 10000;
            httpParameters.setIntParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 5000);
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
            HttpClient client = new DefaultHttpClient(httpParameters);
            HttpGet httpget = new HttpGet(url);
            httpget.setHeader("User-Agent", ua);
            try {
                HttpResponse response = client.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                // A non-200 status returns null without a callback; only an I/O failure (including
                // timeouts and protocol errors, which are IOExceptions) reports error 0.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    content = EntityUtils.toString(response.getEntity());
                }else{
                    Log.e(TAG, "Failed to download file");
                }
            } catch (IOException e) {
                Log.e(TAG, "Http Async task Io exception");
                mListener.onParseError(0);
            } finally {
                client.getConnectionManager().shutdown();
            }
        }
        
        return content;
    }
    
    @JavascriptInterface
    public void playFinalUri(String uri) {
        Log.v(TAG, "playUri .......... " + uri);
        mListener.onUriParsed(uri);
    }
    
    @JavascriptInterface
    public String md5(String s) {
        Log.v(TAG, "md5 .......... " + s);
        // Hashing is delegated to Utils.calculateMD5.
        return Utils.calculateMD5(s);
    }
    
    @JavascriptInterface
    public String time() {
        // Current time in milliseconds as a decimal string.
        return String.valueOf(System.currentTimeMillis());
    }
    
    @JavascriptInterface
    public String base64_decode() {
        return null;
    }
    
    @JavascriptInterface
    public String livekey() {
    	return null;
    }
    
    @JavascriptInterface
    public String getLivePass() {
    	return null;
    }
    
    @JavascriptInterface
    public void setLivePass(String chpass) {
    }
    
    @JavascriptInterface
    public String getCacheDir() {
        return "/mnt/sdcard/";
    }
    
    @JavascriptInterface
    public String getPlayURL() {
        return mUrl;
    }
    
    @JavascriptInterface
    public String getVideoSite() {
        Log.v(TAG, "getVideoSite:"+mUrl);
        return mUrl;
    }
    
    /**
     * Replaces any existing file with s in UTF-8; the stream is closed even when the write throws,
     * and the IOException reaches the caller.
     */
    public void writeFile(String filePath, String s) throws IOException{
        BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(filePath));
        try {
            fos.write(s.getBytes(Charset.forName("UTF-8")));
            fos.flush();
        } finally {
            fos.close();
        }
    }
    
    /**
     * Every override defers to WebViewClient; shouldOverrideUrlLoading therefore returns false,
     * keeping navigation inside this WebView.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.v(TAG, "onPageFinished()......................................."); 
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            
            
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            
        }
        
        
    }

    @Override
    public void onDataLoadFinish(boolean success, String data) {
       
        if(success) {
            ObjectMapper mapper = new ObjectMapper();
            if(data != null) {
                ReturnPlayInfo info;
                try {
                    info = mapper.readValue(data, ReturnPlayInfo.class);
                    if(info != null && info.playlinkmap != null && info.playlinkmap.length > 0){
                        // Starts as the first entry so a missing name still yields a quality.
                        ReturnPlayInfo.Playlinkmap splm = info.playlinkmap[0];
                        for(ReturnPlayInfo.Playlinkmap plm : info.playlinkmap) {
                            // If several names match, the last one wins; entries whose name is
                            // null throw here and fall outside the IOException handler.
                            if(plm.name.equals(mQxd)){
                                splm = plm;
                            }else if (plm.urllist != null && plm.urllist.length > 0){
                                // Only entries with a link are kept; a repeated qxd keeps the
                                // later link.
                                mQualityMap.put(plm.qxd, plm.urllist[0].link);
                            }
                        }
                        // the chosen quality may list no link
                        if(splm.urllist == null || splm.urllist.length == 0) {
                            mListener.onParseError(2);
                            return;
                        }
                 
                        Log.v(TAG, "RETURN ITEM......." + splm.urllist[0].link);
                        
                        // When no name matched, the first entry was also put into the map, so
                        // removing it stops changeResolution from retrying the link being played.
                        mQualityMap.remove(splm.qxd);
                        mUrl = splm.urllist[0].link;
                        mWebView.loadUrl(getCrackJsUrl(),getHeaders());
                    }else {
                        Log.d("jdoe", " ffffff : " + data);
                        mListener.onParseError(2);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("jdoe", "mapper exception : " + data);
                    mListener.onParseError(3);
                }
               
            } 
           
        }
    }

    @Override
    public void onPostExecute(boolean success) {
        
    }

    @Override
    public void onNetworkError(String e) {
        Log.d("jdoe", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        mListener.onParseError(0);
    }

    /**
     * Tries qxd keys "0" to "4" in that order. E.g. {"3": X, "1": Y} loads Y, then X, then returns
     * false. Keys outside that range are never tried, so a map holding only {"7": Z} also returns
     * false.
     */
    public boolean changeResolution() {
        String url;
        boolean ret = false;
        if(mQualityMap.size() == 0) return false;
        
            
        for(int i = 0; i<5;i++) {
            url = mQualityMap.get(String.valueOf(i));
            if(url != null) {
                mUrl = url ;
                mWebView.loadUrl(getCrackJsUrl(),getHeaders());
                // Removing the used key moves the next call on to the next quality.
                mQualityMap.remove(String.valueOf(i));  
                return true;
            }
        }
        
        return ret;
    }
    
    /**
     * Builds a new map each call. Configured headers replace the default completely, so no
     * User-Agent is sent unless the configuration lists one.
     */
    private HashMap<String,String> getHeaders() {
        HomePageDataLoader loader = HomePageDataLoader.getHomepageDataInstance(mApplicationContext);
        ReturnOnlineConfig.HttpParam param = loader.getHttpParam();
        HashMap<String,String> headers = new HashMap<String,String>();
        if(param != null) {
            for(ReturnOnlineConfig.KVPair pair: param.headers) {
                Log.d("jdoe","@@@getHeaders : " + pair.key + " : " + pair.value);
              headers.put(pair.key, pair.value);
            }
        }else {
            headers.put("User-Agent", "VST-2.0");
        }

        return headers; 
    }
    /**
     * The configured address wins; the fixed address is used only when the configuration or its
     * crackjsurl is null.
     */
    private String getCrackJsUrl() {
        HomePageDataLoader loader = HomePageDataLoader.getHomepageDataInstance(mApplicationContext);
        ReturnOnlineConfig.HttpParam param = loader.getHttpParam();
        String url = "";
        if( param != null && param.crackjsurl != null) {
            Log.d("jdoe","@@@getCrackJsUrl : " + param.crackjsurl);
            url = param.crackjsurl;
        }else {
            url = "http://play.91vst.com/play.html";
        }
       
        return url;
    }
    
    /**
     * Same fallback rule as getCrackJsUrl, using parseurl.
     */
    private String getParseUrl() {
        HomePageDataLoader loader = HomePageDataLoader.getHomepageDataInstance(mApplicationContext);
        ReturnOnlineConfig.HttpParam param = loader.getHttpParam();
        String url = "";
        
        // "{url}" in the template is replaced by the encoded video page url
        if( param != null && param.parseurl != null) {
            Log.d("jdoe","@@@getParseUrl : " + param.parseurl);
            url = param.parseurl;
        }else {
            url = "http://play.91vst.com/?url={url}";
        }
       
        return url;
    }
}
