package com.video.chat.tool.bridge;

import com.video.chat.tool.bridge.entity.JsIntentEntity;

public interface JsIntentSubscriber {

    /**
     * Called when a JS intent string cannot be parsed; errorType identifies the failure kind.
     */
    void onParseError(int errorType, String jsIntent);
    /**
     * 设置标题
     * @param jsIntentEntity JsIntent实体类
     * @param titleName 标题名
     */
    void onSetTitleIntent(JsIntentEntity jsIntentEntity, String titleName);
}
