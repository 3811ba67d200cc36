/*
 * Robolectric tests of how MainActivity sets up its MobileView and of the mobilePlatform bridge it
 * registers for page script. Before every test, start() builds a fresh activity through the full
 * setup and keeps the web view, its shadow and the bridge. Tests call bridge methods directly, as
 * a page would, or drive the activity, then read the outcome from Robolectric shadows. Effects
 * that pass through the main looper only appear after idle(), so those tests idle before
 * asserting.
 */
package com.symenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Pair;
import android.view.View;
import android.webkit.WebViewClient;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that a test can destroy the activity and check what stops afterwards.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MobileView webView;
    private ShadowWebView shadowWebView;
    private MobilePlatformInterface mobilePlatform;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.activity_main_webview);
        shadowWebView = shadowOf(webView);
        mobilePlatform = (MobilePlatformInterface) shadowWebView.getJavascriptInterface("mobilePlatform");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String loadedBaseUrl() {
        // A new activity is built on each call so that the host file is read again at its start;
        // the fields from start() still refer to the first activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MobileView webView = activity.findViewById(R.id.activity_main_webview);
        return shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl;
    }

    @Test
    public void startLoadsLoaderPageWithBridgeAndClients() {
        View swipeContainer = (View) webView.getParent();

        assertEquals(R.id.swipe_container, swipeContainer.getId());
        assertTrue(swipeContainer instanceof MobileViewSwipeRefreshLayout);
        assertEquals(activity.getColor(R.color.colorPrimary), shadowWebView.getBackgroundColor());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(shadowWebView.getWebViewClient() instanceof MobileWebClient);
        assertTrue(shadowWebView.getWebChromeClient() instanceof MobileChromeClient);
        assertEquals("https://app.example/#loader", shadowWebView.getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void loaderPageGoesOnWhenConnectedAndOffersRetry() {
        // The loader HTML is the data passed to loadDataWithBaseURL. These checks match script
        // text word for word, so rewording the loader's script breaks them.
        String html = shadowWebView.getLastLoadDataWithBaseURL().data;

        assertTrue(html.contains("if (mobilePlatform.isConnected())"));
        assertTrue(html.contains("mobilePlatform.getBaseUrl() + \"/\""));
        assertTrue(html.contains("mobilePlatform.restartWebApplication()"));
    }

    @Test
    public void hostFileReplacesHostUnlessEmpty() throws IOException {
        File hostFile = new File(activity.getExternalFilesDir(null), "host");

        try {
            Files.asCharSink(hostFile, Charsets.UTF_8).write("");
            // An empty file counts as no file and leaves app.example in place.
            assertEquals("https://app.example/#loader", loadedBaseUrl());

            Files.asCharSink(hostFile, Charsets.UTF_8).write(" other.example\n");
            assertEquals("https://other.example/#loader", loadedBaseUrl());
            // The bridge was made in start(), before the file changed, yet it reports the new
            // host, so the base URL is not fixed when an activity is created.
            assertEquals("https://other.example", mobilePlatform.getBaseUrl());
        } finally {
            // Writing the build's host back and building one more activity reads that host in
            // again, which undoes the base URL change seen above.
            Files.asCharSink(hostFile, Charsets.UTF_8).write(BuildConfig.APP_HOST);
            loadedBaseUrl();
        }
    }

    @Test
    public void linkPolicyKeepsOnlyFileAndBaseUrlPages() {
        WebViewClient client = shadowWebView.getWebViewClient();

        // false lets the web view load the page itself: file: pages and pages under the base URL
        // stay in the view, while any other host returns true.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/loader.html"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.example/next/tasks"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));
    }

    @Test
    public void bridgeTellsPlatformFacts() {
        assertEquals("android", mobilePlatform.getName());
        assertEquals("https://app.example", mobilePlatform.getBaseUrl());
        assertTrue(mobilePlatform.isConnected());

        // isConnected follows the active network info, and with none it is false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(mobilePlatform.isConnected());
    }

    @Test
    public void restartReloadsLoaderAndUpdateClearsCacheFirst() {
        // A placeholder is loaded first, so the loader URL asserted next can only come from the
        // restart.
        webView.loadDataWithBaseURL(null, "page", "text/html", "utf-8", null);
        mobilePlatform.restartWebApplication();
        idle();
        assertEquals("https://app.example/#loader", shadowWebView.getLastLoadDataWithBaseURL().baseUrl);
        // Restart only reloads, while update also clears the web view cache before loading the
        // loader again.
        assertFalse(shadowWebView.wasClearCacheCalled());

        webView.loadDataWithBaseURL(null, "page", "text/html", "utf-8", null);
        mobilePlatform.updateWebApplication();
        idle();
        assertEquals("https://app.example/#loader", shadowWebView.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowWebView.wasClearCacheCalled());
    }

    @Test
    public void loadingIndicatorAndPullToRefresh() {
        MobileViewSwipeRefreshLayout swipeContainer = activity.findViewById(R.id.swipe_container);

        mobilePlatform.startLoading();
        assertTrue(swipeContainer.isRefreshing());
        mobilePlatform.stopLoading();
        assertFalse(swipeContainer.isRefreshing());

        ((SwipeRefreshLayout.OnRefreshListener) activity).onRefresh();
        assertEquals("javascript:window.location.reload()", shadowWebView.getLastLoadedUrl());

        // The page reports whether it can scroll up, and the swipe layout returns that from
        // canChildScrollUp, which holds back the pull gesture while the page is not at its top.
        mobilePlatform.canScrollUp(true);
        assertTrue(swipeContainer.canChildScrollUp());
        mobilePlatform.canScrollUp(false);
        assertFalse(swipeContainer.canChildScrollUp());
    }

    @Test
    public void downloadsCarryTokenToAppHostOnly() {
        mobilePlatform.setApiToken("secret");
        mobilePlatform.startDownload("/files/a.pdf");
        mobilePlatform.startDownload("https://app.example/files/b.pdf");
        // app.example.other only shares a prefix with the app host, so this download is refused
        // and only two requests are made.
        mobilePlatform.startDownload("https://app.example.other/x");

        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(2, downloads.getRequestCount());

        String[] urls = {"https://app.example/files/a.pdf", "https://app.example/files/b.pdf"};
        for (int id = 0; id < urls.length; id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
            assertEquals(Uri.parse(urls[id]), request.getUri());
            assertTrue(request.getRequestHeaders().contains(Pair.create("Authorization", "Bearer secret")));
            assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        }
    }

    @Test
    public void backButtonFollowsPage() {
        webView.loadUrl("https://app.example/next/tasks");
        activity.onBackPressed();
        // On /next/tasks, back goes to the page as a cancelable backpressed event through
        // evaluateJavascript. The callback value decides the outcome: true keeps the task and
        // false moves it to the back.
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("new CustomEvent('backpressed', { cancelable: true })"));
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        webView.loadUrl("https://app.example/forgot_password");
        // On /forgot_password with history, back goes back in the web view and the activity stays.
        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        webView.loadUrl("https://app.example/login");
        // On /login the activity finishes even though canGoBack was left true above.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scannersDispatchScanResultUntilDestroyed() {
        // Each row gives a broadcast action and the extra that carries the code. The second row
        // reads the DataWedge extra under a different action.
        String[][] scanners = {
                {"com.symbol.datawedge.RESULT", "com.symbol.datawedge.data_string"},
                {"com.qs.scancode", "com.symbol.datawedge.data_string"},
                {"android.action.GT_RESULT", "barcode_data"}};

        for (String[] scanner : scanners) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(scanner[0]).putExtra(scanner[1], scanner[0] + "-code"));
            idle();
            // The code reaches the page as a scanresult CustomEvent whose detail is the code
            // encoded as a JSON string.
            assertTrue(shadowWebView.getLastEvaluatedJavascript().contains(
                    "new CustomEvent('scanresult', {\"detail\":\"" + scanner[0] + "-code\"})"));
        }

        // After destroy, a late scan is no longer passed to the page.
        controller.destroy();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.qs.scancode").putExtra(scanners[1][1], "late"));
        idle();
        assertFalse(shadowWebView.getLastEvaluatedJavascript().contains("late"));
    }
}
