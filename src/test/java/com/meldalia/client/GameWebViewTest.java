/*
 * Robolectric tests of the GameWebView overlay, which is driven through the instance that
 * ShadowGameWebView captured when it registered with the engine. The start method finds the
 * overlay's frame as the last child of the content view, with the spinner at index 0, the WebView
 * at 1 and the close button at 2. show posts work to the main looper and then fetches the
 * WebViewClient, whose callbacks the tests invoke directly. URLs the overlay reports through
 * WebFormCallback collect in ShadowGameWebView.reportedUrls, which is cleared before each test.
 */
package com.meldalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.game.client.GameActivityAUS;
import com.game.client.GameLauncher;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GameWebViewTest {
    /**
     * Reported both when the close button is clicked and when a main-frame page load fails.
     */
    private static final String CLOSE_CMD = "#ng-command:{\"close\":\"true\"}";
    /**
     * MAIN and OTHER are on different hosts, and the close button's visibility depends on that.
     */
    private static final String MAIN = "https://game.example.com/form";
    private static final String OTHER = "https://pay.other.org/checkout";

    private GameActivityAUS activity;
    private GameWebView overlay;
    private ViewGroup frame;
    private WebView web;
    private View close;

    @Before
    public void start() throws Exception {
        activity = GameLauncher.start();
        // The list is static and outlives each test, so earlier reports must not leak into
        // assertions.
        ShadowGameWebView.reportedUrls.clear();
        overlay = ShadowGameWebView.webView;
        ViewGroup content = activity.findViewById(android.R.id.content);
        frame = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        // Relies on the child order spinner, WebView, close button within the frame.
        web = (WebView) frame.getChildAt(1);
        close = frame.getChildAt(2);
    }

    private WebViewClient show(String url) {
        overlay.showWebViewURL(url);
        // showWebViewURL works through the main looper, so it must be idled before the load and
        // the client can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getWebViewClient();
    }

    @Test
    public void showWebViewURL_loadsWithClientId_reportsFinishedPage_spinnerOnlyWhileLoading() {
        WebViewClient client = show(MAIN);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(MAIN, shadow.getLastLoadedUrl());
        Map<String, String> headers = shadow.getLastAdditionalHttpHeaders();
        // The X-Client-ID header carries the same ID that was passed to the engine at index 2.
        assertEquals(ShadowGameActivity.deviceConfiguration.get(2), headers.get("X-Client-ID"));

        client.onPageStarted(web, MAIN, null);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(View.VISIBLE, frame.getChildAt(0).getVisibility());

        // The finished URL itself is reported, not the one originally shown.
        client.onPageFinished(web, OTHER);
        assertEquals(Collections.singletonList(OTHER), ShadowGameWebView.reportedUrls);
        assertEquals(View.GONE, frame.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        // A new page start shows the spinner again and hides both the WebView and the close
        // button.
        client.onPageStarted(web, MAIN, null);
        assertEquals(View.VISIBLE, frame.getChildAt(0).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.GONE, close.getVisibility());
    }

    @Test
    public void closeButton_showsOffMainHostOnly_neverWithoutHost() {
        WebViewClient client = show(MAIN);
        client.onPageFinished(web, OTHER);
        // A finished page on a host other than the shown URL's host shows the close button.
        assertEquals(View.VISIBLE, close.getVisibility());
        // MAIN + "/done" is on the same host as MAIN, so the button hides again.
        client.onPageFinished(web, MAIN + "/done");
        assertEquals(View.GONE, close.getVisibility());

        // A URL without a host never shows the close button, whatever page finishes.
        client = show("no host");
        client.onPageFinished(web, OTHER);
        assertEquals(View.GONE, close.getVisibility());
    }

    @Test
    public void showWebViewHTML_loadsHtml_hideWebViewHidesFrame() {
        WebViewClient client = show(MAIN);
        client.onPageStarted(web, MAIN, null);
        overlay.showWebViewHTML("<p>news</p>");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("<p>news</p>", loaded.data);
        assertEquals("text/html", loaded.mimeType);
        assertEquals("utf-8", loaded.encoding);

        overlay.hideWebView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, frame.getVisibility());
    }

    /**
     * Only getUrl and isForMainFrame matter for the error handling tested here.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void closeClickAndPageLoadError_reportCloseCommand_pageErrorHidesAndTells_resourceErrorDoesNot() {
        WebViewClient client = show(MAIN);
        client.onPageStarted(web, MAIN, null);
        close.performClick();
        assertEquals(Arrays.asList(CLOSE_CMD), ShadowGameWebView.reportedUrls);

        // An error for a sub-resource such as an image reports nothing and leaves the frame open.
        client.onReceivedError(web, request(MAIN + "/logo.png", false), null);
        assertEquals(Arrays.asList(CLOSE_CMD), ShadowGameWebView.reportedUrls);
        assertEquals(View.VISIBLE, frame.getVisibility());

        // A main-frame error reports the close command again, hides the frame and shows a "URL not
        // found" dialog.
        client.onReceivedError(web, request(MAIN, true), null);
        assertEquals(Arrays.asList(CLOSE_CMD, CLOSE_CMD), ShadowGameWebView.reportedUrls);
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals("URL not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void back_goesBackInWebHistoryFirst_elseActivityBack() {
        // Back first goes back one step in the WebView's history and does not finish the activity.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).setCanGoBack(false);
        // With no history left, back falls through to the activity, which then finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
