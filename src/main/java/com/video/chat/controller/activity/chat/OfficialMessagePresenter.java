/*
 * Drives the official-message chat screen: it resolves the conversation from the launch intent,
 * loads the newest page of messages on a background task, and hands the results to the view on the
 * UI thread. Live messages from the conversation subscription are queued until that first query
 * has been merged. After the merge they go straight into the model and view, with duplicates
 * filtered for other senders. Older pages are fetched on demand using the model's oldest send
 * time. A destroyed flag makes pending background and UI callbacks return early once the screen is
 * torn down.
 */
package com.video.chat.controller.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.im.IMManagerVideo;
import com.video.chat.module.im.chat.Conversation;
import com.video.chat.module.im.message.AbsConversationMessage;
import com.video.chat.module.im.message.PrivateAbstractMessage;
import com.video.chat.tool.task.ITaskHandler;
import com.video.chat.tool.task.Task;
import com.video.chat.tool.web.WebIntent;
import com.video.chat.util.WebIntentCreator;
import com.video.chat.util.subscribe.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class OfficialMessagePresenter extends OfficialMessageContract.IPresenter implements OfficialMessageContract.IModel.IModelCallback, Conversation.ConversationSubscriber {

    private Subscription mConversationSubscription;
    private Conversation mConversation;

    /**
     * Bit flags kept in mFlags: 1 marks the first query as merged, 2 marks the presenter as
     * destroyed.
     */
    private final int FLAG_FIRST_QUERY_FINISHED = 1;
    private final int FLAG_DESTROYED = 1 << 1;
    private int mFlags;

    //这个锁仅锁Presenter内部缓存相关的操作；
    private final ReentrantLock mCachedMessagesLock = new ReentrantLock();
    //在异步查询第一批消息之前，暂时不处理新消息，而是将新消息放入此队列
    private final LinkedBlockingQueue<PrivateAbstractMessage> mCachedMessages = new LinkedBlockingQueue<>();
    /**
     * Current user entity, passed to the conversation queries.
     */
    private BaseUserEntity self;

    private boolean hasFlag(int flag) {
        return (mFlags & flag) != 0;
    }

    private void addFlag(int flag) {
        mFlags |= flag;
    }

    private void removeFlag(int flag) {
        mFlags &= ~flag;
    }

    private void clearFlags() {
        mFlags = 0;
    }

    @Override
    protected void onIViewReceivedIntent(Intent intent, boolean viewRestored, Bundle savedInstanceState) {
        // A missing or wrong-typed user extra closes the screen; a null intent leaves
        // mConversation null, so later lifecycle calls do nothing.
        if (intent != null) {
            Parcelable baseUserEntityParcelable = intent.getParcelableExtra("base_user_entity");
            if (baseUserEntityParcelable instanceof BaseUserEntity) {
                BaseUserEntity baseUserEntity = (BaseUserEntity) baseUserEntityParcelable;
                mConversation = IMManagerVideo.instance().getExtChat().getOrCreateConversation(baseUserEntity);
            } else {
                //缺少参数，直接关闭页面
                mView.onReceivedFinishInstructions();
            }
        }
    }

    @Override
    protected final void onIViewCreated() {
        // Registered before the null check, so the model has its callback even when no
        // conversation was resolved.
        mModel.setCallback(this);

        if (mConversation != null) {
            mConversationSubscription = mConversation.subscribe(this);
            loadMessages(mConversation.getTargetUser());
            self = UserDataManager.ins().newUserEntity();
        }
    }

    private void loadMessages(BaseUserEntity baseUserEntity) {
        if (baseUserEntity == null) {
            return;
        }
        // Captured locally because onIViewDestroyed sets mConversation to null while the task may
        // still be running.
        final Conversation conversation = mConversation;
        new Task(-1, new ITaskHandler(){
            @Override
            public void handler(Task current, int what, Object[] data) {
                // Checked on both the background thread and again on the UI thread, since
                // destruction can happen between the two.
                if (hasFlag(FLAG_DESTROYED)) {
                    return;
                }
                List<PrivateAbstractMessage> messages = conversation.queryNewestMessages(0, self);
                final List<AbsConversationMessage> showMessages = new ArrayList<>();
                //从数据库查询到的消息中，未删除的未读消息数量
                final int unreadCount = convertMessages(messages, showMessages);
                final boolean needShowMoreButton;
                // A full page (size equal to or above the page size) suggests older messages may
                // exist, so the "more" button is shown.
                if (messages.size() >= conversation.getMessagePageSize()) {
                    needShowMoreButton = true;
                } else {
                    needShowMoreButton = false;
                }

                mView.onPostToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (hasFlag(FLAG_DESTROYED)) {
                            return;
                        }
                        // Runs on the UI thread before the save, so the list stored in the model
                        // already includes queued live messages.
                        int cachedMessageUnreadCount = mergeCachedMessagesToList(showMessages, messages);
                        //保存数据库查询的消息，供加载更多消息逻辑使用；
                        mModel.saveLocalMessages(messages);
                        notifyViewLoadMessagesSucceed(showMessages,needShowMoreButton, unreadCount + cachedMessageUnreadCount);
                    }
                });
            }
        }).postToBackground();
    }

    /**
     * Only the message list and the button flag reach the view; the unread count parameter is not
     * passed on.
     */
    private void notifyViewLoadMessagesSucceed(List<AbsConversationMessage> baseShowMessages, final boolean needShowMoreButton, final int unreadCount) {
        mView.onReceivedMessages(baseShowMessages, needShowMoreButton);
    }

    /**
     * 转换消息格式，并计算未删除未读消息的数量
     * @param originMessages 原始的块消息列表
     * @param showMessages 由上下文提供的，可供展示的消息列表
     * @return 未读消息的数量
     */
    private int convertMessages(List<PrivateAbstractMessage> originMessages, List<AbsConversationMessage> showMessages) {
        int unreadCount = 0;
        // A null or empty source, or a null target, yields 0 and leaves showMessages unchanged.
        if (originMessages != null && originMessages.size() > 0 && showMessages != null) {
            for (int index = 0; index < originMessages.size(); index++) {
                PrivateAbstractMessage item = originMessages.get(index);
                if (!item.isDeleted()) {
                    showMessages.add(item);
                    if (item.getReadStatus() == PrivateAbstractMessage.ReadStatus.UNREAD) {
                        //未读消息
                        unreadCount++;
                    }
                }
            }
        }
        return unreadCount;
    }

    /**
     * Sets the first-query flag and drains the queue of messages that arrived during the query.
     * Entries at the tail of both lists whose send time is at or after the first queued message
     * are dropped, because the queue holds them too. Example: shown times [10, 20, 30] and a first
     * queued time of 20 leave [10] before the queued messages are appended. Returns how many
     * non-deleted queued messages were added, all of which are counted as unread.
     */
    private int mergeCachedMessagesToList(List<AbsConversationMessage> showMessages, List<PrivateAbstractMessage> realMessages) {
        int unreadCount = 0;
        mCachedMessagesLock.lock();
        try {
            //放弃缓存，后续的消息可以直接通过Conversation的回调处理了
            addFlag(FLAG_FIRST_QUERY_FINISHED);
            PrivateAbstractMessage cachedMessage;
            cachedMessage = mCachedMessages.poll();
            // An empty queue means no trimming is needed.
            if (cachedMessage == null) {
                //无消息缓存
                return unreadCount;
            }
            //将消息缓存栏位的异步回调消息中，大于等于其首条消息的内容转移至realMessage中进行管理；
            //清理showMessage中的异常
            int index = showMessages.size() - 1;
            while (index >= 0) {
                if (showMessages.get(index).getSendTime() >= cachedMessage.getSendTime()) {
                    showMessages.remove(index);
                    index--;
                } else {
                    break;
                }
            }
            //清理realMessage中的异常
            index = realMessages.size() - 1;
            while (index >= 0) {
                if (realMessages.get(index).getSendTime() >= cachedMessage.getSendTime()) {
                    realMessages.remove(index);
                    index--;
                } else {
                    break;
                }
            }
            //正常添加
            do {
                realMessages.add(cachedMessage);
                if (!cachedMessage.isDeleted()) {
                    showMessages.add(cachedMessage);
                    unreadCount++;
                }
            } while ((cachedMessage = mCachedMessages.poll()) != null);
        } finally {
            mCachedMessagesLock.unlock();
        }
        return unreadCount;
    }

    @Override
    protected void onIViewResumed() {
        // Unread counting is paused while the screen is visible and resumed when it is paused.
        super.onIViewResumed();
        if (mConversation != null) {
            mConversation.pauseUnreadCount();
        }
    }

    @Override
    protected void onIViewPaused() {
        if (mConversation != null) {
            mConversation.resumeUnreadCount();
        }
    }

    @Override
    protected final void onIViewDestroyed() {
        super.onIViewDestroyed();
        // Set first so in-flight tasks and late callbacks see it before the conversation is
        // released.
        addFlag(FLAG_DESTROYED);

        if (mConversation != null) {
            if (mConversationSubscription != null) {
                mConversationSubscription.unsubscribe();
                mConversationSubscription = null;
            }
            IMManagerVideo.instance().getExtChat().destroyConversation(mConversation);
            mConversation = null;
        }
    }

    @Override
    public void loadMoreOfficialMessages() {
        if (mConversation != null) {
            final Conversation conversation = mConversation;
            new Task(-1, new ITaskHandler(){
                @Override
                public void handler(Task current, int what, Object[] data) {
                    if (hasFlag(FLAG_DESTROYED)) {
                        return;
                    }
                    // Uses the oldest stored send time as the lower bound; 0 is passed when the
                    // model holds nothing.
                    final List<PrivateAbstractMessage> messages = conversation.queryMoreMessages(self, mModel.provideOldestMessageSendTime());
                    final List<AbsConversationMessage> baseShowMessage = new ArrayList<>();
                    convertMessages(messages, baseShowMessage);
                    final boolean hasMoreMessage = messages.size() >= conversation.getMessagePageSize();
                    mView.onPostToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (hasFlag(FLAG_DESTROYED)) {
                                return;
                            }
                            // Prepends the older page in the model so the next call's bound moves
                            // further back.
                            mModel.appendOldLocalMessages(messages);
                            mView.onReceivedMoreMessages(baseShowMessage, hasMoreMessage);
                        }
                    });
                }
            }).postToBackground();
        }
    }

    @Override
    public void onTargetUserInformationUpdated(BaseUserEntity baseUserEntity) {
        //do nothing
    }

    @Override
    public void onMessageInserted(final PrivateAbstractMessage message) {
        // Ignores callbacks that arrive after destruction but before the unsubscribe takes effect.
        if (hasFlag(FLAG_DESTROYED)) {
            return;
        }

        mCachedMessagesLock.lock();
        try {
            if (hasFlag(FLAG_FIRST_QUERY_FINISHED)) {
                BaseUserEntity sender = message.getSender();
                // A message with no sender is treated as not from the current user.
                boolean isSelfMessage = sender != null && UserDataManager.ins().isLogin(sender.getUid());
                if (isSelfMessage) {
                    //发件人为自己的消息，直接添加并展示
                    mModel.appendNewMessage(message, false);
                    mView.onReceivedMessageInserted(message, true);
                } else {
                    //无需读取数据库，过滤重复后直接展示
                    if (mModel.appendNewMessage(message, true)) {
                        mView.onReceivedMessageInserted(message, false);
                    }
                }
            } else {
                //缓存中消息，等待首页读取数据库完成，再行处理；
                mCachedMessages.offer(message);
            }
        } finally {
            mCachedMessagesLock.unlock();
        }
    }

    @Override
    public void onMessageUpdated(PrivateAbstractMessage updatedMessage) {
        //do nothing
    }

    @Override
    public void onMessageDeleted(boolean fromDatabase, PrivateAbstractMessage deletedMessage) {
        //do nothing
    }

    @Override
    public void onBlackStatusChanged(boolean blackStatus) {
        //do nothing
    }

    @Override
    public void onLinkClick(String data) {
        //通过内嵌浏览器打开
        if (TextUtils.isEmpty(data)) {
            return;
        }
        //跳转至H5
        FragmentActivity activity = mView.onProvideActivity();
        // Login and target intents are delegated to WebIntentCreator through the interceptor.
        final WebIntentCreator webIntentCreator = new WebIntentCreator(activity);
        new WebIntent.Builder(activity)
                .setData(data)
                .setIntentInterceptor(new WebIntent.WebIntentInterceptor() {
                    @Override
                    public Intent buildIntent(String webUrl, String viewUrl, JSONObject params) {
                        return webIntentCreator.getTargetIntent(webUrl, viewUrl, params);
                    }

                    @Override
                    public Intent buildLoginIntent() {
                        return webIntentCreator.getLoginIntent();
                    }
                })
                .build()
                .show();
    }
}
