/*
 * Picks the startup path from the device locale's country code. For "CN" it sets application mode
 * 1 and shows a splash layout; any other country sets mode 0 and forwards straight to
 * LocalVideoListActivity. On the first CN launch, a three-page guide ViewPager is shown. Later
 * launches show a welcome image with a seconds countdown instead. In both CN branches, a
 * background thread first runs the home page preload, then counts mCountdown down once per second,
 * posting each value to the UI thread through mHandler. When the countdown reaches zero and the
 * countdown view exists (welcome branch only), NetworkVideoMainActivity is opened; on the guide
 * branch, scrolling on the last page opens it instead.
 */
package com.meltelin.fireplayer.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.remotemedia.NetworkVideoMainActivity;
import com.meltelin.fireplayer.remotemedia.data.HomePageDataLoader;

import java.util.ArrayList;
import java.util.List;

public class FourkMainActivity extends Activity implements HomePageDataLoader.onHomepageDataLoadFinishListener{

    private static final String TAG = "FourkMainActivity";

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * where views may be touched.
     */
    private Handler mHandler = new Handler();
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private DisplayImageOptions mOptions; 
    private HomePageDataLoader mHomepageDataLoader;
    private ImageView mCurrentIndicator;
    private ImageView[] mPageIndicator;
    /**
     * Seconds left on the welcome screen, taken from the configured home picture duration and
     * decremented by the splash thread.
     */
    private int mCountdown;
    /**
     * Set only on the welcome branch. On the guide path it stays null, which both skips countdown
     * text updates and stops the splash thread from opening the next screen.
     */
    private TextView mCountdownView;
    public Bundle mListViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String country = getResources().getConfiguration().locale.getCountry();
        mCountdown = AppConfig.getInstance(this).getHomePicDur();
        PushManager.getInstance().initialize(this.getApplicationContext()); 
        if(country.equals("CN")){
            FourKApplication.setApplicationMode(1);
            setContentView(R.layout.activity_splash);
            // Defaults to true, so a fresh install sees the guide first.
            boolean showGuide = AppConfig.getInstance(this).getBoolean("user_guide",true);
            if(showGuide){
                findViewById(R.id.guide_pages).setVisibility(View.VISIBLE);
                findViewById(R.id.welcome_pages).setVisibility(View.GONE);

                mPageIndicator = new ImageView[3]; 
                mPageIndicator[0] = (ImageView)findViewById(R.id.indicator1);
                mPageIndicator[1] = (ImageView)findViewById(R.id.indicator2);
                mPageIndicator[2] = (ImageView)findViewById(R.id.indicator3);
                // The first indicator starts as current, so onPageSelected can reset it before
                // highlighting the newly selected page.
                mCurrentIndicator = mPageIndicator[0];

                ViewPager pager = (ViewPager)findViewById(R.id.view_pager);
                pager.setAdapter(new GuidePagerAdapter());
                pager.setCurrentItem(0);
                pager.setOnPageChangeListener(new PageChangeListener());

                // Cleared at once, so the guide is shown a single time even if the user leaves
                // before finishing it.
                AppConfig.getInstance(this).setBoolean("user_guide",false);
            }else{
                mCountdownView = (TextView)findViewById(R.id.countdown);
                mCountdownView.setText(""+mCountdown);
                ImageView iv = (ImageView)findViewById(R.id.welcome);
                String imageUrl = AppConfig.getInstance(this).getHomePicUrl();
                mOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                // If a URL is configured but not yet in the disk cache, the bundled splash is
                // shown and the image is fetched at screen size with no target view, which only
                // fills the cache for a later launch. A cached URL is displayed directly.
                if(imageUrl != null && !"".equals(imageUrl)){  
                    if(mImageLoader.getDiskCache().get(imageUrl) == null){
                        iv.setBackgroundResource(R.drawable.splash_screen);
                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        ImageSize targetSize = new ImageSize(dm.widthPixels,dm.heightPixels);
                        mImageLoader.loadImage(imageUrl, targetSize, mOptions, null);
                    }else{
                        mImageLoader.displayImage(imageUrl, iv, mOptions);
                    }
                }else{
                    iv.setBackgroundResource(R.drawable.splash_screen);
                }
                mOptions=null;
            }
            // This activity registers itself as the load listener, but both of its callbacks are
            // empty, so results do not change the countdown.
            mHomepageDataLoader = HomePageDataLoader.getHomepageDataInstance(getApplicationContext());
            mHomepageDataLoader.setHomepageDataLoadFinishListener(this);
            new Thread(Splash_Runnable).start();
        }else{  
            FourKApplication.setApplicationMode(0);
            Intent intent = new Intent(FourkMainActivity.this, LocalVideoListActivity.class);
            intent.putExtra("statfrom", 2);
            startActivity(intent);
            // Finishing keeps this splash out of the back stack.
            finish();
        }
    }

    /**
     * Back presses are ignored, so the splash and guide cannot be dismissed that way.
     */
    @Override
    public void onBackPressed(){

    }

    Runnable Splash_Runnable = new Runnable() {
        public void run() {
            try {  
                mHomepageDataLoader.preLoadData();
                // Example: a duration of 3 sleeps three times and posts 2, 1, 0, opening the next
                // screen about 3 s after the preload returns. A duration of 0 or less skips the
                // loop and opens it right after the preload.
                while (mCountdown > 0) {  
                    Thread.sleep(1000);  
                    mCountdown--;  
                    Runnable changeUI = new Runnable() {
                        public void run() {
                            if(mCountdownView!=null){  
                                mCountdownView.setText(""+mCountdown);
                            }  
                        }  
                    };
                    // Text changes must run on the UI thread, so each value is posted rather than
                    // set here.
                    mHandler.post(changeUI);  
                } 
                if(mCountdownView != null){
                    startRemoteMediaActivity();
                }
            } catch (InterruptedException e) {  
                e.printStackTrace();  
            }   
        }  
    };

    private void startRemoteMediaActivity(){
        Intent  networkVideo = new Intent(FourkMainActivity.this, NetworkVideoMainActivity.class);
        startActivity(networkVideo);
        finish();
        // Called after finish() so the fade replaces the default transition for this switch.
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    private class GuidePagerAdapter extends PagerAdapter{


        /**
         * Background drawables indexed by page position and applied in instantiateItem.
         */
        private int[] mResource = {R.drawable.guide_page1,R.drawable.guide_page2,R.drawable.guide_page3};
        private List<View> mListViews = new ArrayList<View>();

        public GuidePagerAdapter(){
            mListViews.add(getLayoutInflater().inflate(R.layout.guide_page1, null));
            mListViews.add(getLayoutInflater().inflate(R.layout.guide_page1, null));
            mListViews.add(getLayoutInflater().inflate(R.layout.guide_page1, null));
        }

        @Override
        public int getCount(){
            return mListViews.size();
        }

        @Override
        public Object instantiateItem(View container, int position){	 
            mListViews.get(position).findViewById(R.id.page).setBackgroundResource(mResource[position]);
            ((ViewPager) container).addView(mListViews.get(position), 0);   
            return mListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return (v == obj);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));
        }

    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener{

        /**
         * Lets the first scroll event on the last page pass without navigating.
         */
        private boolean mStartActivity = false;

        public PageChangeListener(){

        }

        @Override
        public void onPageSelected (int position){

            // Resets the previous indicator before highlighting the selected one; position is 0–2,
            // matching the three indicators.
            mCurrentIndicator.setBackgroundResource(R.drawable.ic_marquee);

            mPageIndicator[position].setBackgroundResource(R.drawable.ic_marquee_pressed);

            mCurrentIndicator = mPageIndicator[position];

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){

            // Page 2 is the last guide page. The first scroll event there only arms the flag; a
            // later one opens the next screen once.
            if(position == 2){
                if(!mStartActivity){
                    mStartActivity = true;

                }else if(!isFinishing()){
                    startRemoteMediaActivity();
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0){

        }
    }

    @Override
    public void onHomepageDataLoadFinish(boolean success, String data) {

    }

    @Override
    public void onPrepareNetworkError(String str) {

    }
}
