/*
 * Keeps one account's chat state and routes messages between the network side, the stored history
 * and the screens. init must run first: until then mMessageModule is null and every store, query
 * and send is skipped or returns empty. Incoming messages pass onNotify, are stored through the
 * module and then refresh the recent list; outgoing ones go from callSendPrivateChatMessage to the
 * operator, whose callbacks (mSendCallback by default) store them and refresh the same list.
 * Stored changes come back through mMessageSubscriber to the Conversation registered for that
 * user, and recent-list listeners get copies, never the live entries.
 */
package com.video.chat.module.im.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;

import com.video.chat.core.database.chat.ChatDaoManager;
import com.video.chat.data.config.ErrorCodeConfig;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.im.IMConstant;
import com.video.chat.module.im.IMManagerVideoData;
import com.video.chat.module.im.IMOutEventConstant;
import com.video.chat.module.im.MessageBackstageOperator;
import com.video.chat.module.im.MessageDispenser;
import com.video.chat.module.im.chat.module.ConversationMessageModule;
import com.video.chat.module.im.message.PrivateAbstractMessage;
import com.video.chat.module.im.message.PrivateVideoCallEndMessage;
import com.video.chat.util.event.EventObserver;
import com.video.chat.util.event.EventProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Private chat engine owned by IMManagerVideo: stores received and sent messages in the account's
 * chat database (ChatDaoManager through ConversationMessageModule), keeps the recent-conversation
 * list with unread counts, hands messages to open {@link Conversation}s and the blacklist filter.
 * Received messages arrive on the dispenser's worker thread; recent-list and conversation
 * callbacks are posted to the main thread.
 */
public class IMManagerVideoExtChat implements EventObserver {

    /**
     * Page size conversations use for their message queries, read through getMessagePageSize.
     */
    private static final int MESSAGE_PAGE_SIZE = 20;
    /**
     * Recent entries per page; loadMoreRecentConversations widens the shown window by this much.
     */
    private static final int RECENT_PAGE_SIZE = 20;

    private final Context mContext;
    private final MessageDispenser mMessageDispenser;
    private final MessageBackstageOperator mMessageOperator;
    private final INotificationListener mNotificationListener;
    /**
     * Makes the server request behind sendTextMessage.
     */
    private final IMManagerVideoData mData = new IMManagerVideoData();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * These three are swapped by the synchronized init and release but read without a lock on
     * other threads; most readers copy mMessageModule or mDao into a local first, so a close in
     * between cannot null it between the check and the call.
     */
    private volatile int mUserId;
    private volatile ChatDaoManager mDao;
    private volatile ConversationMessageModule mMessageModule;

    /**
     * Uids whose incoming messages onNotify drops; guarded by itself.
     */
    private final SparseBooleanArray mBlacklist = new SparseBooleanArray();
    /**
     * Open conversations by target uid, guarded by itself; an entry stays while its reference
     * count from getOrCreateConversation is above zero.
     */
    private final SparseArray<Conversation> mConversations = new SparseArray<>();
    /** Users whose chat is on screen: their unread count stays at 0. */
    private final Set<Integer> mPausedUnreadUsers = Collections.synchronizedSet(new HashSet<>());
    /** Newest first; guarded by itself. */
    private final List<ChatRecentInfo> mRecentConversations = new ArrayList<>();
    /**
     * How many recent entries listeners see; reset to one page by each init and read or changed
     * under the lock of mRecentConversations.
     */
    private int mRecentShowCount = RECENT_PAGE_SIZE;
    /**
     * A concurrent queue, so listeners can be added or removed while main-thread posts iterate it.
     */
    private final LinkedBlockingQueue<ICallbackRecentListener> mRecentListeners = new LinkedBlockingQueue<>();

