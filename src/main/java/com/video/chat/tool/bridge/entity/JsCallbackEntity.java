package com.video.chat.tool.bridge.entity;

/**
 * One event the app tells the page about, by the name of the page's function for it.
 */
public final class JsCallbackEntity {
    /**
     * The name of the window function, such as onPageStarted, without the window prefix.
     */
    public final String event;

    public JsCallbackEntity(String event) {
        this.event = event;
    }
}
