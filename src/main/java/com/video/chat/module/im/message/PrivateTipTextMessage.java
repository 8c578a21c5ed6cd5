/*
 * Models a one-to-one tip text shown in the chat, built either from an incoming JSON envelope or
 * from locally set text. Builder.build uses the parsing constructor when a JSON object is present.
 * Otherwise it uses the local constructor when the text is non-empty, and it returns null in any
 * other case or when parsing fails. Both paths filter the text through CharactersFilter and use
 * the tip icon, differing only in status and read state. The text also serves as the push
 * description.
 */
package com.video.chat.module.im.message;

import android.text.TextUtils;

import com.video.chat.util.CharactersFilter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1v1 文本提示
 */
public class PrivateTipTextMessage extends PrivateAbstractMessage {

    public static class Builder extends PrivateAbstractMessage.Builder<PrivateTipTextMessage, Builder> {

        protected String text;

        /**
         * Takes no push text, so the push description comes from the message text alone.
         */
        public Builder(int minVersion, String msgId,
                       JSONObject json, JSONObject content) {
            super(minVersion, msgId, json, content);
        }

        public Builder() {
            super(1);
        }

        protected Builder(int version, String msgId) {
            super(version, msgId);
        }

        @Override
        public PrivateTipTextMessage build() {
            // Stays null when there is no JSON and no text, or when the content object is missing
            // or empty.
            PrivateTipTextMessage chatPrivateTipMessage = null;
            if (jsonObject != null) {
                try {
                    chatPrivateTipMessage = new PrivateTipTextMessage(minIMVersion, jsonObject, jsonContentObject);
                    chatPrivateTipMessage.setMsgId(msgId);
                } catch (JSONException e) {
                }
            } else if (!TextUtils.isEmpty(text)) {
                chatPrivateTipMessage = new PrivateTipTextMessage(this);
            }

            return chatPrivateTipMessage;
        }

        public Builder setText(String text) {
            this.text = CharactersFilter.replaceSindhiFuckIOS13WithAsterisk(text);

            return getSubBuilder();
        }

        @Override
        protected Builder getSubBuilder() {
            return this;
        }
    }

    private static final String KEY_TEXT = "text";

    private volatile String text;

    private PrivateTipTextMessage(int minIMVersion, JSONObject jsonObject, JSONObject jsonContentObject) throws JSONException {
        super(minIMVersion, jsonObject, ContentType.TIP_TEXT);

        // A missing or empty content object throws here, and build turns that into a null result.
        if (jsonContentObject == null || jsonContentObject.length() == 0) {
            throw new JSONException("content json is empty");
        }

        text = jsonContentObject.optString(KEY_TEXT);
        text = CharactersFilter.replaceSindhiFuckIOS13WithAsterisk(text);

        // Received and sent tips share the same icon; only the status and read flag differ from
        // the local constructor.
        mIconType = IconType.TEXT_TIP;
        mContentType = ContentType.TIP_TEXT;
        mStatus = Status.RECEIVE_SUCCESS;
        mReadStatus = ReadStatus.UNREAD;
        mSysTag = SysTag.USER;
    }

    private PrivateTipTextMessage(Builder builder) {
        super(builder, "CHAT_PRIVATE", 1);

        this.text = builder.text;

        mIconType = IconType.TEXT_TIP;
        mContentType = ContentType.TIP_TEXT;
        mStatus = Status.SEND_ING;
        mReadStatus = ReadStatus.READ;
        mSysTag = SysTag.USER;
    }

    public String getText() {
        return this.text == null ? "" : this.text;
    }

    @Override
    public boolean isValid() {
        boolean isValid = super.isValid();

        // An empty text makes the message invalid, including the empty string optString gives for
        // a missing key.
        isValid = isValid && !TextUtils.isEmpty(this.text);

        return isValid;
    }

    @Override
    public JSONObject getSubContentJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("type", getContentType().Code);
        jsonObject.put(KEY_TEXT, this.text == null ? "" : this.text);

        return jsonObject;
    }

    @Override
    public String getPushDes() {
        // Goes through getText, so the description is never null.
        return getText();
    }

}
