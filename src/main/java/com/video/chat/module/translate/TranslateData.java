/*
 * Sends the text of one private text message to the translate endpoint and writes the result back
 * onto that same message object. translate builds the POST parameters and OwnRequest runs the
 * call. onParseData stores the first translated string and the target language on the message, and
 * the outcome is passed to IOnTranslateCallback.
 */
package com.video.chat.module.translate;

import android.content.Context;
import android.text.TextUtils;

import com.video.chat.core.network.OwnRequest;
import com.video.chat.module.im.message.PrivateAbstractMessage;
import com.video.chat.module.im.message.PrivateTextMessage;
import com.video.http.httpenum.HttpMethodEnum;
import com.video.http.httpenum.HttpRequestLoadingEnum;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TranslateData {

    public void translate(Context context, String language, final PrivateAbstractMessage message, final IOnTranslateCallback translateCallback) {
        // An empty language or a null message returns at once without invoking the callback, so
        // the caller gets neither success nor error.
        if (TextUtils.isEmpty(language) || message == null) return;

        HashMap<String, String> params = new HashMap<>();
        String text = "";
        // Only a PrivateTextMessage supplies text. Other message subclasses keep the empty default
        // and reach the silent early return below.
        if (message instanceof PrivateTextMessage) {
            text = ((PrivateTextMessage) message).getText();
        }
        if (TextUtils.isEmpty(text)) return;

        // The query is a JSON array with a single element, so the text hello is sent as ["hello"].
        JSONArray textArray = new JSONArray();
        textArray.put(text);
        params.put("query", textArray.toString());
        params.put("target", language);
        // 加入 sendTime
        params.put("sendTime", String.valueOf(message.getSendTime()));

        final String targetLanguage = language;

        new OwnRequest.OwnRequestBuilder(context, new OwnRequest.OwnRequestCallback<PrivateAbstractMessage>() {

            @Override
            public void onRequestStart() {

            }

            @Override
            public void onRequestSuccess(PrivateAbstractMessage data) {
                if (null != translateCallback) translateCallback.onSuccess(data);
            }

            @Override
            public void onRequestFailed(int errno, String message) {
                if (null != translateCallback) translateCallback.onError(errno, message);
            }

            @Override
            protected PrivateAbstractMessage onParseData(JSONObject data) {
                // Only the first entry of the response's text array is used. With no data or an
                // empty array, the message is returned unchanged rather than null.
                if (data != null) {
                    JSONArray textArray = data.optJSONArray("text");
                    if (textArray != null && textArray.length() > 0) {
                        String text = textArray.optString(0);
                        // This mutates the caller's message in place, and the object returned is
                        // the same instance that was passed to translate.
                        message.setTranslateLanguage(targetLanguage);
                        message.setTranslateTextContent(text);
                    }
                }
                return message;
            }
        }).interfaceName("/api/app/translate")
                .httpMethodEnum(HttpMethodEnum.POST)
                .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .isShowToast(false)
                .param(params)
                .buildOwn()
                .enqueue();
    }

    /**
     * Receives either the translated message or the request's error number and text. Both calls
     * are skipped when the callback is null.
     */
    public interface IOnTranslateCallback {
        void onSuccess(PrivateAbstractMessage message);

        void onError(int code, String msg);
    }
}
