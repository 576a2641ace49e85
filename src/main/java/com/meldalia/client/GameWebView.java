/*
 * Manages a full-screen web overlay that native code opens and closes. The constructor registers
 * the instance with native code and queues creation of a frame holding a progress bar, a WebView
 * and a close button. The show and hide calls post messages to the same handler, which runs them
 * in the order sent, so the views exist before any page loads. Page callbacks swap the spinner for
 * the page, show the close button on pages outside the host of the last shown URL, and report each
 * finished URL, or a close command, to native code through WebFormCallback.
 */
package com.meldalia.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

public class GameWebView {

    private static String TAG = "GameWebView";
    /**
     * Message codes handled by m_handler; a create queued before a show is processed first.
     */
    private static final int MSG_CREATE_WEBVIEW = 0;
    private static final int MSG_SHOW_WEBVIEW_URL = 1;
    private static final int MSG_SHOW_WEBVIEW_HTML = 2;
    private static final int MSG_HIDE_WEBVIEW = 3;
    private static final String KEY_URL = "URL";
    private static final String KEY_HTML = "HTML";
    /**
     * Sent to native code when the user taps close or the main page fails to load.
     */
    private static final String CLOSE_CMD = "#ng-command:{\"close\":\"true\"}";

    private Activity m_activity;
    private ProgressBar m_progress_bar;
    private WebView m_web_view;
    private Button m_close_button;
    /**
     * Host of the last URL passed to showWebViewURL. When it is empty, every page counts as
     * inside, since indexOf of an empty string returns 0.
     */
    private String m_main_domain = "";
    private FrameLayout m_frame;

