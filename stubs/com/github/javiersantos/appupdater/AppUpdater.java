// Stand-in for the AppUpdater library (com.github.javiersantos.appupdater), which no registry here serves:
// only the members that MobileUpdater calls. It reads latestVersionCode from the update JSON and, when that is
// newer than the installed versionCode, shows a dialog whose update button calls the given listener.
package com.github.javiersantos.appupdater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.net.URL;

import org.json.JSONObject;

public class AppUpdater {
    private final Context mContext;
    private Display mDisplay;
    private String sButtonDoNotShowAgain;
    private boolean bCancelable = true;
    private DialogInterface.OnClickListener mUpdateClickListener;
    private UpdateFrom mUpdateFrom;
    private String sUpdateJson;

    public AppUpdater(Context context) {
        mContext = context;
    }

    public void setDisplay(Display display) {
        mDisplay = display;
    }

    public void setButtonDoNotShowAgain(String sText) {
        sButtonDoNotShowAgain = sText;
    }

    public void setCancelable(boolean bCancelable) {
        this.bCancelable = bCancelable;
    }

    public void setButtonUpdateClickListener(DialogInterface.OnClickListener listener) {
        mUpdateClickListener = listener;
    }

    public void setUpdateFrom(UpdateFrom updateFrom) {
        mUpdateFrom = updateFrom;
    }

    public void setUpdateJSON(String sUrl) {
        sUpdateJson = sUrl;
    }

    // Only the JSON source and the dialog display are stood in for.
    public void start() {
        if (mUpdateFrom != UpdateFrom.JSON || mDisplay != Display.DIALOG) {
            return;
        }

        new Thread(() -> {
            try {
                String sJson = Resources.toString(new URL(sUpdateJson), Charsets.UTF_8);
                int latestVersionCode = new JSONObject(sJson).getInt("latestVersionCode");
                int installedVersionCode = mContext.getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0).versionCode;

                if (latestVersionCode > installedVersionCode) {
                    new Handler(Looper.getMainLooper()).post(this::showDialog);
                }
            } catch (Exception e) {
                Log.w("AppUpdater", "No update read from " + sUpdateJson, e);
            }
        }).start();
    }

    private void showDialog() {
        // The title is fixed and there is no text or dismiss button, unlike the library, whose
        // dialog shows update details and a dismiss button.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle("Update available")
                .setCancelable(bCancelable)
                .setPositiveButton("Update", mUpdateClickListener);

        if (sButtonDoNotShowAgain != null) {
            // Here this button only closes the dialog, unlike the library, where it records the
            // choice so later checks stay silent.
            builder.setNeutralButton(sButtonDoNotShowAgain, null);
        }

        builder.show();
    }
}
