/*
 * Keeps the video chat screen's draft text and its local message list, oldest first. Every read or
 * write of the list takes a ReentrantLock, so prepending older pages, appending new messages and
 * reading the oldest send time do not interleave. Older pages go in front through
 * appendOldLocalMessages, and new messages go at the end through appendNewMessage.
 * provideOldestMessageSendTime reads the send time of the front entry.
 */
package com.video.chat.controller.activity.chatvideo

import com.video.chat.module.im.message.PrivateAbstractMessage
import java.util.concurrent.locks.ReentrantLock

class ChatVideoModel : ChatVideoContract.IModel {
    private var mLocalMessages: ArrayList<PrivateAbstractMessage>? = null
    private var mSavedText: String? = null
    private val mMessagesLock = ReentrantLock()
    private var callback: ChatVideoContract.IModel.IModelCallback? = null

    override fun setCallback(callback: ChatVideoContract.IModel.IModelCallback?) {
        this.callback = callback
    }

    override fun provideSavedText(): String? {
        return mSavedText
    }

    override fun saveText(text: String?) {
        mSavedText = text
    }

    override fun saveLocalMessages(messages: List<PrivateAbstractMessage>?) {
        mMessagesLock.lock()
        try {
            // The argument must be an ArrayList or null or the cast throws; the list is kept by
            // reference, not copied, so later appends also change the caller's list.
            mLocalMessages = messages as ArrayList<PrivateAbstractMessage>?
        } finally {
            mMessagesLock.unlock()
        }
    }

    override fun appendOldLocalMessages(messages: List<PrivateAbstractMessage>?) {
        if (messages == null || messages.isEmpty()) {
            return
        }
        mMessagesLock.lock()
        try {
            val oldMessages = mLocalMessages
            // The incoming older batch becomes the backing list and the current messages are added
            // after it; for example, stored [c, d] plus older [a, b] gives [a, b, c, d], and the
            // caller's list is mutated.
            val newMessages = messages as ArrayList<PrivateAbstractMessage>
            mLocalMessages = newMessages
            oldMessages?.let { newMessages?.addAll(it) }
        } finally {
            mMessagesLock.unlock()
        }
    }

    override fun provideOldestMessageSendTime(): Long {
        var time: Long = 0
        mMessagesLock.lock()
        try {
            if (mLocalMessages != null && !mLocalMessages!!.isEmpty()) {
                // Index 0 holds the oldest message because older batches are always prepended.
                time = mLocalMessages!![0]?.getSendTime()!!
            }
        } finally {
            mMessagesLock.unlock()
        }
        return time
    }

    override fun appendNewMessage(
        message: PrivateAbstractMessage?,
        processDuplicateMessage: Boolean
    ): Boolean {
        if (message == null) {
            return false
        }
        mMessagesLock.lock()
        try {
            // append message at end of messages
            if (mLocalMessages == null) {
                // With no list yet, the message starts a new one and is not checked for
                // duplicates.
                mLocalMessages = ArrayList()
                mLocalMessages?.apply { add(message!!) }
                return true
            } else if (!processDuplicateMessage) {
                mLocalMessages!!.add(message)
                return true
            }
            if (mLocalMessages == null) {
                return false
            }
            // Scans backward from the newest entry until one is older than the incoming message;
            // an entry with the same send time and same sender uid marks a duplicate. For example,
            // with times [100, 200, 300] and incoming 250, 300 is checked first, then 200 < 250
            // ends the scan, so 250 is appended after 300 without reordering.
            var i: Int = mLocalMessages!!.size - 1
            var isDuplicated = false
            while (i >= 0) {
                val loop: PrivateAbstractMessage = mLocalMessages!![i--]!!
                if (loop.getSendTime() < message!!.getSendTime()) {
                    break
                } else if (loop.getSendTime() == message!!.getSendTime() && loop.getSender().getUid() == message!!.getSender().getUid()) {
                    isDuplicated = true
                    break
                }
            }
            if (!isDuplicated) {
                mLocalMessages!!.add(message)
                return true
            }
        } finally {
            mMessagesLock.unlock()
        }
        // Reached only when a duplicate was found; the finally block has already released the
        // lock.
        return false
    }

}
