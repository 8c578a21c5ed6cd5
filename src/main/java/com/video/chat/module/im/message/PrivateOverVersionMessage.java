/*
 * Represents an incoming message of a type this client does not support. It reuses the text
 * message's builder and body, then marks the message as a received, unread, system-tagged text
 * with the not-supported icon.
 */
package com.video.chat.module.im.message;

import com.video.chat.data.entity.BaseUserEntity;

import org.json.JSONObject;

/**
 * 消息类型：超过当前Const内数据的类型消息
 */
public final class PrivateOverVersionMessage extends PrivateTextMessage {

    /**
     * These assignments run after the text constructor, so they replace whatever it set for these
     * fields.
     */
    private PrivateOverVersionMessage(Builder builder) {
        super(builder);
        setMsgId(builder.msgId);
        mIconType = IconType.TEXT_RECEIVE_NOT_SUPPORT;
        mContentType = ContentType.TEXT;
        mStatus = Status.RECEIVE_SUCCESS;
        mReadStatus = ReadStatus.UNREAD;
        mSysTag = SysTag.SYSTEM;
    }

    public static class Builder extends PrivateTextMessage.Builder {

        public Builder(String msgId, BaseUserEntity sender, long sendTime, String text) {
            super(VERSION, msgId);
            // A null sender is replaced by a new BaseUserEntity built from fixed system values, so
            // the message never lacks a sender.
            this.sender = (sender == null ? createSystemSender() : sender);
            this.sendTime = sendTime;
            this.text = text;
        }

        private BaseUserEntity createSystemSender() {
            return new BaseUserEntity(-1, "system", "", 0, 0, "", "" ,"");
        }

        public Builder(int version, String msgId, JSONObject jsonObject, JSONObject jsonContentObject) {
            super(version, msgId, jsonObject, jsonContentObject, "");
        }

        @Override
        public PrivateOverVersionMessage build() {
            // Builds unconditionally: there is no validity check and no null return.
            return new PrivateOverVersionMessage(this);
        }

    }
}
