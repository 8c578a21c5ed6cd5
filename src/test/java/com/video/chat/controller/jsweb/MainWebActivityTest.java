/*
 * Drives MainWebActivity under Robolectric against the page served by ApiStubServer. Each test
 * starts from the activity that openPage opens. It calls the WebViewClient, the WebChromeClient
 * and the registered "video" Bridge by hand, as a real WebView would. It then checks the views and
 * the last URL the shadow web view recorded. Posted work only runs when a test idles the main
 * looper, so where the idle calls sit decides what has happened by each assertion.
 */
package com.video.chat.controller.jsweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.video.chat.baseui.base.BaseWebView;
import com.video.chat.tool.bridge.Bridge;
import com.yikt.tc.R;
import com.yikt.tc.stub.server.ApiStubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** In-app web pages: loading the stand-in's page, the page's setTitle call through the bridge, the error state. */
@RunWith(RobolectricTestRunner.class)
public class MainWebActivityTest {
    /**
     * Set afresh before each test by openAgreementPage; pageUrl depends on the port ApiStubServer
     * is listening on.
     */
    private String pageUrl;
    private MainWebActivity activity;
    private BaseWebView webView;

    /** Before the App is created, so that its start-up also talks to the stand-in. */
    @BeforeClass
    public static void startServer() throws Exception {
        ApiStubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        ApiStubServer.stop();
    }

    @Before
    public void openAgreementPage() {
        pageUrl = ApiStubServer.getUrl() + "/static/agreement.html";
        Application app = RuntimeEnvironment.getApplication();
        // openPage only builds and starts an intent; Robolectric records it on the shadow
        // application instead of launching it, so the next line takes it back and drives the
        // activity through create, start and resume with it.
        MainWebActivity.openPage(app, pageUrl);
        Intent started = shadowOf(app).getNextStartedActivity();
        activity = Robolectric.buildActivity(MainWebActivity.class, started).setup().get();
        // Takes the container's first child as the web view, so the activity must add it at index
        // 0.
        webView = (BaseWebView) ((ViewGroup) activity.findViewById(R.id.webViewContainer)).getChildAt(0);
    }

    @Test
    public void openPageLoadsTheUrlInTheWebView() {
        assertEquals(pageUrl, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("video") instanceof Bridge);
    }

    @Test
    public void setTitleFromThePageWinsOverTheDocumentTitle() {
        ShadowWebView web = shadowOf(webView);
        // as the page would call it: video.postMessage(JSON.stringify({api: ..., data: {title: ...}}))
        ((Bridge) web.getJavascriptInterface("video"))
                .postMessage("{\"api\":\"com.video.chat.setTitle\",\"data\":{\"title\":\"Top up help\"}}");
        // Runs the handling the bridge posted to the main looper, so the page's title is applied
        // before the document title arrives on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        web.getWebChromeClient().onReceivedTitle(webView, "User Agreement");

        assertEquals("Top up help", ((TextView) activity.findViewById(R.id.rootTextView)).getText().toString());
    }

    @Test
    public void loadErrorOrTimeoutShowsRetryWhichLoadsThePageAgain() {
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_FAILED", pageUrl);

        View retry = activity.findViewById(R.id.retryView);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // On error the activity loads about:blank in place of the failed page, which is why that
        // is the last loaded URL here.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(pageUrl, shadowOf(webView).getLastLoadedUrl());

        // a page that starts but does not finish within 8 s shows the error state too
        shadowOf(webView).getWebViewClient().onPageStarted(webView, pageUrl, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.VISIBLE, retry.getVisibility());
    }
}
