/*
 * Models the message that records the end of a one-to-one video call: its chat id, a reason, the
 * uid that hung up and the caller's uid. Incoming messages are parsed from a content object whose
 * nested data object holds those fields. Locally built ones get them from setData, which parses a
 * JSON string and reads its inner data object. For a parsed message the icon depends on direction,
 * comparing the caller uid with the current user from UserDataManager. The class writes no
 * sub-content JSON and no push description, returning null for both.
 */
package com.video.chat.module.im.message;

import android.text.TextUtils;

import com.video.chat.data.user.UserDataManager;
import com.video.chat.util.CharactersFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateVideoCallEndMessage extends PrivateAbstractMessage{

    public static class Builder extends PrivateAbstractMessage.Builder<PrivateVideoCallEndMessage,Builder>{

        /**
         * setText stores the text as given; only parsed text passes through CharactersFilter.
         */
        protected String text;
        protected String chatId;
        protected String reason;
        private int hangUpUid;
        private int callerUid;

        public Builder(int minVersion, String msgId, JSONObject json, JSONObject content) {
            super(minVersion, msgId, json, content);
        }

        public Builder() {
            super(1);
        }

        protected Builder(int version, String msgId) {
            super(version, msgId);
        }

        @Override
        public PrivateVideoCallEndMessage build() {
            PrivateVideoCallEndMessage privateVideoCallEndMessage = null;
            // A JSON envelope takes precedence over any text set; with neither, build returns
            // null.
            if (jsonObject != null) {
                try {
                    privateVideoCallEndMessage = new PrivateVideoCallEndMessage(minIMVersion, jsonObject, jsonContentObject);
                    privateVideoCallEndMessage.setMsgId(msgId);
                } catch (JSONException e) {

                }
            } else if (!TextUtils.isEmpty(text)) {
                privateVideoCallEndMessage = new PrivateVideoCallEndMessage(this);
            }
            return privateVideoCallEndMessage;
        }

        public Builder setText(String text) {
            this.text = text;
            return getSubBuilder();
        }

        /**
         * Expects a string such as
         * {"data":{"chatId":"c1","reason":"r","hangUpUid":7,"callerId":3}}. Fields come from the
         * inner data object, so a string that lacks it or fails to parse leaves them unchanged.
         */
        public Builder setData(String data) {
            if (!TextUtils.isEmpty(data)) {
                try {
                    JSONObject dataJsonObject = new JSONObject(data);
                    dataJsonObject = dataJsonObject.optJSONObject("data");
                    if (dataJsonObject != null) {
                        chatId = dataJsonObject.optString("chatId");
                        reason = dataJsonObject.optString("reason");
                        hangUpUid = dataJsonObject.optInt("hangUpUid");
                        // The caller uid is read from the key callerId.
                        callerUid = dataJsonObject.optInt("callerId");
                    }
                } catch (JSONException e) {
                }
            }

            return getSubBuilder();
        }

        @Override
        protected Builder getSubBuilder() {
            return this;
        }
    }

    private static final String KEY_TEXT = "text";
    private static final String KEY_DATA = "data";
    private static final String KEY_CHAT_ID = "chatId";
    private static final String KEY_REASON = "reason";
    private static final String KEY_HANG_UP_UID = "hangUpUid";
    private static final String KEY_CALLER_UID = "callerId";

    private volatile String text;
    private volatile JSONObject data;
    private volatile String chatId;
    private volatile String reason;
    private volatile int hangUpUid;
    private volatile int callerUid;

    private volatile JSONObject jsonContent;

    private PrivateVideoCallEndMessage(int minIMVersion, JSONObject jsonObject, JSONObject jsonContentObject) throws JSONException {
        super (minIMVersion, jsonObject, ContentType.VIDEO_CALL_END);

        if (jsonContentObject == null || jsonContentObject.length() == 0) {
            throw new JSONException("content json is empty");
        }

        text = jsonContentObject.optString(KEY_TEXT);

        text = CharactersFilter.replaceSindhiFuckIOS13WithAsterisk(text);
        // optJSONObject returns null when data is absent or not an object; the four fields then
        // keep their defaults of null and 0.
        data = jsonContentObject.optJSONObject(KEY_DATA);
        if (data != null) {
            chatId = data.optString(KEY_CHAT_ID);
            reason = data.optString(KEY_REASON);
            hangUpUid = data.optInt(KEY_HANG_UP_UID);
            callerUid = data.optInt(KEY_CALLER_UID);
        }

        jsonContent = jsonContentObject;

        // A missing callerId reads as 0. For example, callerId 3 gives the send icon when the
        // current user id is 3 and the receive icon when it is 5.
        if (callerUid == UserDataManager.ins().getUserIdInt()) {
            mIconType = IconType.TEXT_VIDEO_CALL_SEND;
        } else {
            mIconType = IconType.TEXT_VIDEO_CALL_RECEIVE;
        }
        mContentType = ContentType.VIDEO_CALL_END;
        mStatus = Status.RECEIVE_SUCCESS;
        mReadStatus = ReadStatus.UNREAD;
        mSysTag = SysTag.USER;

    }

    public String getReason() {
        return reason;
    }

    public String getText() {
        return this.text == null ? "" : this.text;
    }

    public int getHangUpUid() {
        return hangUpUid;
    }

    public int getCallerUid() {
        return callerUid;
    }



    /**
     * Fields copy the builder's values, so any not filled by setData stay null or 0.
     */
    private PrivateVideoCallEndMessage(Builder builder) {
        super(builder, "CHAT_PRIVATE", 1);

        this.text = builder.text;
        this.chatId = builder.chatId;
        this.reason = builder.reason;
        this.hangUpUid = builder.hangUpUid;
        this.callerUid = builder.callerUid;

        // Locally built end messages use the send icon whatever the caller uid is.
        mIconType = IconType.TEXT_VIDEO_CALL_SEND;
        mContentType = ContentType.VIDEO_CALL_END;
        mStatus = Status.SEND_ING;
        mReadStatus = ReadStatus.READ;
        mSysTag = SysTag.USER;
    }

    public String getChatId() {
        return chatId;
    }

    @Override
    public boolean isValid() {
        boolean isValid = super.isValid();

        // Validity requires non-empty text only; the call fields are not checked.
        isValid = isValid && !TextUtils.isEmpty(this.text);

        return isValid;
    }

    @Override
    public String getPushDes() {
        // This message type supplies no push description.
        return null;
    }


    @Override
    public JSONObject getSubContentJson() throws JSONException {
        // No sub-content is produced for this message type.
        return null;
    }
}