    public IMManagerVideoExtChat(Context context, MessageDispenser dispenser, MessageBackstageOperator operator, INotificationListener listener) {
        mContext = context.getApplicationContext();
        mMessageDispenser = dispenser;
        mMessageOperator = operator;
        mNotificationListener = listener;
        // Registered at once; release is the matching removal.
        mMessageDispenser.addListener(this, MessageDispenser.IEventConstant.EVENT_CHAT);
    }

    /**
     * Opens the chat database of the user who has just logged in to IM, or kept trying to, and
     * loads the recent conversations and the server's blacklist.
     */
    public synchronized void init(int userId, int[] blacklists) {
        // A non-natural id changes nothing, not even the blacklist.
        if (!IMConstant.hasNaturalUserId(userId)) {
            return;
        }
        // The blacklist is replaced on every valid call, even when this account's database is
        // already open; a null array keeps the current list.
        if (blacklists != null) {
            synchronized (mBlacklist) {
                mBlacklist.clear();
                for (int uid : blacklists) {
                    mBlacklist.put(uid, true);
                }
            }
        }
        // Same account with an open database: nothing is reopened, so calling init(5, list) twice
        // loads the recent list only once.
        if (userId == mUserId && mDao != null) {
            return;
        }
        // The previous account is closed first, which also clears paused-unread users and the
        // recent list, so nothing of it carries over.
        closeDatabase();
        mUserId = userId;
        ChatDaoManager dao = new ChatDaoManager(mContext, userId);
        ConversationMessageModule module = new ConversationMessageModule(dao);
        // Subscribed before the module is published in mMessageModule, so no change stored through
        // it is missed.
        module.subscribe(mMessageSubscriber);
        mDao = dao;
        mMessageModule = module;

        // Read from the database once and kept newest first; later changes are made in memory and
        // written back entry by entry.
        List<ChatRecentInfo> stored = dao.queryRecentConversations();
        synchronized (mRecentConversations) {
            mRecentConversations.clear();
            if (stored != null) {
                mRecentConversations.addAll(stored);
                Collections.sort(mRecentConversations, new ChatRecentInfo.LastUpdateTimeDesSortComparator());
            }
            mRecentShowCount = RECENT_PAGE_SIZE;
        }
        // Listeners added before this init get the first page now.
        for (ICallbackRecentListener listener : mRecentListeners) {
            postRecentList(listener, false);
        }
    }

    public synchronized void release() {
        mMessageDispenser.removeListener(this);
        closeDatabase();
        mRecentListeners.clear();
        synchronized (mConversations) {
            mConversations.clear();
        }
        // Drops main-thread callbacks already posted, so none of them reaches a screen after
        // release.
        mMainHandler.removeCallbacksAndMessages(null);
    }

    private void closeDatabase() {
        // Resetting to 0 makes get() match no logged-in user until the next init.
        mUserId = 0;
        mPausedUnreadUsers.clear();
        // The module is released before the DAO it wraps is destroyed.
        if (mMessageModule != null) {
            mMessageModule.release();
            mMessageModule = null;
        }
        if (mDao != null) {
            mDao.destroy();
            mDao = null;
        }
        synchronized (mRecentConversations) {
            mRecentConversations.clear();
        }
    }

    int getMessagePageSize() {
        return MESSAGE_PAGE_SIZE;
    }

    // ------------------------------------------------------------------ blacklist

    public boolean isInBlacklist(int uid) {
        synchronized (mBlacklist) {
            return mBlacklist.get(uid, false);
        }
    }

    /**
     * Local only: updates the set and tells the open conversation; no server call is made here.
     */
    public void callSyncPrivateBlackAdd(int uid) {
        synchronized (mBlacklist) {
            mBlacklist.put(uid, true);
        }
        notifyBlackStatusChanged(uid, true);
    }

    public void callSyncPrivateBlackRemove(int uid) {
        synchronized (mBlacklist) {
            mBlacklist.delete(uid);
        }
        notifyBlackStatusChanged(uid, false);
    }

