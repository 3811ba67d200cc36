/*
 * Runs the app as a full-screen web page: it sets up the WebView, loads a bundled loader page
 * under the app host, and lets the page call back into this activity through the mobilePlatform
 * bridge. The host comes from a static field that onCreate may override from a file, and it is
 * read again by the bridge, the web client and the download check. The override must be read
 * before startWebApplication, so the loader page gets the final base URL. Back presses and
 * barcode-scan broadcasts are passed to the page as DOM events, and the API token the page sets is
 * sent with downloads.
 */
package com.symenex.mobile;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener
{
    // MEMBERS


	private MobilePlatformInterface mMobilePlatformInterface;

    private BroadcastReceiver mBroadcastReceiver;

    private MobileUpdater mMobileUpdater;

	/**
	 * Empty until the page calls setApiToken through the bridge; it is sent as a Bearer header on
	 * every download that startDownload accepts.
	 */
	private String sApiToken = "";

	private MobileView mMobileView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;


    // OVERRIDES


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);


		mMobileView = findViewById(R.id.activity_main_webview);

        mSwipeRefreshLayout = findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);


		mMobileView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
		mMobileView.setVisibility(View.VISIBLE);

		WebSettings settings = mMobileView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		// Remote debugging of page content follows the build flag, which is false in this release
		// build.
		MobileView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
		mMobileView.setLayerType(View.LAYER_TYPE_HARDWARE, null);


		mMobileView.setWebViewClient(new MobileWebClient());
		mMobileView.setWebChromeClient(new MobileChromeClient(this));
		mMobilePlatformInterface = new MobilePlatformInterface(this);
		// The page sees this object as window.mobilePlatform; its methods run on a non-UI thread,
		// which is why the activity methods they reach post to the view or the UI thread.
		mMobileView.addJavascriptInterface(mMobilePlatformInterface, "mobilePlatform");



        File hostPath = new File(this.getExternalFilesDir(null), "host");

        if (hostPath.isFile() && hostPath.canRead()) {
            try {
                String host = Files.asCharSource(hostPath, Charsets.UTF_8).read().trim();

                if (host.length() > 0) {
                    sAppHost = host;

                    Log.i("onselect", "BaseUrl is " + BaseUrl());
                }
            }
            catch (IOException e){
                e.printStackTrace();
            }
        }


        // The updater's constructor registers its own download receiver, and onDestroy releases it
        // through stop().
        mMobileUpdater = new MobileUpdater(this);

        mMobileUpdater.start();

		// Must come after the host override so the loader page is based on the final host.
		startWebApplication();


		IntentFilter filter = new IntentFilter();

		// Scanner broadcasts: the receiver reads the barcode from "barcode_data" for GT_RESULT and
		// from the DataWedge data_string extra for the other two actions.
		filter.addAction("com.symbol.datawedge.RESULT");
        filter.addAction("com.qs.scancode");
        filter.addAction("android.action.GT_RESULT");
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		registerReceiver(initBroadcastReceiver(), filter);
	}


    @Override
    public void onBackPressed() {
        StringBuilder sBuilder = new StringBuilder();

        String fullPath = Uri.parse(mMobileView.getUrl()).getPath();

        Log.i("PATH-------> ", fullPath);

        // Under /next the page decides: it gets a cancelable 'backpressed' event, and when
        // dispatchEvent reports "false" (a listener cancelled it), the whole task moves to the
        // background instead of closing.
        if (fullPath.startsWith("/next")) {
            sBuilder.append("(() => {\n")
                    .append("  const backPressed = new CustomEvent('backpressed', { cancelable: true });\n")
                    .append("  return document.dispatchEvent(backPressed);\n")
                    .append("})();");

            mMobileView.evaluateJavascript(sBuilder.toString(), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.i("VALUE CALLBACK_____>", s);

                    if (s.equals("false")) {
                        Log.i("VALUE CALLBACK_____>", "MOVE");

                        MainActivity.this.moveTaskToBack(true);
                    }
                }
            });
        }
        else if (fullPath.startsWith("/forgot_password") && mMobileView.canGoBack()) {
            mMobileView.goBack();
        }
        else if (fullPath.equals("/") || fullPath.startsWith("/login") || fullPath.startsWith("/#loader")) {
            super.onBackPressed();
        }
    }


    public static String BaseUrl() {
        return "https://" + sAppHost;
    }


    public boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }


    /**
     * Posted to the view because bridge calls arrive off the UI thread; clearCache(true) also
     * drops disk-cached files, so the reload fetches fresh content.
     */
    public void updateWebApplication() {
        mMobileView.post(
                () -> {
                    mMobileView.clearCache(true);

                    startWebApplication();
                }
        );
    }


    public void restartWebApplication() {
        mMobileView.post(
                () -> startWebApplication()
        );
    }


    public void startLoading() {
        runOnUiThread(
                () -> mSwipeRefreshLayout.setRefreshing(true));
    }


    public void stopLoading() {
        runOnUiThread(
                () -> mSwipeRefreshLayout.setRefreshing(false));
    }


    /**
     * MobileViewSwipeRefreshLayout reads this flag to decide whether a pull starts a refresh.
     */
    public void setCanScrollUp(boolean bCanScrollUp) {
        mMobileView.canScrollUp(bCanScrollUp);
    }


	public void setApiToken(String sApiToken) {
		this.sApiToken = sApiToken;
	}


	public String getApiToken() {
		return sApiToken;
	}


    public void startDownload(String sUrl) {
        String sBaseUrl = BaseUrl();

        if (sUrl.startsWith("/")) {
            sUrl = sBaseUrl + sUrl;
        }

        // Only send the token to the app host itself, not to hosts that merely share its prefix
        if (!sUrl.startsWith(sBaseUrl + "/")) {
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(sUrl));

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.addRequestHeader("Authorization", "Bearer " + sApiToken);

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        downloadManager.enqueue(request);
    }


	@Override
	protected void onDestroy() {
		// The receiver exists only once onCreate has registered it.
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}

		mMobileUpdater.stop();

		super.onDestroy();
	}


    private BroadcastReceiver initBroadcastReceiver() {
		mBroadcastReceiver = new BroadcastReceiver() {
            private static final String TAG = "MyBroadcastReceiver";

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("intent URI", intent.toUri(0));

                String sIntentAction = intent.getAction();
			    // Any action other than GT_RESULT falls back to the DataWedge extra name.
			    String sBarcode = sIntentAction.equals("android.action.GT_RESULT")
                        ? intent.getStringExtra("barcode_data")
                        : intent.getStringExtra("com.symbol.datawedge.data_string");

                String sDetail = "{ detail: null }";

                try {
                    // JSONObject quotes and escapes the barcode, so scanned text cannot break out
                    // of the script string; the literal fallback is used only if this throws.
                    sDetail = new JSONObject().put("detail", sBarcode).toString();
                } catch (JSONException e) { }

                String sScript = "(() => {\n" +
						"  const scanResult = new CustomEvent('scanresult', " + sDetail + ");\n" +
						"  document.dispatchEvent(scanResult);\n" +
						"})();";

                Log.d(TAG, sScript);

                // The script's return value is not needed, so the callback ignores it.
                mMobileView.evaluateJavascript(sScript, (result) -> { });
			}
		};

		return mBroadcastReceiver;
	}


	/**
	 * Reads the whole bundled loader.html into one string; on an IO error the WebView shows the
	 * text "error" instead.
	 */
	private String loadHtml() {
        try {
            InputStream inputStream = getAssets().open("loader.html");
            int size = inputStream.available();
            byte[] data = new byte[size];
            inputStream.read(data);
            inputStream.close();

            return new String(data);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "error";
    }


    private void startWebApplication() {
        // Giving the loader a base URL on the app host makes its origin that host, so its relative
        // requests and navigation stay within what MobileWebClient allows.
        mMobileView.loadDataWithBaseURL(BaseUrl() + "/#loader", loadHtml(), "text/html", "utf-8", null);
    }


    @Override
    public void onRefresh() {
        // Reloads the current page from inside the page; the spinner the pull turned on goes off
        // only when the page calls stopLoading.
        mMobileView.loadUrl("javascript:window.location.reload()");


    }

	/**
	 * Static, so one host is shared by every caller of BaseUrl; onCreate may overwrite it with the
	 * file override.
	 */
	private static String sAppHost = BuildConfig.APP_HOST;

}