    /**
     * A Handler built without a Looper binds to the thread that constructs this object, the UI
     * thread when built from onCreate.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CREATE_WEBVIEW: {
                    createWebView();
                    break;
                }
                case MSG_SHOW_WEBVIEW_URL: {
                    String url = msg.getData().getString(KEY_URL);
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    // The persistent device ID goes as a header on this initial request.
                    extraHeaders.put("X-Client-ID", GameHelper.getUuid(m_activity));
                    m_web_view.loadUrl(url, extraHeaders);
                    break;
                }
                case MSG_SHOW_WEBVIEW_HTML: {
                    String html = msg.getData().getString(KEY_HTML);
                    m_web_view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                    break;
                }
                case MSG_HIDE_WEBVIEW: {
                    // Hides the frame only; the WebView keeps its page and history.
                    m_frame.setVisibility(View.GONE);
                    break;
                }
            }
        }
    };

    public GameWebView(Activity activity) {
        Log.d(TAG, "GameWebView");

        m_activity = activity;
        initModalFormFieldJNI(this); // register this instance with native code
        // Creation is posted rather than done here, so it runs after the current call returns, on
        // the handler's thread.
        m_handler.sendEmptyMessage(MSG_CREATE_WEBVIEW);
    }

    private void createWebView() {
        // Show calls may queue extra create messages; this guard makes the later ones do nothing.
        if (m_web_view != null)
            return;
        Log.d(TAG, "createWebView");

        m_frame = new FrameLayout(m_activity);
        {
            m_frame.setBackgroundColor(Color.parseColor("#aaaaaa"));
            m_frame.setVisibility(View.GONE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Added over the activity's content and kept hidden until a page starts loading.
            m_activity.addContentView(m_frame, params);

            m_progress_bar = new ProgressBar(m_activity);
            {
                m_progress_bar.setVisibility(View.GONE);
                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params2.gravity = Gravity.CENTER;
                m_frame.addView(m_progress_bar, params2);
            }

            m_web_view = new WebView(m_activity);
            {
                WebSettings settings = m_web_view.getSettings();
                settings.setUserAgentString("River" + "ModalMobile/1.0.0" + settings.getUserAgentString());
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);
                settings.setMinimumFontSize(5);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);

                m_web_view.setVisibility(View.GONE);
                m_web_view.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // keep all navigation inside this webview
                        return false;
                    }

                    // While loading, the frame and spinner are shown and the page and close button
                    // are hidden.
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        Log.d(TAG, "onPageStarted: url=" + url);

                        m_frame.setVisibility(View.VISIBLE);
                        m_progress_bar.setVisibility(View.VISIBLE);
                        view.setVisibility(View.GONE);
                        m_close_button.setVisibility(View.GONE);
                    }

                    public void onPageFinished(WebView view, String url) {
                        Log.d(TAG, "onPageFinished: url=" + url);

                        m_progress_bar.setVisibility(View.GONE);
                        view.setVisibility(View.VISIBLE);
                        // Reports each finished URL to native code.
                        WebFormCallback(url);

                        // close button for pages outside the main domain
                        if (url.indexOf(m_main_domain) == -1) {
                            Log.d(TAG, "onPageStarted: show close button");
                            m_close_button.setVisibility(View.VISIBLE);
                        } else {
                            Log.d(TAG, "onPageStarted: hide close button");
                            m_close_button.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        // Errors for images, scripts and other subresources are ignored; only a
                        // failed main page closes the overlay.
                        if (!request.isForMainFrame())
                            return;
                        Log.d(TAG, "Error occured while opening url " + request.getUrl());

                        m_frame.setVisibility(View.GONE);
                        // Native code is told the overlay closed, just as when the close button is
                        // tapped.
                        WebFormCallback(CLOSE_CMD);
                        AlertDialog alertDialog = new AlertDialog.Builder(m_activity).create();
                        alertDialog.setTitle("URL not found");
                        alertDialog.setMessage("Could not open " + request.getUrl());
                        alertDialog.show();
                    }
                });
                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params2.gravity = Gravity.CENTER;
                m_frame.addView(m_web_view, params2);
            }

            m_close_button = new Button(m_activity);
            {
                m_close_button.setVisibility(View.GONE);
                m_close_button.setBackgroundResource(R.drawable.close);
                m_close_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        WebFormCallback(CLOSE_CMD);
                    }
                });
                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Top-right in left-to-right layouts.
                params2.gravity = Gravity.TOP | Gravity.END;
                m_frame.addView(m_close_button, params2);

                // 5% of width
                int button_size = (int) (m_activity.getWindowManager().getDefaultDisplay().getWidth() * 0.05);
                m_close_button.getLayoutParams().width = button_size;
                m_close_button.getLayoutParams().height = button_size;
            }
        }

        // cleaning cookies storage
        CookieManager cookieManager = CookieManager.getInstance();

        // Runs once per creation, so each overlay starts with no cookies; with a null callback the
        // removal is not awaited.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }

        // clearing cache
        m_web_view.clearCache(true);
    }

    public void showWebViewURL(String url) {

        Log.d(TAG, "showWebViewURL: url=" + url);

        // Queues creation when needed; since messages run in order, the load queued below finds
        // the view already created.
        if (m_web_view == null) {
            m_handler.sendEmptyMessage(MSG_CREATE_WEBVIEW);
        }

        // host of the main page; pages elsewhere get a close button
        try {
            // Uri.parse does not reject bad input, but getHost then returns null; that case is
            // sent to the catch, which resets the domain to empty.
            m_main_domain = Uri.parse(url).getHost();
            if (m_main_domain == null)
                throw new Exception("m_main_domain is null");
        } catch (Exception e) {
            m_main_domain = "";
            Log.d(TAG, "Incorrect main url domain, possibly problems with webview: " + url);
        }

        Message msg = m_handler.obtainMessage(MSG_SHOW_WEBVIEW_URL);
        Bundle b = new Bundle();
        b.putString(KEY_URL, url);
        msg.setData(b);
        m_handler.sendMessage(msg);
    }

    public void showWebViewHTML(String html) {

        Log.d(TAG, "showWebViewHTML");

        if (m_web_view == null) {
            m_handler.sendEmptyMessage(MSG_CREATE_WEBVIEW);
        }

        Message msg = m_handler.obtainMessage(MSG_SHOW_WEBVIEW_HTML);
        Bundle b = new Bundle();
        b.putString(KEY_HTML, html);
        msg.setData(b);
        m_handler.sendMessage(msg);
    }

    public void hideWebView() {
        Log.d(TAG, "hideWebView");

        // Goes through the handler, so a hide sent after a show takes effect after that show's
        // load request.
        m_handler.sendEmptyMessage(MSG_HIDE_WEBVIEW);
    }

    /**
     * Returns true when it stepped back in page history, so the activity skips its default back
     * handling; returns false when the view is missing or has no history.
     */
    public boolean processBackPress() {
        if (m_web_view != null && m_web_view.canGoBack()) {
            m_web_view.goBack();
            return true;
        } else {
            return false;
        }
    }

    public void loadUrlExternalBrowser(String url)
    {
        Log.d(TAG, "Opening url: " + url);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        m_activity.startActivity(i);
    }

    /**
     * Implemented in the native library, which must be loaded before an instance is constructed,
     * since the constructor calls initModalFormFieldJNI.
     */
    private native static void initModalFormFieldJNI(GameWebView callback);
    private native static void WebFormCallback(String redirUrl);
}
