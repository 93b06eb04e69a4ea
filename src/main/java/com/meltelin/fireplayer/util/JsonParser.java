/*
 * Wraps one ObjectMapper that ignores unknown properties; each parser method is a single readValue
 * into a returnitem class. parserVideoListJsonString is the only stateful method. It stores the
 * page's items and total in fields that the two getters read, so a caller parses first and reads
 * afterwards, and each new parse overwrites the last.
 */
package com.meltelin.fireplayer.util;

import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltelin.fireplayer.remotemedia.returnitem.ChannelItem;
import com.meltelin.fireplayer.remotemedia.returnitem.PushContent;
import com.meltelin.fireplayer.remotemedia.returnitem.ReturnCategory;
import com.meltelin.fireplayer.remotemedia.returnitem.ReturnOnlineConfig;
import com.meltelin.fireplayer.remotemedia.returnitem.ReturnRecommandVideoItem;
import com.meltelin.fireplayer.remotemedia.returnitem.ReturnVideoDetail;
import com.meltelin.fireplayer.remotemedia.returnitem.SeriesUpdateItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Maps the server's JSON replies onto the returnitem classes with Jackson. Unknown keys are
 * skipped, so a reply may carry more than a class holds. Bad JSON throws IOException (Jackson's
 * JsonParseException / JsonMappingException), except in parserUpdateSeries, which returns null.
 */
public class JsonParser {
    private static final String TAG = "JsonParser";

    /**
     * Built once per JsonParser and reused for every reply.
     */
    private final ObjectMapper mMapper;

    /* the last page read by parserVideoListJsonString */
    private List<ReturnRecommandVideoItem.RecommamdVideoItem> mRecommamdVideoItemList;
    private int mTotalCount;

    public JsonParser() {
        mMapper = new ObjectMapper();
        // Without this, a reply key missing from the target class would throw
        // JsonMappingException.
        mMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Reads one page of a video list (/query, /search). Its items and the server's total count are
     * then given by getRecommamdVideoItemList() and getTotalCount(); a page without "shows" gives
     * a null list. A parse failure leaves no page behind.
     */
    public void parserVideoListJsonString(String json) throws IOException {
        // Cleared first, so after a readValue exception the getters give null and 0, not the
        // previous page.
        mRecommamdVideoItemList = null;
        mTotalCount = 0;
        ReturnRecommandVideoItem page = mMapper.readValue(json, ReturnRecommandVideoItem.class);
        if (page.shows != null) {
            // Copied into an ArrayList because Arrays.asList alone is fixed-size. For example, 20
            // shows with totalCount 135 give a 20-element list and a total of 135.
            mRecommamdVideoItemList = new ArrayList<ReturnRecommandVideoItem.RecommamdVideoItem>(Arrays.asList(page.shows));
        }
        // The server's count over all pages, which is not the same as this page's shows length.
        mTotalCount = page.totalCount;
    }

    public List<ReturnRecommandVideoItem.RecommamdVideoItem> getRecommamdVideoItemList() {
        return mRecommamdVideoItemList;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public ReturnCategory parserCategoryInfo(String json) throws IOException {
        return mMapper.readValue(json, ReturnCategory.class);
    }

    public ChannelItem parserLiveItem(String json) throws IOException {
        return mMapper.readValue(json, ChannelItem.class);
    }

    public ReturnOnlineConfig parserOnlineConfig(String json) throws IOException {
        return mMapper.readValue(json, ReturnOnlineConfig.class);
    }

    /** The /seriesupdate reply, or null when it is not valid JSON of that shape. */
    public SeriesUpdateItem parserUpdateSeries(String json) {
        try {
            return mMapper.readValue(json, SeriesUpdateItem.class);
        } catch (IOException e) {
            Log.w(TAG, "bad series update reply: " + e);
            return null;
        }
    }

    public ReturnVideoDetail parserReturnVideoDetail(String json) throws IOException {
        return mMapper.readValue(json, ReturnVideoDetail.class);
    }

    public PushContent parserPushContent(String json) throws IOException {
        return mMapper.readValue(json, PushContent.class);
    }
}
