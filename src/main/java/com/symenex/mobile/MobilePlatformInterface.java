/*
 * Exposes a fixed set of native calls to the page's JavaScript, each delegating to the
 * MainActivity that owns the WebView. Only methods marked with @JavascriptInterface are visible to
 * the page, and getName gives the page the constant "android" so it can tell which platform it
 * runs on.
 */
package com.symenex.mobile;

import android.webkit.JavascriptInterface;

public class MobilePlatformInterface
{
	MobilePlatformInterface(MainActivity mainActivity) {
		mMainActivity = mainActivity;
	}


	@JavascriptInterface
	public void updateWebApplication() {
		mMainActivity.updateWebApplication();
	}


	@JavascriptInterface
	public void restartWebApplication() {
		mMainActivity.restartWebApplication();
	}


	@JavascriptInterface
	public String getBaseUrl() { return MainActivity.BaseUrl(); }


	@JavascriptInterface
	public boolean isConnected() { return mMainActivity.isConnected(); }


	@JavascriptInterface
	public void setApiToken(String sApiToken) {
		mMainActivity.setApiToken(sApiToken);
	}


	@JavascriptInterface
    public void startLoading() {
		mMainActivity.startLoading();
	}


    @JavascriptInterface
    public void stopLoading() {
		mMainActivity.stopLoading();
	}


	@JavascriptInterface
	public void canScrollUp(boolean bCanScrollUp) {
		mMainActivity.setCanScrollUp(bCanScrollUp);
	}


    @JavascriptInterface
    public void startDownload(String sUrl) {
        mMainActivity.startDownload(sUrl);
    }


	@JavascriptInterface
	public String getName() {
		return "android";
	}


	/**
	 * Set once by the constructor; every bridge call goes through this activity.
	 */
	MainActivity mMainActivity;

}
