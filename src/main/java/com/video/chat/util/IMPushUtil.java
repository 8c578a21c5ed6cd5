package com.video.chat.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.video.chat.controller.activity.BrowserActivity;
import com.video.chat.data.entity.BaseUserEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Jump data of notifications: Base64 of {"target", "url", "data"} as NotificationClickReceiver and
 * WebIntent read it.
 */
public final class IMPushUtil {

    /**
     * The intent for the jump data a push launch carries (the FCM "body" extra, or a link as the
     * intent's data), handed to BrowserActivity, which resolves it; null when there is none.
     */
    public static Intent IMHandleLaunchIntent(Context context, Intent launchIntent) {
        if (context == null || launchIntent == null) return null;
        Bundle extras = launchIntent.getExtras();
        String body = extras == null ? null : extras.getString("body");
        // A non-empty body wins over the intent's data, and it is parsed as a URI as it stands.
        Uri data = TextUtils.isEmpty(body) ? launchIntent.getData() : Uri.parse(body);
        if (data == null) return null;

        Intent intent = BrowserActivity.generateIntent(context);
        intent.setData(data);
        if (!TextUtils.isEmpty(body)) {
            // Set only when the jump data came from the body.
            intent.putExtra(BrowserActivity.NONE_WEB_SCHEME, true);
        }
        return intent;
    }

    public static String buildPrivateChatIntentBase64(BaseUserEntity user) {
        JSONObject data = new JSONObject();
        try {
            // A JSONException drops only this field; the jump data is still built from whatever
            // was put in.
            data.put("sender", user.toBaseJsonObject());
        } catch (JSONException ignored) {
        }
        return buildAppIntentBase64("private_chat", data);
    }

    public static String buildVideoChatIntentBase64(BaseUserEntity user, String chatId, String token, String videoSalary, long expireAt) {
        JSONObject data = new JSONObject();
        try {
            data.put("sender", user.toBaseJsonObject());
            data.put("chatId", chatId);
            data.put("token", token);
            data.put("videoSalary", videoSalary);
            data.put("expireAt", expireAt);
        } catch (JSONException ignored) {
        }
        return buildAppIntentBase64("video_chat", data);
    }

    private static String buildAppIntentBase64(String url, JSONObject data) {
        JSONObject root = new JSONObject();
        try {
            root.put("target", "app");
            root.put("url", url);
            root.put("data", data);
        } catch (JSONException e) {
            return null;
        }
        // One string, the Base64 of {"target":"app","url":url,"data":data}; null only when the
        // root object could not be built.
        return Base64Util.encode(root.toString());
    }
}
