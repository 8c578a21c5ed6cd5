/*
 * Runs the video call screen for the user given in the intent, together with the text chat of the
 * same conversation. The intent extras fill the call fields, which onIViewCreated passes to the
 * RTC fragment. The fragment then reports back through giveChatId, onGiveChatGold, onWaitResult,
 * remoteUserJoins and userOffline. The first remoteUserJoins that has a chat id starts the chat on
 * the server, and only its success starts the timer and the message panel and loads messages.
 * isCallOver decides whether hangUp still sends a reason to the server, while closeCall stops the
 * timer, leaves the channel and finishes the screen.
 */
package com.video.chat.controller.activity.chatvideo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.app.NotificationCompat
import com.video.chat.baseui.base.OnBaseClickListener
import com.video.chat.controller.dialog.InputDialogFragment
import com.video.chat.controller.dialog.ReportDialogFragment
import com.video.chat.controller.dialog.topup.GoldCoinNotEnoughDialogFragment
import com.video.chat.data.config.ErrorCodeConfig
import com.video.chat.data.entity.BaseUserEntity
import com.video.chat.data.user.UserDataManager
import com.video.chat.module.agora.AgoraRtcConfig
import com.video.chat.module.agora.AgoraRtcModule
import com.video.chat.module.im.IMManagerVideo
import com.video.chat.module.im.IMManagerVideoData
import com.video.chat.module.im.IMOutEventConstant
import com.video.chat.module.im.chat.Conversation
import com.video.chat.module.im.message.AbsConversationMessage
import com.video.chat.module.im.message.PrivateAbstractMessage
import com.video.chat.module.push.PushManager
import com.video.chat.module.report.ProjectionModule
import com.video.chat.module.report.projection.MediaProjectionHelper
import com.video.chat.module.translate.TranslateManager
import com.video.chat.tool.task.Task
import com.video.chat.util.event.EventObserver
import com.video.chat.util.event.EventProxy
import com.video.chat.util.subscribe.Subscription
import com.video.chat.util.timer.HandlerTaskTimer
import com.yikt.tc.R
import java.util.concurrent.TimeUnit

/**
 * The call screen: hands the call to RtcFragment, starts the chat once the other side is there,
 * counts the call time, hangs up with a reason, shows the buy prompt when the gold runs low, and
 * carries the in-call text chat and the report.
 */
