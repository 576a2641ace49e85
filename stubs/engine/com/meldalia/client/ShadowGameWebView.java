/*
 * Stand-in for the native engine (libgame.so) behind GameWebView's native methods: a Robolectric
 * shadow that keeps the registered GameWebView, as the engine does to drive it, and each URL that
 * the overlay reports. The engine itself is not rebuilt.
 */
package com.meldalia.client;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GameWebView.class, isInAndroidSdk = false)
public class ShadowGameWebView {
    private static final String TAG = "Engine";

    public static GameWebView webView;
    public static final List<String> reportedUrls = new ArrayList<>();

    @Implementation
    protected static void initModalFormFieldJNI(GameWebView callback) {
        Log.d(TAG, "initModalFormFieldJNI");
        webView = callback;
    }

    @Implementation
    protected static void WebFormCallback(String redirUrl) {
        Log.d(TAG, "WebFormCallback: " + redirUrl);
        reportedUrls.add(redirUrl);
    }
}
