/*
 * Receives a successfully built callback entity together with its event function name.
 */
package com.video.chat.tool.bridge;

import com.video.chat.tool.bridge.entity.JsCallbackEntity;

public interface JsCallbackSubscriber {
    void onBuildJsCallbackSucceed(JsCallbackEntity jsCallbackEntity, String eventFunction);
}
