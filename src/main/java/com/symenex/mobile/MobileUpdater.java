/*
 * Checks a remote JSON file for a newer app version and shows a dialog that cannot be cancelled.
 * When the user taps the positive button, the latest APK is downloaded into the app's external
 * files directory through DownloadManager. A receiver, registered in the constructor, waits for
 * that download to complete and then opens the package installer on it. Callers must construct the
 * updater, call start, and call stop once at teardown to unregister the receiver.
 */
package com.symenex.mobile;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

public class MobileUpdater implements DialogInterface.OnClickListener
{
    // MEMBERS


    private static final String sUpdateBaseUrl = "https://downloads.example/apps/";
    private static final String sUpdateUrl = sUpdateBaseUrl + "com.symenex.mobile.json";

    private static final String sLatestApkName = "com.symenex.mobile-latest.apk";
    private static final String sDownloadLatestUrl = sUpdateBaseUrl + sLatestApkName;

    private Activity mContext;

    /**
     * -1 means no update download has started; the receiver compares completions against this id,
     * so other downloads, such as those from MainActivity.startDownload, are ignored.
     */
    private long currentDownloadId = -1;

    private BroadcastReceiver mBroadcastReceiver;


    public MobileUpdater(Activity context) {
        mContext = context;

        mBroadcastReceiver = initBroadcastReceiver();

        context.registerReceiver(
                mBroadcastReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        );
    }


    // PUBLICS


    public void start()
    {
        AppUpdater appUpdater = new AppUpdater(mContext);

        appUpdater.setDisplay(Display.DIALOG);
        appUpdater.setButtonDoNotShowAgain(null);
        appUpdater.setCancelable(false);
        // The dialog's update button is routed to onClick below, which starts the download.
        appUpdater.setButtonUpdateClickListener(this);
        appUpdater.setUpdateFrom(UpdateFrom.JSON);
        appUpdater.setUpdateJSON(sUpdateUrl);
        appUpdater.start();
    }


    public void stop() {
        mContext.unregisterReceiver(mBroadcastReceiver);
    }


    public void download(String sUrl) {
        // Only URLs under the update base URL are downloaded; anything else is dropped without
        // notice.
        if (!sUrl.startsWith(sUpdateBaseUrl)) {
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(sUrl));

        // The file is stored under a fixed name in the app's own external files directory.
        request.setDestinationInExternalFilesDir(mContext, null, sLatestApkName);

        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        currentDownloadId = downloadManager.enqueue(request);
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            download(sDownloadLatestUrl);
        }
    }


    /**
     * Sends an install intent with read permission on the content URI; both paths end in false,
     * and failures are only logged.
     */
    public boolean openApkInstall(Uri path) {
        try {

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setDataAndType(path, "application/vnd.android.package-archive");

            try{
                // Request code 500 is passed, but no result handling appears in this class.
                mContext.startActivityForResult(i,500);
            } catch (Exception ex) {
                Log.e("ERROR",ex.toString());
            }
        } catch (Exception e) {
            Log.e("ERROR",e.toString());
            return false;
        }

        return false;
    }


    // PRIVATES


    private BroadcastReceiver initBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // Completion broadcasts arrive for every download in the system; only the id
                // stored by download() continues.
                if (downloadId != -1 && downloadId == currentDownloadId) {
                    DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

                    // Null when the download did not finish successfully, in which case the
                    // installer is not opened.
                    Uri uri = downloadManager.getUriForDownloadedFile(currentDownloadId);

                    if (uri != null) {
                        Log.i("DOWNLOADED: ", uri.toString());

                        openApkInstall(uri);
                    }
                }


            }
        };
    }

}
