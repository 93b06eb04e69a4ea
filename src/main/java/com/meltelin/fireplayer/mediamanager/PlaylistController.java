/*
 * Tracks which source site and which episode of a video detail are playing, and picks the next
 * episode or source. A caller passes a bookmark to setBookmark and then the detail to
 * setReturnVideoDetail. That second call finds the site with the longest episode list, matches the
 * bookmark's source name and episode digits to indices, and sets a default play mode. After that,
 * onCompletion, setSeriesIndex and openPlaylist move the indices and ask the registered
 * onPlaylistControllerEvent listener to switch episode or source. The getters read URLs, names and
 * counts from the selected source at the current index.
 */
package com.meltelin.fireplayer.mediamanager;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.meltelin.fireplayer.remotemedia.returnitem.ReturnVideoDetail;
import com.meltelin.fireplayer.videoplayerui.BookmarkManage;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaylistController {
    public final String TAG = "PlaylistController";
    /**
     * Play modes read by onCompletion; setPlayMode accepts any value up to 5.
     */
    public static final int PLAYMODE_SINGLE         = 1;
    public static final int PLAYMODE_SINGLE_LOOP    = 2;
    public static final int PLAYMODE_ORDER          = 3;
    public static final int PLAYMODE_LOOP           = 4;
    public static final int PLAYMODE_RANDOM         = 5;
    
    public static final int ORDER_SERIES            = 1;
    public static final int ORDER_LAST_MODIFIED     = 2;
    public static final int ORDER_HISTORY           = 3;
    public static final int ORDER_RANDOM            = 4;
    
    private ReturnVideoDetail mReturnVideoDetail;
    private ReturnVideoDetail.Video[] videos;
    private ReturnVideoDetail.Sites[] mSites;
    private ArrayList<String> mSeriesNameList;
    
    /**
     * Index of the site with the longest episode list; setSeriesIndex switches to it for episodes
     * the selected source lacks.
     */
    private int mUpToDateSiteIndex = 0;
    /**
     * Last valid index in that longest list (length minus 1), so it is -1 when no site has
     * episodes.
     */
    private int mUpToDateSiteLen = 0;
    private int mSelectIndexLen = 0;
    /**
     * Current episode index into the selected source's list; onCompletion only requests changes
     * and never moves it.
     */
    private int mSeriesIndex = 0;
    private int mSelectSourceIndex = 0;
    
    private int playMode;
    private BookmarkManage.Bookmark mBookmark;
    
    /**
     * Episode number from the bookmark, as a digit string compared with the digits left in episode
     * names.
     */
    private String mPlayedSeriesIndex;
    private String mSource;
    private onPlaylistControllerEvent mPlaylistControlEvent;
    /**
     * Source indices autoChangeSource has not yet ruled out; null until its first call after each
     * setReturnVideoDetail.
     */
    private ArrayList<Integer> mRemaindSource;
    
    private Context mContext;
    
    public PlaylistController(Context c) {
        mContext = c;
    }
    
    public void setOnPlaylistControllerEventListenner( onPlaylistControllerEvent to) {
        mPlaylistControlEvent = to;
    }
    
    /**
     * Values above 5 are rejected, return false and leave the mode unchanged.
     */
    public boolean setPlayMode(int PlayMode) {
        if(PlayMode > 5) {
            Log.e(TAG, "setPlayMode: undefinition Mode!");
            return false;
        }
        playMode = PlayMode;
        return true;
    }
    
    /**
     * Must be called before setReturnVideoDetail, because only calUpToDate reads the stored
     * episode and source name; a null bookmark keeps the earlier values.
     */
    public void setBookmark(BookmarkManage.Bookmark b) {
        mBookmark = b;
        if(mBookmark != null) {
            mPlayedSeriesIndex = mBookmark.mSeriesIndex;
            mSource = mBookmark.mSourceName;
        }else {
            Log.e(TAG, "Bookmark is null!");
        }
    }
    
    public void setReturnVideoDetail(ReturnVideoDetail r) {
        mReturnVideoDetail = r;
        // Dropping the list makes autoChangeSource start again over every site of the new detail.
        mRemaindSource = null;
        calUpToDate();
        
        // Category 1 gets PLAYMODE_SINGLE, so onCompletion stops after it; every other category
        // plays on in order.
        if(getVideoType() == 1) {
            setPlayMode(PlaylistController.PLAYMODE_SINGLE);
        }else {
            setPlayMode(PlaylistController.PLAYMODE_ORDER);
        }
        
        setSeriesIndex(mSeriesIndex);
        }
    
    /**
     * Derives every index field from the new detail: the longest site, the bookmarked source, the
     * bookmarked episode, and the selected source's last index.
     */
    private void calUpToDate() {
        // With no sites, every index field keeps its earlier value.
        if(mReturnVideoDetail == null || mReturnVideoDetail.sites == null || mReturnVideoDetail.sites.length == 0) {
            return;
        }
        mSites = mReturnVideoDetail.sites;
        int len = mSites.length;
        int curreselect = 0;
        int currelength = 0;
        int llen = 0;
        for(int i = 0; i < len; i ++) {
            llen = 0;
            if(mSites[i] != null && mSites[i].list != null) {
                llen = mSites[i].list.length;
                }
            // The strict comparison keeps the earliest site on ties: list lengths 10, 12, 12 give
            // index 1 and mUpToDateSiteLen 11.
            if(llen > currelength) {
                curreselect = i;
                currelength = llen;
            }
        }
        mUpToDateSiteIndex = curreselect;
        mUpToDateSiteLen = currelength - 1;
        
        // The source must be matched first, because matchSeriesIndex searches the list at
        // mSelectSourceIndex.
        mSelectSourceIndex = matchSourceIndex(); //需要初始化源下标
        mSeriesIndex = matchSeriesIndex();
        // This is the last valid series index of the selected source (-1 for a site without a
        // list), and the same off-by-one convention as mUpToDateSiteLen.
        mSelectIndexLen = (mSites[mSelectSourceIndex].list == null ? 0 : mSites[mSelectSourceIndex].list.length) - 1; //需要集数(其它)
    }
    
    /**
     * Returns the first site whose name equals the bookmark's source, or 0 when there is no
     * bookmark or no match; it reads mSites, so calUpToDate must have set it.
     */
    public int matchSourceIndex() {
        if(mSource != null) {
            int i = 0;
            for(ReturnVideoDetail.Sites sites : mSites) {
                if(sites.site != null && mSource.equals(sites.site)) {
                    return i;
                }
                i++;
            } 
        }
        return 0;
    }
    
    /**
     * Finds the bookmarked episode in the selected source by comparing digit strings; no bookmark,
     * no list, no match or any other category gives 0.
     */
    public int matchSeriesIndex() {
        if(mPlayedSeriesIndex == null || mReturnVideoDetail.sites[mSelectSourceIndex].list == null) {
            return 0;
        }
        int videoType = mReturnVideoDetail.cat;
        int i = 0;
        // Strips every non-digit, so a name like "EP12" becomes "12".
        Pattern p= Pattern.compile("[^0-9]"); 
        if(videoType == 2 || videoType == 3) {
            for(ReturnVideoDetail.SitesList sl : mReturnVideoDetail.sites[mSelectSourceIndex].list) {
                Matcher m  =  p.matcher(sl.name); 
                String s = m.replaceAll("");
                if( s.equals(mPlayedSeriesIndex)) {
                    return i;
                }
                i ++;
            }
            return 0;
        }else if(videoType == 4 || videoType == 5) {
            for(ReturnVideoDetail.SitesList sl : mReturnVideoDetail.sites[mSelectSourceIndex].list) {
                Matcher m  =  p.matcher(sl.name);
                String res = m.replaceAll("");
                Log.d(TAG, "matchSeriesIndex () result : "+ res);
                // Categories 4 and 5 compare only the first 8 digits, so names whose digits are
                // 123456789 compare as 12345678.
                if(res.length() >= 8) {
                    res = res.substring(0, 8);
                }
                
                if(res.equals(mPlayedSeriesIndex)) {
                    return i;
                }
                i ++;
            }
            return 0;
        }
        return 0;
    }
    
    /**
     * Called when an episode ends; returns true when playback should go on. Modes 2 to 4 call the
     * listener, so it must be registered first.
     */
    public boolean onCompletion() {
        // An unset mode (0) is treated as PLAYMODE_SINGLE from then on.
        if(playMode == 0) {
            playMode = PlaylistController.PLAYMODE_SINGLE;
        }

        switch (playMode) {
        case PLAYMODE_SINGLE:
            return false;
        case PLAYMODE_SINGLE_LOOP:
            mPlaylistControlEvent.toChangeSeriesIndex(mSeriesIndex);
            break;
        case PLAYMODE_ORDER: {
            // Categories 4 and 5 stop at the end of the selected source, others at the end of the
            // longest site: with that bound at 11, index 11 returns false while index 5 asks for
            // 6.
            int selectLength = (getVideoType() == 4 || getVideoType() == 5)? mSelectIndexLen : mUpToDateSiteLen;
            if(mSeriesIndex == selectLength) {
                return false;
            }
            mPlaylistControlEvent.toChangeSeriesIndex(mSeriesIndex + 1);
            break;
        }
        case PLAYMODE_RANDOM: {
            break;
        }
        case PLAYMODE_LOOP: {
            int selectLength = (getVideoType() == 4 || getVideoType() == 5)? mSelectIndexLen : mUpToDateSiteLen;
            // After the last index, playback wraps back to episode 0.
            if(mSeriesIndex == selectLength) { 
                mPlaylistControlEvent.toChangeSeriesIndex(0);
            }else {
                mPlaylistControlEvent.toChangeSeriesIndex(mSeriesIndex + 1);
            }
            break;
        }
        default:
            return false;
        }
        
        return true;
    }
    
    /** return true if the selected source changed **/
    public boolean openPlaylist(int selectSourceIndex) {
        // Reselecting the current source changes nothing.
        if(selectSourceIndex == mSelectSourceIndex) {
            return false;
        }
        // The old episode's name is kept so the same episode number can be found in the new
        // source.
        ReturnVideoDetail.Sites oldS = mReturnVideoDetail.sites[mSelectSourceIndex];
        ReturnVideoDetail.SitesList oldSi = oldS.list[mSeriesIndex];
        Log.d(TAG, "换源前 Source : " + oldS.site + "  SeriesName : " + oldSi.name);
        
        mSelectSourceIndex = selectSourceIndex;
        // Recomputes the bound for the new source; an empty list gives -1.
        mSelectIndexLen = (mReturnVideoDetail.sites[mSelectSourceIndex].list.length - 1); 
        Log.d(TAG, "换源后 Source : " + mReturnVideoDetail.sites[mSelectSourceIndex].site + "  mSelectIndexLen:" + mSelectIndexLen);
        //在新源中按集数数字匹配当前集的下标
        Pattern p= Pattern.compile("[^0-9]");
        // Without a match the old index is kept, then clamped below.
        int newSeriesIndex = mSeriesIndex;
        if(mReturnVideoDetail.cat == 3 || mReturnVideoDetail.cat == 2) {
            Matcher oldS_m  =  p.matcher(oldSi.name);
            String oldS_str = oldS_m.replaceAll("");
            int i = 0;
            for(ReturnVideoDetail.SitesList sl : mReturnVideoDetail.sites[mSelectSourceIndex].list) {
                Matcher m  =  p.matcher(sl.name); 
                String s = m.replaceAll("");
                if( s.equals(oldS_str)) {
                    Log.d(TAG, "1换源前集数 : " + oldS_str + "  换集后匹配下标: " + newSeriesIndex + " 换集后匹配集数名 ：" + sl.name);
                    newSeriesIndex = i;
                    break;
                }
                
                i ++;
            }
        }else if(mReturnVideoDetail.cat == 4 || mReturnVideoDetail.cat == 5) {
            
            Matcher oldS_m  =  p.matcher(oldSi.name);
            String oldS_str = oldS_m.replaceAll("");
            if(oldS_str.length() >= 8) {
                oldS_str = oldS_str.substring(0, 8);
            }
            int i = 0;
            for(ReturnVideoDetail.SitesList sl : mReturnVideoDetail.sites[mSelectSourceIndex].list) {
                Matcher m  =  p.matcher(sl.name); 
                String res = m.replaceAll("");
                if(res.length() >= 8) {
                    res = res.substring(0, 8);
                }
                
                // As in matchSeriesIndex, the first 8 digits of both names must be equal.
                if(res.equals(oldS_str)) {
                    newSeriesIndex = i;
                    Log.d(TAG, "2换源前集数 : " + oldS_str + "  换集后匹配下标: " + newSeriesIndex + " 换集后匹配集数名 ：" + sl.name);
                    break;
                }
                i ++;
            }
        }
        // Example: old index 20 and a new source of 15 episodes give mSelectIndexLen 14, so the
        // index becomes 14 and a toast says the new source is behind.
        if(newSeriesIndex > mSelectIndexLen) {
            Toast.makeText(this.mContext, "新源剧集更新较慢", Toast.LENGTH_LONG).show();
            newSeriesIndex = mSelectIndexLen;
        }
        mSeriesIndex = newSeriesIndex;
        return true;
    }
    
    /** return false if index is already the current series **/
    public boolean setSeriesIndex(int index) {
        // Returns false when the index is already current.
        if(index == mSeriesIndex) {
            return false;
        }
        // With mSelectIndexLen 9 and mUpToDateSiteLen 14: index 7 only moves the episode; index 12
        // also asks the listener to switch to the longest site; index 20 leaves mSeriesIndex as it
        // is, though the method still returns true.
        if(index <= mSelectIndexLen) {
            //do change local series on selected category 
            mSeriesIndex = index;
        }else if(index <= mUpToDateSiteLen) {
            //do change local source to up-to-date site
            mPlaylistControlEvent.toChangeSourceIndex(mUpToDateSiteIndex);
            mSeriesIndex = index;
        }
        return true;
    }
    
    public ReturnVideoDetail.Sites[] getSourceSites() {
        return mSites;
    }
    
    /**
     * Returns null when the source, its list or the episode at mSeriesIndex is missing.
     */
    public String getPlayUrl() {
        String url = null;
        if(mReturnVideoDetail.sites != null && mReturnVideoDetail.sites.length > mSelectSourceIndex 
                && mReturnVideoDetail.sites[mSelectSourceIndex] != null
                && mReturnVideoDetail.sites[mSelectSourceIndex].list != null
                && mReturnVideoDetail.sites[mSelectSourceIndex].list.length > mSeriesIndex
                && mReturnVideoDetail.sites[mSelectSourceIndex].list[mSeriesIndex] != null) {
            url = mReturnVideoDetail.sites[mSelectSourceIndex].list[mSeriesIndex].url;
        }else{
            Log.d(TAG, "@@@@@@@@@@@@@@@@@@@播放没有地址");
        }
        return url;
    }
    
    public int getSelectIndexLen() {
        return this.mSelectIndexLen;
    }
    
    public int getSeriesIndex() {
        return mSeriesIndex;
    }
    
    public int getSelectSourceIndex() {
        return mSelectSourceIndex;
    }
    
    /**
     * Returns a count, one more than mSelectIndexLen, or 0 without a list.
     */
    public int getSelectSeriesLength() {
        if(mReturnVideoDetail.sites != null && mReturnVideoDetail.sites.length > mSelectSourceIndex 
                && mReturnVideoDetail.sites[mSelectSourceIndex] != null
                && mReturnVideoDetail.sites[mSelectSourceIndex].list != null) {
            return mReturnVideoDetail.sites[mSelectSourceIndex].list.length;
        }
        return 0;
    }
    
    public int getUpToDateSiteLength() {
        // Adds back the 1 removed in calUpToDate, giving 0 when no site had episodes.
        return (mUpToDateSiteLen +1);
    }
    
    public int getSourceSitesLength() {
        if(mReturnVideoDetail.sites != null) {
            return mReturnVideoDetail.sites.length;
        }else {
            return 0;
        }
    }
    
    /**
     * Both end checks compare against a last index, not a length.
     */
    public boolean isUpToDateSiteIndexEnd() {
        return mSeriesIndex == mUpToDateSiteLen;
    }
    
    public boolean isSelectSourceIndexEnd() {
        return mSeriesIndex == mSelectIndexLen;
    }
    
    public ReturnVideoDetail.Sites getSelectSourceSite() {
        if(mReturnVideoDetail.sites == null || !(mReturnVideoDetail.sites.length > mSelectSourceIndex))
            return null;
        return mReturnVideoDetail.sites[mSelectSourceIndex];
    }
    
    public int getVideoType() {
        return mReturnVideoDetail.cat;
    }
    
    public String getVideoName() {
        int type = getVideoType();
        // Category 1 uses the detail's own name; other categories use the current episode's name,
        // or "" when it is out of range.
        if( type == 1) {
            return mReturnVideoDetail.name;
        }else {
            if(mReturnVideoDetail.sites != null && mReturnVideoDetail.sites.length > mSelectSourceIndex 
                    && mReturnVideoDetail.sites[mSelectSourceIndex].list != null
                    && mReturnVideoDetail.sites[mSelectSourceIndex].list.length > mSeriesIndex) {
                return mReturnVideoDetail.sites[mSelectSourceIndex].list[mSeriesIndex].name;
            }else {
                return "";
            }    
        }
        
        
    }
    
    public String getSeriesName() {
        return mReturnVideoDetail.name;
    }
    
    /**
     * The same list object is cleared and refilled on each call, so a list returned earlier
     * changes too.
     */
    public ArrayList<String> getSelectSourceVideoNameList() {
        if(mSeriesNameList == null) {
            mSeriesNameList = new ArrayList<String>();
        }else {
            mSeriesNameList.clear();
        }
        // A site without a list gives an empty list.
        if(mReturnVideoDetail.sites[mSelectSourceIndex].list == null) {
            return mSeriesNameList;
        }
        
        // Categories 2 and 3 show only the digits of each name; other categories keep full names.
        if(mReturnVideoDetail.cat == 3 || mReturnVideoDetail.cat == 2) {
            Pattern p= Pattern.compile("[^0-9]"); 
            for(ReturnVideoDetail.SitesList sl : mReturnVideoDetail.sites[mSelectSourceIndex].list) {
                Matcher m  =  p.matcher(sl.name);
                mSeriesNameList.add(m.replaceAll(""));
            }
        }else {
            for(ReturnVideoDetail.SitesList sl : mReturnVideoDetail.sites[mSelectSourceIndex].list) {
                mSeriesNameList.add(sl.name);
            }
        }
        return mSeriesNameList;
    }
    
    public ReturnVideoDetail.RelativeVideo[] getRelativeVideo() {
        return mReturnVideoDetail.relat;
    }
    
    public static String getLineInfo(){  
        // Frame 0 is this method, so frame 1 is its caller, giving that caller's method name and
        // the line of the call.
        StackTraceElement ste = new Throwable().getStackTrace()[1];  
        return ste.getMethodName() + ": Line " + ste.getLineNumber();  
     } 
    
    /**
     * Returns the first source index not yet ruled out, or -1 once every source is used. With 3
     * sites and source 0 selected it returns 1. After the caller switches to 1, the next call
     * returns 2, then -1. Without a switch it returns the same index again.
     */
    public int autoChangeSource() {
       if(mRemaindSource == null) {
           mRemaindSource = new ArrayList<Integer>();
           int len = mReturnVideoDetail.sites.length;
           for(int i = 0; i < len; i++) {
               mRemaindSource.add(i);
           }
       }
       if(mRemaindSource.size()> 0) {
           // The index is boxed so that remove drops the matching value rather than the element at
           // that position.
           Integer index = mSelectSourceIndex;
           if(mRemaindSource.contains(index)) {
               mRemaindSource.remove(index);
           }
           if(mRemaindSource.size() > 0) {
               Integer nextIndex = mRemaindSource.get(0);
               if(nextIndex != null) return nextIndex;
           }
       }
       return -1;
    }
    
    /**
     * Callbacks to the player: onCompletion requests episode changes, and setSeriesIndex requests
     * a move to the longest site.
     */
    public interface onPlaylistControllerEvent {
        public void toChangeSeriesIndex(int toSeriesIndex);
        public void toChangeSourceIndex(int toSourceIndex);
    }
}
