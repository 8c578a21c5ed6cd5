/*
 * Represents the chat between the logged-in user and one target user. It routes reads, deletes and
 * read-status changes to a weakly held IMManagerVideoExtChat and passes change events on to
 * subscribers. Each public action or query looks up the core again and does nothing, or returns an
 * empty list, once the core has been collected. The core calls the package-private on* methods,
 * which notify subscribers in the order they subscribed, and it also drives the reference counter.
 * Subscribers are added through subscribe and removed only through the Subscription it returns.
 */
package com.video.chat.module.im.chat;

import android.content.Context;

import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.module.im.IMConstant;
import com.video.chat.module.im.message.PrivateAbstractMessage;
import com.video.chat.util.subscribe.Subscription;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * 管理两个用户（包括登录用户）的会话。
 */

public final class Conversation {

    private final BaseUserEntity mTargetUser;
    private final int mTargetUserId;
    /**
     * Counts holders of this conversation. It changes only through addReferenceCount and
     * removeReferenceCount, and nothing here stops it from going below zero.
     */
    private final AtomicInteger mReferenceCount;
    private final int mMessagePageSize;
    /**
     * Held weakly so this conversation does not keep the core alive. Every use must handle get()
     * returning null.
     */
    private final WeakReference<IMManagerVideoExtChat> mIMExtChat;
    /**
     * Built once in the constructor against the same core and target user, so messageSender()
     * always returns the same instance.
     */
    private final ConversationMessageSender mMessageSender;
    /**
     * A thread-safe queue whose iterators are weakly consistent. A subscriber can therefore
     * unsubscribe while an event is being delivered without causing a
     * ConcurrentModificationException.
     */
    private final LinkedBlockingQueue<ConversationSubscriber> mSubscribers;

    /**
     * Calls targetUser.getUid() and core.getMessagePageSize() at once, so both arguments must be
     * non-null. The page size is then fixed for the life of the conversation.
     */
    Conversation(BaseUserEntity targetUser, IMManagerVideoExtChat core) {
        mTargetUser = targetUser;
        mTargetUserId = targetUser.getUid();
        mReferenceCount = new AtomicInteger();
        mMessagePageSize = core.getMessagePageSize();
        mIMExtChat = new WeakReference<>(core);
        mMessageSender = new ConversationMessageSender(core, targetUser);
        mSubscribers = new LinkedBlockingQueue<>();
    }

    /**
     * A null subscriber is not queued, but a Subscription is still returned, and it reports itself
     * as already unsubscribed.
     */
    public Subscription subscribe(ConversationSubscriber s) {
        if (s != null) {
            mSubscribers.offer(s);
        }
        return new ConversationSubscription(this, s);
    }

    public int getTargetUserId() {
        return mTargetUserId;
    }

    public BaseUserEntity getTargetUser() {
        return mTargetUser;
    }

    public int getMessagePageSize() {
        return mMessagePageSize;
    }

    /**
     * 模拟 Conversation 阅读状态的变化。
     */
    public void resumeUnreadCount() {
        // Passes the target user id to the core. If the core is gone, the call is silently
        // dropped.
        IMManagerVideoExtChat chat = mIMExtChat.get();
        if (chat == null) {
            return;
        }

        chat.callResumeUnreadCount(getTargetUserId());
    }

    public void pauseUnreadCount() {
        IMManagerVideoExtChat chat = mIMExtChat.get();
        if (chat == null) {
            return;
        }

        // Pausing first notifies the core, then switches every UNREAD message of this conversation
        // to READ.
        chat.callPauseUnreadCount(getTargetUserId());
        // 这里简单地将未读消息阶段性地标为已读
        chat.updateConversationMessagesReadStatus(getTargetUserId(), PrivateAbstractMessage.ReadStatus.UNREAD, PrivateAbstractMessage.ReadStatus.READ);
    }

    public ConversationMessageSender messageSender() {
        return mMessageSender;
    }

    /**
     * Does nothing unless the message and self are non-null, the target id passes
     * IMConstant.hasValidUserId, and the core is still alive. A rejected call leaves the message
     * untouched.
     */
    public void deleteMessage(Context c, BaseUserEntity self, PrivateAbstractMessage message) {
        if (message == null) {
            return;
        }

        if (self == null) {//自己 或 对方 未登录，不能删除消息
            return;
        }
        if (!IMConstant.hasValidUserId(getTargetUserId())) {
            return;
        }

        IMManagerVideoExtChat chat = mIMExtChat.get();
        if (chat == null) {
            return;
        }

        // The flag is set before the core call, so the message already reads as deleted when
        // callDeleteMessage runs.
        message.setDeleted(true);
        chat.callDeleteMessage(mTargetUser, message, self);
    }

    public List<PrivateAbstractMessage> queryNewestMessages(int firstMessageId, BaseUserEntity selfUserEntity) {
        return queryNewestMessages(firstMessageId, selfUserEntity, false);
    }

    /**
     * firstMessageId and onlySimpleTxt are passed through unchanged. This class adds only its
     * fixed page size and the target user.
     */
    public List<PrivateAbstractMessage> queryNewestMessages(int firstMessageId, BaseUserEntity selfUserEntity, boolean onlySimpleTxt) {
        IMManagerVideoExtChat chat = mIMExtChat.get();
        if (chat == null) {
            return new ArrayList<>();
        }

        return chat.queryNewestMessages(firstMessageId, mMessagePageSize, mTargetUser, selfUserEntity, onlySimpleTxt);
    }

    public List<PrivateAbstractMessage> queryMoreMessages(BaseUserEntity selfUserEntity, long beforeCreateTime) {
        return queryMoreMessages(selfUserEntity, beforeCreateTime, false);
    }

