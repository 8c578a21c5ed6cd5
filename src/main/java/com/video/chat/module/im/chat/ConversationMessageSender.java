/*
 * Builds outgoing private messages for one target user and hands each to
 * IMManagerVideoExtChat.callSendPrivateChatMessage through innerSend. Every message is stamped
 * with a sender entity from UserDataManager and a time from ServerTime. Text, burn-read and plain
 * resend calls pass a local-only flag of false, while local text, tip, forbidden, video-call-start
 * and local resend calls pass true. A true result means the message was valid, the weakly held
 * core was still alive, and the core returned true.
 */
package com.video.chat.module.im.chat;

import android.text.TextUtils;

import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.im.message.PrivateAbstractMessage;
import com.video.chat.module.im.message.PrivateBurnReadMessage;
import com.video.chat.module.im.message.PrivateTextMessage;
import com.video.chat.module.im.message.PrivateTipTextMessage;
import com.video.chat.module.im.message.PrivateVideoCallStartMessage;
import com.video.chat.tool.ServerTime;

import java.lang.ref.WeakReference;

public class ConversationMessageSender {
    private final BaseUserEntity mTargetUser;
    /**
     * Cached target uid, used as the first argument of every core call and of isSending.
     */
    private final int mUserId;
    private final WeakReference<IMManagerVideoExtChat> mCoreReference;

    ConversationMessageSender(IMManagerVideoExtChat core, BaseUserEntity targetUser) {
        mCoreReference = new WeakReference<>(core);
        mTargetUser = targetUser;
        mUserId = targetUser.getUid();
    }

    /**
     * Returns false for null or empty input without building a message. Otherwise it returns
     * innerSend's result, with no old message and local-only set to false.
     */
    public final boolean sendTextMessage(String input) {
        if (mTargetUser == null || TextUtils.isEmpty(input)) {
            return false;
        }

        return innerSend(new PrivateTextMessage.Builder()
                        .setText(input)
                        .setSender(UserDataManager.ins().newUserEntity())
                        .setSendTime(ServerTime.getServerTimeMillisByLocal())
                        .build(),
                null);
    }

    /**
     * Builds the same text message as sendTextMessage, but flags it local-only for the core.
     */
    public final boolean sendLocalTextMessage(String input) {
        if (mTargetUser == null || TextUtils.isEmpty(input)) {
            return false;
        }

        return innerSend(new PrivateTextMessage.Builder()
                        .setText(input)
                        .setSender(UserDataManager.ins().newUserEntity())
                        .setSendTime(ServerTime.getServerTimeMillisByLocal())
                        .build(),
                null, true);
    }

    /**
     * Builds a PrivateTipTextMessage rather than a text message and flags it local-only.
     */
    public final boolean sendForbiddenMessage(String input) {
        if (mTargetUser == null || TextUtils.isEmpty(input)) {
            return false;
        }

        return innerSend(new PrivateTipTextMessage.Builder()
                        .setText(input)
                        .setSender(UserDataManager.ins().newUserEntity())
                        .setSendTime(ServerTime.getServerTimeMillisByLocal())
                        .build(),
                null, true);
    }

    /**
     * Builds the same PrivateTipTextMessage as sendForbiddenMessage, also flagged local-only.
     */
    public final boolean sendTipMessage(String input) {
        if (mTargetUser == null || TextUtils.isEmpty(input)) {
            return false;
        }

        return innerSend(new PrivateTipTextMessage.Builder()
                        .setText(input)
                        .setSender(UserDataManager.ins().newUserEntity())
                        .setSendTime(ServerTime.getServerTimeMillisByLocal())
                        .build(),
                null, true);
    }

