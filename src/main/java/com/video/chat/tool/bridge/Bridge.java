/*
 * Takes the JSON messages the page posts, moves them to the main thread, parses them and routes
 * each to the current JsIntentSubscriber. A SetTitle request goes to its handler, and anything
 * else goes to onParseError with one of two error codes.
 */
package com.video.chat.tool.bridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.video.chat.tool.bridge.config.JsEnum;
import com.video.chat.tool.bridge.entity.JsIntentEntity;
import com.video.chat.util.JsonUtil;

import org.json.JSONObject;

/**
 * The object the page reaches as window.video: video.postMessage('{"api": ..., "data": {...}}').
 * Calls arrive on the WebView's bridge thread and are handed to the subscriber on the main thread.
 */
public final class Bridge {
    public static final int ERROR_NOT_JSON = 1;
    public static final int ERROR_UNKNOWN_API = 2;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read once per message in dispatch; while it is null, messages are dropped without a report.
     */
    private volatile JsIntentSubscriber mSubscriber;

    void setSubscriber(JsIntentSubscriber subscriber) {
        mSubscriber = subscriber;
    }

    @JavascriptInterface
    public void postMessage(final String jsIntent) {
        // JavascriptInterface methods run on a WebView background thread, so each message is
        // handed to the main looper before being parsed.
        mMainHandler.post(() -> dispatch(jsIntent));
    }

    private void dispatch(String jsIntent) {
        JsIntentSubscriber subscriber = mSubscriber;
        if (subscriber == null) return;
        JSONObject json = JsonUtil.getJSONObject(jsIntent);
        if (json == null) {
            // Text that JsonUtil cannot parse comes back to the subscriber as is.
            subscriber.onParseError(ERROR_NOT_JSON, jsIntent);
            return;
        }
        JsIntentEntity entity = new JsIntentEntity(JsEnum.IntentType.resolve(json.optString("api")), json.optJSONObject("data"));
        switch (entity.type) {
            case SetTitle:
                subscriber.onSetTitleIntent(entity, entity.data.optString(JsEnum.SetTitle.dataKey));
                break;
            // Any type other than SetTitle is reported as ERROR_UNKNOWN_API along with the raw
            // message.
            default:
                subscriber.onParseError(ERROR_UNKNOWN_API, jsIntent);
                break;
        }
    }
}
