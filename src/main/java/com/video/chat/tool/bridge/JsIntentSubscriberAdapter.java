/*
 * Implements both subscriber methods with empty bodies, so a subclass overrides only the intent
 * events it needs.
 */
package com.video.chat.tool.bridge;

import com.video.chat.tool.bridge.entity.JsIntentEntity;

public class JsIntentSubscriberAdapter implements JsIntentSubscriber
{
    @Override
    public void onSetTitleIntent(JsIntentEntity jsIntentEntity,String titleName) {}

    @Override
    public void onParseError(int errorType, String jsIntent) {}
}
