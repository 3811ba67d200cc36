/*
 * Keeps file: and app-host URLs inside the WebView; returning true stops any other URL loading
 * there.
 */
package com.symenex.mobile;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class MobileWebClient extends WebViewClient
{
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return url.startsWith("file:") || url.startsWith(MainActivity.BaseUrl()) ? false : true;
    }
}
