package com.meltelin.fireplayer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltelin.fireplayer.R;
import com.meltelin.service.ServiceConstant;

import java.io.IOException;

/**
 * 软件升级检查：向服务器询问最新版本，比本机versionCode新时弹出升级对话框，确定后把下载交给
 * MelteLinService（ServiceConstant.ACTION_UPGRADE，附url与md5，由它下载并校验MD5）。
 * force：强制升级，对话框不可取消；manual：用户手动检查，已是最新或检查失败时给出提示。
 */
public class AppUpdate {
    private static final String TAG = "AppUpdate";
    private static final String UPDATE_URL = "http://203.0.113.10/update";

    public static void checkFirmwareUpdate(final Context context, final boolean force, final boolean manual) {
        final int versionCode = getVersionCode(context);
        AsyncHttplLoader loader = new AsyncHttplLoader();
        loader.setLoadFinishListener(new AsyncHttplLoader.onLoadFinishListener() {
            @Override
            public void onDataLoadFinish(boolean sucess, String data) {
                JsonNode latest;
                try {
                    latest = new ObjectMapper().readTree(data);
                } catch (IOException e) {
                    Log.e(TAG, "bad update data", e);
                    onNetworkError(e.getMessage());
                    return;
                }
                if (latest != null && latest.path("versionCode").asInt(0) > versionCode) {
                    showUpdateDialog(context, force, latest);
                } else if (manual) {
                    Toast.makeText(context, R.string.update_already_latest, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPostExecute(boolean sucess) {
            }

            @Override
            public void onNetworkError(String message) {
                Log.w(TAG, "update check failed: " + message);
                if (manual) {
                    Toast.makeText(context, R.string.update_check_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        loader.load(Utils.appendCustomUrl(UPDATE_URL + "?versionCode=" + versionCode));
    }

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private static void showUpdateDialog(final Context context, boolean force, JsonNode latest) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        final String url = latest.path("url").asText(null);
        final String md5 = latest.path("md5").asText(null);
        String title = context.getString(R.string.update_found, latest.path("versionName").asText(""));
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(latest.path("desc").asText(""))
                .setCancelable(!force)
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ServiceConstant.ACTION_UPGRADE);
                        intent.setPackage(context.getPackageName());
                        intent.putExtra("url", url);
                        intent.putExtra("md5", md5);
                        context.sendBroadcast(intent);
                        Toast.makeText(context, R.string.update_downloading, Toast.LENGTH_SHORT).show();
                    }
                });
        if (!force) {
            builder.setNegativeButton(R.string.update_later, null);
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!force);
        dialog.show();
    }
}
