/*
 * Holds the state behind the private chat detail screen: one unsent draft text and the loaded
 * messages, where older pages are put in front and new messages are added at the end. Every access
 * to the message list holds one ReentrantLock, so those calls may come from different threads.
 * User profile lookups go to UserData, and their outcome is forwarded to the callback set last.
 */
package com.video.chat.controller.activity.chat;

import android.content.Context;

import com.video.chat.module.im.message.PrivateAbstractMessage;
import com.video.chat.module.user.UserData;
import com.video.chat.module.user.entity.UserInformationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 私信界面数据层操作处理
 */

public class ChatDetailModel implements ChatDetailContract.IModel {
    /**
     * May stay null; lookup results are then dropped.
     */
    private ChatDetailContract.IModel.IModelCallback mIModelCallback;
    /** 锁 {@link #mLocalMessages} */
    private final ReentrantLock mMessagesLock = new ReentrantLock();
    /** 用来保存未发送出去的文本消息，只保存一条 */
    private String mSavedText;
    private List<PrivateAbstractMessage> mLocalMessages;

    @Override
    public void setCallback(ChatDetailContract.IModel.IModelCallback callback) {
        mIModelCallback = callback;
    }

    @Override
    public String provideSavedText() {
        return mSavedText;
    }

    @Override
    public void saveText(String text) {
        mSavedText = text;
    }

    @Override
    public void saveLocalMessages(List<PrivateAbstractMessage> messages) {
        mMessagesLock.lock();
        try {
            mLocalMessages = messages;
        } finally {
            mMessagesLock.unlock();
        }
    }

    @Override
    public void appendOldLocalMessages(List<PrivateAbstractMessage> messages) {
        if (messages == null || messages.size() <= 0) {
            return;
        }
        mMessagesLock.lock();
        try {
            // The older page becomes the stored list and the existing messages are appended after
            // it, so the caller's list is extended in place; for example stored [t5, t6] plus page
            // [t1, t2] gives [t1, t2, t5, t6].
            List<PrivateAbstractMessage> temp = mLocalMessages;
            mLocalMessages = messages;
            if (temp != null) {
                mLocalMessages.addAll(temp);
            }
        } finally {
            mMessagesLock.unlock();
        }
    }

    @Override
    public long provideOldestMessageSendTime() {
        mMessagesLock.lock();
        try {
            // Index 0 is the oldest message because older pages go in front; with nothing loaded
            // the result is 0.
            if (mLocalMessages == null || mLocalMessages.size() <= 0) {
                return 0L;
            }
            return mLocalMessages.get(0).getSendTime();
        } finally {
            mMessagesLock.unlock();
        }
    }

    @Override
    public boolean appendNewMessage(PrivateAbstractMessage message, boolean processDuplicateMessage) {
        // Returns true only when the message was added; null and detected duplicates return false.
        if (message == null) {
            return false;
        }
        mMessagesLock.lock();
        try {
            if (mLocalMessages == null) {
                mLocalMessages = new ArrayList<>();
                mLocalMessages.add(message);
            } else {
                if (processDuplicateMessage) {
                    boolean isFound = false;
                    // Scans from the newest end and stops at the first message sent earlier than
                    // the new one, so only the tail with equal or later times is checked; a
                    // duplicate needs the same send time and the same sender uid. For times [100,
                    // 200, 300] and a new one at 250, the scan checks 300, stops at 200 and
                    // appends, giving [100, 200, 300, 250].
                    for (int index = mLocalMessages.size() - 1; index >= 0; index--) {
                        PrivateAbstractMessage temp = mLocalMessages.get(index);
                        if (temp.getSendTime() < message.getSendTime()) {
                            break;
                        }
                        if (temp.getSendTime() == message.getSendTime()
                                && temp.getSender().getUid() == message.getSender().getUid()) {
                            isFound = true;
                            break;
                        }
                    }
                    if (!isFound) {
                        mLocalMessages.add(message);
                        return true;
                    }
                    return false;
                } else {
                    mLocalMessages.add(message);
                }
            }
            return true;
        } finally {
            mMessagesLock.unlock();
        }
    }

    @Override
    public void requestUserInformation(Context context, String uid) {
        new UserData().userInfo(context, uid, new UserData.IOnUserInfoListener() {

            @Override
            public void onSuccess(final UserInformationInfo userInformationInfo, boolean cache) {
                if (null != mIModelCallback) {
                    mIModelCallback.onRequestUserInformationSuccess(userInformationInfo);
                }
            }

            @Override
            public void onError(int errorType, String errorMsg) {
                if (null != mIModelCallback) {
                    mIModelCallback.onRequestUserInformationFail(errorType, errorMsg);
                }
            }
        }, false, false);
    }
}
