/*
 * Inflates the panel's layout once, wires its buttons and seek bar, and registers itself with a
 * video view as its play/pause listener. onShow starts a once-a-second loop on the main thread
 * that copies the video's duration and position into the seek bar and the time labels. With
 * auto-hide on, it also arms a 5-second timer that hides the controls row. While the user drags
 * the seek bar the loop leaves the bar alone, and letting go seeks the video. A subclass supplies
 * the settings action, and close goes to the callback.
 */
package com.meltelin.fireplayer.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.util.Utils;
import com.meltelin.fireplayer.videoplayerui.AbstractVideoView;

/**
 * Phone-side controls of the video on the presentation display: title, seek bar, play/pause,
 * previous/next, settings (left to the host) and close (through the callback). With auto-hide the
 * controls fold away after a while, leaving the title; a tap on the title shows them again.
 */
public abstract class RemoteControlPanel implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		AbstractVideoView.PlayPauseListener {
	/**
	 * Milliseconds before auto-hide folds the controls away; each tap on the title restarts the
	 * count.
	 */
	private static final int HIDE_TIME_OUT = 5000;

	public interface RemoteControlPanelCallback {
		void onRemoteMediaClose();
	}

	/**
	 * Bound to the main looper, so both runnables touch the views on the UI thread whichever
	 * thread calls onShow.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final View mView;
	private final View mControls;
	private final TextView mTitle;
	private final TextView mCurTime;
	private final TextView mTotalTime;
	private final ImageView mPlayPause;
	private final SeekBar mSeekBar;
	private AbstractVideoView mVideoView;
	private RemoteControlPanelCallback mListener;
	private boolean mAutoHide;
	private boolean mDragging;

	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			// Only the controls row goes; mView and the title stay visible.
			mControls.setVisibility(View.GONE);
		}
	};

	private final Runnable mProgressRunnable = new Runnable() {
		@Override
		public void run() {
			// Skipped while dragging, so the thumb is not pulled back to the playing position
			// under the user's finger.
			if (mVideoView != null && !mDragging) {
				int duration = mVideoView.getDuration();
				int position = mVideoView.getCurrentPosition();
				// The bar uses the video view's own time values: max is the duration and progress
				// the position, both read again on every tick.
				mSeekBar.setMax(duration);
				mSeekBar.setProgress(position);
				mCurTime.setText(Utils.stringForTime(position));
				mTotalTime.setText(Utils.stringForTime(duration));
			}
			// The loop reschedules itself only while the panel is visible and attached to a
			// window; once hidden or detached it stops, and the next onShow starts it again.
			if (mView.getVisibility() == View.VISIBLE && mView.getWindowToken() != null) {
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	public RemoteControlPanel(Context context, AbstractVideoView videoView) {
		// Inflated with no parent; the host adds mView with getLayoutParams, which pins it to the
		// bottom at full width.
		mView = LayoutInflater.from(context).inflate(R.layout.remote_control_panel, null);
		mControls = mView.findViewById(R.id.rc_controls);
		mTitle = (TextView) mView.findViewById(R.id.rc_title);
		mCurTime = (TextView) mView.findViewById(R.id.rc_cur_time);
		mTotalTime = (TextView) mView.findViewById(R.id.rc_total_time);
		mPlayPause = (ImageView) mView.findViewById(R.id.rc_play_pause);
		mSeekBar = (SeekBar) mView.findViewById(R.id.rc_seekbar);
		mSeekBar.setOnSeekBarChangeListener(this);
		int[] buttons = { R.id.rc_title, R.id.rc_play_pause, R.id.rc_prev, R.id.rc_next, R.id.rc_setting, R.id.rc_close };
		for (int id : buttons) {
			mView.findViewById(id).setOnClickListener(this);
		}
		// Also sets the title and the play icon from the video's state at that moment.
		updateVideoView(videoView);
	}

	/** The settings button; the host decides what it opens. */
	public abstract void onSettingButtonClick(View v);

	public void setListener(RemoteControlPanelCallback listener) {
		mListener = listener;
	}

	public View getView() {
		return mView;
	}

	public ViewGroup.LayoutParams getLayoutParams() {
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
	}

	/** Binds the panel to the video view of a new presentation. */
	public void updateVideoView(AbstractVideoView videoView) {
		mVideoView = videoView;
		if (videoView != null) {
			videoView.setPlayPauseListener(this);
		}
		updateTitleView();
		// No video, or one that is not playing, shows the play icon.
		updatePlayBttnDrawable(videoView == null || !videoView.isPlaying());
	}

	public void onShow(boolean autoHide) {
		mAutoHide = autoHide;
		mView.setVisibility(View.VISIBLE);
		mControls.setVisibility(View.VISIBLE);
		updateTitleView();
		// Removing the loop before posting it keeps a single loop running when onShow is called
		// again.
		mHandler.removeCallbacks(mProgressRunnable);
		mHandler.post(mProgressRunnable);
		// Restarting the timer gives each call a full 5 seconds before the controls hide.
		mHandler.removeCallbacks(mHideRunnable);
		if (autoHide) {
			mHandler.postDelayed(mHideRunnable, HIDE_TIME_OUT);
		}
	}

	/** true shows the play icon (stopped or paused), false the pause icon. */
	public void updatePlayBttnDrawable(boolean showPlay) {
		mPlayPause.setImageResource(showPlay ? R.drawable.bttn_vplayer_play : R.drawable.bttn_vplayer_pause);
	}

	public void updateTitleView() {
		mTitle.setText(mVideoView != null ? mVideoView.getVideoTitle() : "");
	}

	@Override
	public void updatePlayPause(boolean play) {
		// play true means the video is playing, which shows the pause icon.
		updatePlayBttnDrawable(!play);
	}

	@Override
	public void onClick(View v) {
		// Title, settings and close work without a video; the buttons handled below need one.
		switch (v.getId()) {
		case R.id.rc_title:
			onShow(mAutoHide);
			return;
		case R.id.rc_setting:
			onSettingButtonClick(v);
			return;
		case R.id.rc_close:
			if (mListener != null) {
				mListener.onRemoteMediaClose();
			}
			return;
		default:
			break;
		}
		if (mVideoView == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.rc_play_pause:
			// Whether to pause or play is decided from isPlaying at the moment of the tap.
			mVideoView.setPauseClick();
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
			} else {
				mVideoView.play();
			}
			break;
		case R.id.rc_prev:
			mVideoView.previous();
			break;
		case R.id.rc_next:
			mVideoView.next();
			break;
		default:
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only drags by the user update the label here; the loop sets the label itself when it
		// moves the bar.
		if (fromUser) {
			mCurTime.setText(Utils.stringForTime(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mDragging = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mDragging = false;
		if (mVideoView != null) {
			// Seeks once, on release, to the value the bar holds then, and not on every move.
			mVideoView.seekTo(seekBar.getProgress());
		}
	}
}
