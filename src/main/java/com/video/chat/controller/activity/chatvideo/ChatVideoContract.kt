/*
 * Declares the MVP contract for the video chat screen. The abstract presenter takes user actions
 * such as translating, resending, loading older messages, paying for chat with gold and handling
 * call results. The view is driven by the presenter with message list changes, keyboard and window
 * flag changes, RTC setup, call duration and gold warnings. The model holds the draft text and the
 * local message list, and the presenter reaches model and view through the MVPFrameContract types
 * it is parameterized with.
 */
package com.video.chat.controller.activity.chatvideo

import com.video.chat.baseui.base.BaseActivity
import com.video.chat.baseui.base.OnBaseClickListener
import com.video.chat.baseui.base.mvp.MVPFrameContract
import com.video.chat.data.entity.BaseUserEntity
import com.video.chat.module.im.message.AbsConversationMessage
import com.video.chat.module.im.message.PrivateAbstractMessage

interface ChatVideoContract {
    abstract class IPresenter : MVPFrameContract.IPresenter<IView, IModel>() {
        abstract val onBaseClick: OnBaseClickListener
        abstract fun translateText(message: PrivateAbstractMessage?)
        abstract fun updateMessageReadStatus(message: PrivateAbstractMessage)
        abstract fun loadMorePrivateMessages()
        abstract fun onResendMessage(message: PrivateAbstractMessage)
        abstract fun onGiveChatGold(chatGold: String?, chatPrice: String?)
        abstract fun giveChatId(chatId: String?)
        abstract fun onWaitResult(isCallOver: Boolean)
        abstract fun onOpenRecharge()
        abstract fun backPressed()
        abstract fun userOffline(isDestroyed: Boolean)
        abstract fun openReport()
        abstract fun remoteUserJoins()
    }

    interface IView : MVPFrameContract.IView<BaseActivity> {
        fun onReceivedMessages(messages: List<AbsConversationMessage>?, hasMoreMessages: Boolean)
        fun onReceivedMoreMessages(messages: List<AbsConversationMessage>?, hasMoreMessages: Boolean)
        fun onReceivedMessageInserted(message: PrivateAbstractMessage?, isSend: Boolean)

        fun onReceivedSoftKeyboardStatusChanged(height: Int, isVisible: Boolean)
        fun onReceivedDestroyed()
        fun onReceivedMessageStatusUpdated(msg: PrivateAbstractMessage?)
        fun onReceivedMessageDeleted(msg: PrivateAbstractMessage?)
        fun onReceivedSwitchTranslate(isTranslateOpen: Boolean, sysLanguage: String?)
        fun onReceivedClearWindowFlags()
        fun onReceivedAddWindowFlags()
        fun onReceivedMessageInput(msg: String?)
        fun onVideoMessageState()
        fun onVideoMessageUI(userInf: BaseUserEntity?)
        /**
         * expireAt defaults to 0 so callers may leave it out; token, chatId and videoPrice must be
         * non-null while userInf may be null.
         */
        fun initRtcFragment(
            source: Int,
            userInf: BaseUserEntity?,
            token: String,
            chatId: String,
            videoPrice: String,
            expireAt: Long = 0
        )

        fun onVideoCallingDuration(time: Int = 0)
        fun onVideoGoldInsufficient()
        fun onVideoGoldInsufficientClose()
    }

    interface IModel : MVPFrameContract.IModel {
        fun saveText(text: String?)
        fun provideSavedText(): String?
        fun saveLocalMessages(messages: List<PrivateAbstractMessage>?)
        fun appendOldLocalMessages(messages: List<PrivateAbstractMessage>?)
        /**
         * In ChatVideoModel this is the send time of the first stored message, or 0 when the list
         * is null or empty.
         */
        fun provideOldestMessageSendTime(): Long
        /**
         * Returns true only when the message was added; with processDuplicateMessage set, a
         * message matching a stored one by send time and sender uid is rejected with false.
         */
        fun appendNewMessage(message: PrivateAbstractMessage?, processDuplicateMessage: Boolean): Boolean
        fun setCallback(callback: IModelCallback?)
        /**
         * Declares no methods, so a model can hold this callback but cannot report anything
         * through it.
         */
        interface IModelCallback
    }
}
