package com.meltelin.fireplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.meltelin.fireplayer.provider.LocalMediaInfo;

@Deprecated
public class ImageFetcher extends ThumbsWorker {

    private static final int DEFAULT_MICRO_WIDTH = 256;
    private static final int DEFAULT_MICRO_HEIGHT = 144;
    private static final String TAG = "ThumbsFetcher";
    
	/**
	 * imageWidth and imageHeight are ignored.
	 */
	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		super(context);
	}

    public ImageFetcher(Context context){
        super(context);
    }

    /**
     * Video thumbnails are not produced by this fetcher.
     */
    @Override
    public Bitmap processThumbVideo(Object data){
        return null;
    }

    /**
     * Decodes the picture at the media path, scaled to the micro thumbnail size.
     *
     * @param mediaInfo The media whose path is decoded
     */
    private Bitmap processThumbPicImp(LocalMediaInfo mediaInfo){
    	Bitmap bmp = null;
        String path = mediaInfo.mPath;
        bmp = Utils.decodeAndScaleImage(path,DEFAULT_MICRO_WIDTH, DEFAULT_MICRO_HEIGHT);
        // A failed decode is only logged and yields null.
        if(bmp == null){
            Log.e(TAG, "get thumb pic error! path=" + path);
        }
        return bmp;
    }

	@Override
	protected Bitmap processThumbPic(Object data) {
		// data must be a LocalMediaInfo or the cast throws.
		return processThumbPicImp((LocalMediaInfo)data);
	}
}
