/*
 * Shows the installed app version and starts an update check when the user taps either the version
 * row or the check image. The version name is read from the package manager each time the view is
 * built. A disclaimer dialog can be built from the context captured at attach time.
 */
package com.meltelin.fireplayer.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltelin.fireplayer.R;
import com.meltelin.fireplayer.util.AppUpdate;

public class SoftwareUpdateFragment extends Fragment implements View.OnClickListener {
    private Context mContext;
    private LinearLayout mUpdateContainer;
    private static String TAG = "SoftwareUpdateFragment";
    private ImageView check_update_imageview;
    private TextView current_version;
    private String version;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for building the dialog, which needs a context outside the view lifecycle.
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.software_update_fragment, container,false);
        mUpdateContainer = (LinearLayout)v.findViewById(R.id.version_update_container);

        check_update_imageview = (ImageView)v.findViewById(R.id.check_update_imageview);
        check_update_imageview.setOnClickListener(this);

        current_version = (TextView)v.findViewById(R.id.software_version_value);
        Activity activity = getActivity();
        try {
            // If the package lookup fails, version stays null and the version text shows nothing.
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        current_version.setText(version);

        // The row and the image share one listener, so a tap on either starts the same check.
        mUpdateContainer.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View arg0) {
        // 检查软件更新
        AppUpdate.checkFirmwareUpdate(getActivity(), true, false);
    }

    /**
     * Holds the most recently built disclaimer dialog.
     */
    Dialog mDisclaimerDialog;

    private void showDisclaimerDialog() {
        View view = LayoutInflater.from(mContext).inflate( R.layout.disclaimer_dialog, null);
        // Hides the dialog's bottom layout, leaving only the disclaimer content.
        view.findViewById(R.id.disclaimer_id_bottom_layout).setVisibility(View.GONE);
        mDisclaimerDialog = new Dialog(mContext, R.style.SimpleDialog);
        mDisclaimerDialog.setContentView(view);
        mDisclaimerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        mDisclaimerDialog.show();
    }
}
