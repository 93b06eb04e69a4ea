/*
 * Builds a list of LocalMediaInfo entries from the files in the app's external files directory,
 * ordered oldest-modified first, and serves them by index through the ThumbsWorkAdapter methods
 * getItem and getSize. One shared instance comes from getInstance. loadPlayListMediaInfo must run
 * to fill the list, and clearPlayList empties it.
 */
package com.meltelin.fireplayer.videoplayerui;

import android.content.Context;

import com.meltelin.fireplayer.provider.LocalMediaInfo;
import com.meltelin.fireplayer.util.ThumbsWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ScreenshotListMediaInfoAdapter extends ThumbsWorker.ThumbsWorkAdapter
{
    @SuppressWarnings("unused")
    private static final String TAG = "ScreenshotListMediaInfoAdapter";
    private Context mContext;

    private ArrayList<LocalMediaInfo> mMeidaInfoArray = new ArrayList<LocalMediaInfo>();
    private static ScreenshotListMediaInfoAdapter mInstance = null;

    public ScreenshotListMediaInfoAdapter(Context context)
    {
        mContext = context;
    }

    /**
     * 获取实例
     */
    public static ScreenshotListMediaInfoAdapter getInstance(Context context)
    {
        // Only the first caller's context is stored; contexts passed on later calls are ignored.
        if (mInstance == null) {
            mInstance = new ScreenshotListMediaInfoAdapter(context);
        }
        return mInstance;
    }

    /** 加载列表的数据 */
    public int loadPlayListMediaInfo()
    {
        int itemCount = 0;
        // The list is cleared before the directory is read, so when no directory is returned the
        // list stays empty and 0 is returned.
        mMeidaInfoArray.clear();
        File file = mContext.getExternalFilesDir(null);
        if (file != null) {
            File[] files = file.listFiles();
            ArrayList<File> fileList = new ArrayList<File>();
            for (File f : files) {
                fileList.add(f);
            }
            Collections.sort(fileList, new Comparator<File>() {

                @Override
                public int compare(File file1, File file2)
                {
                    // Sorts ascending by modification time, so files modified at 100 and 50 end up
                    // with the one at 50 first.
                    return Long.compare(file1.lastModified(), file2.lastModified());
                }

            });

            itemCount = fileList.size();
            for (int i = 0; i < itemCount; i++) {
                LocalMediaInfo localMediaInfo = new LocalMediaInfo();
                // The position after sorting becomes mNum, so mNum matches the index getItem uses.
                localMediaInfo.mNum = i;
                localMediaInfo.mKey = fileList.get(i).getAbsolutePath().hashCode();
                localMediaInfo.mPath = fileList.get(i).getAbsolutePath();
                localMediaInfo.mMediaInfoGetted = 1;
                mMeidaInfoArray.add(localMediaInfo);
            }
        }
        return itemCount;
    }

    /** 清除列表 */
    public void clearPlayList()
    {
        mMeidaInfoArray.clear();
    }

    @Override
    public Object getItem(int num)
    {
        // A num outside 0 to getSize() minus 1 throws IndexOutOfBoundsException.
        return mMeidaInfoArray.get(num);
    }

    @Override
    public int getSize()
    {
        return mMeidaInfoArray.size();
    }
}
