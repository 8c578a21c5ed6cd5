/*
 * Drives a WebView screen that talks to JavaScript through a bridge, passing lifecycle, URL,
 * title, progress and error events between a model and a view. When the view is created, it builds
 * the WebView and Chrome clients and the bridge, hands the clients to the view, and asks the model
 * for the URL from the intent saved in onIViewReceivedIntent, so that call has to come first. Page
 * start, finish and error callbacks compare URLs against the last built URL to run an 8-second
 * loading timeout on a main-thread handler. A bit field records whether JavaScript has set the
 * title, and protected hooks and factory methods let subclasses change behavior.
 */
package com.video.chat.controller.jsweb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.video.chat.baseui.base.BaseWebViewClient;
import com.video.chat.baseui.tools.permission.PermissionNoticeUtils;
import com.video.chat.tool.bridge.Bridge;
import com.video.chat.tool.bridge.JsCallbackSubscriber;
import com.video.chat.tool.bridge.JsIntentSubscriber;
import com.video.chat.tool.bridge.JsIntentSubscriberAdapter;
import com.video.chat.tool.bridge.entity.JsCallbackEntity;
import com.video.chat.tool.bridge.entity.JsIntentEntity;
import com.video.chat.util.LogUtil;
import com.video.chat.util.event.EventProxy;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * Implements ModelCallback so the model reports bridge and URL results here, and
 * JsCallbackSubscriber so scripts built for bridge callbacks go to the view to be run.
 */
