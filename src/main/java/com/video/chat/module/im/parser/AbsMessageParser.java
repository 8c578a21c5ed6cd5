/*
 * Turns the JSON of incoming IM messages into typed message objects, for a Tencent IM advanced
 * message listener whose callbacks are left to subclasses. Private messages are chosen by the
 * numeric type inside the data's "content" object, and group messages by the hash code of the
 * action string. Each match hands the data to that message class's Builder and returns what
 * build() gives. Input that matches nothing yields null, so callers must handle a null result.
 */
package com.video.chat.module.im.parser;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener;
import com.video.chat.module.im.message.AbstractMessage;
import com.video.chat.module.im.message.ChatLeftMinutesNotEnoughMessage;
import com.video.chat.module.im.message.GoldNotEnoughMessage;
import com.video.chat.module.im.message.PrivateAbstractMessage;
import com.video.chat.module.im.message.PrivateBurnReadMessage;
import com.video.chat.module.im.message.PrivateGeneralNotifyMessage;
import com.video.chat.module.im.message.PrivateTextMessage;
import com.video.chat.module.im.message.PrivateTipTextMessage;
import com.video.chat.module.im.message.PrivateVideoCallEndMessage;
import com.video.chat.module.im.message.PrivateVideoCallStartMessage;
import com.video.chat.module.im.message.UserForbiddenMessage;
import com.video.chat.module.im.message.WalletChangeMessage;

import org.json.JSONObject;

public abstract class AbsMessageParser extends V2TIMAdvancedMsgListener {

    /**
     * JSON key names shared with subclasses; this class itself reads only the fixed keys "content"
     * and "type".
     */
    protected final String keyOfMinVersion = "minIMVersion";
    protected final String keyOfAction = "action";
    protected final String keyOfClient = "client";

    @Nullable
    protected final PrivateAbstractMessage parsePrivateMessage(int minVersion, String action, @NonNull JSONObject data, @NonNull String msgId, @NonNull String rawJsonStr, @Nullable String text) {
        // optJSONObject yields null when "content" is absent or not an object, and that falls
        // through to a null result.
        JSONObject content = data.optJSONObject("content");
        if (content != null) {
            // optInt returns 0 for a missing or non-numeric type, so such content matches a branch
            // only if some ContentType code is 0.
            int type = content.optInt("type");
            if (type == PrivateAbstractMessage.ContentType.TEXT.Code) {
                // Only text messages receive the caller's text argument; the other builders get
                // just the version, id, data and content.
                return new PrivateTextMessage.Builder(minVersion, msgId, data, content, text).build();
            } else if (type == PrivateAbstractMessage.ContentType.VIDEO_CALL_START.Code) {
                return new PrivateVideoCallStartMessage.Builder(minVersion, msgId, data, content).build();
            } else if (type == PrivateAbstractMessage.ContentType.VIDEO_CALL_END.Code) {
                return new PrivateVideoCallEndMessage.Builder(minVersion, msgId, data, content).build();
            } else if (type == PrivateAbstractMessage.ContentType.BURN_READ_IMAGE.Code) {
                return new PrivateBurnReadMessage.Builder(minVersion, msgId, data, content).build();
            } else if (type == PrivateAbstractMessage.ContentType.TIP_TEXT.Code) {
                return new PrivateTipTextMessage.Builder(minVersion, msgId, data, content).build();
            }
        }
        return null;
    }

    @Nullable
    protected AbstractMessage parseGroupMessage(int minVersion, String action, @NonNull JSONObject data) {
        // actions are matched by the hash codes of their keys
        int hashCode = action.hashCode();
        // A null action throws NullPointerException here, so callers must pass a non-null action.
        if (hashCode == -952840371) {
            return new ChatLeftMinutesNotEnoughMessage.Builder(minVersion, data).build();
        } else if (hashCode == 457182651) {
            return new GoldNotEnoughMessage.Builder(minVersion, data).build();
        } else if (hashCode == -1103525787) {
            return new UserForbiddenMessage.Builder(minVersion, data).build();
        } else if (hashCode == -528252234) {
            return new WalletChangeMessage.Builder(minVersion, data).build();
        } else if (hashCode == -1917907413) {
            return new PrivateGeneralNotifyMessage.Builder(minVersion, data).build();
        }
        // Any action whose hash matches none of the listed values produces null.
        return null;
    }
}
