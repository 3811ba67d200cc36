/*
 * Robolectric tests of MobileUpdater's update flow. Each test writes an update JSON where the
 * https Handler maps the update URL, so the AppUpdater stub reads it from disk. The stub reads on
 * its own thread and posts the dialog to the main looper, so awaitDialog polls and idles until the
 * dialog appears. Clicking Update enqueues the APK download, and the download-complete broadcast
 * then opens the installer.
 */
package com.symenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.symenex.mobile.https.Handler;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class MobileUpdaterTest {
    private static final File UPDATE_JSON = new File(Handler.ROOT + "downloads.example/apps/com.symenex.mobile.json");

    private MainActivity startWithLatestVersionCode(int versionCode) throws IOException {
        UPDATE_JSON.getParentFile().mkdirs();
        // The file must exist before the activity is built, because the check begins during setup.
        Files.asCharSink(UPDATE_JSON, Charsets.UTF_8).write("{\"latestVersionCode\": " + versionCode + "}");

        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static AlertDialog awaitDialog(long millis) throws InterruptedException {
        // Polls every 20 ms for up to millis, idling the main looper each time because the dialog
        // only shows when its posted task runs. Returns null on timeout.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();

            if (ShadowAlertDialog.getLatestAlertDialog() != null) {
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        return null;
    }

    @After
    public void removeUpdateJson() {
        UPDATE_JSON.delete();
    }

    @Test
    public void newerVersionOffersUpdateThenOpensInstaller() throws Exception {
        // Relies on 2 being above the installed version code.
        MainActivity activity = startWithLatestVersionCode(2);
        AlertDialog dialog = awaitDialog(10000);

        assertNotNull(dialog);
        // setCancelable(false) from MobileUpdater reaches the dialog.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        // The APK lies next to the JSON and is saved as com.symenex.mobile-latest.apk in the
        // external files dir.
        assertEquals(Uri.parse("https://downloads.example/apps/com.symenex.mobile-latest.apk"), request.getUri());
        assertEquals(new File(activity.getExternalFilesDir(null), "com.symenex.mobile-latest.apk").getPath(),
                request.getDestination().getPath());

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Id 0 is the request enqueued above. With its status set to successful, the completion
        // broadcast opens the installer.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();

        Intent installer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(downloads.getUriForDownloadedFile(0), installer.getData());
    }

    @Test
    public void installedVersionOffersNothing() throws Exception {
        startWithLatestVersionCode(BuildConfig.VERSION_CODE);

        // An equal version code shows no dialog within one second.
        assertNull(awaitDialog(1000));
    }

    @Test
    public void downloadsOnlyFromUpdateBaseUrl() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A URL outside the update base URL enqueues nothing.
        new MobileUpdater(activity).download("https://elsewhere.example/apps/com.symenex.mobile-latest.apk");

        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }
}
