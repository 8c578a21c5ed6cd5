package com.video.chat.tool.bridge;

import com.video.chat.tool.bridge.entity.JsCallbackEntity;

/**
 * Owns the page's Bridge and builds the scripts that tell the page about the screen's events: the
 * page gets them when it defines window.onBackPressed, onPageStarted or onPageStopped.
 */
public final class JsBridge {
    private final Bridge mBridge = new Bridge();
    private JsCallbackSubscriber mCallbackSubscriber;

    public static JsBridge build() {
        return new JsBridge();
    }

    public void setIntentSubscriber(JsIntentSubscriber subscriber) {
        mBridge.setSubscriber(subscriber);
    }

    public void setCallbackSubscriber(JsCallbackSubscriber subscriber) {
        mCallbackSubscriber = subscriber;
    }

    public Bridge obtainBridge() {
        return mBridge;
    }

    public void buildBackPressedCallback() {
        buildCallback("onBackPressed");
    }

    public void buildPageStartedCallback() {
        buildCallback("onPageStarted");
    }

    public void buildPageStoppedCallback() {
        buildCallback("onPageStopped");
    }

    private void buildCallback(String event) {
        if (mCallbackSubscriber != null) {
            // The script calls the page function only when the page defines it, as in
            // "javascript:window.onBackPressed&&window.onBackPressed()", so a page without it
            // raises no error.
            mCallbackSubscriber.onBuildJsCallbackSucceed(new JsCallbackEntity(event),
                    "javascript:window." + event + "&&window." + event + "()");
        }
    }

    /**
     * After release the Bridge ignores calls from the page and the build methods deliver nothing.
     */
    public void release() {
        mBridge.setSubscriber(null);
        mCallbackSubscriber = null;
    }
}
