/*
 * Keeps every default of WebChromeClient and overrides no callback.
 */
package com.symenex.mobile;

import android.webkit.WebChromeClient;

class MobileChromeClient extends WebChromeClient
{
    MobileChromeClient(MainActivity mainActivity) {
    }
}