    /**
     * Pages backward from the given create time, one page-size batch at a time. An empty list is
     * returned if the core is gone.
     */
    public List<PrivateAbstractMessage> queryMoreMessages(BaseUserEntity selfUserEntity, long beforeCreateTime, boolean onlySimpleTxt) {
        IMManagerVideoExtChat chat = mIMExtChat.get();
        if (chat == null) {
            return new ArrayList<>();
        }

        return chat.queryMoreMessages(beforeCreateTime, mMessagePageSize, mTargetUser, selfUserEntity, onlySimpleTxt);
    }

    /**
     * Unlike the other queries, no page size is passed here, so only the time range bounds the
     * result.
     */
    public List<PrivateAbstractMessage> queryMessagesBetween(BaseUserEntity selfUser,
                                                             long startCreateTime,
                                                             long endCreateTime) {
        IMManagerVideoExtChat chat = mIMExtChat.get();
        if (chat == null) {
            return new ArrayList<>();
        }

        return chat.queryMessagesBetween(startCreateTime, endCreateTime, mTargetUser, selfUser);
    }

    /**
     * Returns the count after incrementing, for example 1 on the first call. The increment is
     * atomic, so concurrent callers each see a distinct value.
     */
    int addReferenceCount() {
        return mReferenceCount.incrementAndGet();
    }

    /**
     * Returns the count after decrementing, so a caller can test the result for 0.
     */
    int removeReferenceCount() {
        return mReferenceCount.decrementAndGet();
    }

    /**
     * Delivers events synchronously on the calling thread, in queue order. A subscriber that
     * throws stops delivery to the subscribers after it.
     */
    void onMessageInserted(PrivateAbstractMessage msg) {
        Iterator<ConversationSubscriber> iterator = mSubscribers.iterator();
        while (iterator.hasNext()) {
            ConversationSubscriber subscriber = iterator.next();
            if (subscriber == null) {
                iterator.remove();
                continue;
            }
            subscriber.onMessageInserted(msg);
        }
    }

    void onMessageUpdated(PrivateAbstractMessage msg) {
        Iterator<ConversationSubscriber> iterator = mSubscribers.iterator();
        while (iterator.hasNext()) {
            ConversationSubscriber subscriber = iterator.next();
            if (subscriber == null) {
                iterator.remove();
                continue;
            }
            subscriber.onMessageUpdated(msg);
        }
    }

    void onMessageDeleted(boolean databaseDeleteSucceed, PrivateAbstractMessage msg) {
        Iterator<ConversationSubscriber> iterator = mSubscribers.iterator();
        while (iterator.hasNext()) {
            ConversationSubscriber subscriber = iterator.next();
            if (subscriber == null) {
                iterator.remove();
                continue;
            }
            subscriber.onMessageDeleted(databaseDeleteSucceed, msg);
        }
    }

    void onTargetUserInformationUpdated(BaseUserEntity userEntity) {
        // Subscribers are notified only when update returns true. They receive the stored
        // mTargetUser, not the argument.
        if (mTargetUser.update(userEntity)) {
            Iterator<ConversationSubscriber> iterator = mSubscribers.iterator();
            while (iterator.hasNext()) {
                ConversationSubscriber subscriber = iterator.next();
                if (subscriber == null) {
                    iterator.remove();
                    continue;
                }
                subscriber.onTargetUserInformationUpdated(mTargetUser);
            }
        }
    }

    void onBlackStatusChanged(boolean isBlack) {
        Iterator<ConversationSubscriber> iterator = mSubscribers.iterator();
        while (iterator.hasNext()) {
            ConversationSubscriber subscriber = iterator.next();
            if (subscriber == null) {
                iterator.remove();
                continue;
            }
            subscriber.onBlackStatusChanged(isBlack);
        }
    }

    public interface ConversationSubscriber {
        void onMessageInserted(PrivateAbstractMessage msg);

        void onMessageUpdated(PrivateAbstractMessage msg);

        /**
         * 当聊天记录删除。
         *
         * @param databaseDeleteSucceed 数据库删除是否成功，为 false 时请外界采取适当措施予以错误处理。
         * @param message               删除的消息
         */
        void onMessageDeleted(boolean databaseDeleteSucceed, PrivateAbstractMessage message);

        /**
         * 更新了对方（对话目标）的信息。
         *
         * @param userEntity 对方（对话目标）的 {@link BaseUserEntity}
         */
        void onTargetUserInformationUpdated(BaseUserEntity userEntity);

        /***
         * 本人的黑名单状态变更
         */
        void onBlackStatusChanged(boolean isBlack);
    }

    /**
     * Holds the conversation weakly, so an outstanding subscription does not keep it alive.
     */
    private static class ConversationSubscription implements Subscription {
        private final WeakReference<Conversation> mConversationReference;
        private ConversationSubscriber s;

        private ConversationSubscription(Conversation c, ConversationSubscriber s) {
            mConversationReference = new WeakReference<>(c);
            this.s = s;
        }

        @Override
        public boolean isUnsubscribed() {
            // Also returns true once the conversation has been collected, even if the subscriber
            // was never removed from its queue.
            return s == null || mConversationReference.get() == null;
        }

        @Override
        public void unsubscribe() {
            // Idempotent: the first call removes the subscriber and clears both references, and
            // later calls see s as null and return.
            if (s != null) {
                Conversation conversation = mConversationReference.get();
                if (conversation != null) {
                    conversation.mSubscribers.remove(s);
                    mConversationReference.clear();
                }
                s = null;
            }
        }
    }
}
