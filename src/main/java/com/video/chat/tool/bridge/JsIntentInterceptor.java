package com.video.chat.tool.bridge;

import com.video.chat.tool.bridge.entity.JsIntentEntity;

/**
 * Consulted before dispatch; returning true stops the intent from being handled further.
 */
public interface JsIntentInterceptor {

    /**
     * 拦截Js Intent
     * @param intent JsIntent实体类
     * @return true:拦截，false:不拦截
     */
    boolean onInterceptJsIntent(JsIntentEntity intent);
}
