/*
 * Plays a video on a secondary display through a presentation dialog while a remote control panel
 * sits in the activity's root view on the primary display. The constructor registers this object
 * with a shared screen monitor, whose display changes are passed on to the PresentationCallback.
 * updatePresentation tears down any presentation it finds, builds a new one, sets its window up,
 * takes audio focus, shows it and then shows the panel. dismissPresentation undoes these steps and
 * gives up audio focus. A permanent audio focus loss also dismisses the presentation.
 */
package com.meltelin.fireplayer.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.meltelin.fireplayer.util.Utils;
import com.meltelin.fireplayer.videoplayerui.AbstractVideoView;
import com.meltelin.fireplayer.videoplayerui.FloatVideoManager;

/**
 * Plays a video on a secondary (presentation) display while showing a remote
 * control panel on the primary display.
 */
public  class PresentationProcess implements
        PresentationScreenMonitor.PresentationScreenMonitorListener,
        MediaPlayerEventInterface.MeidaPlayerEventListener,
        RemoteControlPanel.RemoteControlPanelCallback,
        AudioManager.OnAudioFocusChangeListener{
    private static final String TAG = "PresentationProcess";

    private Context mContext;

    /**
     * Non-null only while a presentation is showing; it is cleared on dismissal and when show()
     * fails.
     */
    private RemotePresentation mPresentation;
    private FloatVideoManager mFloatVideoManager;
    private ViewGroup mRootView;
    private RemoteControlPanel mRemoteControlPanel;
    private PresentationScreenMonitor mPresentationScreenMonitor;
    private AudioManager mAudioManager;
    /**
     * Codes passed to onPresentationStateChage: CREATE is sent before the presentation is built,
     * DESTROY after it has been dismissed.
     */
    public static final int PRESENTATION_EVENT_CREATE = 1;
    public static final int PRESENTATION_EVENT_DESTROY = 3;


    public interface PresentationCallback{
        public void onPresentationStateChage(int state);
        public boolean onPresentationDisplayChanged(Display display);
    }
    private PresentationCallback mPresentationCallback;
    /**
     * The context is expected to be an Activity, but a non-Activity is only logged; the monitor
     * instance is obtained with the application context and this object registers under key 1.
     */
    public PresentationProcess(Context context) {
        this.mContext  = context;
        if (!(this.mContext instanceof Activity)) {
            Log.e(TAG,"context must activity");
        }

        mFloatVideoManager = FloatVideoManager.getInstance(context);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        mPresentationScreenMonitor = PresentationScreenMonitor.getInstance(mContext.getApplicationContext());
        mPresentationScreenMonitor.setListener(1,this);
    }
    /**
     * Must be set before the first successful updatePresentation, because the remote control panel
     * view is added to this group.
     */
    public void setRootView(ViewGroup rootView){
        mRootView = rootView;
    }

    public void setPresentationEventListener(PresentationCallback presentationCallback){
        mPresentationCallback = presentationCallback;
    }

    private void notifyStateChange(int state){
        if (mPresentationCallback != null){
            mPresentationCallback.onPresentationStateChage(state);
        }
    }

    @Override
    public void onPresentationDisplayChanged(Display display) {
        if (mPresentationCallback == null){
            Log.w(TAG,"mPresentationCallback is null");
        }else{
            mPresentationCallback.onPresentationDisplayChanged(display);
        }
    }

    /**
     * Shows a presentation playing the given file on the current presentation display.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public synchronized boolean updatePresentation(String filePath,boolean reload) {
        // Presentations need API 17, so on older systems this returns false and changes nothing.
        if (!Utils.isSdkJB42OrAbove()){
            return false;
        }
         Display   display = mPresentationScreenMonitor.getPresentationDisplay();



        // Dismissing first leaves mPresentation null, so the creation branch below runs whenever a
        // display and a file path are present.
        if (mPresentation != null){
            dismissPresentation();
        }


        Log.v(TAG,">>>>updatePresentation mPresentation="+mPresentation+" presentationDisplay="+display+" getPresentation="+ mPresentationScreenMonitor.getPresentation());

        // Dismiss any presentation still held by the monitor.
        if (mPresentationScreenMonitor.getPresentation() != null) {
            mPresentationScreenMonitor.getPresentation().dismiss();
            mPresentationScreenMonitor.setPresentation(null);
        }


        // With no secondary display or a null path, nothing is created and the method returns
        // false.
        if (mPresentation == null && display != null && filePath != null) {
            Log.i(TAG, "Showing presentation on display: " + display);

            mFloatVideoManager.closeAllWindows();

            notifyStateChange(PRESENTATION_EVENT_CREATE);

            mPresentation = new RemotePresentation(mContext.getApplicationContext(), display,filePath);
            mPresentation.setMeidaPlayerEventListener(this);

            // Registering it with the monitor lets the block above dismiss it on a later call.
            mPresentationScreenMonitor.setPresentation(mPresentation);

            final Window w = mPresentation.getWindow();
            // From Android 11 a presentation has its own window context, which refuses any other type.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                w.setType(WindowManager.LayoutParams.TYPE_TOAST);
            // Opaque pixel format, zero button brightness, fullscreen flag, full alpha and no
            // background drawable.
            w.setFormat(PixelFormat.RGBX_8888);
            final WindowManager.LayoutParams lp = w.getAttributes();
            lp.buttonBrightness = 0;
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            lp.alpha = 1;
            w.setAttributes(lp);
            w.setBackgroundDrawable(null);

            // Not cancelable, so the back key on the dialog does not close the presentation.
            mPresentation.setCancelable(false);

            // Focus is taken before show(); if show() throws, focus is given back and
            // mPresentation is cleared, so the method returns false.
            requestAudioFocus();

            try {
                mPresentation.show();
            } catch (WindowManager.InvalidDisplayException ex) {

                // Couldn't show presentation for some reason.  Maybe the display was removed
                // while we were trying to show the presentation.
                Log.w(TAG, "Couldn't show presentation!  Display was removed in the meantime.", ex);
                mPresentation = null;
                mAudioManager.abandonAudioFocus(this);
            }
            // After a failed show() this call does nothing, since the panel is only shown while
            // mPresentation is set.
            RemoteControlPanelShow(true,false);

        }
        // True only when a presentation was created and shown successfully.
        if (mPresentation != null){
            return true;
        }else{
            return false;
        }

    }

    private void requestAudioFocus() {
        // Asks for lasting focus on the music stream; changes arrive in onAudioFocusChange.
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }


    /**
     * The panel is created once, added to the root view and tagged; later shows rebind it to the
     * new presentation's video view. Hiding only sets it GONE so it can be reused, and showing
     * does nothing when no presentation exists.
     */
    private void RemoteControlPanelShow(boolean show,boolean autoHide) {
        if (show){
            if (mPresentation != null){
                if (mRemoteControlPanel == null){
                    mRemoteControlPanel = new RemoteControlPanel(mContext,mPresentation.getVideoSurfaceTextureView()) {
                        @Override
                        public void onSettingButtonClick(View v) {
                        }
                    };
                    mRemoteControlPanel.setListener(this);
                    final View controlPanelView = mRemoteControlPanel.getView();
                    mRootView.addView(controlPanelView, mRemoteControlPanel.getLayoutParams());
                    controlPanelView.setTag("remoteControlBar");
                }else{
                    mRemoteControlPanel.updateVideoView(mPresentation.getVideoSurfaceTextureView());
                }

                mRemoteControlPanel.getView().setVisibility(View.VISIBLE);
                mRemoteControlPanel.onShow(autoHide);
            }

        }else{
            if (mRemoteControlPanel != null && mRemoteControlPanel.getView() != null){
                mRemoteControlPanel.getView().setVisibility(View.GONE);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void dismissPresentation(){
        // Does nothing when no presentation is showing, so DESTROY is sent once per shown
        // presentation. The video is suspended and the panel hidden before the dialog goes away,
        // then the monitor is told, focus is abandoned and listeners are notified.
        if (mPresentation != null) {
            final AbstractVideoView videoView = mPresentation.getVideoSurfaceTextureView();
            if (videoView != null){
                videoView.getMovieControlPanel().hideControls();
                videoView.suspend();
            }

            RemoteControlPanelShow(false,false);
            mPresentation.dismiss();
            mPresentationScreenMonitor.setPresentationToNull(mPresentation);
            mPresentation = null;
            mAudioManager.abandonAudioFocus(this);
            notifyStateChange(PRESENTATION_EVENT_DESTROY);
        }
    }

    @Override
    public void onMediaPlayerError() {

    }

    @Override
    public void onCompletion() {
    }

    @Override
    public void onNewSource(String uri) {

    }

    @Override
    public void onRemoteMediaClose() {
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.v(TAG,"onAudioFocusChange "+ focusChange);
        // Only a permanent loss acts, by dismissing the presentation; gain and transient losses,
        // ducking included, leave playback as it is.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                dismissPresentation();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                break;
            default:

                break;
        }
    }
}
