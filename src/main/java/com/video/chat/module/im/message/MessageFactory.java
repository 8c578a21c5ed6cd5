/*
 * Lazily created singleton that builds a placeholder text message for incoming messages whose
 * version this client cannot handle. It keeps the sender and send time when the JSON has them,
 * uses a localized notice as the content and attaches the raw payload.
 */
package com.video.chat.module.im.message;

import android.content.Context;

import com.video.chat.AbsApp;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.manager.R;
import com.video.chat.module.im.IMManagerVideo;
import com.video.chat.tool.ServerTime;

import org.json.JSONObject;

public class MessageFactory {
    private static volatile MessageFactory instance;

    /**
     * Double-checked locking: the volatile field lets the unlocked read see a fully built
     * instance. The lock is taken on IMManagerVideo.class.
     */
    public static MessageFactory instance() {
        if (instance == null) {
            synchronized (IMManagerVideo.class) {
                if (instance == null) {
                    instance = new MessageFactory();
                }
            }
        }
        return instance;
    }

    public PrivateTextMessage privateMessageForOverVersion(String id, JSONObject jsonObject, String rawData) {
        long serverTime = ServerTime.getServerTimeMillisByLocal();
        BaseUserEntity sender = null;
        if (jsonObject != null) {
            JSONObject senderJson = jsonObject.optJSONObject("sender");
            if (senderJson != null && senderJson.length() > 0) {
                sender = new BaseUserEntity(senderJson);
            }
            // A missing or zero sendTime keeps the local estimate of server time. Without an
            // application context the content is an empty string.
            long time = jsonObject.optLong("sendTime", 0);
            if (time != 0) {
                serverTime = time;
            }
        }
        Context context = AbsApp.getContext();
        String content = context != null ? context.getString(R.string.text_im_over_version) : "";
        PrivateOverVersionMessage privateMessage = new PrivateOverVersionMessage.Builder(id, sender, serverTime, content)
                .build();
        if (rawData != null) {
            privateMessage.setRawData(rawData);
        }
        return privateMessage;
    }

}
