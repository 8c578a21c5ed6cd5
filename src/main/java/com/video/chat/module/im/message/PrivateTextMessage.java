/*
 * Models a one-to-one chat text message that is either parsed from an incoming JSON envelope or
 * assembled locally for sending. The nested Builder picks the path. With a JSON object it runs the
 * parsing constructor, which marks the message as received and unread. Otherwise it needs
 * non-empty text and runs the builder constructor, which marks it as sending and read. Both paths
 * pass the text through CharactersFilter before storing it. getSubContentJson writes the type code
 * and text back out, while getPushDes and getPushExt give the description and Base64-encoded
 * extras for a push notification.
 */
package com.video.chat.module.im.message;

import android.text.TextUtils;
import android.util.Base64;

import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.module.im.IMConstant;
import com.video.chat.util.Base64Util;
import com.video.chat.util.CharactersFilter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1v1 文本聊天
 */
public class PrivateTextMessage extends PrivateAbstractMessage {

    public static class Builder extends PrivateAbstractMessage.Builder<PrivateTextMessage, Builder> {

        protected String text;
        protected String pushTxt;

        /**
         * Used for incoming messages; pushTxt is held here and copied onto the message by build,
         * because the parsing constructor does not take it.
         */
        public Builder(int minVersion, String msgId, JSONObject json, JSONObject content, String pushTxt) {
            super(minVersion, msgId, json, content);
            this.pushTxt = pushTxt;
        }

        /**
         * Starts a locally composed message at version 1; text must then be given through setText,
         * or build returns null.
         */
        public Builder() {
            super(1);
        }

        protected Builder(int version, String msgId) {
            super(version, msgId);
        }

        @Override
        public PrivateTextMessage build() {
            // The result stays null when there is neither a JSON object nor non-empty text, or
            // when parsing throws, so callers must handle null.
            PrivateTextMessage privateTextMessage = null;
            if (jsonObject != null) {
                try {
                    privateTextMessage = new PrivateTextMessage(minIMVersion, jsonObject, jsonContentObject);
                    // Push text and message id are set after construction because the parsing
                    // constructor only receives the envelope and content objects.
                    privateTextMessage.setPushDes(pushTxt);
                    privateTextMessage.setMsgId(msgId);
                } catch (JSONException e) {
                }
            } else if (!TextUtils.isEmpty(text)) {
                privateTextMessage = new PrivateTextMessage(this);
            }

            return privateTextMessage;
        }

        public Builder setText(String text) {
            // The stored value is what CharactersFilter returns, so the emptiness check in build
            // runs on the filtered text.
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
    private volatile String pushTxt;

    private PrivateTextMessage(int minIMVersion, JSONObject jsonObject, JSONObject jsonContentObject) throws JSONException {
        super(minIMVersion, jsonObject, ContentType.TEXT);

        // An absent or empty content object aborts parsing; build catches this exception and
        // returns null.
        if (jsonContentObject == null || jsonContentObject.length() == 0) {
            throw new JSONException("content json is empty");
        }

        // optString yields an empty string for a missing key, and isValid then rejects the
        // message.
        text = jsonContentObject.optString(KEY_TEXT);
        text = CharactersFilter.replaceSindhiFuckIOS13WithAsterisk(text);

        // Parsed messages count as received: receive icon, successful receipt, unread.
        mIconType = IconType.TEXT_RECEIVE;
        mContentType = ContentType.TEXT;
        mStatus = Status.RECEIVE_SUCCESS;
        mReadStatus = ReadStatus.UNREAD;
        mSysTag = SysTag.USER;
    }

    protected PrivateTextMessage(Builder builder) {
        // Passes the same CHAT_PRIVATE action string that getPushExt puts into the push payload.
        super(builder, "CHAT_PRIVATE", 1);

        this.text = builder.text;

        // Locally built messages start in the sending state and are already read.
        mIconType = IconType.TEXT_SEND;
        mContentType = ContentType.TEXT;
        mStatus = Status.SEND_ING;
        mReadStatus = ReadStatus.READ;
        mSysTag = SysTag.USER;
    }

    public String getText() {
        // Null is mapped to an empty string, so getPushDes never gets null from this call.
        return this.text == null ? "" : this.text;
    }

    @Override
    public boolean isValid() {
        // Adds a non-empty text rule to the parent's checks; content such as {"type":1} parses but
        // fails here.
        boolean isValid = super.isValid();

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
        // Without a sender the description is empty. For a uid accepted by
        // IMConstant.hasSystemUserId, pushTxt is returned as is, even when null. For other senders
        // a non-empty pushTxt wins; otherwise the text is used, so pushTxt "" with text "hi" gives
        // "hi".
        BaseUserEntity sender = getSender();
        if (sender != null){
            int uid = sender.getUid();
            if (IMConstant.hasSystemUserId(uid)){
                return pushTxt;
            }else {
                if (!TextUtils.isEmpty(pushTxt)){
                    return pushTxt;
                }else {
                    return getText();
                }
            }
        }
        return "";
    }

    @Override
    public byte[] getPushExt() {
        // Builds {action, link}, where link is the JSON {url, target, data:{sender}} turned into a
        // Base64 string. The whole object is then Base64-encoded again into bytes.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "CHAT_PRIVATE");
            JSONObject link = new JSONObject();
            link.put("url", "private/chat");
            link.put("target", "app");
            JSONObject data = new JSONObject();
            BaseUserEntity sender = getSender();
            // With no sender, an empty string takes the place of the sender object.
            data.put("sender", sender != null ? sender.toJsonObject() : "");
            link.put("data", data);
            jsonObject.put("link", Base64Util.encode(link.toString()));
        }catch (JSONException e){}

        // If a JSONException interrupts the try block, the partly filled object is still encoded
        // and returned.
        return Base64Util.encodeToBytes(jsonObject.toString(), Base64.DEFAULT);
    }

    /**
     * Replaces pushTxt on an existing message; build calls it for parsed messages.
     */
    public void setPushDes(String pushTxt){
        this.pushTxt = pushTxt;
    }
}
