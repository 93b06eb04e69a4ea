/*
 * Builds a VideoViewSurface from the launching intent and passes the activity lifecycle on to it.
 * onResume resumes the view and plays once a surface exists, onPause pauses it, and onDestroy
 * releases it. The view calls back through the control-panel and player-event interfaces: release
 * asks onVideoViewRelease for a network bookmark, while completion and errors finish the activity.
 * onCreate sets a default result, and a presentation display arriving replaces that result and
 * closes the screen.
 */
package com.meltelin.fireplayer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.videoplayerui.AbstractVideoView;
import com.meltelin.fireplayer.videoplayerui.BookmarkManage;
import com.meltelin.fireplayer.videoplayerui.VideoViewSurface;

/**
 * Full-screen player. Plays the extra "path" (a String[] of alternative URLs with "channelMode"),
 * or the data of an ACTION_VIEW intent, with "title", "vendor" and a start "position" in ms.
 * Local videos keep their bookmark in the media table (the view does it); a network video
 * started with a "video_id" keeps it in the play history under that id.
 * Result for request 5: "clearPresentationPath" when the user leaves; "switchToPresentation" with
 * "path" when a presentation display appears, so the list plays the video on it.
 */
public class VideoPlayerActivity extends Activity implements AbstractVideoView.onControlPannelEvent,
		MediaPlayerEventInterface.MeidaPlayerEventListener,
		PresentationScreenMonitor.PresentationScreenMonitorListener {
	/**
	 * The shared monitor slot this activity fills; onCreate sets it to this and onDestroy sets it
	 * back to null.
	 */
	private static final int MONITOR_SLOT = 2;

	private AbstractVideoView mVideoView;
	private BookmarkManage mBookmarkManage;
	/**
	 * Play-history key; when it is null, onVideoViewRelease saves no network bookmark.
	 */
	private String mVideoId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video_player_activity);

		Intent intent = getIntent();
		mVideoId = intent.getStringExtra("video_id");
		int windowMode = intent.getBooleanExtra("channelMode", false) ? AbstractVideoView.WINDOW_CHANNEL
				: AbstractVideoView.WINDOW_NORMAL;
		// The last argument is true only when the app setting does not ask for the software
		// decoder and this launch is not the restart made by onChangeDecoderRestart. For example,
		// the setting off and no isTemporaryDecoder extra gives true.
		mVideoView = new VideoViewSurface(this, findViewById(R.id.content), -1, intent, windowMode,
				!AppConfig.getInstance(getApplicationContext()).useSoftwareDecoder()
						&& !intent.getBooleanExtra("isTemporaryDecoder", false));
		mVideoView.onCreate(savedInstanceState);
		mVideoView.setActivityRotionInfo(getRequestedOrientation());
		mVideoView.setOnControlPannelEventListenner(this);
		mVideoView.setMeidaPlayerEventListener(this);

		mBookmarkManage = new BookmarkManage(this);
		// This manager only ever gets network bookmarks, because onVideoViewRelease returns early
		// for local videos.
		mBookmarkManage.setBookmarkType(BookmarkManage.BOOKMARK_TYPE_NETWORK_VIDEO);

		// Set before anything can finish the activity, so back, completion and error all report
		// clearPresentationPath unless onPresentationDisplayChanged replaces it.
		setResult(RESULT_OK, new Intent().putExtra("clearPresentationPath", true));
		PresentationScreenMonitor.getInstance(getApplicationContext()).setListener(MONITOR_SLOT, this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mVideoView.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mVideoView.onResume();
		// play() is not called here when the surface is not yet available.
		if (mVideoView.isSurfaceAvailable()) {
			mVideoView.play();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mVideoView.onPause();
	}

	@Override
	protected void onDestroy() {
		PresentationScreenMonitor.getInstance(getApplicationContext()).setListener(MONITOR_SLOT, null);
		// saves the bookmark when the surface has not already gone
		mVideoView.release();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mVideoView.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPresentationDisplayChanged(Display display) {
		// Ignores a removed display (null) and a view with no path yet. A new display while a
		// video plays sends that path back in the result and closes this screen.
		if (display != null && mVideoView.getPathName() != null) {
			setResult(RESULT_OK, new Intent().putExtra("switchToPresentation", true)
					.putExtra("path", mVideoView.getPathName()));
			finish();
		}
	}

	@Override
	public void onControlPannelClick(int id) {
		// this screen shows no button that the view hands over
	}

	@Override
	public BookmarkManage.Bookmark onVideoViewRelease(int time) {
		// Local videos, and network videos started without a video_id, return null and store
		// nothing here.
		if (!mVideoView.isNetworkVideo() || mVideoId == null) {
			return null;
		}
		BookmarkManage.Bookmark bookmark = new BookmarkManage.Bookmark();
		// Keyed by the video id, not the playing URL, so the alternative URLs of one video share
		// one history entry.
		bookmark.mUrl = mVideoId;
		bookmark.mName = mVideoView.getVideoTitle();
		bookmark.mCurrentTime = time;
		bookmark.mDuration = mVideoView.getDuration();
		mBookmarkManage.setBookmark(bookmark);
		return bookmark;
	}

	@Override
	public void onChangeDecoderRestart() {
		// The restart reuses this intent, so path, title and position carry over to the new
		// instance.
		mVideoView.release();
		finish();
		// the decoder dialog is offered on the system decoder: the restart takes the other one
		startActivity(getIntent().putExtra("isTemporaryDecoder", true));
	}

	@Override
	public void onSerieseClickListener(int item) {
	}

	@Override
	public void onCompletion() {
		finish();
	}

	@Override
	public void onMediaPlayerError() {
		// the view shows the error of a local video itself
		if (mVideoView.isNetworkVideo()) {
			Toast.makeText(this, android.R.string.VideoView_error_text_unknown, Toast.LENGTH_SHORT).show();
		}
		// Every error ends the screen, for local and network videos alike.
		finish();
	}

	@Override
	public void onNewSource(String path) {
		mVideoView.getMovieControlPanel().updateTitleView(null);
	}
}
