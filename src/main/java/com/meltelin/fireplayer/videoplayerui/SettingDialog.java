/*
 * Builds one settings row per player setting for an AbstractVideoView and keeps the rows in step
 * with the player. addRow tags each clickable view with its row's label string id, and onClick
 * switches on that tag to change the video view and, for charset and play mode, the stored
 * AppConfig value. After every change, refresh rereads all values from the video view and
 * AppConfig and rewrites every row, so the dialog keeps no copy of its own.
 */
package com.meltelin.fireplayer.videoplayerui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.ui.AppConfig;

import java.util.ArrayList;

/**
 * The player's settings for one video view: subtitles (on/off, track, charset, colour, size,
 * delay), audio track, play mode, zoom and 3-D. A tap on a value moves to the next choice; the
 * size and the delay step with - and +.
 */
public class SettingDialog extends Dialog implements View.OnClickListener {
	/**
	 * Subtitle colours a tap cycles through, in this order.
	 */
	private static final int[] SUB_COLORS = { Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN };
	private static final int SUB_SIZE_STEP = 2;
	private static final int SUB_DELAY_STEP = 500;

	private final AbstractVideoView mVideoView;
	private final AppConfig mAppConfig;
	private final TextView mSubGate;
	private final TextView mSubTrack;
	private final TextView mSubCharset;
	private final TextView mSubColor;
	private final TextView mSubSize;
	private final TextView mSubDelay;
	private final TextView mAudioTrack;
	private final TextView mPlayMode;
	private final TextView mZoom;
	private final TextView m3DMode;

	public SettingDialog(Context context, int theme, AbstractVideoView videoView) {
		super(context, theme);
		mVideoView = videoView;
		mAppConfig = AppConfig.getInstance(context.getApplicationContext());
		setContentView(R.layout.setting_dialog);
		ViewGroup rows = (ViewGroup) findViewById(R.id.setting_rows);
		mSubGate = addRow(rows, R.string.player_setting_subgate, false);
		mSubTrack = addRow(rows, R.string.player_setting_subtrack, false);
		mSubCharset = addRow(rows, R.string.player_setting_subcharset, false);
		mSubColor = addRow(rows, R.string.player_setting_subcolor, false);
		mSubSize = addRow(rows, R.string.player_setting_subsize, true);
		mSubDelay = addRow(rows, R.string.player_setting_subdelay, true);
		mAudioTrack = addRow(rows, R.string.player_setting_audiotrack, false);
		mPlayMode = addRow(rows, R.string.player_setting_playmode, false);
		mZoom = addRow(rows, R.string.player_setting_zoom, false);
		m3DMode = addRow(rows, R.string.player_setting_3d, false);
		refresh();
	}

	/** One row; a stepped row's - and + carry the value view's id as tag with -1 / +1. */
	private TextView addRow(ViewGroup rows, int label, boolean stepped) {
		View row = LayoutInflater.from(getContext()).inflate(R.layout.setting_dialog_row, rows, false);
		((TextView) row.findViewById(R.id.setting_row_label)).setText(label);
		TextView value = (TextView) row.findViewById(R.id.setting_row_value);
		// The label string id is the key that onClick switches on; on plain rows the value view
		// itself is what gets clicked.
		value.setTag(label);
		// Stepped rows show - and + and leave the value text unclickable; other rows react to a
		// tap on the value.
		if (stepped) {
			View minus = row.findViewById(R.id.setting_row_minus);
			View plus = row.findViewById(R.id.setting_row_plus);
			minus.setTag(label);
			plus.setTag(label);
			minus.setVisibility(View.VISIBLE);
			plus.setVisibility(View.VISIBLE);
			minus.setOnClickListener(this);
			plus.setOnClickListener(this);
		} else {
			value.setOnClickListener(this);
		}
		rows.addView(row);
		return value;
	}