class ChatVideoPresenter : ChatVideoContract.IPresenter(), ChatVideoContract.IModel.IModelCallback,
    Conversation.ConversationSubscriber, EventObserver {

    /**
     * Tag of the one-second call timer; startCallTimer, closeCall and onIViewDestroyed all cancel
     * by this tag.
     */
    private val tagCallTime = "CHAT_VIDEO_TIME"
    /**
     * hangUp compares this with CHAT_VIDEO_CALL to choose between cancelling and rejecting a call
     * that hasn't started.
     */
    private var source = AgoraRtcConfig.ChatVideoConfig.CHAT_VIDEO_RECEIVE
    private var userInf: BaseUserEntity? = null
    private var self: BaseUserEntity? = null
    private var token = ""
    /**
     * The string fields default to empty rather than null. An empty chatId keeps remoteUserJoins
     * from starting the chat.
     */
    private var chatId = ""
    /**
     * videoPrice goes to the RTC fragment, and chatPrice to the input dialog; onGiveChatGold can
     * replace both.
     */
    private var videoPrice = ""
    private var chatPrice = ""
    private var expireAt = 0L

    private var isChatStarted = false //通话已接通
    private var isCallOver = false //通话已结束（超时、拒绝、失败）
    private var isDestroyed = false
    private var isGoldLow = false //the server warned that the gold won't pay the next minute
    /**
     * Seconds since the chat started; startCallTimer resets it to 0.
     */
    private var callTime = 0

    private var mConversation: Conversation? = null
    private var mSubscription: Subscription? = null
    /**
     * Kept so a successful send can clear the dialog's input; its dismiss listener sets it back to
     * null.
     */
    private var mInputDialog: InputDialogFragment? = null

    override val onBaseClick: OnBaseClickListener = object : OnBaseClickListener() {
        override fun onBaseClick(v: View?) {
            when (v?.id) {
                //通话中挂断
                R.id.mTvVideoCallingHangUp -> hangUp()
                R.id.mTvVideoCallingInput -> openInput()
                R.id.mIvVideoCallingBuy -> onOpenRecharge()
                // Only hides the prompt; isGoldLow stays set.
                R.id.mIvVideoCallingBuyRootClose -> mView?.onVideoGoldInsufficientClose()
                R.id.llTranslate -> {
                    // This flips the shared TranslateManager setting, the same one the private
                    // chat screen reads.
                    val isOpen = !TranslateManager.ins().isShowChatTranslate
                    TranslateManager.ins().isShowChatTranslate = isOpen
                    mView?.onReceivedSwitchTranslate(isOpen, TranslateManager.ins().sysLanguage)
                }
            }
        }
    }

    override fun onIViewReceivedIntent(intent: Intent?, restore: Boolean, savedInstanceState: Bundle?) {
        super.onIViewReceivedIntent(intent, restore, savedInstanceState)
        intent?.apply {
            // Missing string extras become empty, a missing expire_at becomes 0, and a missing
            // user is handled in onIViewCreated.
            source = getIntExtra("source", AgoraRtcConfig.ChatVideoConfig.CHAT_VIDEO_RECEIVE)
            userInf = getParcelableExtra("base_user_entity")
            token = getStringExtra("token") ?: ""
            chatId = getStringExtra("chat_id") ?: ""
            videoPrice = getStringExtra("chat_price") ?: ""
            chatPrice = getStringExtra("chat_other_price") ?: ""
            expireAt = getLongExtra("expire_at", 0)
        }
    }

    override fun onIViewCreated() {
        super.onIViewCreated()
        mModel?.setCallback(this)
        val user = userInf
        // Without a user the screen finishes before any subscription, RTC fragment or listener is
        // set up.
        if (user == null) {
            mView?.onReceivedFinishInstructions()
            return
        }
        self = UserDataManager.ins().newUserEntity()
        mConversation = IMManagerVideo.instance().extChat.getOrCreateConversation(user)
        // Subscribed before the RTC fragment starts, so chat changes are followed for the whole
        // call.
        mSubscription = mConversation?.subscribe(this)
        mView?.initRtcFragment(source, user, token, chatId, videoPrice, expireAt)
        EventProxy.addEventListener(this, IMOutEventConstant.EVENT_CHAT_LEFT_MINUTES_NOT_ENOUGH)
    }

    override fun onIViewDestroyed() {
        // Set first so pending UI posts and network callbacks drop out. The timer, the
        // conversation and the capture service are released before the base class tears down.
        isDestroyed = true
        EventProxy.removeEventListener(this)
        HandlerTaskTimer.cancel(tagCallTime)
        mView?.onReceivedDestroyed()
        mSubscription?.unsubscribe()
        mSubscription = null
        mConversation?.let { IMManagerVideo.instance().extChat.destroyConversation(it) }
        mConversation = null
        ProjectionModule.onStopService(mView?.onProvideActivity())
        super.onIViewDestroyed()
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // only the answer of the screen-capture permission belongs to the report
        if (requestCode == MediaProjectionHelper.REQUEST_CODE) {
            ProjectionModule.createVirtualDisplay(requestCode, resultCode, data)
        }
    }

    //------------------------------------------------------------------------ RtcFragment

    override fun giveChatId(chatId: String?) {
        // A null id is stored as empty, which keeps remoteUserJoins from starting the chat.
        this.chatId = chatId ?: ""
    }

    override fun onGiveChatGold(chatGold: String?, chatPrice: String?) {
        // These values replace the prices taken from the intent; a later openInput shows the new
        // chatPrice.
        videoPrice = chatGold ?: ""
        this.chatPrice = chatPrice ?: ""
    }

    override fun onWaitResult(isCallOver: Boolean) {
        // While set, remoteUserJoins does nothing and hangUp closes without sending a reason.
        this.isCallOver = isCallOver
    }

    /**
     * The other side is in the call: the chat is started once (/api/chat/start), then the call
     * time runs and the message panel shows.
     */
    override fun remoteUserJoins() {
        // the caller learns the chat id only once the session is made
        if (isChatStarted || isCallOver || chatId.isEmpty()) {
            return
        }
        // Set before the request, so a second join while the request is running can't start the
        // chat twice. It stays true even when the request fails.
        isChatStarted = true
        val activity = mView?.onProvideActivity() ?: return
        AgoraRtcModule.startChat(activity, chatId, false, object : AgoraRtcModule.IStartChatListener {
            override fun onSuccess() {
                if (isDestroyed) return
                startCallTimer()
                mView?.apply {
                    onVideoMessageState()
                    onVideoMessageUI(userInf)
                    onReceivedSwitchTranslate(TranslateManager.ins().isShowChatTranslate, TranslateManager.ins().sysLanguage)
                    // the warning may come before the call panel is there
                    if (isGoldLow) onVideoGoldInsufficient()
                }
                loadMessages()
            }

            override fun onError(errno: Int, errMsg: String?) {
                if (isDestroyed) return
                // A gold shortage ends the call and leaves the channel without finishing the
                // screen, so the buy dialog shows over it. Any other error hangs up; since
                // isChatStarted is already true, the reason sent is customerStop.
                if (errno == ErrorCodeConfig.HTTP_GOLD_NOT_ENOUGH) {
                    isCallOver = true
                    AgoraRtcModule.leaveChannel()
                    onOpenRecharge()
                } else {
                    errMsg?.let { mView?.onReceivedToastNotify(it) }
                    hangUp()
                }
            }
        })
    }

    override fun userOffline(isDestroyed: Boolean) {
        // The other side leaving ends the call with no reason sent; closeCall finishes the screen.
        closeCall()
    }

    override fun onOpenRecharge() {
        val activity = mView?.onProvideActivity() ?: return
        // No dialog is made over an activity that is finishing.
        if (activity.isFinishing) return
        GoldCoinNotEnoughDialogFragment.make(activity, chatId).show()
    }

    override fun backPressed() {
        hangUp()
    }

    /**
     * Hangs up with the reason that fits the state of the call, then closes the screen.
     */
    private fun hangUp() {
        // Once the call is over, no reason is sent and the screen just closes. This happens when
        // the fragment marks it over, after a gold error, or after an earlier closeCall. Otherwise
        // the reason is chosen like this: a started chat gives customerStop, a caller before the
        // start gives cancelChat, and a receiver before the start gives rejectReceived.
        if (!isCallOver) {
            val reason = when {
                isChatStarted -> AgoraRtcConfig.customerStop
                source == AgoraRtcConfig.ChatVideoConfig.CHAT_VIDEO_CALL -> AgoraRtcConfig.cancelChat
                else -> AgoraRtcConfig.rejectReceived
            }
            AgoraRtcModule.hangUpRtcRoom(mView?.onProvideActivity(), chatId, reason, false)
        }
        closeCall()
    }

    /**
     * The server's warning (on the IM worker thread) that the gold left won't pay the next minute
     * of this call: the buy prompt shows.
     */
    override fun onNotify(sourceObj: Any?, eventId: Int, vararg args: Any?) {
        // Warnings for another call are dropped by comparing the first argument with chatId.
        // isGoldLow is set on the UI thread even after destruction, but the prompt itself needs a
        // live screen.
        if (args[0] != chatId) return
        mView?.onPostToUi {
            isGoldLow = true
            if (!isDestroyed) mView?.onVideoGoldInsufficient()
        }
    }

    private fun closeCall() {
        // Set first, so a later hangUp doesn't send a reason again.
        isCallOver = true
        HandlerTaskTimer.cancel(tagCallTime)
        AgoraRtcModule.leaveChannel()
        mView?.onReceivedFinishInstructions()
    }

    private fun startCallTimer() {
        // The view shows 0 at once, and any earlier timer with the same tag is cancelled so only
        // one loop counts. Each tick adds 1; after 65 ticks, for example, the view gets 65
        // seconds.
        callTime = 0
        mView?.onVideoCallingDuration(callTime)
        HandlerTaskTimer.cancel(tagCallTime)
        HandlerTaskTimer.newBuilder().tag(tagCallTime)
            .period(1, TimeUnit.SECONDS)
            .loopExecute()
            .accept {
                callTime += 1
                mView?.onVideoCallingDuration(callTime)
            }.start()
    }

    //------------------------------------------------------------------------ report

    override fun openReport() {
        val activity = mView?.onProvideActivity() ?: return
        // The report needs both an activity and the target uid; without either, no dialog is made.
        val uid = userInf?.uidString ?: return
        val dialog = ReportDialogFragment.newInstance(activity, uid)
        dialog.setListener(object : ReportDialogFragment.OnReportListener {
            override fun report(uid: String?, type: String?) {
                dialog.dismiss()
                // the call screen is kept out of screenshots; the report's own capture needs it
                mView?.onReceivedClearWindowFlags()
                // The window flags are added back whether the report succeeds or fails, so the
                // screen returns to its earlier state either way.
                ProjectionModule.initNotification(activity, buildCaptureNotification(activity), uid, type,
                    activity.getString(R.string.report_success), object : ProjectionModule.IReportListener {
                        override fun onReportSuccess() {
                            mView?.onReceivedAddWindowFlags()
                        }

                        override fun onReportFail() {
                            mView?.onReceivedAddWindowFlags()
                        }

                        override fun onPermissionSuccess() {
                        }
                    })
            }
        })
        dialog.show()
    }

    /**
     * Built for ProjectionModule.initNotification on the default push channel; setOngoing keeps
     * the user from swiping it away during the capture.
     */
    private fun buildCaptureNotification(activity: Activity) =
        NotificationCompat.Builder(activity, PushManager.NotifyChannelType.getChannelId(PushManager.NotifyChannelType.DEFAULT))
            .setContentTitle(activity.getString(R.string.app_name))
            .setContentText(activity.getString(R.string.report_capture_notify))
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setOngoing(true)
            .build()

    //------------------------------------------------------------------------ in-call chat

    private fun openInput() {
        val activity = mView?.onProvideActivity() ?: return
        // The dialog opens with the saved draft and the chat price. save keeps the draft in the
        // model and the view, and dismiss reports the keyboard as closed with height 0.
        mInputDialog = InputDialogFragment.newInstance(activity, mModel?.provideSavedText(), chatPrice).apply {
            setListener(object : InputDialogFragment.OnSendClickListener {
                override fun send(value: String) {
                    sendMessage(value)
                }

                override fun dismiss() {
                    mInputDialog = null
                    mView?.onReceivedSoftKeyboardStatusChanged(0, false)
                }

                override fun save(value: String) {
                    mModel?.saveText(value)
                    mView?.onReceivedMessageInput(value)
                }

                override fun height(height: Int) {
                    mView?.onReceivedSoftKeyboardStatusChanged(height, true)
                }
            })
            show()
        }
    }

    /**
     * The server is asked first (a chat during a video call); only when it agrees is the text
     * sent to the other side.
     */
    private fun sendMessage(text: String) {
        val activity = mView?.onProvideActivity() ?: return
        val user = userInf ?: return
        // The text goes into the conversation only from onSuccess, so a refused or failed request
        // keeps the draft and the dialog's input.
        IMManagerVideoData().postPrivateChat(activity, user.uidString, IMManagerVideoData.SEND_TYPE_VIDEO_CHAT,
            object : IMManagerVideoData.IPrivateChatListener {
                override fun onSuccess(gold: Long) {
                    if (isDestroyed) return
                    // After the text is handed to the sender, the draft, the view's input and any
                    // open dialog are all cleared.
                    mConversation?.messageSender()?.sendTextMessage(text)
                    mModel?.saveText("")
                    mView?.onReceivedMessageInput("")
                    mInputDialog?.clearInput()
                }

                override fun onFail(code: Int, msg: String?) {
                    if (isDestroyed) return
                    if (code == ErrorCodeConfig.HTTP_GOLD_NOT_ENOUGH) {
                        onOpenRecharge()
                    } else {
                        msg?.let { mView?.onReceivedToastNotify(it) }
                    }
                }
            })
    }

    /**
     * Called only from the chat start's success; messages inserted before then arrive with this
     * first page. hasMore is true for a full page, for example 20 rows with a page size of 20.
     */
    private fun loadMessages() {
        val conversation = mConversation ?: return
        Task(-1, { _, _, _ ->
            val messages = conversation.queryNewestMessages(0, self, true)
            val hasMore = messages.size >= conversation.messagePageSize
            mView?.onPostToUi {
                if (!isDestroyed) {
                    mModel?.saveLocalMessages(messages)
                    mView?.onReceivedMessages(toShowMessages(messages), hasMore)
                }
            }
        }).postToBackground()
    }

    override fun loadMorePrivateMessages() {
        val conversation = mConversation ?: return
        // Without a model the oldest send time falls back to 0.
        val oldestSendTime = mModel?.provideOldestMessageSendTime() ?: 0
        Task(-1, { _, _, _ ->
            val messages = conversation.queryMoreMessages(self, oldestSendTime, true)
            val hasMore = messages.size >= conversation.messagePageSize
            mView?.onPostToUi {
                if (!isDestroyed) {
                    val showMessages = toShowMessages(messages)
                    // Deleted messages go into the model so paging continues past them; the view
                    // gets only the filtered list.
                    mModel?.appendOldLocalMessages(messages)
                    mView?.onReceivedMoreMessages(showMessages, hasMore)
                }
            }
        }).postToBackground()
    }

    private fun toShowMessages(messages: List<PrivateAbstractMessage>): List<AbsConversationMessage> =
        messages.filter { !it.isDeleted }

    override fun updateMessageReadStatus(message: PrivateAbstractMessage) {
        // Marks the message read, then pauses unread counting for the conversation.
        message.readStatus = PrivateAbstractMessage.ReadStatus.READ
        mConversation?.pauseUnreadCount()
    }

    override fun onResendMessage(message: PrivateAbstractMessage) {
        mConversation?.messageSender()?.resendMessage(message)
    }

    override fun translateText(message: PrivateAbstractMessage?) {
        TranslateManager.ins().translateText(mView?.onProvideActivity(), message, object : TranslateManager.TranslateListener {
            override fun onTranslateSuccess(message: PrivateAbstractMessage) {
                // The translation is written back even after destruction; only the view update
                // needs a live screen.
                IMManagerVideo.instance().extChat.updateTranslateMessage(userInf, message)
                if (!isDestroyed) mView?.onReceivedMessageStatusUpdated(message)
            }

            override fun onTranslateFail(message: PrivateAbstractMessage) {
                if (!isDestroyed) mView?.onReceivedMessageStatusUpdated(message)
            }

            override fun onTranslateLanguageUnSupport() {
            }
        })
    }

    override fun onMessageInserted(msg: PrivateAbstractMessage) {
        // before the chat starts there is no list to show into; loadMessages picks it up
        if (isDestroyed || !isChatStarted) return
        val sender = msg.sender
        // A message from the logged-in user is reported with true whatever appendNewMessage
        // returns; anyone else's is shown only when appendNewMessage returns true.
        if (sender != null && UserDataManager.ins().isLogin(sender.uid)) {
            mModel?.appendNewMessage(msg, false)
            mView?.onReceivedMessageInserted(msg, true)
        } else if (mModel?.appendNewMessage(msg, true) == true) {
            mView?.onReceivedMessageInserted(msg, false)
        }
    }

    override fun onMessageUpdated(msg: PrivateAbstractMessage) {
        if (!isDestroyed) mView?.onReceivedMessageStatusUpdated(msg)
    }

    override fun onMessageDeleted(databaseDeleteSucceed: Boolean, message: PrivateAbstractMessage) {
        if (!isDestroyed) mView?.onReceivedMessageDeleted(message)
    }

    override fun onTargetUserInformationUpdated(userEntity: BaseUserEntity) {
        // The message panel is made in the chat start's success, so user updates before that are
        // dropped.
        if (!isDestroyed && isChatStarted) mView?.onVideoMessageUI(userEntity)
    }

    override fun onBlackStatusChanged(isBlack: Boolean) {
    }
}
