/*
 * Adds a JavaScript bridge to the base web contract. The model builds the bridge, page start, stop
 * and back-press callbacks, request headers and intercepted responses, and reports the bridge and
 * URL through ModelCallback. The view loads URLs with headers, receives the bridge, switches
 * back-button interception and runs callback scripts.
 */
package com.video.chat.controller.jsweb;

import android.content.ContentResolver;
import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

import com.video.chat.tool.bridge.Bridge;
import com.video.chat.tool.bridge.JsCallbackSubscriber;
import com.video.chat.tool.bridge.JsIntentSubscriber;

import java.util.Map;

public interface JsBridgeWebContract extends BaseWebContract {
    interface IModel extends BaseWebContract.IModel<IModel.ModelCallback> {
        interface ModelCallback extends BaseWebContract.IModel.ModelCallback {
            void onBuildJsBridgeSucceed(Bridge bridge);

            void onBuildWebUrlSuccess(String url);
        }

        void buildPageStartedCallback();

        void buildPageStoppedCallback();

        void buildJsBridge(JsIntentSubscriber intentSubscriber, JsCallbackSubscriber callbackSubscriber);

        void buildBackPressedCallback();

        /**
         * The returned map goes, together with the URL, to the view's onReceivedWebUrl.
         */
        Map<String, String> provideHeaders(String url);

        /**
         * Its result is returned unchanged from the WebViewClient's shouldInterceptRequest, where
         * null lets the WebView load the resource itself.
         */
        WebResourceResponse shouldInterceptRequest(ContentResolver contentResolver, String url);
    }

    interface IView extends BaseWebContract.IView {
        void onReceivedWebUrl(String url, Map<String, String> headerMap);

        // meet bridge
        void onJsBridgeCreated(Bridge bridge);

        /**
         * The presenter passes false after showing a load error or timeout.
         */
        void onRequestInterceptBackButton(boolean interceptBack);

        // notify js with callback
        void onRequestCallbackJs(String script);
    }

    abstract class IPresenter<M extends IModel, V extends IView> extends BaseWebContract.IPresenter<M, V> {
        public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

        // 后退事件
        public abstract void onBackPressed();

        public abstract WebValueCallback createValueCallback();

        /**
         * Narrows ValueCallback to String values; createValueCallback hands out one shared
         * instance.
         */
        public interface WebValueCallback extends ValueCallback<String> {
            @Override
            void onReceiveValue(String value);
        }
    }
}
