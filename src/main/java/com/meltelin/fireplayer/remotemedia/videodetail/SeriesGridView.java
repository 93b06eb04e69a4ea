/*
 * GridView that always measures its height to fit every row.
 */
package com.meltelin.fireplayer.remotemedia.videodetail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 剧集网格：按全部内容的高度测量，放在可滚动的容器中时显示所有剧集而不自己滚动。
 */
public class SeriesGridView extends GridView {

    public SeriesGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold next to its two mode
        // bits; with AT_MOST, GridView measures all its rows instead of stopping at the parent's
        // height.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
