/*
 * Queues outgoing one-to-one chat sends onto a dedicated HandlerThread and drives each one through
 * its MessageSendCallback and the IMessageBackstageOperator hook. The public send methods can be
 * called from any thread; each wraps its arguments in a request object and posts it with a "what"
 * code. On the worker thread, handleMessage marks the message as in flight for each target, asks
 * onSendStarted whether to go on, builds the SDK message and hands it to onC2CProcess. SDK results
 * come back through callback objects that post a second message to the same handler, so clearing
 * marks and calling onSendFinished also happen on the worker thread. A lock-guarded per-user table
 * of in-flight messages backs isSending, and release() stops everything.
 */
package com.video.chat.module.im;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMOfflinePushInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.module.im.message.AbstractMessage;
import com.video.chat.module.im.message.PrivateAbstractMessage;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * send message on thread-backstage, inner worker thread
 */
public final class MessageBackstageOperator {

    /**
     * Called on the worker thread to hand a built message to the IM SDK. A true return leaves the
     * in-flight mark in place for the supplied callback to clear; false is treated as a refused
     * send.
     */
    interface IMessageBackstageOperator {

        boolean onC2CProcess(@NonNull String userId, @NonNull V2TIMMessage v2TIMMessage, V2TIMOfflinePushInfo v2TIMOfflinePushInfo, V2TIMValueCallback<V2TIMMessage> v2TIMValueCallback);
    }

    /**
     * Codes for the three kinds of send request posted by the public methods; each one carries its
     * request object in Message.obj.
     */
    private final int MSG_WHAT_OF_SEND_PRIVATE_CHAT_MESSAGE = 1024;

    private final int MSG_WHAT_OF_SEND_SIMULATE_MESSAGE = 1025;

    private final int MSG_WHAT_OF_SEND_MULTI_PRIVATE_CHAT_MESSAGE = 1026;

    /**
     * Codes for SDK results reposted to the handler; obj is the callback object and arg1 is 1 for
     * success, 0 for failure.
     */
    private final int MSG_WHAT_OF_IM_CALLBACK = 1027;

    private final int MSG_WHAT_OF_IM_MULTI_SEND_CALLBACK = 1028;

    /**
     * Set by release(); volatile because the send methods read it on caller threads while
     * handleMessage reads it on the worker thread, so requests made after release are dropped.
     */
    private volatile boolean isRelease = false;

    private final Handler mHandler;

    private final HandlerThread mHandlerThread;

    /**
     * Guards mSendingMessages, which is written on the worker thread and read by isSending from
     * any thread; SparseArray itself is not thread-safe.
     */
    private final ReentrantLock mSendMessageMapLocker = new ReentrantLock();

    // sending private chat messages, flag
    private final SparseArray<LinkedBlockingQueue<PrivateAbstractMessage>> mSendingMessages = new SparseArray<>();

    private final IMessageBackstageOperator mOperator;

    // send when message send over chat
    private final V2TIMValueCallback<V2TIMMessage> mOverChatTIMCallback = new V2TIMValueCallback<V2TIMMessage>() {
        @Override
        public void onError(int i, String s) {
            log("send sys msg over chat fail ,code:" + i + " desc" + (s == null ? "" : s));
        }

        @Override
        public void onSuccess(V2TIMMessage v2TIMMessage) {
            log("send sys msg over chat msg success ");
        }
    };

