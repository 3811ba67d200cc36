/*
 * Builds MainActivity through Robolectric's full create, start and resume setup. It then prints
 * the base URL of the last page loaded as data and the object registered as the mobilePlatform
 * bridge, so a run shows the start-up result without asserting anything.
 */
package com.symenex.mobile;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

// Plays the host's part: Android's start of MainActivity, under Robolectric. Not a test: mvn -q test -Dtest=Launcher
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast gives shadowOf a WebView subclass, so it returns a ShadowWebView rather than a
        // plain view shadow.
        ShadowWebView webView = shadowOf((MobileView) activity.findViewById(R.id.activity_main_webview));

        System.out.println("Loaded " + webView.getLastLoadDataWithBaseURL().baseUrl);
        System.out.println("Bridge mobilePlatform: " + webView.getJavascriptInterface("mobilePlatform"));
    }
}