    private void notifyBlackStatusChanged(int uid, boolean isBlack) {
        // Posted, so the conversation hears the change on the main thread whichever thread called.
        mMainHandler.post(() -> {
            Conversation conversation = findConversation(uid);
            if (conversation != null) {
                conversation.onBlackStatusChanged(isBlack);
            }
        });
    }

    // ------------------------------------------------------------------ conversations

    public Conversation getOrCreateConversation(@NonNull BaseUserEntity targetUser) {
        synchronized (mConversations) {
            Conversation conversation = mConversations.get(targetUser.getUid());
            if (conversation == null) {
                // Created on the first request; every call, new or existing, adds one reference,
                // so two screens for the same user share one Conversation.
                conversation = new Conversation(targetUser, this);
                mConversations.put(targetUser.getUid(), conversation);
            }
            conversation.addReferenceCount();
            return conversation;
        }
    }

    public void destroyConversation(Conversation conversation) {
        if (conversation == null) {
            return;
        }
        synchronized (mConversations) {
            // Removed only when the last reference is gone and the map still holds this very
            // instance, so destroying a stale object cannot drop a newer conversation for the same
            // uid. Two opens and one destroy leave it registered; the second destroy removes it.
            if (conversation.removeReferenceCount() <= 0 && mConversations.get(conversation.getTargetUserId()) == conversation) {
                mConversations.remove(conversation.getTargetUserId());
            }
        }
    }

