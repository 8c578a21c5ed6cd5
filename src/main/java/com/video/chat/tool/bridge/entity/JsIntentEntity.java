package com.video.chat.tool.bridge.entity;

import com.video.chat.tool.bridge.config.JsEnum;

import org.json.JSONObject;

/**
 * One call of the page to the app: {"api": "com.video.chat.setTitle", "data": {...}}.
 */
public final class JsIntentEntity {
    public final JsEnum.IntentType type;
    public final JSONObject data;

    public JsIntentEntity(JsEnum.IntentType type, JSONObject data) {
        this.type = type;
        // A null data becomes an empty object, so readers can call the opt methods without a null
        // check.
        this.data = data == null ? new JSONObject() : data;
    }
}