public abstract class AbsJsBridgeWebPresenter<M extends JsBridgeWebContract.IModel, V extends JsBridgeWebContract.IView>
        extends JsBridgeWebContract.IPresenter<M, V>
        implements JsBridgeWebContract.IModel.ModelCallback, JsCallbackSubscriber {
    /**
     * Handler message id for the loading timeout; it shares the value 1 with the title flag, but
     * it is only used with mHandler, never with mFlags.
     */
    private final int MSG_LOADING_TIMEOUT = 1;
    private final int FLAG_JS_BRIDGE_SETTED_TITLE = 1;//缓存flag只设置js传递过来的标题，不处理web端通过client传过来的title
    private final int FLAG_IGNORE_TIME_OUT = 1 << 1;//是否忽略加载超时的标识

    /**
     * Volatile so the double-checked lazy creation in createValueCallback publishes a fully built
     * object.
     */
    private volatile WebValueCallback mValueCallback;
    /**
     * URL last reported by the model; page and error callbacks match against it after stripping
     * slashes.
     */
    private String mLastBuildUrl;
    private final InnerHandler mHandler;
    /**
     * Bit field of the FLAG_ constants above.
     */
    private int mFlags;
    private Intent mInitialIntent;
    /**
     * Created in registerForActivityResult; its hash code keys the permission result events.
     */
    private PermissionNoticeUtils mPermissionNoticeUtils = null;

    public AbsJsBridgeWebPresenter() {
        mHandler = new InnerHandler(this);
    }

    @Override
    protected void onIViewReceivedIntent(Intent intent, boolean isRecreate, Bundle savedInstanceState) {
        // The model reports back through this presenter, so the callback must be set before
        // onIViewCreated asks the model to build anything.
        mModel.setCallback(this);
        mInitialIntent = intent;
    }

    @CallSuper
    @Override
    public final void onIViewCreated() {
        WebViewClient client = buildWebViewClient();
        WebChromeClient chromeClient = buildWebChromeClient();

        mModel.buildJsBridge(buildJsIntentSubscriber(), this);//必须在mView收到onWebClientCreated()之前构建bridge

        mView.onWebClientCreated(client);
        mView.onWebChromeClientCreated(chromeClient);

        // Uses the intent saved in onIViewReceivedIntent, which is null if that call has not
        // happened yet.
        buildUrl(mInitialIntent);
    }

    private void registerForActivityResult(){
        ActivityResultLauncher activityResultLauncher = ((JsBridgeWebContract.IView) mView).onProvideActivity()
                .registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        // The permission result map is published through EventProxy under the hash
                        // code of the PermissionNoticeUtils that wraps this launcher, so listeners
                        // key on that instance.
                        EventProxy.notifyEvent(mPermissionNoticeUtils.hashCode(), result);
                    }
                });
        mPermissionNoticeUtils = new PermissionNoticeUtils(activityResultLauncher);
    }

    @Override
    public void onIViewStarted() {
        // Runs on every start, so each start registers a new launcher and replaces
        // mPermissionNoticeUtils before the model's page-started callback.
        registerForActivityResult();
        mModel.buildPageStartedCallback();
    }

    @Override
    protected void onIViewResumed() {
        mView.onReceivedResumeWebViewInstructions();
    }

    @Override
    protected void onIViewPaused() {
        mView.onReceivedPauseWebViewInstructions();
    }

    @Override
    public void onIViewStopped() {
        mModel.buildPageStoppedCallback();
    }

    @Override
    public void onIViewDestroyed() {
        // The pending timeout is removed before the view destroys its WebView, so the delayed
        // message cannot report an error afterward; the model is released last.
        cancelTimeoutCountdown();
        mView.onReceivedDestroyWebViewInstructions();
        mModel.release();
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Lazily creates one callback with double-checked locking; every call returns that same
     * instance, and its onReceiveValue ignores the value.
     */
    @Override
    public final WebValueCallback createValueCallback() {
        if (mValueCallback == null) {
            synchronized (this) {
                if (mValueCallback == null) {
                    mValueCallback = new WebValueCallback() {
                        @Override
                        public void onReceiveValue(String value) {

                        }
                    };
                }
            }
        }
        return mValueCallback;
    }

    /**
     * Asks the model for the URL from the intent, then shows a "title" extra at once if the intent
     * has one; a null intent is still passed to the model.
     */
    @CallSuper
    public void buildUrl(Intent intent) {
        mModel.buildWebUrl(intent);
        if (intent != null && intent.hasExtra("title")) {
            mView.onReceivedWebTitle(intent.getStringExtra("title"));
        }
    }

    @Override
    public final void onBackPressed() {
        mModel.buildBackPressedCallback();
    }

    @CallSuper
    @Override
    public void onBuildJsBridgeSucceed(Bridge bridge) {
        mView.onJsBridgeCreated(bridge);
    }

    @CallSuper
    @Override
    public void onBuildJsCallbackSucceed(JsCallbackEntity entity, String script) {
        mView.onRequestCallbackJs(script);
    }

    /**
     * Main-looper handler that delivers the loading timeout; it holds the presenter weakly so a
     * pending delayed message does not keep the presenter alive.
     */
    private static class InnerHandler extends Handler {
        private final WeakReference<AbsJsBridgeWebPresenter> presenter;

        InnerHandler(AbsJsBridgeWebPresenter presenter) {
            super(Looper.getMainLooper());
            this.presenter = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            AbsJsBridgeWebPresenter presenter = this.presenter.get();
            // A cleared reference means the presenter is gone; -1 is the code handed to
            // shouldOverrideWebError for a timeout, so subclasses can tell it apart from WebView
            // error codes and HTTP statuses.
            if (presenter == null || presenter.shouldOverrideWebError(-1)) {
                return;
            }
            // The instanceof test also skips a null view.
            if (presenter.mView instanceof JsBridgeWebContract.IView) {
                ((JsBridgeWebContract.IView) presenter.mView).onReceivedWebError("加载超时");
                ((JsBridgeWebContract.IView) presenter.mView).onRequestInterceptBackButton(false);
            }
        }
    }

    /**
     * Turns a URL into an Intent, reading intent: URIs and otherwise making a view intent with the
     * URL as data; an empty or unparsable URL gives null, so the hook may receive a null intent.
     */
    private Intent parseUrlToIntent(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                return Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                LogUtil.d("AbsWeb", "parseUrl unsupport url:" + url);
            }
        }
        return null;
    }

    /**
     * Factory hooks for the bridge subscriber and the two clients, each called once in
     * onIViewCreated; an override that does not extend the base classes below loses their title
     * and timeout handling.
     */
    @NonNull
    protected JsIntentSubscriber buildJsIntentSubscriber() {
        return new BaseJsIntentSubscriber();
    }

    @NonNull
    protected WebViewClient buildWebViewClient() {
        return new AbsWebViewClient();
    }

    @NonNull
    protected WebChromeClient buildWebChromeClient() {
        return new AbsWebChromeClient();
    }

    //--------------------------------------------------------------------url------------------------------------------------------------

    private void recordBuildUrl(String url) {
        mLastBuildUrl = url;
    }

    /**
     * Returns "" instead of null so the slash-stripping comparisons never run on null.
     */
    private String obtainBuildUrl() {
        return mLastBuildUrl == null ? "" : mLastBuildUrl;
    }

    @Override
    public final void onBuildWebUrlSuccess(String url) {
        recordBuildUrl(url);
        // Records the URL first so page callbacks fired by the load compare against it, then gives
        // the view the URL with the model's headers.
        mView.onReceivedWebUrl(url, mModel.provideHeaders(url));
    }

    /**
     * Hook: returning false for a URL skips both starting and cancelling the timeout for that
     * page.
     */
    protected boolean shouldProcessLoadingTimeout(String url) {
        return true;
    }

    //----------------------------------------------------------------------------timeout-------------------------------------------------------------------------------------------------
    private void orderTimeoutCountdown() {
        cancelTimeoutCountdown();
        // Cancelling first keeps only one pending timeout, so a restarted load gets a fresh 8000
        // ms window.
        mHandler.sendEmptyMessageDelayed(MSG_LOADING_TIMEOUT, 8000);
    }

    private void cancelTimeoutCountdown() {
        mHandler.removeMessages(MSG_LOADING_TIMEOUT);
    }

    //-----------------------------------------------------------------------------event-------------------------------------------------------------------------------------------------
    protected boolean shouldOverrideWebError(int errCode) {
        return false;
    }

    // 子类在此处理自定义scheme和处理本地shouldOverrideUrlLoading无法处理的事件
    protected boolean shouldOverrideUnknownUrlLoading(String url, Intent intent) {
        return false;
    }

    protected class AbsWebViewClient extends BaseWebViewClient {
        @CallSuper
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!shouldProcessLoadingTimeout(url)) {
                return;
            }
            if ((mFlags & FLAG_IGNORE_TIME_OUT) != 0) {
                return;
            }
            if (TextUtils.equals(obtainBuildUrl().replaceAll("/", ""), url == null ? "" : url.replaceAll("/", ""))) {//如果此url跟当前要加载url不同，不处理
                orderTimeoutCountdown();
            }
        }

        @CallSuper
        @Override
        public void onPageFinished(WebView view, String url) {
            if (!shouldProcessLoadingTimeout(url)) {
                return;
            }
            if ((mFlags & FLAG_IGNORE_TIME_OUT) != 0) {
                return;
            }

            String baseUrl = obtainBuildUrl().replaceAll("/", "");
            url = url == null ? "" : url.replaceAll("/", "");
            if (url.startsWith(baseUrl)) {//如果此url以当前要加载url开头，取消加载超时
                cancelTimeoutCountdown();
            }
        }

        @CallSuper
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The hook's result is returned directly: false lets the WebView load the URL itself,
            // and true stops it.
            return shouldOverrideUnknownUrlLoading(url, parseUrlToIntent(url));
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // WebView calls this off the main thread; the model gets the activity's
            // ContentResolver, and its response, or null, is returned as it is.
            return mModel.shouldInterceptRequest(((JsBridgeWebContract.IView) mView).onProvideActivity().getContentResolver(), url);
        }

        @CallSuper
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            String url = obtainBuildUrl().replaceAll("/", "");
            Uri myUri = request.getUrl();
            String requestUrl = myUri != null ? myUri.toString().replaceAll("/", "") : "";
            // Errors for any other request, such as a resource on the page, fall outside this
            // check and change nothing.
            if (TextUtils.equals(requestUrl, url)) {// 如果当前要加载的加载出错，则结束超时
                // A subclass that returns true handles the error itself, but the timeout is still
                // cancelled below.
                if (!shouldOverrideWebError(errorResponse.getStatusCode())) {
                    mView.onReceivedWebError(errorResponse.getReasonPhrase());
                    mView.onRequestInterceptBackButton(false);
                }
                cancelTimeoutCountdown();
            }
        }

        @CallSuper
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String loadUrl = obtainBuildUrl().replaceAll("/", "");
            String url = failingUrl == null ? "" : failingUrl.replaceAll("/", "");
            if (TextUtils.equals(url, loadUrl)) {// 如果当前要加载的加载出错，则结束超时
                // Same handling as the HTTP case, with the WebView error code passed to the hook
                // and its description shown.
                if (!shouldOverrideWebError(errorCode)) {
                    mView.onReceivedWebError(description);
                    mView.onRequestInterceptBackButton(false);
                }
                cancelTimeoutCountdown();
            }
        }
    }

    protected class AbsWebChromeClient extends WebChromeClient {

        @CallSuper
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            mView.onReceivedProgressChanged(newProgress);
        }

        @CallSuper
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Page titles are dropped once JavaScript has set one, and a title that is itself a
            // valid URL is also skipped, so the view keeps its current title.
            if ((mFlags & FLAG_JS_BRIDGE_SETTED_TITLE) == 0) {
                if (!URLUtil.isValidUrl(title)) {
                    mView.onReceivedWebTitle(title);
                }
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // false keeps the WebView's default alert handling.
            return false;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // true reports every console message as handled by this client.
            return true;
        }
    }

    protected class BaseJsIntentSubscriber extends JsIntentSubscriberAdapter {

        @CallSuper
        @Override
        public final void onSetTitleIntent(JsIntentEntity entity, String title) {
            mView.onReceivedWebTitle(title);
            // The bit is only set here and never cleared in this class, so page titles stay
            // ignored for the rest of this presenter's life.
            mFlags |= FLAG_JS_BRIDGE_SETTED_TITLE;
        }
    }

}
