/*
 * A WebViewClient whose only override answers SSL errors by cancelling through the handler and
 * skipping a null handler; other callbacks keep WebViewClient's defaults.
 */
package com.video.chat.baseui.base;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BaseWebViewClient extends WebViewClient {

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        //证书校验失败时不继续加载
        if (handler != null) {
            handler.cancel();
        }
    }

}
