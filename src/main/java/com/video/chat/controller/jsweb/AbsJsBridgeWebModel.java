/*
 * Model side of the JsBridge web screen. It keeps an optional callback for reporting the built URL
 * and bridge, a JsBridge assembled from two subscribers, and a map from URL to content Uri and
 * MIME type used to answer WebView resource requests locally. Subclasses implement buildWebUrl and
 * report through callbackBuildUrlSucceed. setCallback must be called before that, or before
 * buildJsBridge, otherwise their results are dropped. release clears the callback and pending
 * handler work, then releases the bridge.
 */
package com.video.chat.controller.jsweb;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebResourceResponse;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.video.chat.tool.bridge.JsBridge;
import com.video.chat.tool.bridge.JsCallbackSubscriber;
import com.video.chat.tool.bridge.JsIntentSubscriber;

public abstract class AbsJsBridgeWebModel implements JsBridgeWebContract.IModel {

    @Nullable
    private ModelCallback mCallback;

    /**
     * Bound to the Looper of the constructing thread, so the model must be created on a thread
     * that has one. release empties its queue.
     */
    private final Handler mCallbackHandler = new Handler();

    @Nullable
    private JsBridge mJsBridge;

    /**
     * Looked up by exact URL string in shouldInterceptRequest.
     */
    private final ArrayMap<String, InterceptResources> mInterceptRequestMap = new ArrayMap<>();



    private static class InterceptResources{

        public final Uri uri;
        public final String mimeType;

        public InterceptResources(Uri uri,String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }
    }

    protected final void callbackBuildUrlSucceed(String url){
        if(mCallback != null){
            mCallback.onBuildWebUrlSuccess(url);
        }
    }

    public final void setCallback(ModelCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Returns null so the WebView loads normally, unless url has an entry with both uri and MIME
     * type. In that case the content is streamed through resolver labelled UTF-8, and a failure to
     * open the stream also gives null.
     */
    public final WebResourceResponse shouldInterceptRequest(ContentResolver resolver, String url){
        InterceptResources resources = mInterceptRequestMap.get(url);
        if(resources != null && resources.uri!=null && resources.mimeType !=null){
            try {
                return new WebResourceResponse(resources.mimeType, "UTF-8",resolver.openInputStream(resources.uri));
            }catch (Exception ignored) {

            }
        }
        return null;
    }

    public final void buildJsBridge(JsIntentSubscriber jsCallSubscriber, JsCallbackSubscriber jsCallbackSubscriber) {
        // Each call builds a new bridge and replaces the previous one. The Bridge object it yields
        // is what the activity exposes to pages.
        mJsBridge =JsBridge.build();
        mJsBridge.setIntentSubscriber(jsCallSubscriber);
        mJsBridge.setCallbackSubscriber(jsCallbackSubscriber);
        if(mCallback != null){
            mCallback.onBuildJsBridgeSucceed(mJsBridge.obtainBridge());
        }
    }

    public abstract void buildWebUrl(Intent intent);

    public void buildBackPressedCallback() {
        // These callback builders do nothing until buildJsBridge has run.
        if(mJsBridge != null) {
            mJsBridge.buildBackPressedCallback();
        }
    }

    public void buildPageStartedCallback() {
        if(mJsBridge != null) {
            mJsBridge.buildPageStartedCallback();
        }
    }

    public void buildPageStoppedCallback() {
        if(mJsBridge != null) {
            mJsBridge.buildPageStoppedCallback();
        }
    }

    @Override
    public final void release() {
        // Once the callback is null, later URL or bridge results are dropped.
        mCallback = null;
        //解决防止释放时，如果仍调用处理回调时，可能造成内存泄漏
        mCallbackHandler.removeCallbacksAndMessages(null);
        mJsBridge.release();
    }
}
