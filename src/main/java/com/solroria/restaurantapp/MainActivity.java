/*
 * Hosts a single WebView that first shows a bundled splash page and then the ordering site named
 * in Config.INITIAL_URL. A WebViewClient keeps links on that site's host inside the view and hands
 * every other link to other apps. When the splash page finishes loading, injected JavaScript waits
 * 1.5 seconds and then asks the SolroriaMobileApp bridge for the start address. Launch extras can
 * skip the splash entirely or skip only its timer.
 */
package com.solroria.restaurantapp;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity {
    public static final String EXTRA_SKIP_SPLASH = "SKIP_SPLASH";

    public static final String EXTRA_SKIP_SPLASH_TIMEOUT = "SKIP_SPLASH_TIMEOUT";


    private static final String SPLASH_SCREEN_URL = "file:///android_asset/splash/index.html";
    /**
     * Stays null until the first isRunningTest call, which computes the value once and caches it
     * for the life of the process.
     */
    private static AtomicBoolean runningTest;
    private WebView webView;

    /**
     * Registered as a field initializer so that registration happens before the activity starts,
     * which the ActivityResult API requires. The grant result is ignored.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                    }
            );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remote inspection of web content is allowed only in debug builds, and the call needs API
        // 19 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }

        if (Config.IMPLEMENTS_FIREBASE_CLOUD_MESSAGING) {
            // Skips the permission dialog under Espresso tests, where the prompt would block the
            // UI.
            if (!isRunningTest()) {
                askNotificationPermission();
            }
        }

        // Must run before setContentView, because window features cannot be requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setSupportActionBar(null);

        webView = new WebView(this);
        setContentView(webView);

        String allowedHost = Uri.parse(Config.INITIAL_URL).getHost();

        boolean skipSplashTimeout =
                Config.SKIP_SPLASH_TIMEOUT || getIntent().getBooleanExtra(EXTRA_SKIP_SPLASH_TIMEOUT, false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri urlUri = Uri.parse(url);
                // URLs with no host, such as tel: or mailto: links, have a null host, so they fall
                // through to the external intent.
                if (urlUri.getHost() != null && urlUri.getHost().equals(allowedHost)) {
                    // This is my web site, so do not override; let my WebView load the page
                    return false;
                }
                // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
                Intent intent = new Intent(Intent.ACTION_VIEW, urlUri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this link, so it is not opened.
                }
                // Returns true even when no app could open the link, so the WebView never loads
                // foreign pages.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // If the timer is skipped, the splash stays on screen until its own script
                // navigates away.
                if (url.equals(SPLASH_SCREEN_URL) && !skipSplashTimeout) {
                    String jsCode =
                            "setTimeout(function() { location.href = SolroriaMobileApp.initialURL(); }, 1500);";
                    webView.evaluateJavascript(jsCode, null);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning false leaves the alert to the WebView's default handling.
                return false;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // The bridge name must match the SolroriaMobileApp object referenced by the injected
        // script and the splash page.
        webView.addJavascriptInterface(new MobileAppInterface(), "SolroriaMobileApp");

        if (shouldSkipSplash()) {
            webView.loadUrl(Config.INITIAL_URL);
        } else {
            webView.loadUrl(SPLASH_SCREEN_URL);
        }
    }

    private void askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions need no
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    private boolean shouldSkipSplash() {
        return getIntent().getBooleanExtra(EXTRA_SKIP_SPLASH, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and closes the activity only when there is no
        // earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Declared static so the page never holds a reference to the activity. WebView calls these
     * methods on its own background thread, not the UI thread.
     */
    private static class MobileAppInterface {
        @JavascriptInterface
        @SuppressWarnings("unused")
        public boolean isMobileApp() {
            Log.d("MainActivity", "Page checks whether it's mobile app");
            return true;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String initialURL() {
            return Config.INITIAL_URL;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String splashSubtitle() {
            return "";
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String splashTitle() {
            return "";
        }
    }

    /**
     * Treats the app as under test when the Espresso class can be loaded. The method is
     * synchronized so the lazy cache is set only once.
     */
    public static synchronized boolean isRunningTest() {
        if (null == runningTest) {
            boolean istest = false;
            try {
                Class.forName("androidx.test.espresso.Espresso");
                istest = true;
            } catch (ClassNotFoundException e) {
            }
            runningTest = new AtomicBoolean(istest);
        }
        return runningTest.get();
    }
}
