package com.solroria.restaurantapp;

public class Config {

    /**
     * The host of this URL decides which links stay inside the WebView.
     */
    public static final String INITIAL_URL = "https://ordering.example/restauracje";

    public static final Boolean SKIP_SPLASH_TIMEOUT = false;

    // When true, the notification permission is requested on start.
    public static final Boolean IMPLEMENTS_FIREBASE_CLOUD_MESSAGING = false;
}
