/*
 * Keeps a Context along with the local (0) and network (1) bookmark type codes that BookmarkManage
 * also uses.
 */
package com.meltelin.fireplayer.videoplayerui;

import android.content.Context;

public class AwExtend {
  public static final int BOOKMARK_TYPE_LOCAL_VIDEO = 0;
  public static final int BOOKMARK_TYPE_NETWORK_VIDEO = 1;

  private String TAG = "AwExtend";

  private Context mContext;

  public AwExtend(Context ctx) {
    mContext = ctx;
  }

}
