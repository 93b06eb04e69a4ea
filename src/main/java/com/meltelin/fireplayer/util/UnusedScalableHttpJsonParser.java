/*
 * Requests a URL through an AsyncHttplLoader and passes the loader's completion to an
 * onParseEndListener, and it can also read an XML stream into a map of wanted tag names. The
 * constructor stores the URL and key list, registers this object as the loader's finish listener
 * and calls load straight away. onPostExecute hands its success flag and the shared map to
 * mListener, so setParserEndListener must be called before the loader reports completion.
 * containsCarrier and getVaule read that same map.
 */
package com.meltelin.fireplayer.util;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UnusedScalableHttpJsonParser implements AsyncHttplLoader.onLoadFinishListener {
  static final String TAG = "ScalableHttpXMLParser";

  private String mUrl;
  private ArrayList<String> mKeys;
  private onParseEndListener mListener;
  private HashMap<String, String> mHashMap = new HashMap<String, String>();
  /**
   * mHashMaps refers to the same object as mHashMap, so lookups through it see each entry parser
   * writes. parser clears the map rather than replacing it, which keeps this alias valid.
   */
  private HashMap<String, String> mHashMaps = mHashMap;
  private AsyncHttplLoader mAsyncHttplLoader;

  public UnusedScalableHttpJsonParser(String url, ArrayList<String> keys) {
    mUrl = url;
    mKeys = keys;

    mAsyncHttplLoader = new AsyncHttplLoader();
    mAsyncHttplLoader.setLoadFinishListener(this);
    mAsyncHttplLoader.load(mUrl);
  }

  public boolean containsCarrier(String string) {
    return mHashMaps.containsKey(string);
  }

  public String getVaule(String string) {
    return mHashMaps.get(string);
  }

  /**
   * Records the name of the latest start tag and stores the first text event seen under each name
   * in mKeys. name is not reset at end tags, so text after a closing tag is credited to that tag.
   * For example, with keys [a], "<r><a></a>\n<b/></r>" stores a as the newline. Returns true only
   * on reaching END_DOCUMENT, and false on a parse or read error, leaving any entries already
   * stored.
   */
  private boolean parser(InputStream is) {

    mHashMap.clear();

    InputStreamReader isReader;
    try {
      isReader = new InputStreamReader(is, "UTF-8");

      try {

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(isReader);

        int eventType = parser.getEventType();
        String name = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
          switch (eventType) {

          case XmlPullParser.START_TAG:
            name = parser.getName();
            Log.v(TAG, "name=" + name);
            break;

          case XmlPullParser.TEXT:
            // keep only the first text found for each wanted tag
            if (mKeys.contains(name)) {
              if (!mHashMap.containsKey(name))
                mHashMap.put(name, parser.getText());
            }
            break;
          }
          eventType = parser.next();
        }

        return true;

      } catch (XmlPullParserException e) {
        Log.w(TAG, "Exception in xml config parser " + e);
      } catch (IOException e) {
        Log.w(TAG, "Exception in xml config parser " + e);
      }

    } catch (UnsupportedEncodingException e1) {
      e1.printStackTrace();
    }

    return false;
  }

  public void setParserEndListener(onParseEndListener listener) {
    mListener = listener;
  }

  public interface onParseEndListener {
    public void onParseEnd(boolean sucess, HashMap<String, String> hashMap);
  }

  @Override
  public void onDataLoadFinish(boolean sucess, String data) {

    if (sucess) {
      Log.e(TAG, "not implement");
    }
  }

  @Override
  public void onPostExecute(boolean sucess) {
    mListener.onParseEnd(sucess, mHashMap);
  }

  @Override
  public void onNetworkError(String errMsg) {

  }
}
