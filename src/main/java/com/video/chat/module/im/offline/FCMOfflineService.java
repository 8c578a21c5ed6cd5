/*
 * Handles Firebase Cloud Messaging events. Refreshed tokens go to PushManager and the IM manager.
 * Incoming messages with a notification payload are shown through IMManagerVideo. The click
 * payload comes from the data key "body", or else from a default Base64 JSON that opens the app.
 * The static intentIntercept handles launch intents from FCM notification taps by handing their
 * "body" extra to WebIntent.
 */
package com.video.chat.module.im.offline;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.video.chat.AbsApp;
import com.video.chat.module.im.IMManagerVideo;
import com.video.chat.module.push.PushManager;
import com.video.chat.tool.web.WebIntent;
import com.video.chat.util.Base64Util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMOfflineService extends FirebaseMessagingService {

    public static String TAG = "fcm";


    @Override
    public void onNewToken(String s) {
        // FCM calls this when the token is created or rotated. Both the push backend and the IM
        // offline config receive the new value.
        PushManager.bindPushToken(AbsApp.getContext(), "fcm", s);
        IMManagerVideo.updateOfflinePushToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String title = null;
        String body = null;
        String imageUri = null;
        String intent = null;

        Map<String, String> data = message.getData();
        // Only the "body" data entry is used as the click payload. Other data keys are ignored.
        if(data.size() > 0){
            intent = data.get("body");
        }

        RemoteMessage.Notification notification = message.getNotification();
        // Data-only messages have no notification, so nothing is shown for them.
        if(null != notification)
        {
            title = notification.getTitle();
            body = notification.getBody();
            Uri url = notification.getImageUrl();
            if(null != url){
                imageUri = url.toString();
            }
            // A missing or empty "body" falls back to the default open-app payload.
            if(TextUtils.isEmpty(intent)){
                intent = buildAppDefaultIntentOfBase64();
            }

            IMManagerVideo.instance().showNotify(title, body, intent, imageUri);
        }
    }

    @Override
    public void onDeletedMessages() {
        // 当一个应用实例有大量消息等待送达时调用
    }

    @Override
    public void onMessageSent(String s) {
        // 消息流程正常完成时调用
    }

    @Override
    public void onSendError(String s, Exception e) {
        // 消息流程失败（例如，由于 RemoteMessage 请求超出了最大 TTL）时调用
    }

    /**
     * Returns true only when WebIntent.show() returns TRUE. A null result counts as false, as does
     * an intent lacking any of the four extras.
     */
    public static boolean intentIntercept(Context context, Intent intent){
        if(null == intent) return false;
        Bundle bundle = intent.getExtras();
        if(null == bundle) return false;

        String googleMessageId = bundle.getString("google.message_id");
        String from = bundle.getString("from");
        String msgId = bundle.getString("msgId");
        String data = bundle.getString("body");
        // 避免不相关的 intent 一起进入进行解析造成误操作
        if(TextUtils.isEmpty(googleMessageId) || TextUtils.isEmpty(msgId) || TextUtils.isEmpty(from) || TextUtils.isEmpty(data)){
            return false;
        }

        WebIntent webIntent = new WebIntent.Builder(context).setData(data).build();
        Boolean iResult = webIntent.show();

        return null != iResult ? iResult : false;
    }


    /**
     * Builds {"url":"","target":"app","data":{}} and Base64-encodes its string form. Returns null
     * if building the JSON throws.
     */
    public String buildAppDefaultIntentOfBase64(){
        // 生成打开应用的默认跳转数据（Base64 编码的 JSON）
        JSONObject data = new JSONObject();
        JSONObject root = null;
        String base64Result = null;
        try {
            root = new JSONObject();
            root.put("url", "");
            root.put("target", "app");
            root.put("data", data);
        } catch (JSONException e) {
            root = null;
        }

        if(null != root){
            String dataString = root.toString();
            if(!TextUtils.isEmpty(dataString)) {
                base64Result = Base64Util.encode(dataString);
            }
        }
        return base64Result;
    }

}