    /**
     * The open conversation with targetUserId, or null when selfUserId is not the IM user or no
     * chat screen holds that conversation.
     */
    public Conversation get(String targetUserId, int selfUserId) {
        // selfUserId must be the account opened by init; a non-numeric target id gives null
        // instead of throwing.
        if (selfUserId != mUserId || TextUtils.isEmpty(targetUserId)) {
            return null;
        }
        try {
            return findConversation(Integer.parseInt(targetUserId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Conversation findConversation(int uid) {
        synchronized (mConversations) {
            return mConversations.get(uid);
        }
    }

    /**
     * Asks the server to post a private chat (free messages first, then gold); only when it agrees
     * is the text sent through the open conversation. Gold short: the recharge panel is asked for.
     */
    public void sendTextMessage(String targetUserId, int selfUserId, String text, IPostPrivateChatListener listener) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // The local send happens only in onSuccess; on failure nothing is stored or shown.
        mData.postPrivateChat(mContext, targetUserId, IMManagerVideoData.SEND_TYPE_CHAT, new IMManagerVideoData.IPrivateChatListener() {
            @Override
            public void onSuccess(long price) {
                UserDataManager user = UserDataManager.ins();
                // A paid message lowers gold, never below zero: with 3 gold and a price of 5 the
                // balance becomes 0. A free message uses up one free message while any are left.
                if (price > 0) {
                    user.setGold(Math.max(0, user.getGold() - price));
                } else if (user.getFreeMsgNum() > 0) {
                    user.setFreeMsgNum(user.getFreeMsgNum() - 1);
                }
                EventProxy.notifyEvent(IMOutEventConstant.EVENT_USER_FREE_MSG);
                // With no open conversation for this user the server has still accepted the
                // message, but the text is not stored or shown locally.
                Conversation conversation = get(targetUserId, selfUserId);
                if (conversation != null) {
                    conversation.messageSender().sendTextMessage(text);
                }
                if (listener != null) {
                    listener.onSendMsgRequestServerSuccess();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                // Other failure codes are dropped without telling the listener.
                if (code == ErrorCodeConfig.HTTP_GOLD_NOT_ENOUGH && listener != null) {
                    listener.onOpenRechargePanel();
                }
            }
        });
    }

    boolean callSendPrivateChatMessage(int targetUserId, BaseUserEntity targetUser, PrivateAbstractMessage message,
                                       MessageBackstageOperator.MessageSendCallback callback, PrivateAbstractMessage oldMessage,
                                       boolean onlySendLocalMessage) {
        // False means nothing was queued: no open database, no target, or a target whose uid
        // differs from targetUserId.
        if (mMessageModule == null || targetUser == null || targetUser.getUid() != targetUserId) {
            return false;
        }
        // Without a callback of its own, the send is tracked by mSendCallback, which stores it and
        // updates the recent list.
        mMessageOperator.sendPrivateChat(targetUser, message, oldMessage, callback != null ? callback : mSendCallback, onlySendLocalMessage);
        return true;
    }

    boolean isSending(int targetUserId, PrivateAbstractMessage message) {
        return mMessageOperator.isSending(targetUserId, message);
    }

    void callResumeUnreadCount(int targetUserId) {
        // Messages from this user count as unread again.
        mPausedUnreadUsers.remove(targetUserId);
    }

    void callPauseUnreadCount(int targetUserId) {
        // Added before the count is cleared, so a message arriving meanwhile does not raise it
        // again.
        mPausedUnreadUsers.add(targetUserId);
        ChatRecentInfo info;
        synchronized (mRecentConversations) {
            info = findRecent(targetUserId);
            // Nothing to save when there is no entry or it is already read.
            if (info == null || info.getUnreadCount() == 0) {
                return;
            }
            info.setUnreadCount(0);
        }
        // Written outside the lock; saveRecent copies the entry for the listeners.
        saveRecent(info);
    }

    void updateConversationMessagesReadStatus(int targetUserId, PrivateAbstractMessage.ReadStatus oldStatus, PrivateAbstractMessage.ReadStatus newStatus) {
        ConversationMessageModule module = mMessageModule;
        if (module != null) {
            module.updateConversationMessagesUnreadStatus(targetUserId, oldStatus, newStatus);
        }
    }

    void callDeleteMessage(BaseUserEntity targetUser, PrivateAbstractMessage message, BaseUserEntity self) {
        ConversationMessageModule module = mMessageModule;
        // Ignored when self is not the account whose database is open.
        if (module != null && self.getUid() == mUserId) {
            module.updateByDeleteMessage(targetUser.getUid(), message);
        }
    }

    /**
     * Stores a changed extension of a message (a burn-after-read photo bought or viewed).
     */
    public boolean updateMessageExt(BaseUserEntity targetUser, PrivateAbstractMessage message) {
        ConversationMessageModule module = mMessageModule;
        return module != null && targetUser != null && module.updateMessageExt(targetUser.getUid(), message);
    }

    /**
     * Stores a translation received for a message and tells the open conversation.
     */
    public boolean updateTranslateMessage(BaseUserEntity targetUser, PrivateAbstractMessage message) {
        ConversationMessageModule module = mMessageModule;
        return module != null && targetUser != null && module.updateTranslateMessage(targetUser.getUid(), message);
    }

    List<PrivateAbstractMessage> queryNewestMessages(int firstMessageId, int pageSize, BaseUserEntity targetUser, BaseUserEntity self, boolean onlySimpleTxt) {
        ConversationMessageModule module = mMessageModule;
        // A closed database or a null result gives an empty list, so callers never get null.
        List<PrivateAbstractMessage> list = module == null ? null : module.queryNewestMessages(targetUser, self, firstMessageId, pageSize, onlySimpleTxt);
        return list != null ? list : new ArrayList<>();
    }

    List<PrivateAbstractMessage> queryMoreMessages(long beforeCreateTime, int pageSize, BaseUserEntity targetUser, BaseUserEntity self, boolean onlySimpleTxt) {
        ConversationMessageModule module = mMessageModule;
        List<PrivateAbstractMessage> list = module == null ? null : module.queryMoreMessages(targetUser, self, beforeCreateTime, pageSize, onlySimpleTxt);
        return list != null ? list : new ArrayList<>();
    }

    List<PrivateAbstractMessage> queryMessagesBetween(long startCreateTime, long endCreateTime, BaseUserEntity targetUser, BaseUserEntity self) {
        ConversationMessageModule module = mMessageModule;
        List<PrivateAbstractMessage> list = module == null ? null : module.queryMessagesBetween(targetUser, self, startCreateTime, endCreateTime);
        return list != null ? list : new ArrayList<>();
    }

    // ------------------------------------------------------------------ recent conversations

    public void addRecentConversationListener(ICallbackRecentListener listener) {
        if (listener != null) {
            mRecentListeners.offer(listener);
            // A listener added after init gets the current page at once; one added earlier waits
            // for init.
            if (mDao != null) {
                postRecentList(listener, false);
            }
        }
    }

    public void removeRecentConversationListener(ICallbackRecentListener listener) {
        mRecentListeners.remove(listener);
    }

    public void loadMoreRecentConversations() {
        synchronized (mRecentConversations) {
            // Only the window grows; nothing is read from the database.
            mRecentShowCount += RECENT_PAGE_SIZE;
        }
        for (ICallbackRecentListener listener : mRecentListeners) {
            postRecentList(listener, true);
        }
    }

    public void deleteChatRecent(ChatRecentInfo recentInfo) {
        if (recentInfo == null || recentInfo.getUser() == null) {
            return;
        }
        synchronized (mRecentConversations) {
            // Matched by uid, so the entry passed in may be a copy.
            ChatRecentInfo info = findRecent(recentInfo.getUser().getUid());
            if (info != null) {
                mRecentConversations.remove(info);
            }
        }
        ChatDaoManager dao = mDao;
        if (dao != null) {
            // Deleted from the database even when no entry in memory matched.
            dao.deleteRecentConversation(recentInfo);
        }
        for (ICallbackRecentListener listener : mRecentListeners) {
            postRecentList(listener, false);
        }
    }

    private void postRecentList(ICallbackRecentListener listener, boolean isLoadMore) {
        final List<ChatRecentInfo> list = new ArrayList<>();
        final boolean hasMore;
        synchronized (mRecentConversations) {
            // Takes at most mRecentShowCount entries from the top: with 45 entries and a window of
            // 20 the listener gets 20 and hasMore is true; after two loads the window is 60, all
            // 45 are sent and hasMore is false.
            for (int i = 0; i < mRecentConversations.size() && i < mRecentShowCount; i++) {
                // Copies, so main-thread listeners never see entries another thread is still
                // changing.
                list.add(mRecentConversations.get(i).copy());
            }
            hasMore = mRecentConversations.size() > mRecentShowCount;
        }
        mMainHandler.post(() -> {
            if (isLoadMore) {
                listener.onLoadMore(hasMore, list);
            } else {
                listener.onCallback(hasMore, list);
            }
        });
    }

    /**
     * Linear search by uid; callers hold the lock of mRecentConversations.
     */
    private ChatRecentInfo findRecent(int uid) {
        for (ChatRecentInfo info : mRecentConversations) {
            if (info.getUser() != null && info.getUser().getUid() == uid) {
                return info;
            }
        }
        return null;
    }

    /**
     * Puts message as the last one of the conversation with targetUser, moves that conversation to
     * the top, stores it and tells the listeners.
     */
    private ChatRecentInfo updateRecentByMessage(BaseUserEntity targetUser, PrivateAbstractMessage message, boolean isReceived) {
        boolean inserted = false;
        boolean movedToTop = false;
        ChatRecentInfo info;
        synchronized (mRecentConversations) {
            info = findRecent(targetUser.getUid());
            // Three outcomes pick the callback: a new entry, an existing one moved to index 0, or
            // one already on top that is only updated.
            if (info == null) {
                info = new ChatRecentInfo();
                mRecentConversations.add(0, info);
                inserted = true;
            } else if (mRecentConversations.indexOf(info) != 0) {
                mRecentConversations.remove(info);
                mRecentConversations.add(0, info);
                movedToTop = true;
            }
            info.setUser(targetUser);
            info.setConversationType(IMConstant.hasSystemUserId(targetUser.getUid()) ? ChatRecentInfo.CONVERSATION_TYPE_SYSTEM : ChatRecentInfo.CONVERSATION_TYPE_NORMAL);
            info.setLastMsg(PrivateAbstractMessage.Utils.getMessageDisplayText(message));
            info.setLastMsgId(message.getId());
            info.setLastMsgTime(message.getSendTime());
            info.setLastMsgStatus(message.getStatus());
            info.setLastMsgSysTag(message.getSysTag());
            // Only received messages count, and not while that user's chat is on screen.
            if (isReceived && !mPausedUnreadUsers.contains(targetUser.getUid())) {
                info.setUnreadCount(info.getUnreadCount() + 1);
            }
        }
        ChatDaoManager dao = mDao;
        if (dao != null) {
            // Stored outside the lock; listeners and the caller get a copy taken after the write.
            dao.updateOrInsertRecentConversation(info);
        }
        final ChatRecentInfo copy = info.copy();
        final boolean isInserted = inserted;
        final boolean isMovedToTop = movedToTop;
        mMainHandler.post(() -> {
            for (ICallbackRecentListener listener : mRecentListeners) {
                if (isInserted) {
                    listener.onFriendRecentConversationInserted(copy);
                } else if (isMovedToTop) {
                    listener.onFriendRecentConversationMoveToTop(copy);
                } else {
                    listener.onFriendRecentConversationUpdated(copy);
                }
            }
        });
        // onNotify passes this copy to the notification listener.
        return copy;
    }

    private void saveRecent(ChatRecentInfo info) {
        ChatDaoManager dao = mDao;
        if (dao != null) {
            dao.updateRecentConversation(info);
        }
        final ChatRecentInfo copy = info.copy();
        mMainHandler.post(() -> {
            for (ICallbackRecentListener listener : mRecentListeners) {
                listener.onFriendRecentConversationUpdated(copy);
            }
        });
    }

    // ------------------------------------------------------------------ message flow

    /**
     * A private message from the dispenser's worker thread.
     */
    @Override
    public void onNotify(Object sender, int eventId, Object... args) {
        // Anything other than a private chat message in args[0] is ignored.
        if (eventId != MessageDispenser.IEventConstant.EVENT_CHAT || args == null || args.length == 0
                || !(args[0] instanceof PrivateAbstractMessage)) {
            return;
        }
        PrivateAbstractMessage message = (PrivateAbstractMessage) args[0];
        BaseUserEntity from = message.getSender();
        ConversationMessageModule module = mMessageModule;
        // Blacklisted senders, and messages arriving with no open database, are dropped before
        // anything is stored.
        if (from == null || module == null || isInBlacklist(from.getUid())) {
            return;
        }
        // When the module reports the message was not stored, no event, recent update or
        // notification follows.
        if (!module.updateByReceiveMessage(message)) {
            return;
        }
        if (message instanceof PrivateVideoCallEndMessage) {
            // Call-end messages are also announced app-wide with their reason, after they are
            // stored.
            EventProxy.notifyEvent(IMOutEventConstant.EVENT_VIDEO_CHAT_CALL_END, ((PrivateVideoCallEndMessage) message).getReason());
        }
        // The sender entity carried by the message refreshes the open conversation's copy of the
        // user, on the main thread.
        mMainHandler.post(() -> {
            Conversation conversation = findConversation(from.getUid());
            if (conversation != null) {
                conversation.onTargetUserInformationUpdated(from);
            }
        });
        ChatRecentInfo recentInfo = updateRecentByMessage(from, message, true);
        if (mNotificationListener != null) {
            mNotificationListener.onReceivedNewMessage(recentInfo, message);
        }
    }

    private final MessageBackstageOperator.MessageSendCallback mSendCallback = new MessageBackstageOperator.MessageSendCallback() {
        @Override
        public boolean onSendStarted(@NonNull BaseUserEntity targetUser, @NonNull PrivateAbstractMessage newMessage, PrivateAbstractMessage oldMessage) {
            ConversationMessageModule module = mMessageModule;
            if (module == null) {
                // False reports that nothing was stored because no database is open.
                return false;
            }
            module.updateBySendMessage(targetUser.getUid(), newMessage, oldMessage);
            // An outgoing message moves its conversation to the top without raising the unread
            // count.
            updateRecentByMessage(targetUser, newMessage, false);
            return true;
        }

        @Override
        public void onSendProcessing(@NonNull BaseUserEntity targetUser, @NonNull PrivateAbstractMessage newMessage, PrivateAbstractMessage oldMessage) {
        }

        @Override
        public void onSendFinished(@NonNull BaseUserEntity targetUser, @NonNull PrivateAbstractMessage newMessage, PrivateAbstractMessage oldMessage) {
            ConversationMessageModule module = mMessageModule;
            if (module == null) {
                return;
            }
            module.updateByMessageSendStatusUpdated(targetUser.getUid(), newMessage);
            ChatRecentInfo info;
            synchronized (mRecentConversations) {
                info = findRecent(targetUser.getUid());
                // The status changes only while the finished message is still the entry's last
                // one, matched by send time; an older send finishing later leaves the entry alone.
                if (info == null || info.getLastMsgTime() != newMessage.getSendTime()) {
                    return;
                }
                info.setLastMsgStatus(newMessage.getStatus());
            }
            saveRecent(info);
        }
    };

    /**
     * Passes the stored changes of the chat database on to the open conversations (main thread).
     */
    private final ConversationMessageModule.ConversationMessageSubscriber mMessageSubscriber = new ConversationMessageModule.ConversationMessageSubscriber() {
        @Override
        public void onMessageInserted(int targetUserId, PrivateAbstractMessage message) {
            // Changes for users with no open conversation are already stored; there is just no
            // screen to tell.
            Conversation conversation = findConversation(targetUserId);
            if (conversation != null) {
                conversation.onMessageInserted(message);
            }
        }

        @Override
        public void onMessageUpdated(int targetUserId, PrivateAbstractMessage message) {
            Conversation conversation = findConversation(targetUserId);
            if (conversation != null) {
                conversation.onMessageUpdated(message);
            }
        }

        @Override
        public void onMessageDeleted(int targetUserId, PrivateAbstractMessage message, boolean databaseDeleteSucceed) {
            Conversation conversation = findConversation(targetUserId);
            if (conversation != null) {
                conversation.onMessageDeleted(databaseDeleteSucceed, message);
            }
        }
    };

    /**
     * Recent-conversation callbacks, all on the main thread. onCallback and onLoadMore carry the
     * whole list shown so far.
     */
    public abstract static class ICallbackRecentListener {
        public abstract void onCallback(boolean hasMore, List<ChatRecentInfo> list);

        public abstract void onLoadMore(boolean hasMore, List<ChatRecentInfo> list);

        protected abstract void onFriendRecentConversationInserted(ChatRecentInfo recentConversation);

        protected abstract void onFriendRecentConversationUpdated(ChatRecentInfo recentConversation);

        protected abstract void onFriendRecentConversationMoveToTop(ChatRecentInfo recentConversation);
    }

    /**
     * sendTextMessage calls onSendMsgRequestServerSuccess after the local send, and
     * onOpenRechargePanel only for the gold-short error code.
     */
    public interface IPostPrivateChatListener {
        void onSendMsgRequestServerSuccess();

        void onOpenRechargePanel();
    }

    public interface INotificationListener {
        /**
         * A stored message from another user, with its conversation (unread count included); called
         * on the dispenser's worker thread.
         */
        void onReceivedNewMessage(ChatRecentInfo recentInfo, PrivateAbstractMessage message);
    }
}