	@Override
	public void onClick(View v) {
		// Only the - button gives -1; the + button and every plain row's value view give +1.
		int step = v.getId() == R.id.setting_row_minus ? -1 : 1;
		int label = (Integer) v.getTag();
		ArrayList<AbstractVideoView.AwTrackInfo> tracks;
		switch (label) {
		case R.string.player_setting_subgate:
			// Without a subtitle list the switch is left as it is.
			if (mVideoView.getSubList() != null) {
				mVideoView.setSubGate(!mVideoView.getSubGate());
			}
			break;
		case R.string.player_setting_subtrack:
			tracks = mVideoView.getSubList();
			if (tracks != null && tracks.size() > 0) {
				// Moves to the next track and wraps: with 3 tracks and track 2 current it goes to
				// 0, and a current index of -1 also gives 0.
				mVideoView.switchSub((mVideoView.getCurSub() + 1) % tracks.size());
			}
			break;
		case R.string.player_setting_subcharset:
			String[] charsets = getContext().getResources().getStringArray(R.array.subtitle_charset_values);
			// Takes the next entry of the charset array, stored under subcoding with 1 as the
			// default, so with 4 charsets a stored 3 wraps to 0. refresh indexes the same array
			// with the stored value.
			int index = (mAppConfig.getInt("subcoding", 1) + 1) % charsets.length;
			mAppConfig.setInt("subcoding", index);
			mVideoView.setSubCharset(charsets[index]);
			break;
		case R.string.player_setting_subcolor:
			int color = mVideoView.getSubColor();
			// Stays 0 when the current colour is not in SUB_COLORS, so the cycle restarts at
			// white.
			int next = 0;
			for (int i = 0; i < SUB_COLORS.length; i++) {
				if (SUB_COLORS[i] == color) {
					next = (i + 1) % SUB_COLORS.length;
				}
			}
			mVideoView.setSubColor(SUB_COLORS[next]);
			break;
		case R.string.player_setting_subsize:
			int size = mVideoView.getSubFontSize();
			// A size of 0 or less is left alone. Otherwise the size moves by 2 and never drops
			// below 2, so 4 with - gives 2, and 2 with - stays 2.
			if (size > 0) {
				mVideoView.setSubFontSize(Math.max(SUB_SIZE_STEP, size + step * SUB_SIZE_STEP));
			}
			break;
		case R.string.player_setting_subdelay:
			int delay = mVideoView.getSubDelay();
			// A delay of -1 from getSubDelay is left unchanged; otherwise each tap adds or removes
			// 500, so 0 with - gives -500.
			if (delay != -1) {
				mVideoView.setSubDelay(delay + step * SUB_DELAY_STEP);
			}
			break;
		case R.string.player_setting_audiotrack:
			tracks = mVideoView.getAudioTrackList();
			if (tracks != null && tracks.size() > 0) {
				mVideoView.switchAudioTrack((mVideoView.getCurAudioTrack() + 1) % tracks.size());
			}
			break;
		case R.string.player_setting_playmode:
			// The mode is an index into player_play_modes that wraps at the array's length. It is
			// both stored and applied, so refresh shows the stored value.
			int mode = (mAppConfig.getInt("playmode", AbstractVideoView.PLAYMODE_PLAY_ONCE) + 1)
					% getContext().getResources().getStringArray(R.array.player_play_modes).length;
			mAppConfig.setInt("playmode", mode);
			mVideoView.setPlayMode(mode);
			break;
		case R.string.player_setting_zoom:
			// Cycles through 0, 1, 2 and back to 0. refresh uses the mode as an index into
			// player_zoom_modes, and the control panel's zoom button is updated to match.
			int zoom = (mVideoView.getZoomMode() + 1) % 3;
			mVideoView.changeZoomMode(zoom);
			mVideoView.getMovieControlPanel().updateZoomBttnDrawable(zoom);
			break;
		case R.string.player_setting_3d:
			// Takes the next entry of the video view's 3-D mode list and wraps at its length.
			mVideoView.set3DMode((mVideoView.getCurrent3DMode() + 1) % mVideoView.get3DModeList().length, true);
			break;
		default:
			break;
		}
		refresh();
	}

	private void refresh() {
		mSubGate.setText(mVideoView.getSubGate() ? R.string.player_on : R.string.player_off);
		mSubTrack.setText(trackName(mVideoView.getSubList(), mVideoView.getCurSub()));
		mSubCharset.setText(getContext().getResources().getStringArray(R.array.subtitle_charset_values)[
				mAppConfig.getInt("subcoding", 1)]);
		mSubColor.setText(R.string.player_setting_subgate);
		// The colour row shows its text in the current subtitle colour.
		mSubColor.setTextColor(mVideoView.getSubColor());
		mSubSize.setText(String.valueOf(mVideoView.getSubFontSize()));
		mSubDelay.setText(String.valueOf(mVideoView.getSubDelay()));
		mAudioTrack.setText(trackName(mVideoView.getAudioTrackList(), mVideoView.getCurAudioTrack()));
		mPlayMode.setText(getContext().getResources().getStringArray(R.array.player_play_modes)[
				mAppConfig.getInt("playmode", AbstractVideoView.PLAYMODE_PLAY_ONCE)]);
		mZoom.setText(getContext().getResources().getStringArray(R.array.player_zoom_modes)[mVideoView.getZoomMode()]);
		m3DMode.setText(mVideoView.get3DModeList()[mVideoView.getCurrent3DMode()]);
	}

	private String trackName(ArrayList<AbstractVideoView.AwTrackInfo> tracks, int current) {
		// No list, or a current index outside it such as -1, shows the none string.
		if (tracks == null || current < 0 || current >= tracks.size()) {
			return getContext().getString(R.string.player_none);
		}
		String name = tracks.get(current).name;
		// An unnamed track is shown by its 1-based position, so index 0 shows 1.
		return name != null ? name : String.valueOf(current + 1);
	}
}
