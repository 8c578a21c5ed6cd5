/*
 * Keeps the private-chat conversation store in step with message events and tells listeners about
 * each change. Each update method writes through the DAO. When the write reports success, it posts
 * an insert, update or delete event to a Handler bound to the main Looper, which then calls every
 * registered subscriber on that thread in posting order. Subscribers live in one queue shared by
 * subscribe, the handler and each returned Subscription. After release the queue is empty, the
 * handler reference is null and pending events are dropped, but the DAO methods keep working.
 */
package com.video.chat.module.im.chat.module;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.video.chat.core.database.chat.PrivateChatConversationMessageDAO;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.module.im.message.PrivateAbstractMessage;
import com.video.chat.module.im.message.PrivateBurnReadMessage;
import com.video.chat.util.subscribe.Subscription;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class ConversationMessageModule {
    private final PrivateChatConversationMessageDAO mDao;
    /**
     * Thread-safe FIFO of listeners. It accepts the same subscriber more than once, so subscribing
     * twice gives two callbacks per event.
     */
    private final LinkedBlockingQueue<ConversationMessageSubscriber> mSubscribers;
    /**
     * Set to null by release. The notify methods copy it into a local first, so a concurrent
     * release cannot null it out between the check and the send.
     */
    private InnerHandler mHandler;

    public ConversationMessageModule(PrivateChatConversationMessageDAO dao) {
        mDao = dao;
        mHandler = new InnerHandler(this);
        mSubscribers = new LinkedBlockingQueue<>();
    }

    public Subscription subscribe(ConversationMessageSubscriber s){
        // LinkedBlockingQueue rejects null, so a null subscriber is not queued; it gets back a
        // Subscription that is already unsubscribed.
        if (s != null) {
            mSubscribers.offer(s);
        }
        return new ConversationMessageSubscription(this, s);
    }

    public void release(){
        mSubscribers.clear();
        Handler handler = mHandler;
        mHandler = null;
        if (handler != null) {
            // A null token matches everything, so every queued event is dropped. Any later notify
            // call sees a null handler and does nothing.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 接收到新消息更新
     *
     * @param message 新消息
     * @return 是否更新成功
     */
    public boolean updateByReceiveMessage(PrivateAbstractMessage message) {
        boolean updateConversationSucceed = false;
        if (message != null) {
            BaseUserEntity sender = message.getSender();
            if (sender != null) {
                // The conversation is keyed by the sender's uid. A null message or a null sender
                // returns false without any DAO call.
                int targetUserId = sender.getUid();
                // Passing null as the message to delete makes this a plain insert.
                updateConversationSucceed = mDao.insertConversationMessage(targetUserId, message, null);
                if (updateConversationSucceed) {
                    notifyMessageInserted(targetUserId, message);
                }
            }
        }
        return updateConversationSucceed;
    }

    /**
     * 发送消息完毕后更新
     *
     * @param targetUserId 接收方用户Id
     * @param message 待新插入的消息
     * @param messageNeedDelete 待删除的消息（用于更新消息入库）
     */
    public boolean updateBySendMessage(int targetUserId, PrivateAbstractMessage message, PrivateAbstractMessage messageNeedDelete) {
        boolean updateConversationSucceed = false;
        if (message != null) {
            // One DAO call both inserts message and handles messageNeedDelete, so the two
            // notifications below go out only when that combined write succeeds.
            updateConversationSucceed = mDao.insertConversationMessage(targetUserId, message, messageNeedDelete);
            if (updateConversationSucceed) {
                if (messageNeedDelete != null) {
                    // The delete event is posted before the insert event on the same main-thread
                    // queue, so subscribers see the removal first. Its flag is true because the
                    // combined write succeeded.
                    notifyMessageDeleted(targetUserId, messageNeedDelete, true);
                }
                notifyMessageInserted(targetUserId, message);
            }
        }
        return updateConversationSucceed;
    }

    /**
     * 消息发送状态改变后调用
     *
     * @param message 基于参数生成的最终显示消息
     * @return 是否更新成功
     */
    public boolean updateByMessageSendStatusUpdated(int targetUserId, PrivateAbstractMessage message) {
        boolean updateConversationSucceed = false;
        if (message != null) {
            // The stored row is found by target user, send time and icon-type code, and only its
            // send status is written. getIconType() must be non-null, or a NullPointerException is
            // thrown before the DAO call.
            updateConversationSucceed = mDao.updateConversationMessageStatus( targetUserId, message.getSendTime(), message.getIconType().Code, message.getStatus());
            if (updateConversationSucceed) {
                notifyMessageUpdated(targetUserId, message);
            }
        }
        return updateConversationSucceed;
    }

    public boolean updateTranslateMessage(int targetUserId, PrivateAbstractMessage message) {
        boolean updateTranslateSucceed = false;
        if (message != null) {
            // Uses the same row key as the status update (target user, send time, icon-type code)
            // and writes only the translation language and text.
            updateTranslateSucceed = mDao.updateConversationTranslateMessage(targetUserId
                    , message.getSendTime()
                    , message.getIconType().Code
                    , message.getTranslateLanguage()
                    , message.getTranslateTextContent());
            if (updateTranslateSucceed) {
                notifyMessageUpdated(targetUserId, message);
            }
        }
        return updateTranslateSucceed;
    }

    public boolean updateMessageExt(int targetUserId,PrivateAbstractMessage message) {
        boolean updateTranslateSucceed = false;
        if (message != null) {
            // Both branches write only when getSubContentJson() is non-null. A burn-read message
            // then stores getSubContentJsonDb() as ext, while any other message stores
            // getSubContentJson() itself.
            if (message instanceof PrivateBurnReadMessage) {
                try {
                    if(message.getSubContentJson()!=null){
                        String ext = ((PrivateBurnReadMessage)message).getSubContentJsonDb().toString();
                        updateTranslateSucceed = mDao.updateConversationMessageExt(targetUserId
                                , message.getSendTime()
                                , message.getIconType().Code
                                , ext);
                        if (updateTranslateSucceed) {
                            notifyMessageUpdated(targetUserId, message);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    if (message.getSubContentJson() != null) {
                        String ext =message.getSubContentJson().toString();
                        updateTranslateSucceed = mDao.updateConversationMessageExt(targetUserId
                                , message.getSendTime()
                                , message.getIconType().Code
                                , ext);
                        if (updateTranslateSucceed) {
                            notifyMessageUpdated(targetUserId, message);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return updateTranslateSucceed;
    }

    /**
     * Writes ext straight to the row identified by the three keys and posts no event, so
     * subscribers are not told of this change.
     */
    public boolean updateMessageExt(int targetUserId, long sendTime, int iconTypeCode, String ext) {
        boolean updateTranslateSucceed = false;
        try {
            updateTranslateSucceed = mDao.updateConversationMessageExt(targetUserId
                    ,sendTime
                    ,iconTypeCode
                    ,ext);
        }catch (Exception e){
            e.printStackTrace();
        }
        return updateTranslateSucceed;
    }

    /**
     * 消息删除时调用
     *
     * @param targetUserId 接收方用户Id
     * @param message      待删除的消息
     * @return 是否删除成功
     */
    public boolean updateByDeleteMessage(int targetUserId, PrivateAbstractMessage message) {
        boolean updateConversationSucceed = false;
        if (message != null) {
            updateConversationSucceed =  mDao.deleteConversationMessage(targetUserId, message.getIconType().Code, message.getSendTime());
            // Unlike the other updates, the delete event is posted even when the DAO reports
            // failure. arg2 carries the result, so subscribers then receive databaseDeleteSucceed
            // as false.
            notifyMessageDeleted(targetUserId, message, updateConversationSucceed);
        }

        return updateConversationSucceed;
    }

    /**
     * 查询某一会话中最后的消息Id
     */
    public int queryLastConversationMessageId(int targetUserId) {
        // This and the query methods below delegate straight to the DAO and post no events.
        return mDao.queryLastConversationMessageId(targetUserId);
    }

    /**
     * 查询某一会话中最后特定类型的消息
     */
    public PrivateAbstractMessage queryLastSpecifiedTypeConversationMessage(final BaseUserEntity targetUser, final BaseUserEntity selfUser) {
        return mDao.queryLastSpecifiedTypeConversationMessage(targetUser, selfUser);
    }

    /**
     * 查询指定 messageId 之后的消息
     */
    public List<PrivateAbstractMessage> queryNewestMessages(BaseUserEntity targetUser, BaseUserEntity self, int messageId, int notDeletedMinCount, boolean onlySimpleTxt) {
        return mDao.queryNewestMessages(targetUser, self, messageId, notDeletedMinCount, onlySimpleTxt);
    }

    /**
     * 查询 beforeCreateTime 之前的消息
     */
    public List<PrivateAbstractMessage> queryMoreMessages(BaseUserEntity targetUser, BaseUserEntity self, long beforeCreateTime, int notDeletedMinCount, boolean onlySimpleTxt) {
        return mDao.queryMoreMessages(targetUser, self, beforeCreateTime, notDeletedMinCount,onlySimpleTxt);
    }
    /**
     * 查询指定时间之间的消息
     */
    public List<PrivateAbstractMessage> queryMessagesBetween(BaseUserEntity targetUser, BaseUserEntity selfUser, long startCreateTime, long endCreateTime) {
        return mDao.queryMessagesBetween(targetUser, selfUser, startCreateTime,endCreateTime);
    }

    /**
     * 将某个会话中 oldReadStatus 状态的消息更改为 newReadStatus
     *
     */
    public void updateConversationMessagesUnreadStatus(int targetUserId, PrivateAbstractMessage.ReadStatus oldReadStatus, PrivateAbstractMessage.ReadStatus newReadStatus) {
        // This bulk read-status change posts no event either, so subscribers are not notified.
        mDao.updateConversationMessagesReadStatus(targetUserId, oldReadStatus, newReadStatus);
    }

    /**
     * Delivers events on the main thread. It holds the module weakly, so a queued message does not
     * keep the module alive; once the module is collected, pending events are ignored.
     */
    private static class InnerHandler extends Handler {
        private final WeakReference<ConversationMessageModule> mModuleReference;

        private InnerHandler(ConversationMessageModule module) {
            super(Looper.getMainLooper());
            mModuleReference = new WeakReference<>(module);
        }

        /**
         * For all three codes arg1 carries the target user id and obj the message. For deletes,
         * arg2 is 1 after a successful database delete and 0 otherwise.
         */
        private static final int MSG_INSERT_MESSAGE_SUCCEED = 1;
        private static final int MSG_UPDATE_MESSAGE_SUCCEED = 2;
        private static final int MSG_DELETE_MESSAGE_SUCCEED = 3;

        @Override
        public void handleMessage(Message msg) {
            ConversationMessageModule module = mModuleReference.get();
            if (module != null) {
                // Each branch ignores a message whose obj is not a PrivateAbstractMessage. The
                // queue's iterator is weakly consistent, so subscribing or unsubscribing during
                // dispatch does not throw ConcurrentModificationException.
                if (msg.what == MSG_INSERT_MESSAGE_SUCCEED) {
                    if (msg.obj instanceof PrivateAbstractMessage) {
                        for (Iterator<ConversationMessageSubscriber> iterator = module.mSubscribers.iterator(); iterator.hasNext(); ){
                            ConversationMessageSubscriber subscriber = iterator.next();
                            if(subscriber == null){
                                iterator.remove();
                                continue;
                            }
                            subscriber.onMessageInserted(msg.arg1, (PrivateAbstractMessage)msg.obj);
                        }
                    }
                } else if(msg.what == MSG_UPDATE_MESSAGE_SUCCEED){
                    if(msg.obj instanceof PrivateAbstractMessage){
                        for (Iterator<ConversationMessageSubscriber> iterator = module.mSubscribers.iterator(); iterator.hasNext(); ){
                            ConversationMessageSubscriber subscriber = iterator.next();
                            if(subscriber == null){
                                iterator.remove();
                                continue;
                            }
                            subscriber.onMessageUpdated(msg.arg1, (PrivateAbstractMessage)msg.obj);
                        }
                    }
                } else if(msg.what == MSG_DELETE_MESSAGE_SUCCEED){
                    if(msg.obj instanceof PrivateAbstractMessage){
                        for (Iterator<ConversationMessageSubscriber> iterator = module.mSubscribers.iterator(); iterator.hasNext(); ){
                            ConversationMessageSubscriber subscriber = iterator.next();
                            if(subscriber == null){
                                iterator.remove();
                                continue;
                            }
                            subscriber.onMessageDeleted(msg.arg1, (PrivateAbstractMessage) msg.obj, msg.arg2 == 1);
                        }
                    }
                }
            }
        }
    }

    private void notifyMessageInserted(int targetUserId, PrivateAbstractMessage message) {
        Handler handler = mHandler;
        if (handler != null) {
            // Message.obtain takes a pooled Message aimed at this handler. For inserts and updates
            // arg2 is just 0.
            handler.sendMessage(Message.obtain(handler, InnerHandler.MSG_INSERT_MESSAGE_SUCCEED, targetUserId, 0, message));
        }
    }

    private void notifyMessageUpdated(int targetUserId, PrivateAbstractMessage message){
        Handler handler = mHandler;
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, InnerHandler.MSG_UPDATE_MESSAGE_SUCCEED, targetUserId, 0, message));
        }
    }

    private void notifyMessageDeleted(int targetUserId, PrivateAbstractMessage message, boolean databaseDeleteSucceed){
        Handler handler = mHandler;
        if (handler != null) {
            // Message has only int arguments, so the boolean is sent as 1 or 0, and handleMessage
            // turns it back with arg2 == 1.
            handler.sendMessage(Message.obtain(handler, InnerHandler.MSG_DELETE_MESSAGE_SUCCEED, targetUserId, databaseDeleteSucceed ? 1 : 0, message));
        }
    }

    /**
     * Handle returned by subscribe. It holds the module weakly so an outstanding subscription does
     * not keep a released module alive.
     */
    private static class ConversationMessageSubscription implements Subscription {
        private final WeakReference<ConversationMessageModule> mModuleReference;
        private ConversationMessageSubscriber mS;
        private boolean isUnsubscribed;

        private ConversationMessageSubscription(ConversationMessageModule module, ConversationMessageSubscriber s) {
            mS = s;
            // A null subscriber yields a subscription that starts unsubscribed with an empty
            // reference, so unsubscribe on it does nothing.
            isUnsubscribed = mS == null;
            if(isUnsubscribed){
                mModuleReference = new WeakReference<>(null);
            } else {
                mModuleReference = new WeakReference<>(module);
            }
        }

        @Override
        public boolean isUnsubscribed() {
            return isUnsubscribed;
        }

        @Override
        public void unsubscribe() {
            // The flag makes repeat calls no-ops. If the module was already collected, only the
            // flag is set. remove drops a single occurrence, so a subscriber added twice stays
            // registered once.
            if(!isUnsubscribed()){
                ConversationMessageModule module = mModuleReference.get();
                if(module != null){
                    module.mSubscribers.remove(mS);
                }
                isUnsubscribed = true;
            }
        }
    }

    /**
     * Callbacks run on the main thread through InnerHandler. targetUserId is the same conversation
     * key that was passed to the DAO.
     */
    public interface ConversationMessageSubscriber {
        void onMessageInserted(int targetUserId, PrivateAbstractMessage message);
        void onMessageUpdated(int targetUserId, PrivateAbstractMessage message);
        void onMessageDeleted(int targetUserId, PrivateAbstractMessage message, boolean databaseDeleteSucceed);
    }

}
