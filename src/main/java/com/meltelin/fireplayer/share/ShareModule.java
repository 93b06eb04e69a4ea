/*
 * Builds an ACTION_SEND intent for either the stored title and play URL or the newest screenshot
 * image. It then asks PackageManager which activities accept that intent and lists them in a grid
 * inside a PopupWindow at the bottom of the anchor's window. A tap copies the intent, points it at
 * the chosen activity and starts it for result under REQUEST_CODE_SHARE; the host must forward
 * onActivityResult here for the success toast to appear. setShareVideoInfo supplies the video
 * text, and only one popup is held at a time in mPopupWindow.
 */
package com.meltelin.fireplayer.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.meltelin.fireplayer.R;

import java.io.File;
import java.util.List;

/**
 * 分享：在锚点View处弹出平台选择窗口（能接收分享的应用），选中后通过系统的分享Intent
 * 分享视频（标题与播放地址）或最新的一张截图。
 */
public class ShareModule {
    /** 分享请求码，宿主Activity把onActivityResult转给本类 */
    public static final int REQUEST_CODE_SHARE = 0x5348;

    private final Activity mActivity;
    /**
     * May stay null; the shared text is then the title alone.
     */
    private String mPlayUrl;
    private String mTitle;
    /**
     * The popup now showing, or null; dismiss always clears it.
     */
    private PopupWindow mPopupWindow;

    public ShareModule(Activity activity) {
        mActivity = activity;
    }

    /** 视频分享的内容：播放地址、缩略图地址（系统分享Intent不带图片地址）、标题 */
    public void setShareVideoInfo(String playUrl, String thumbUrl, String title) {
        mPlayUrl = playUrl;
        mTitle = title;
    }

    /**
     * @param video true分享视频，false分享截图
     */
    public void showPlatSelectWindowAtLocation(View anchor, boolean video) {
        // A null intent means no screenshot was found, and buildScreenshotIntent has already shown
        // the toast.
        final Intent shareIntent = video ? buildVideoIntent() : buildScreenshotIntent();
        if (shareIntent == null) {
            return;
        }
        PackageManager pm = mActivity.getPackageManager();
        // Flag 0 lists every matching activity. The same list is both the adapter's data and the
        // lookup for a clicked position, so positions always line up.
        final List<ResolveInfo> platforms = pm.queryIntentActivities(shareIntent, 0);
        if (platforms.isEmpty()) {
            Toast.makeText(mActivity, R.string.share_no_app, Toast.LENGTH_SHORT).show();
            return;
        }
        View content = LayoutInflater.from(mActivity).inflate(R.layout.share_plat_popup, null);
        GridView grid = (GridView) content.findViewById(R.id.share_plat_grid);
        grid.setAdapter(new PlatformAdapter(pm, platforms));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ResolveInfo platform = platforms.get(position);
                // Copies the template, then pins the copy to the picked package and activity, so
                // the system chooser is skipped.
                Intent intent = new Intent(shareIntent);
                intent.setClassName(platform.activityInfo.packageName, platform.activityInfo.name);
                // The window closes before the other activity is started.
                dismiss();
                mActivity.startActivityForResult(intent, REQUEST_CODE_SHARE);
            }
        });
        content.findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Closes any window still open from an earlier call before the reference is replaced, so
        // two popups never stack.
        dismiss();
        // The last argument makes the window focusable, so it takes key presses; together with the
        // background and setOutsideTouchable below, a touch outside the window closes it.
        mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0xE0202020));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    private Intent buildVideoIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
        intent.putExtra(Intent.EXTRA_TEXT, mPlayUrl == null ? mTitle : mTitle + " " + mPlayUrl);
        return intent;
    }

    /** 截图保存在getExternalFilesDir(null)，分享其中最新的一张 */
    private Intent buildScreenshotIntent() {
        File latest = null;
        // getExternalFilesDir gives null when external storage is unavailable, and listFiles gives
        // null when the folder cannot be listed; both end as "no screenshot".
        File dir = mActivity.getExternalFilesDir(null);
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName().toLowerCase();
                // Only files ending in .jpg or .png count, in any letter case; on equal
                // lastModified times the first file found is kept.
                if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".png"))
                        && (latest == null || file.lastModified() > latest.lastModified())) {
                    latest = file;
                }
            }
        }
        if (latest == null) {
            Toast.makeText(mActivity, R.string.share_no_screenshot, Toast.LENGTH_SHORT).show();
            return null;
        }
        // The authority is the package name plus .fileprovider; getUriForFile throws if no
        // provider with that authority covers this folder.
        Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", latest);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI for this share without a storage permission
        // of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private void dismiss() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        // Cleared even when the window was not showing, so the next call always builds a fresh
        // one.
        mPopupWindow = null;
    }

    /**
     * Other request codes return at once, so the host can forward every result here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SHARE) {
            return;
        }
        // Only RESULT_OK shows the toast; any other result code is silent.
        if (resultCode == Activity.RESULT_OK) {
            Toast.makeText(mActivity, R.string.share_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows each matching activity's icon and label; an item's id is its position.
     */
    private class PlatformAdapter extends BaseAdapter {
        private final PackageManager mPm;
        private final List<ResolveInfo> mPlatforms;

        PlatformAdapter(PackageManager pm, List<ResolveInfo> platforms) {
            mPm = pm;
            mPlatforms = platforms;
        }

        @Override
        public int getCount() {
            return mPlatforms.size();
        }

        @Override
        public Object getItem(int position) {
            return mPlatforms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled through convertView, and the icon and label are loaded again from
            // PackageManager on each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.share_plat_item, parent, false);
            }
            ResolveInfo platform = mPlatforms.get(position);
            ((ImageView) convertView.findViewById(R.id.share_plat_icon)).setImageDrawable(platform.loadIcon(mPm));
            ((TextView) convertView.findViewById(R.id.share_plat_name)).setText(platform.loadLabel(mPm));
            return convertView;
        }
    }
}
