/*
 * Robolectric tests for MainActivity, which hosts a single WebView that opens on a bundled splash
 * page and exposes a JavaScript bridge named SolroriaMobileApp. Each test calls start to launch
 * the activity with a launcher intent, optionally carrying one boolean extra. It then drives the
 * shadow WebView's client callbacks or key events directly and checks what was loaded, evaluated,
 * started or finished. The activity and webView fields are refreshed by every start call, so tests
 * must call it before touching either.
 */
package com.solroria.restaurantapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SPLASH = "file:///android_asset/splash/index.html";

    private MainActivity activity;
    private WebView webView;

    /**
     * Expects the WebView to be the first child of the content frame, so MainActivity has to set
     * it directly as its content view.
     */
    private ShadowWebView start(String extra) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (extra != null) intent.putExtra(extra, true);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(webView);
    }

    /**
     * The bridge's class is not known to the test, so its public no-argument methods are invoked
     * by reflection.
     */
    private static Object call(Object bridge, String method) throws Exception {
        return bridge.getClass().getMethod(method).invoke(bridge);
    }

    @Test
    public void launchLoadsSplashWithBridge() throws Exception {
        ShadowWebView shadow = start(null);
        assertEquals(SPLASH, shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        Object bridge = shadow.getJavascriptInterface("SolroriaMobileApp");
        assertEquals(Config.INITIAL_URL, call(bridge, "initialURL"));
        assertEquals(true, call(bridge, "isMobileApp"));
    }

    @Implements(WebView.class)
    public static class DebuggingShadowWebView extends ShadowWebView {
        /**
         * Stays null unless MainActivity calls setWebContentsDebuggingEnabled, which makes the
         * assertion below fail.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = DebuggingShadowWebView.class)
    public void releaseBuildKeepsWebViewDebuggingOff() {
        start(null);
        // Debugging must mirror the build type, so it is on for debug builds and off for release
        // builds.
        assertEquals(BuildConfig.DEBUG, DebuggingShadowWebView.debugging);
    }

    @Test
    public void splashRedirectIsInjectedOnlyOnSplash() {
        ShadowWebView shadow = start(null);
        shadow.getWebViewClient().onPageFinished(webView, Config.INITIAL_URL);
        // Nothing is evaluated for a non-splash page, so the last evaluated script is still null.
        assertNull(shadow.getLastEvaluatedJavascript());
        shadow.getWebViewClient().onPageFinished(webView, SPLASH);
        // The splash page redirects to the initial URL after 1500 ms, reading that URL from the
        // bridge.
        assertTrue(shadow.getLastEvaluatedJavascript().contains(
                "setTimeout(function() { location.href = SolroriaMobileApp.initialURL(); }, 1500)"));
    }

    @Test
    public void skipSplashTimeoutKeepsSplash() {
        ShadowWebView shadow = start(MainActivity.EXTRA_SKIP_SPLASH_TIMEOUT);
        shadow.getWebViewClient().onPageFinished(webView, SPLASH);
        assertNull(shadow.getLastEvaluatedJavascript());
        // With the timeout skipped, no redirect script runs and the WebView stays on the splash
        // page.
        assertEquals(SPLASH, shadow.getLastLoadedUrl());
    }

    @Test
    public void skipSplashLoadsInitialUrl() {
        assertEquals(Config.INITIAL_URL, start(MainActivity.EXTRA_SKIP_SPLASH).getLastLoadedUrl());
    }

    @Test
    public void onlyLinksOnTheExactHostStayInWebView() {
        ShadowWebView shadow = start(null);
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://ordering.example/menu"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The www subdomain is treated as a foreign host, and non-http schemes such as mailto are
        // also handed to an ACTION_VIEW intent.
        for (String url : new String[] {"https://other.example/", "https://www.ordering.example/", "mailto:a@b.example"}) {
            assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, url));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(url), started.getData());
        }
        // From here on, starting an intent that no activity can resolve fails, so the link must
        // still be consumed without finishing the activity.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "unhandled-scheme://order"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWalksHistoryThenFinishes() {
        ShadowWebView shadow = start(null);
        shadow.setCanGoBack(true);
        pressBack();
        // The second press leaves the count at 1 because, with no history left, back finishes the
        // activity instead.
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadow.setCanGoBack(false);
        pressBack();
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Both key-down and key-up are sent so the back handling fires whichever half of the press
        // MainActivity reacts to.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void splashPageShowsBridgeTitleAndSubtitle() throws Exception {
        start(null);
        try (InputStream page = activity.getAssets().open("splash/index.html")) {
            // Only checks that the splash markup calls the bridge's title and subtitle methods,
            // not what they return.
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("SolroriaMobileApp.splashTitle()"));
            assertTrue(html.contains("SolroriaMobileApp.splashSubtitle()"));
        }
    }
}