    /**
     * Only text and burn-read messages can be rebuilt. For any other type buildMsg stays null,
     * innerSend returns false, and the original is not marked deleted.
     */
    public final boolean resendMessage(PrivateAbstractMessage msg) {
        if (msg == null || !msg.isValid()) {
            return false;
        }

        PrivateAbstractMessage buildMsg = null;
        if (msg instanceof PrivateTextMessage) {
            PrivateTextMessage textMsg = (PrivateTextMessage) msg;
            // The rebuilt message gets a new sender entity and the current server time, so only
            // the text is carried over from the old message.
            buildMsg = new PrivateTextMessage.Builder()
                    .setText(textMsg.getText())
                    .setSender(UserDataManager.ins().newUserEntity())
                    .setSendTime(ServerTime.getServerTimeMillisByLocal())
                    .build();
        } else if (msg instanceof PrivateBurnReadMessage) {
            PrivateBurnReadMessage burnReadMsg = (PrivateBurnReadMessage) msg;
            buildMsg = new PrivateBurnReadMessage.Builder()
                    .setUrl(burnReadMsg.getImageUrl())
                    .setSendData(burnReadMsg.getImgExtJson())
                    .setSender(UserDataManager.ins().newUserEntity())
                    .setSendTime(ServerTime.getServerTimeMillisByLocal())
                    .build();
        }

        // The old message is flagged deleted only when a replacement exists. The flag is set
        // before innerSend, so it stays set even if the send then returns false.
        if (buildMsg != null) {
            msg.setDeleted(true);
        }

        return innerSend(buildMsg, msg);
    }

    /**
     * Local-only resend that accepts text messages only. Any other type returns false and leaves
     * the original unchanged.
     */
    public final boolean resendLocalMessage(PrivateAbstractMessage msg) {
        if (msg == null || !msg.isValid()) {
            return false;
        }

        PrivateTextMessage buildMsg = null;
        if (msg instanceof PrivateTextMessage) {
            PrivateTextMessage textMsg = (PrivateTextMessage) msg;
            buildMsg = new PrivateTextMessage.Builder()
                    .setText(textMsg.getText())
                    .setSender(UserDataManager.ins().newUserEntity())
                    .setSendTime(ServerTime.getServerTimeMillisByLocal())
                    .build();
        }

        if (buildMsg != null) {
            msg.setDeleted(true);
        }

        //将重发的消息（新消息）和原消息一同交给发送流程.
        return innerSend(buildMsg, msg, true);
    }

    public final boolean sendVideoCallStartMessage(String input) {
        if (mTargetUser == null || TextUtils.isEmpty(input)) {
            return false;
        }

        return innerSend(new PrivateVideoCallStartMessage.Builder()
                        .setText(input)
                        .setSender(UserDataManager.ins().newUserEntity())
                        .setSendTime(ServerTime.getServerTimeMillisByLocal())
                        .build(),
                null, true);
    }

    /**
     * Both url and data must be non-empty. setUrl and setSendData carry them into the message,
     * which is sent with local-only set to false.
     */
    public final boolean sendBurnReadMessage(String url, String data) {
        if (mTargetUser == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(data)) {
            return false;
        }

        return innerSend(new PrivateBurnReadMessage.Builder()
                        .setUrl(url)
                        .setSendData(data)
                        .setSender(UserDataManager.ins().newUserEntity())
                        .setSendTime(ServerTime.getServerTimeMillisByLocal())
                        .build(),
                null);
    }

    //Checks if a message is currently being sent.
    public boolean isSending(PrivateAbstractMessage message) {
        // Returns false for a null message or when the core is gone. Otherwise it asks the core,
        // using this conversation's target uid.
        if (message == null) {
            return false;
        }

        IMManagerVideoExtChat chat = mCoreReference.get();
        return chat != null && chat.isSending(mUserId, message);
    }

    private boolean innerSend(PrivateAbstractMessage message,
                              PrivateAbstractMessage oldMsg) {
        return innerSend(message, oldMsg, false);
    }

    /**
     * Rejects null or invalid messages before touching the core. The fourth argument passed to the
     * core is always null from here.
     */
    private boolean innerSend(PrivateAbstractMessage message,
                              PrivateAbstractMessage oldMsg,
                              boolean onlySendLocalMessage) {
        if (message == null || !message.isValid()) {
            return false;
        }

        IMManagerVideoExtChat chat = mCoreReference.get();
        // Returns false at once if the weak reference has been cleared, so a send made after the
        // core is collected is dropped.
        return chat != null &&
                chat.callSendPrivateChatMessage(mUserId,
                        mTargetUser,
                        message,
                        null,
                        oldMsg,
                        onlySendLocalMessage);
    }
}