    MessageBackstageOperator(@NonNull IMessageBackstageOperator messageBackstageOperator) {
        mOperator = messageBackstageOperator;
        // The worker thread is started here so the Handler can be bound to its looper at once;
        // every handleMessage call, and so every MessageSendCallback call, runs on it.
        mHandlerThread = new HandlerThread("VideoChat.msgSupporter", Process.THREAD_PRIORITY_DEFAULT);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                // Messages without an object are ignored; each branch below also checks the
                // object's type and validity and returns quietly when either fails.
                if (msg.obj == null) {
                    return;
                }
                // private chat message
                if (msg.what == MSG_WHAT_OF_SEND_PRIVATE_CHAT_MESSAGE) {
                    if (!(msg.obj instanceof PrivateChatSenderRunnable)) {
                        return;
                    }
                    final PrivateChatSenderRunnable runnable = (PrivateChatSenderRunnable) msg.obj;
                    if (!runnable.isValid()) {
                        return;
                    }
                    // Starts true, so the mark is removed at the end of this branch unless the SDK
                    // accepted the send, in which case the result message removes it later.
                    boolean needRemoveFlag = true;
                    // Marked before onSendStarted, so isSending already reports true for this
                    // message while the callbacks run.
                    appendSendingMessage(runnable.targetUserId, runnable.mNewMessage);
                    if (runnable.callSendStarted()) {
                        // A local-only send never reaches the SDK and skips onSendProcessing; it
                        // is finished with a false result, which sets status SEND_FAIL, and its
                        // mark is cleared below.
                        if (runnable.onlySendLocalMessage) {
                            runnable.callSendFinished(false);
                        } else {
                            final V2TIMMessage message;
                            runnable.callSendProcessing();
                            final int what = MSG_WHAT_OF_IM_CALLBACK;
                            // A null build result means nothing can be sent, and the message is
                            // finished as failed.
                            if ((message = IMMessageProvider.buildTIMMessage(runnable.mNewMessage)) != null) {
                                final V2TIMOfflinePushInfo v2TIMOfflinePushInfo = IMMessageProvider.buildMessageOfflinePushInfo(runnable.mNewMessage);
                                // Here `this` is the Handler, so the SDK result is reposted to
                                // this thread with code MSG_WHAT_OF_IM_CALLBACK.
                                final PrivateChatSenderRunnableTIMCallBack callback = new PrivateChatSenderRunnableTIMCallBack(runnable, this, what);
                                // Once released, onC2CProcess is not called and neither branch
                                // calls callSendFinished; the mark is still cleared below.
                                if (!isRelease && mOperator.onC2CProcess(runnable.targetUserIdStr, message, v2TIMOfflinePushInfo, callback)) {
                                    needRemoveFlag = false;
                                } else if (!isRelease) {
                                    runnable.callSendFinished(false);
                                }
                            } else {
                                runnable.callSendFinished(false);
                            }
                        }
                    } else {
                        // onSendStarted returned false, or there is no callback: the send is
                        // abandoned and reported as finished and failed.
                        runnable.callSendFinished(false);
                    }
                    if (needRemoveFlag) {
                        removeSendingMessage(runnable.targetUserId, runnable.mNewMessage);
                    }
                    return;
                } else if (msg.what == MSG_WHAT_OF_SEND_SIMULATE_MESSAGE) {
                    if (!(msg.obj instanceof MessageOverPrivateChatOperatorRunnable)) {
                        return;
                    }
                    final MessageOverPrivateChatOperatorRunnable runnable = (MessageOverPrivateChatOperatorRunnable) msg.obj;
                    if (!runnable.isValid()) {
                        return;
                    }
                    // Over-chat sends skip onSendStarted, marks and status changes; a null build
                    // result or a released operator just drops the message.
                    final V2TIMMessage v2TIMMessage = IMMessageProvider.buildTIMMessage(runnable.message);
                    if ((v2TIMMessage != null) && !isRelease) {
                        final String userId = String.valueOf(runnable.targetUserId);
                        final V2TIMOfflinePushInfo v2TIMOfflinePushInfo = IMMessageProvider.buildMessageOfflinePushInfo(runnable.message);
                        mOperator.onC2CProcess(userId, v2TIMMessage, v2TIMOfflinePushInfo, mOverChatTIMCallback);
                    }
                } else if (msg.what == MSG_WHAT_OF_SEND_MULTI_PRIVATE_CHAT_MESSAGE) {
                    if (!(msg.obj instanceof PrivateChatMultiSenderRunnable)) {
                        return;
                    }
                    final PrivateChatMultiSenderRunnable runnable = (PrivateChatMultiSenderRunnable) msg.obj;
                    if (!runnable.isValid()) {
                        return;
                    }
                    boolean needRemoveFlag;
                    // Each non-null target goes through the same steps as a single send, and a
                    // null entry is skipped with no callbacks. All targets share mNewMessage, so
                    // its status ends as the result of whichever target finished last: success for
                    // user A and then failure for user B leaves SEND_FAIL.
                    for (final BaseUserEntity targetUser : runnable.targetUsers) {
                        if (targetUser == null) {
                            continue;
                        }
                        needRemoveFlag = true;
                        appendSendingMessage(targetUser.getUid(), runnable.mNewMessage);
                        if (runnable.callSendStarted(targetUser)) {
                            runnable.callSendProcessing(targetUser);
                            V2TIMMessage message = IMMessageProvider.buildTIMMessage(runnable.mNewMessage);
                            if (message != null) {
                                // Once released, the target gets neither onC2CProcess nor a finish
                                // callback; needRemoveFlag stays true, so its mark is cleared.
                                if (!isRelease) {
                                    final V2TIMOfflinePushInfo v2TIMOfflinePushInfo = IMMessageProvider.buildMessageOfflinePushInfo(runnable.mNewMessage);
                                    final int what = MSG_WHAT_OF_IM_MULTI_SEND_CALLBACK;
                                    final PrivateChatMultiSenderRunnableTIMCallBack callback = new PrivateChatMultiSenderRunnableTIMCallBack(targetUser, runnable, this, what);
                                    // A send the SDK refuses gets no callback, so it is finished
                                    // as failed here and its mark is cleared below.
                                    if (mOperator.onC2CProcess(targetUser.getUidString(), message, v2TIMOfflinePushInfo, callback)) {
                                        needRemoveFlag = false;
                                    } else {
                                        runnable.callSendFinished(targetUser, false);
                                    }
                                }
                            } else {
                                runnable.callSendFinished(targetUser, false);
                            }
                        } else {
                            runnable.callSendFinished(targetUser, false);
                        }
                        if (needRemoveFlag) {
                            removeSendingMessage(targetUser.getUid(), runnable.mNewMessage);
                        }
                    }
                } else if (msg.what == MSG_WHAT_OF_IM_CALLBACK) {
                    if (!(msg.obj instanceof PrivateChatSenderRunnableTIMCallBack)) {
                        return;
                    }
                    final PrivateChatSenderRunnableTIMCallBack callback = (PrivateChatSenderRunnableTIMCallBack) msg.obj;
                    // The mark is removed before onSendFinished, so isSending reports false inside
                    // the callback.
                    removeSendingMessage(callback.mPrivateChatSenderRunnable.targetUserId, callback.mPrivateChatSenderRunnable.mNewMessage);
                    callback.mPrivateChatSenderRunnable.callSendFinished(msg.arg1 == 1);
                } else if (msg.what == MSG_WHAT_OF_IM_MULTI_SEND_CALLBACK) {
                    if (msg.obj instanceof PrivateChatMultiSenderRunnableTIMCallBack) {
                        final PrivateChatMultiSenderRunnableTIMCallBack callback = (PrivateChatMultiSenderRunnableTIMCallBack) msg.obj;
                        // The callback carries its own target user, so each recipient's mark is
                        // removed separately even though the message object is shared.
                        removeSendingMessage(callback.targetUser.getUid(), callback.runnable.mNewMessage);
                        callback.runnable.callSendFinished(callback.targetUser, msg.arg1 == 1);
                    }
                }
            }
        };
    }

    /**
     * Sets the flag so new requests are dropped, removes every pending post (a null token matches
     * all), clears the marks and quits the looper. On API 18 and above quitSafely lets messages
     * already due be handled first, and older versions use quit. SDK results that arrive later are
     * posted to a stopped looper and are not handled.
     */
    synchronized void release() {
        isRelease = true;
        // try to cancel all messages to sent
        mHandler.removeCallbacksAndMessages(null);
        clearSendingMessage();
        final Looper looper = mHandlerThread.getLooper();
        if (looper != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                looper.quitSafely();
            } else {
                looper.quit();
            }
        }
    }

    /**
     * Validates on the caller thread and posts. Nothing is queued after release, for a target id
     * below 1 or for an invalid message, and in those cases the callback is never called.
     * oldMessage may be null and is passed back unchanged to every callback.
     */
    public void sendPrivateChat(@NonNull BaseUserEntity targetUser, @NonNull PrivateAbstractMessage newMessage, PrivateAbstractMessage oldMessage, @NonNull MessageSendCallback callback, boolean onlySendLocalMessage) {
        if (isRelease) {
            return;
        }
        final PrivateChatSenderRunnable runnable = new PrivateChatSenderRunnable(targetUser, newMessage, oldMessage, callback, onlySendLocalMessage);
        if (!runnable.isValid()) {
            return;
        }
        final Message message = mHandler.obtainMessage(MSG_WHAT_OF_SEND_PRIVATE_CHAT_MESSAGE);
        message.obj = runnable;
        mHandler.sendMessage(message);
    }

    /**
     * Posts one request covering all targets. The array reference is stored as given, so changing
     * it before the worker runs changes the recipients; an empty array is rejected.
     */
    public void sendPrivateChatMulti(@NonNull PrivateAbstractMessage newMessage, @NonNull MessageSendCallback callback, @NonNull BaseUserEntity... targetUsers) {
        if (isRelease) {
            return;
        }
        final PrivateChatMultiSenderRunnable runnable = new PrivateChatMultiSenderRunnable(newMessage, callback, targetUsers);
        if (!runnable.isValid()) {
            return;
        }
        final Message message = mHandler.obtainMessage(MSG_WHAT_OF_SEND_MULTI_PRIVATE_CHAT_MESSAGE);
        message.obj = runnable;
        mHandler.sendMessage(message);
    }

    /**
     * Fire-and-forget send to a user id of 1 or more, with no marks, no status changes and no
     * MessageSendCallback.
     */
    public final void sendOverPrivateChat(int targetUserId, AbstractMessage message) {
        if (isRelease) {
            return;
        }
        if ((message == null) || !message.isValid()) {
            return;
        }
        final MessageOverPrivateChatOperatorRunnable runnable = new MessageOverPrivateChatOperatorRunnable(targetUserId, message);
        if (!runnable.isValid()) {
            return;
        }
        final Message msg = mHandler.obtainMessage(MSG_WHAT_OF_SEND_SIMULATE_MESSAGE);
        msg.obj = runnable;
        mHandler.sendMessage(msg);
    }

    /**
     * A null message gives false. Matching uses the queue's contains: a message posted twice for
     * user 7 has two entries, so isSending(7, m) stays true until both sends finish.
     */
    public boolean isSending(int targetUserId, @Nullable PrivateAbstractMessage message) {
        if (message == null) {
            return false;
        }
        boolean result = false;
        try {
            mSendMessageMapLocker.lock();
            LinkedBlockingQueue<PrivateAbstractMessage> list = mSendingMessages.get(targetUserId);
            if (list != null) {
                if (list.contains(message)) {
                    result = true;
                }
            }
        } finally {
            mSendMessageMapLocker.unlock();
        }
        return result;
    }

    private void appendSendingMessage(int targetUserId, PrivateAbstractMessage message) {
        try {
            mSendMessageMapLocker.lock();
            LinkedBlockingQueue<PrivateAbstractMessage> list = mSendingMessages.get(targetUserId);
            if (list == null) {
                list = new LinkedBlockingQueue<>();
                // SparseArray.append is fast when keys arrive in rising order and otherwise
                // behaves like put.
                mSendingMessages.append(targetUserId, list);
            }
            // offer on an unbounded LinkedBlockingQueue always succeeds, so duplicates are
            // appended rather than replaced.
            list.offer(message);
        } finally {
            mSendMessageMapLocker.unlock();
        }
    }

    private void removeSendingMessage(int targetUserId, PrivateAbstractMessage message) {
        try {
            mSendMessageMapLocker.lock();
            LinkedBlockingQueue<PrivateAbstractMessage> list = mSendingMessages.get(targetUserId);
            if (list != null) {
                // remove drops one matching entry, and the user's queue is deleted only when that
                // leaves it empty; a message that isn't present changes nothing.
                if (list.remove(message)) {
                    if (list.size() <= 0) {
                        mSendingMessages.delete(targetUserId);
                    }
                }
            }
        } finally {
            mSendMessageMapLocker.unlock();
        }
    }

    private void clearSendingMessage() {
        try {
            mSendMessageMapLocker.lock();
            mSendingMessages.clear();
        } finally {
            mSendMessageMapLocker.unlock();
        }
    }

    private static void log(String s) {
    }

    /**
     * Request for an over-chat send; it holds only the numeric user id and the message.
     */
    private static class MessageOverPrivateChatOperatorRunnable {

        private final int targetUserId;

        private final AbstractMessage message;

        private MessageOverPrivateChatOperatorRunnable(int userId, final AbstractMessage msg) {
            this.targetUserId = userId;
            this.message = msg;
        }

        private boolean isValid() {
            return targetUserId >= 1 && (message != null) && message.isValid();
        }

    }

    /**
     * Request for a single-recipient send. The id and its string form are derived once in the
     * constructor, which dereferences targetUser, so a null user fails there rather than in
     * isValid.
     */
    private static class PrivateChatSenderRunnable {

        private final PrivateAbstractMessage mNewMessage;

        private final PrivateAbstractMessage mOldMessage;

        private final MessageSendCallback mCallback;

        private final boolean onlySendLocalMessage;

        private final BaseUserEntity targetUser;

        private final int targetUserId;

        private final String targetUserIdStr;

        private PrivateChatSenderRunnable(@NonNull BaseUserEntity targetUser, @NonNull PrivateAbstractMessage newMessage, PrivateAbstractMessage oldMessage, @NonNull MessageSendCallback callback, boolean onlyLocalMessage) {
            this.targetUser = targetUser;
            this.targetUserId = this.targetUser.getUid();
            this.targetUserIdStr = Integer.toString(this.targetUserId);
            this.mNewMessage = newMessage;
            this.mOldMessage = oldMessage;
            this.mCallback = callback;
            this.onlySendLocalMessage = onlyLocalMessage;
        }

        private boolean isValid() {
            return (targetUser != null) && (targetUserId >= 1) && (!TextUtils.isEmpty(targetUserIdStr)) && (mNewMessage != null) && (mNewMessage.isValid());
        }

        /**
         * A null callback counts as a refusal, so the send is finished as failed without
         * contacting the SDK.
         */
        private boolean callSendStarted() {
            return (mCallback != null) && mCallback.onSendStarted(targetUser, mNewMessage, mOldMessage);
        }

        private void callSendProcessing() {
            if (mCallback != null) {
                mCallback.onSendProcessing(targetUser, mNewMessage, mOldMessage);
            }
        }

        /**
         * Status is set before onSendFinished, so the callback sees the final SEND_SUCCESS or
         * SEND_FAIL.
         */
        private void callSendFinished(boolean isSuccess) {
            if (mNewMessage == null) {
                return;
            }
            mNewMessage.setStatus(isSuccess ? PrivateAbstractMessage.Status.SEND_SUCCESS : PrivateAbstractMessage.Status.SEND_FAIL);
            if (mCallback != null) {
                mCallback.onSendFinished(targetUser, mNewMessage, mOldMessage);
            }
        }

    }

    /**
     * Request to send one message object to several users; the callbacks always receive null as
     * the old message.
     */
    private static class PrivateChatMultiSenderRunnable {

        private final PrivateAbstractMessage mNewMessage;

        private final MessageSendCallback mCallback;

        private final BaseUserEntity[] targetUsers;

        private PrivateChatMultiSenderRunnable(@NonNull PrivateAbstractMessage newMessage, @NonNull MessageSendCallback callback, @NonNull BaseUserEntity... targetUsers) {
            this.targetUsers = targetUsers;
            this.mNewMessage = newMessage;
            this.mCallback = callback;
        }

        private boolean isValid() {
            return (targetUsers != null) && (targetUsers.length > 0) && (mNewMessage != null) && mNewMessage.isValid();
        }

        private boolean callSendStarted(@NonNull BaseUserEntity targetUser) {
            return (mCallback != null) && mCallback.onSendStarted(targetUser, mNewMessage, null);
        }

        private void callSendProcessing(@NonNull BaseUserEntity targetUser) {
            if (mCallback != null) {
                mCallback.onSendProcessing(targetUser, mNewMessage, null);
            }
        }

        private void callSendFinished(@NonNull BaseUserEntity targetUser, boolean isSuccess) {
            if (mNewMessage == null) {
                return;
            }
            mNewMessage.setStatus(isSuccess ? PrivateAbstractMessage.Status.SEND_SUCCESS : PrivateAbstractMessage.Status.SEND_FAIL);
            if (mCallback != null) {
                mCallback.onSendFinished(targetUser, mNewMessage, null);
            }
        }

    }

    /**
     * Carries the SDK result for one target of a multi send. It reposts to the handler with arg1 1
     * on success and 0 on error, so the mark and the finish callback are handled on the worker
     * thread.
     */
    private static class PrivateChatMultiSenderRunnableTIMCallBack implements V2TIMValueCallback<V2TIMMessage> {

        private final int WHAT;

        private final Handler HANDLER;

        private final BaseUserEntity targetUser;

        private final PrivateChatMultiSenderRunnable runnable;

        private PrivateChatMultiSenderRunnableTIMCallBack(@NonNull BaseUserEntity targetUser, @NonNull PrivateChatMultiSenderRunnable runnable, Handler handler, int what) {
            this.targetUser = targetUser;
            this.runnable = runnable;
            this.HANDLER = handler;
            this.WHAT = what;
        }

        @Override
        public void onError(int i, String s) {
            log("send chat msg fail ,code:" + i + " desc" + (s == null ? "" : s));
            if (HANDLER != null) {
                HANDLER.sendMessage(Message.obtain(HANDLER, WHAT, 0, 0, this));
            }
        }

        @Override
        public void onSuccess(V2TIMMessage v2TIMMessage) {
            log("send chat msg success ");
            if (HANDLER != null) {
                HANDLER.sendMessage(Message.obtain(HANDLER, WHAT, 1, 0, this));
            }
        }
    }

    /**
     * Same bridge for a single-recipient send; the result message carries this object, so
     * handleMessage can reach the original request through it.
     */
    private static class PrivateChatSenderRunnableTIMCallBack implements V2TIMValueCallback<V2TIMMessage> {

        private final int WHAT;

        private final Handler HANDLER;

        private final PrivateChatSenderRunnable mPrivateChatSenderRunnable;

        private PrivateChatSenderRunnableTIMCallBack(@NonNull PrivateChatSenderRunnable privateChatSenderRunnable, Handler handler, int what) {
            mPrivateChatSenderRunnable = privateChatSenderRunnable;
            HANDLER = handler;
            WHAT = what;
        }

        @Override
        public void onError(int i, String s) {
            log("send chat msg fail ,code:" + i + " desc" + (s == null ? "" : s));
            if (HANDLER != null) {
                HANDLER.sendMessage(Message.obtain(HANDLER, WHAT, 0, 0, this));
            }
        }

        @Override
        public void onSuccess(V2TIMMessage v2TIMMessage) {
            log("send chat msg success ");
            if (HANDLER != null) {
                HANDLER.sendMessage(Message.obtain(HANDLER, WHAT, 1, 0, this));
            }
        }
    }

    /**
     * Callbacks for private-chat sends, all invoked on the worker thread in the order started,
     * processing, finished. If onSendStarted returns false, processing is skipped and finished
     * follows with SEND_FAIL; local-only sends also skip processing.
     */
    public interface MessageSendCallback {

        @WorkerThread
        boolean onSendStarted(@NonNull BaseUserEntity targetUser, @NonNull PrivateAbstractMessage newMessage, PrivateAbstractMessage oldMessage);

        @WorkerThread
        void onSendProcessing(@NonNull BaseUserEntity targetUser, @NonNull PrivateAbstractMessage newMessage, PrivateAbstractMessage oldMessage);

        @WorkerThread
        void onSendFinished(@NonNull BaseUserEntity targetUser, @NonNull PrivateAbstractMessage newMessage, PrivateAbstractMessage oldMessage);

    }

}
