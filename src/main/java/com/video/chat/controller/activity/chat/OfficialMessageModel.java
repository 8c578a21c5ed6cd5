/*
 * Keeps the conversation's message list for one chat screen, ordered so that index 0 holds the
 * oldest message and the end holds the newest, and guards every read and write with one lock. The
 * presenter first stores the result of its newest-page query, then adds live messages at the tail
 * and older pages at the head. The oldest send time it reports is the bound for the next "load
 * more" query, so the head must stay the oldest entry.
 */
package com.video.chat.controller.activity.chat;

import com.video.chat.module.im.message.PrivateAbstractMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class OfficialMessageModel implements OfficialMessageContract.IModel {

    /**
     * Serialises the UI-thread writes with background-thread reads of the oldest send time.
     */
    private final ReentrantLock mMessagesLock = new ReentrantLock();

    /**
     * Null until the first save or append; the list passed in is kept as is, not copied.
     */
    private List<PrivateAbstractMessage> mLocalMessages;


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
    public long provideOldestMessageSendTime() {
        mMessagesLock.lock();
        try {
            if (mLocalMessages != null && mLocalMessages.size() > 0) {
                return mLocalMessages.get(0).getSendTime();
            } else {
                return 0;
            }
        } finally {
            mMessagesLock.unlock();
        }
    }

    @Override
    public boolean appendNewMessage(PrivateAbstractMessage message, boolean processDuplicateMessage) {
        if (message == null) {
            //非法参数
            return false;
        }
        mMessagesLock.lock();
        try {
            // The first message creates the list; no duplicate check is needed with nothing to
            // compare against.
            if (mLocalMessages == null) {
                //空列表
                mLocalMessages = new ArrayList<>();
                mLocalMessages.add(message);
                return true;
            }

            if (processDuplicateMessage) {
                //需要进行重复消息的过滤
                int index = mLocalMessages.size() - 1;
                boolean duplicateMessage = false;
                PrivateAbstractMessage duplicateMessageItem;
                while (index >= 0) {
                    duplicateMessageItem = mLocalMessages.get(index);
                    if (duplicateMessageItem.getSendTime() < message.getSendTime()) {
                        break;
                    } else {
                        if (duplicateMessageItem.getSendTime() == message.getSendTime()) {
                            if (duplicateMessageItem.getSender().getUid() == message.getSender().getUid()) {
                                //消息重复
                                duplicateMessage = true;
                                break;
                            }
                        }
                        index--;
                    }
                }
                if (!duplicateMessage) {
                    mLocalMessages.add(message);
                    return true;
                } else {
                    //消息重复
                    return false;
                }
            } else {
                mLocalMessages.add(message);
                return true;
            }
        } finally {
            mMessagesLock.unlock();
        }
    }

    @Override
    public void appendOldLocalMessages(List<PrivateAbstractMessage> oldMessages) {
        if (oldMessages == null || oldMessages.size() <= 0) {
            return;
        }
        mMessagesLock.lock();
        try {
            List<PrivateAbstractMessage> newMessages = mLocalMessages;
            // The older page becomes the backing list and the current messages are added after it,
            // keeping oldest-first order.
            mLocalMessages = oldMessages;
            if (newMessages != null) {
                mLocalMessages.addAll(newMessages);
            }
        } finally {
            mMessagesLock.unlock();
        }
    }

    @Override
    public void setCallback(IModelCallback callback) {
    }
}
