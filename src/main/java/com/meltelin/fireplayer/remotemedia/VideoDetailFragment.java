/*
 * Shows a network video's details and starts playback. The owner passes the detail address with
 * setUrl before the view is created, or it comes back from saved state; onCreateView then builds a
 * VideoDetailLoader and starts the load. onLoadFinish fills title, info text, image and
 * description from mVideoDetailInfo. The play button sends the first play_url entry to
 * playNetworkStream, and onParseEnd opens VideoPlayerActivity with the resolved address.
 */
package com.meltelin.fireplayer.remotemedia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.returnitem.NetworkVideoDetailInfo;
import com.meltelin.fireplayer.ui.LocalVideoListActivityBase;
import com.meltelin.fireplayer.ui.VideoPlayerActivity;
import com.meltelin.fireplayer.util.UnusedScalableHttpXMLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoDetailFragment extends Fragment implements
        android.view.View.OnClickListener, VideoDetailLoader.onLoadFinishListener,
        UnusedScalableHttpXMLParser.onParseEndListener{

    private static final String TAG = "VideoDetailFragment";
    /**
     * Bundle key under which onSaveInstanceState keeps mURLString across recreation.
     */
    private static final String PHOTO_URL_KEY = "com.example.android.threadsample.PHOTO_URL_KEY";
    private View mRootView;
    private String mURLString;
    private VideoDetailLoader mVideoDetailLoader;
    private NetworkVideoDetailInfo mVideoDetailInfo;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageView mPhotoView;
    
    /**
     * Set when playback is requested and cleared by onParseEnd on both paths, so taps in between
     * start nothing.
     */
    private boolean mInPlaying;
    /**
     * Must not run before onCreateView has created mVideoDetailLoader; with no address it does
     * nothing.
     */
    public void loadDetail() {
        Log.v(TAG, "loadDetail " + mURLString);
        if (mURLString != null) {
            mVideoDetailLoader.load(mURLString);
        }
    }


    public String getURLString() {
        return mURLString;
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
        case R.id.button_play:
            // Only the first play_url entry is ever played.
            Log.v(TAG, "play:" + mVideoDetailInfo.play_url[0]);
            playNetworkStream(mVideoDetailInfo.play_url[0]);

            break;

        
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.videodetail_fragment,
                container, false);
        ImageButton buttonPlay = (ImageButton) view
                .findViewById(R.id.button_play);
        buttonPlay.setOnClickListener(this);


        // A restored state replaces any address passed to setUrl, even with null if none was
        // saved.
        if (savedInstanceState != null) {
            mURLString = savedInstanceState.getString(PHOTO_URL_KEY);
        }
        Log.v(TAG, String.valueOf(mURLString));

        // Recreated with each view so its listener is bound to the current fragment.
        mVideoDetailLoader = new VideoDetailLoader(this.getActivity());
        mVideoDetailLoader.setLoadFinishListener(this);

        if (mURLString != null) {
            loadDetail();
        }
        
        mRootView = view;

        return view;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // Unbinding stops a load that ends after the view is gone from reaching onLoadFinish,
        // which reads mRootView.
        mVideoDetailLoader.setLoadFinishListener(null);

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        // After detaching, the fragment needs setUrl again before another load.
        mURLString = null;

        super.onDetach();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PHOTO_URL_KEY, mURLString);
    }


    public void setUrl(String urlString) {
        mURLString = urlString;
    }


    @Override
    public void onLoadFinish(int result) {
        // Text views are looked up in mRootView, so this needs the view built by onCreateView.
        TextView tvTitle = (TextView) mRootView.findViewById(R.id.video_title);
        tvTitle.setText(mVideoDetailInfo.title);
        
        TextView tvDetailInfo = (TextView) mRootView.findViewById(R.id.videodetail_info);
        // One block, one "label value" line each, in the order source, duration, release time,
        // director, actors.
        String videoDetailText = getResources().getString(R.string.source)+ mVideoDetailInfo.vendor+"\n"
                        + getResources().getString(R.string.duration)+mVideoDetailInfo.duration+"\n"
                        + getResources().getString(R.string.releasetime)+mVideoDetailInfo.release_date+"\n"
                        + getResources().getString(R.string.director)+ mVideoDetailInfo.directors+"\n"
                        + getResources().getString(R.string.actors)+ mVideoDetailInfo.actors+"\n";
        Log.v(TAG, "videoDetailText:"+videoDetailText);
        tvDetailInfo.setText(videoDetailText);
        
        
        
        Log.v(TAG, "img_url:" + mVideoDetailInfo.img_url);
        mPhotoView = (ImageView) mRootView.findViewById(R.id.videodetailimage);
       
        // ImageLoader fills the view asynchronously from the image address.
        imageLoader.displayImage(mVideoDetailInfo.img_url, mPhotoView);
        
        
  
        TextView describtion = (TextView) mRootView.findViewById(R.id.videodetail_bottom_textview);
        // The two leading spaces indent the first line of the description.
        describtion.setText("  "+mVideoDetailInfo.description);
    }


   
     private void playNetworkStream(String url) {
         // The flag makes repeated requests do nothing until onParseEnd clears it.
         if (!mInPlaying) {
             mInPlaying = true;
             List<String> l = new ArrayList<String>();
             l.add("url");
         }
     }


    @Override
    public void onParseEnd(boolean sucess, HashMap<String, String> map) {
        Log.v(TAG, "onParserEnd:"+map.get("url"));
        String path = map.get("url");
        if(path == null) {
            Log.v(TAG, "URL is null !");
            mInPlaying = false;
        }else{
            // Extras "path", "title" and "boot-mode" go to the player, started for a result under
            // REQUEST_CODE_VPLAYER.
            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
            intent.putExtra("path", path);
            intent.putExtra("title", mVideoDetailInfo.title);
            intent.putExtra("boot-mode", "internal");
            startActivityForResult(intent, LocalVideoListActivityBase.REQUEST_CODE_VPLAYER);
            // Called right after starting the activity so the fade replaces the default
            // transition.
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            mInPlaying = false;
        }
      
    }



}
