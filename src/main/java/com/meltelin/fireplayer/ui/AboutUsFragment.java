/*
 * Inflates the about page, fills the version line from the app's version name, and shows the
 * declaration HTML read from its cache file in a WebView. When the file is missing or cannot be
 * read, the WebView is hidden instead. readDeclare reads the whole file into memory on the calling
 * thread, which here is the main thread during onCreateView.
 */
package com.meltelin.fireplayer.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.util.DiskLruCache;
import com.meltelin.fireplayer.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 关于页：显示版本号和声明网页。声明网页由SettingActivity下载后保存在
 * DiskLruCache.getDiskCacheDir(context, "declare")，尚未下载时不显示。
 */
public class AboutUsFragment extends Fragment {
    private static final String TAG = "AboutUsFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_us_fragment, container, false);
        TextView versionText = (TextView) view.findViewById(R.id.about_version);
        // about_version is a format string that takes the version name as its one argument.
        versionText.setText(getString(R.string.about_version, Utils.getVersionName(getActivity())));

        WebView declareView = (WebView) view.findViewById(R.id.about_declare);
        String declare = readDeclare();
        if (declare != null) {
            // A null base URL loads the HTML with no origin of its own, so relative links and
            // images in it have nothing to resolve against.
            declareView.loadDataWithBaseURL(null, declare, "text/html", "utf-8", null);
        } else {
            declareView.setVisibility(View.GONE);
        }
        return view;
    }

    private String readDeclare() {
        File file = DiskLruCache.getDiskCacheDir(getActivity(), "declare");
        // isFile is false both when nothing has been saved and when the path is a folder; either
        // case hides the declaration.
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read gives -1 at end of file; the loop stops at the first read that returns no
            // bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 in one go, so a multi-byte character split across two
            // buffer reads still comes out whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "read declare failed", e);
            return null;
        } finally {
            // A failed close is ignored, since by then the text is already read or null is already
            // being returned.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
