/*
 * Forwards an untyped onReceiveValue call to the String version by casting, so a non-String
 * argument throws ClassCastException.
 */
package com.video.chat.controller.jsweb;

public final class JsBridgeWebContract$IPresenter$WebValueCallback$_CC {
    public static void $default$onReceiveValue(JsBridgeWebContract.IPresenter.WebValueCallback webValueCallback, Object obj) {
        webValueCallback.onReceiveValue((String) obj);
    }
}
