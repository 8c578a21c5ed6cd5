/*
 * Drives a one-to-one video call screen. It reads call parameters from the launching Intent, then
 * either starts an outgoing call or shows the incoming-call state, and routes button clicks, RTC
 * engine callbacks and IM call-end events into view updates and AgoraRtcModule calls. An outgoing
 * call joins the engine first and creates the room later through a Task, which fills chatId,
 * expireAt and the price; an incoming call joins only when the accept button is pressed. One
 * repeating one-second timer, keyed by tagRtcTime, counts waiting seconds or detects expiry, and
 * it is cancelled once remote video arrives. Shared state (isRoleChanger, isPushVideoEnabled,
 * remoteUID, isShowRecharge) decides which TextureView goes into which view slot and whether
 * dialogs still appear, and onIViewDestroyed undoes the registrations made in onIViewCreated.
 */
package com.video.chat.controller.fragment.rtcui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.TextureView
import android.view.View

import com.video.chat.AbsApp
import com.video.chat.baseui.base.OnBaseClickListener
import com.video.chat.baseui.tools.hint.dialog.DialogConfig
import com.video.chat.baseui.tools.hint.dialog.DialogHint
import com.video.chat.data.config.ErrorCodeConfig
import com.video.chat.data.entity.BaseUserEntity
import com.video.chat.data.user.UserDataManager
import com.video.chat.module.agora.AgoraRtcConfig
import com.video.chat.module.agora.AgoraRtcModule
import com.video.chat.module.agora.rtc.EventHandler
import com.video.chat.module.im.IMOutEventConstant
import com.video.chat.tool.helper.HelperUtil
import com.video.chat.tool.task.Task
import com.video.chat.util.LogUtil
import com.video.chat.util.event.EventObserver
import com.video.chat.util.event.EventProxy
import com.video.chat.util.timer.HandlerTaskTimer
import com.yikt.tc.R
import io.agora.rtc.Constants

import java.util.concurrent.TimeUnit

/**
 * 渲染事件处理
 */
class RtcPresenter :
    RtcContract.IPresenter(),
    RtcContract.IModel.IModelCallback,
    EventHandler,
    EventObserver {

    /**
     * Shared tag for the repeating timer: startTimer cancels this tag before building a new timer
     * with it, and timerCancel stops it.
     */
    private val tagRtcTime = "RTC_TIME_OUT"
    /**
     * Compared with CHAT_VIDEO_CALL in onIViewCreated, startTimer and onNotify to choose caller or
     * receiver behaviour; dealIntent overwrites it from the "source" extra.
     */
    private var source: Int = AgoraRtcConfig.ChatVideoConfig.CHAT_VIDEO_RECEIVE // 0:接收聊天 1:发起呼叫
    private var mListener: RtcForeignListener? = null //监听接口
    /**
     * Used by receiveRtc to join as the receiver; replaced by the renewed value in
     * onTokenPrivilegeWillExpire.
     */
    private var token: String = ""
    /**
     * Comes from the intent for the receiver, or from createRtcRoom's success for the caller;
     * hangUpRtcRoom and token renewal both send it.
     */
    private var chatId: String = ""
    /**
     * Display text for the rate; replaced with the formatted anchor_details_chat_salary string
     * when createRtcRoom reports a positive videoSalary.
     */
    private var videoPrice: String = ""
    /**
     * call() and onTokenPrivilegeWillExpire dereference this with !!, so those paths need the
     * base_user_entity extra to have been present.
     */
    private var userInf: BaseUserEntity? = null // 用户信息
    private var localSurface: TextureView? = null// 本地
    private var remoteSurface: TextureView? = null// 远端
    /**
     * Set by videoAvailable; while it is null the swap button does nothing and the surface helpers
     * lay out only the local preview.
     */
    private var remoteUID: Int? = null //远端uid
    /**
     * False means the local preview is in the local slot and the remote feed in the remote slot;
     * true means they are swapped. Only the swap button flips it, after dealSurfaceChange has used
     * the old value.
     */
    private var isRoleChanger = false
    /**
     * Set by the goldNotEnough event; nothing in this class clears it, so afterwards dialogTip
     * shows nothing.
     */
    private var isShowRecharge = false
    /**
     * Tracks whether local video is enabled; switchCamera is skipped while it is false.
     */
    private var isPushVideoEnabled: Boolean = true //推流视频

    /**
     * 通话已开始时间单位秒
     */
    private var startTime: Long = 0

    /**
     * 倒计时
     */
    private var expireAt: Long = 0//过期时间

    /**
     * The four toggle buttons keep their state in the view's tag: the flag is true when the tag is
     * unset or true, and the handler then stores its negation, so successive clicks pass true,
     * false, true.
     */
    private val mOnBaseClickListener = object : OnBaseClickListener() {
        override fun onBaseClick(v: View?) {
            when (v?.id) {
                //点击举报按钮
                R.id.mRtcIvQa -> {
                    mListener?.onOpenReportPanel()
                }

                //窗帘点击踢人
                R.id.mRtcUserPull -> {
                    mListener?.onMainCurtainKick()
                }

                //控制面板滑动按钮
                R.id.mRtcIvControlPanel -> {
                    // Elvis binds tighter than ==, so this reads as (v?.tag ?: true) == true; the
                    // first click yields true and stores false.
                    val open = v?.tag ?: true == true
                    mView?.onControlPanelChange(open)
                    v?.tag = !open
                }

                //控制面板麦克风
                R.id.mRtcIvControlPanelMic -> {
                    val open = v?.tag ?: true == true
                    mView?.onMicChange(open)
                    // The same flag goes to the view and to muteLocalAudioStream, so the first
                    // click (open = true) mutes the microphone and the second unmutes it.
                    AgoraRtcModule.muteLocalAudioStream(open)
                    v?.tag = !open
                }

                //控制面板扬声器
                R.id.mRtcIvControlPanelSound -> {
                    val open = v?.tag ?: true == true
                    // First click mutes all remote audio and stops the local preview; the next
                    // click unmutes and restarts the preview.
                    AgoraRtcModule.muteAllRemoteAudioStreams(open)

                    //如果是关闭其实有个本地渲染的,这里停一下
                    if (open) {
                        AgoraRtcModule.stopPreview()
                    } else {
                        AgoraRtcModule.startPreview()
                    }

                    mView?.onAudioChange(open)
                    v?.tag = !open
                }

                //控制面板视频
                R.id.mRtcIvControlPanelVideo -> {
                    val open = v?.tag ?: true == true
                    mView?.apply {
                        onVideoChange(open)
                        // Stops whichever slot shows the local preview: the remote slot when
                        // swapped, otherwise the local slot.
                        if (isRoleChanger) {
                            onStopRemoteSurface()
                        } else {
                            onStopLocalSurface()
                        }
                    }
                    // Passes the inverse of the flag, so the first click disables local video and
                    // the second enables it again.
                    AgoraRtcModule.enableLocalVideo(!open)

                    if (!open) {
                        // Re-enabling needs fresh TextureViews because the earlier one was
                        // stopped; recoverOwnSurface places them for the current isRoleChanger
                        // value.
                        recoverOwnSurface()
                    }

                    v?.tag = !open
                    isPushVideoEnabled = !open
                }

                //控制面板翻转
                R.id.mRtcIvControlPanelCamera -> {
                    if (isPushVideoEnabled) {
                        AgoraRtcModule.switchCamera()
                    }
                }

                //主面板大小互换
                R.id.mRtcUserPush -> {
                    // Swapping needs a remote uid; without one the click is ignored.
                    remoteUID ?: return
                    mView?.apply {
                        //先停止
                        onStopLocalSurface()
                        onStopRemoteSurface()

                        // dealSurfaceChange reads isRoleChanger before the flip. From false it
                        // puts the local preview (uid 0) in the remote slot and the remote feed in
                        // the local slot, then the flag becomes true; from true it restores the
                        // normal layout.
                        this@RtcPresenter.dealSurfaceChange()
                        isRoleChanger = !isRoleChanger
                    }
                }

                //去电接受方取消视频
                R.id.mIvVideoCallReject -> {
                    // Hangs up with the cancelChat reason before telling the listener the call
                    // ended.
                    hangUpRtcRoom(AgoraRtcConfig.cancelChat)
                    mListener?.onUserOffline(false)
                }

                //去电接受方点击关闭
                R.id.mTvVideoCallFailureBack -> {
                    mListener?.onUserOffline(false)
                }

                //接受方取消视频
                R.id.mIvVideoReceiveReject -> {
                    // Same as the caller's cancel, but sends rejectReceived as the reason.
                    hangUpRtcRoom(AgoraRtcConfig.rejectReceived)
                    mListener?.onUserOffline(false)
                }

                //接受方点击接受
                R.id.mIvVideoReceiveAccept -> {
                    // Joins with the intent's token and chatId, attaches the local preview and
                    // hides the waiting placeholders; the remote feed is attached later by
                    // videoAvailable.
                    receiveRtc(token, chatId)
                    localSurface = AgoraRtcModule.prepareRtcVideo(0, true)
                    mView?.apply {
                        onLocalSurface(localSurface)
                        onHideAllHolder()
                    }
                    mListener?.onRemoteUserJoins()
                }
                //接受方接受点击关闭
                R.id.mTvVideoReceiveFailureBack -> {
                    mListener?.onUserOffline(false)
                }
            }
        }
    }

    override val onBaseClick: OnBaseClickListener
        get() = mOnBaseClickListener

    /**
     * Exposes whether the local and remote views are currently swapped.
     */
    override fun getRoleChanger(): Boolean = isRoleChanger

    /**
     * 设置监听
     */
    override fun setListener(mListener: RtcForeignListener?) {
        this.mListener = mListener
    }

    override fun onIViewReceivedIntent(intent: Intent?, isRestored: Boolean, savedState: Bundle?) {
        super.onIViewReceivedIntent(intent, isRestored, savedState)
        // For the first intent dealIntent only stores extras; the UI is built when onIViewCreated
        // is invoked.
        dealIntent(intent)
    }

    override fun onIViewReceivedNewIntent(intent: Intent?) {
        super.onIViewReceivedNewIntent(intent)
        // A new intent replaces all call parameters and reruns onIViewCreated, which restarts the
        // call flow.
        dealIntent(intent, true)
    }

    private fun dealIntent(intent: Intent?, isNewIntent: Boolean = false) {
        intent?.apply {
            // Every field is overwritten; missing string extras become empty strings and a missing
            // expire_at becomes 0.
            source = getIntExtra("source", AgoraRtcConfig.ChatVideoConfig.CHAT_VIDEO_RECEIVE)
            userInf = getParcelableExtra("base_user_entity")
            token = getStringExtra("token") ?: ""
            chatId = getStringExtra("chat_id") ?: ""
            videoPrice = getStringExtra("chat_price") ?: ""
            expireAt = getLongExtra("expire_at", 0)
        }

        if (isNewIntent) {
            onIViewCreated()
        }
    }

    override fun onIViewCreated() {
        super.onIViewCreated()
        // Cancels any running timer and resets the counter, so a rerun from a new intent counts
        // from zero.
        timerCancel()
        startTime = 0

        mModel?.setCallback(this)
        // Registers for IM call-end events handled in onNotify; onIViewDestroyed removes this
        // listener.
        EventProxy.addEventListener(this, IMOutEventConstant.EVENT_VIDEO_CHAT_CALL_END)
        mView?.run {
            // The caller starts its timer only after createRtcRoom succeeds; the receiver shows
            // the incoming state and starts its expiry timer at once.
            if (source == AgoraRtcConfig.ChatVideoConfig.CHAT_VIDEO_CALL) {
                call()
            } else {
                onVideoReceiveState()
                startTimer()
            }

            onVideoCallUI(userInf)
            onVideoCallVideoPriceUI(videoPrice)
        }
    }

    override fun onIViewDestroyed() {
        // The timer and both surfaces are released first, then the base teardown runs, then the
        // event listener and the engine registration are removed.
        timerCancel()
        mView?.run {
            onStopLocalSurface()
            onStopRemoteSurface()
        }

        super.onIViewDestroyed()
        EventProxy.removeEventListener(IMOutEventConstant.EVENT_VIDEO_CHAT_CALL_END, this)
        AgoraRtcModule.unRegister(this)
    }

    //------------------------------------------------------------------------
    // region     --------------------------------远端状态监听 start ---------------------
    //------------------------------------------------------------------------
    override fun onUserOffline(uid: Int, reason: Int) {
        // Runs on the activity's UI thread when one exists; for reasons 0 and 1 it only logs, and
        // no view changes here.
        mView?.onProvideActivity()?.runOnUiThread {
            if (reason == 0 || reason == 1) {
                LogUtil.d("----reason{$reason}---- 对方离线了 ")
            }
        }
    }

    /**
     * 远端有人加入在这里
     */
    override fun onUserJoined(uid: Int, elapsed: Int) {
        // Only logs; remote rendering starts from onRemoteVideoStateChanged instead.
        LogUtil.e("'--------------'")
    }


    override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
        // The state branch and the reason branch are independent, so one callback can run both.
        mView?.onProvideActivity()?.runOnUiThread {
            when (state) {
                Constants.REMOTE_VIDEO_STATE_STARTING -> {
                    videoAvailable(uid)
                }
            }

            when (reason) {
                //关闭视频后
                5 -> {
                    // Stops whichever slot currently shows the remote feed (the local slot when
                    // swapped) and removes that uid's rendering from the engine.
                    mView?.apply {
                        if (isRoleChanger) {
                            onStopLocalSurface()
                        } else {
                            onStopRemoteSurface()
                        }
                    }
                    AgoraRtcModule.removeRtcVideo(uid, false)
                }

                //打开视频后
                6 -> {
                    videoAvailable(uid)
                }
            }
        }
    }

    /**
     * 渲染远端视频数据
     */
    private fun videoAvailable(uid: Int) {
        // Cancelling the timer stops the counter and any expiry hang-up once remote video appears;
        // storing the uid enables the swap button and the surface helpers.
        timerCancel()
        this@RtcPresenter.remoteUID = uid

        //渲染对方视频
        remoteSurface = AgoraRtcModule.prepareRtcVideo(uid, false)
        // The remote feed goes to the local slot when swapped, otherwise to the remote slot.
        mView?.apply {
            if (isRoleChanger) {
                onLocalSurface(remoteSurface)
            } else {
                onRemoteSurface(remoteSurface)
            }

            //隐藏所有的提示
            onHideAllHolder()
            mListener?.onRemoteUserJoins()
        }
    }
    //------------------------------------------------------------------------
    // region     -------------------------------远端状态监听 end  --------------------
    //------------------------------------------------------------------------


    override fun onRequestToken() {
    }

    /**
     * token 过期之前会走的回调
     */
    override fun onTokenPrivilegeWillExpire(token: String?) {
        // Renewal needs an activity and userInf; on success the new token is stored and handed to
        // the engine, and the token argument of this callback is not used.
        mView?.run {
            onProvideActivity()?.apply {
                AgoraRtcModule.renewToken(this, userInf!!.uidString, chatId, object :
                    AgoraRtcModule.IRenewTokenListener {
                    override fun onSuccess(chatId: String, token: String) {
                        this@RtcPresenter.token = token
                        AgoraRtcModule.setNewToken(token)
                    }

                    override fun onError(errno: Int, errMsg: String?) {

                    }
                }, false)
            }
        }
    }

    override fun onLastmileQuality(quality: Int) {
    }

    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {

    }


    /**
     * 连接状态接口
     */
    override fun onConnectionStateChanged(state: Int, reason: Int) {

    }

    override fun onWarning(warn: Int) {

    }

    /**
     * Codes 0 and 18 are dropped outright; 110 is dropped only while isInCallFiveS is set, which
     * call() sets and initRtc's success clears. Any other code shows a dialog containing the
     * number on the UI thread.
     */
    override fun onError(err: Int) {
        if (err == 0 || err == 18)
            return
        //呼叫的前5秒忽略该错误
        if (isInCallFiveS && err == 110) {
            return
        }

        mView?.run {
            onProvideActivity()?.apply {
                runOnUiThread {
                    dialogTip(
                        this, getString(R.string.video_call_abnormal, err.toString())
                    )
                }
            }
        }
    }

    /**
     * 交换渲染窗口
     */
    private fun dealSurfaceChange() {
        // Lays out surfaces for the layout opposite to the current isRoleChanger value, because
        // the swap button flips the flag only after this call. The local preview is prepared with
        // uid 0 and the remote feed with remoteUID.
        mView ?: return
        if (isRoleChanger) {
            localSurface = AgoraRtcModule.prepareRtcVideo(0, true)
            mView!!.onLocalSurface(localSurface)

            if (remoteUID != null) {
                remoteSurface = AgoraRtcModule.prepareRtcVideo(remoteUID!!, false)
                mView!!.onRemoteSurface(remoteSurface)
            }
        } else {
            remoteSurface = AgoraRtcModule.prepareRtcVideo(0, true)
            mView!!.onRemoteSurface(remoteSurface)

            if (remoteUID != null) {
                remoteSurface = AgoraRtcModule.prepareRtcVideo(remoteUID!!, false)
                mView!!.onLocalSurface(remoteSurface)
            }
        }
    }

    /**
     * 恢复自己的渲染窗口
     */
    private fun recoverOwnSurface() {
        // Rebuilds surfaces for the current layout, the inverse of dealSurfaceChange: when
        // swapped, the local preview goes to the remote slot and the remote feed to the local
        // slot.
        mView ?: return
        if (isRoleChanger) {
            remoteSurface = AgoraRtcModule.prepareRtcVideo(0, true)
            mView!!.onRemoteSurface(remoteSurface)
            if (remoteUID != null) {
                remoteSurface = AgoraRtcModule.prepareRtcVideo(remoteUID!!, false)
                mView!!.onLocalSurface(remoteSurface)
            }
        } else {
            localSurface = AgoraRtcModule.prepareRtcVideo(0, true)
            mView!!.onLocalSurface(localSurface)

            if (remoteUID != null) {
                remoteSurface = AgoraRtcModule.prepareRtcVideo(remoteUID!!, false)
                mView!!.onRemoteSurface(remoteSurface)
            }
        }
    }


    /**
     * 初始化rtc
     */
    private fun initRtc() {
        // Room creation is skipped when the activity is gone or finishing.
        val activity = mView?.onProvideActivity()
        if (activity == null || activity.isFinishing) {
            return
        }

        // Passes the callee's uidString and the user's own numeric id; the success callback
        // supplies chatId, expiry and prices, and only then does the caller's timer start.
        AgoraRtcModule.createRtcRoom(
            activity,
            userInf?.uidString,
            UserDataManager.ins().getUserIdInt(),
            this,
            object : AgoraRtcModule.ICreateRtcRoomListener {
                override fun onSuccess(
                    chatId: String,
                    videoSalary: Int,
                    videoSalaryUnit: String,
                    chatSalary: Int,
                    chatSalaryUnit: String,
                    expireAt: Long
                ) {
                    // Clears the flag so later code-110 errors are shown.
                    isInCallFiveS = false

                    //对讲房间号
                    this@RtcPresenter.chatId = chatId
                    //过期时间
                    this@RtcPresenter.expireAt = expireAt
                    mListener?.onGiveChatId(this@RtcPresenter.chatId)

                    //给出价格
                    if (videoSalary > 0) {
                        // With videoSalary 0 or less the intent's price text stays and no gold is
                        // reported. Example: videoSalary 30 with unit u fills
                        // anchor_details_chat_salary with "30" and "u".
                        videoPrice = activity.getString(
                            R.string.anchor_details_chat_salary,
                            videoSalary.toString(),
                            videoSalaryUnit
                        )
                        mListener?.onGiveChatGold(videoPrice, chatSalary.toString())
                    }

                    mView?.onVideoCallVideoPriceUI(videoPrice)
                    startTimer()
                }

                // Shows a closing dialog; when errno equals HTTP_GOLD_NOT_ENOUGH the close button
                // opens recharge instead of ending the call.
                override fun onError(errno: Int, errMsg: String?) {
                    mView?.onProvideActivity()?.run {
                        dialogTip(
                            this,
                            if (TextUtils.isEmpty(errMsg)) "" else errMsg!!,
                            true,
                            errno == ErrorCodeConfig.HTTP_GOLD_NOT_ENOUGH
                        )
                    }
                }
            }, false
        )
    }

    private fun receiveRtc(token: String, chatId: String) {
        // Receiver-side join: unlike call(), it uses the intent's token and chatId directly and
        // does not wait for createRtcRoom.
        val uidInt = UserDataManager.ins().getUserIdInt()
        AgoraRtcModule.initRTC(token, chatId, uidInt, this)
        AgoraRtcModule.enableLocalVideo(true)

        mView?.run {
            //显示UI
            onVideoCallUI(userInf)
            onVideoCallVideoPriceUI(videoPrice)
        }
    }

    private fun hangUpRtcRoom(reason: String) {
        // Sends the current chatId with the given reason; the activity argument is null when the
        // view is gone.
        AgoraRtcModule.hangUpRtcRoom(mView?.onProvideActivity(), chatId, reason, false)
    }

    private fun timerCancel() {
        // Called whenever the wait ends: remote video, timeout, a closing dialog, recreation or
        // destruction.
        HandlerTaskTimer.cancel(tagRtcTime)
    }

    private fun startTimer() {
        // Without a live activity no timer runs; the room is hung up with cancelChat using the
        // application context instead.
        val activity = mView?.onProvideActivity()
        if (activity == null || activity.isFinishing) {
            AgoraRtcModule.hangUpRtcRoom(
                AbsApp.getContext(), chatId, AgoraRtcConfig.cancelChat, false
            )
            return
        }
        HandlerTaskTimer.cancel(tagRtcTime)
        // Ticks once per second until cancelled.
        HandlerTaskTimer.newBuilder().tag(tagRtcTime)
            .period(1, TimeUnit.SECONDS)
            .loopExecute()
            .accept {
                // Caller tick: while expireAt is later than the server-time value, the counter
                // grows by one and is shown, so after three ticks it reads "3". Once expireAt is
                // reached, the call is hung up with waitTimeout, the channel is left, the timer is
                // cancelled and the listener is told to finish.
                if (source == AgoraRtcConfig.ChatVideoConfig.CHAT_VIDEO_CALL) {
                    mView?.run {
                        if (expireAt > HelperUtil.App().getServerTimeMillisByLocal()) {
                            startTime += 1
                            onCallTimeConsuming(startTime.toString())
                        } else {
                            //等待超时
                            onCallTimeTimeOut()
                            hangUpRtcRoom(AgoraRtcConfig.waitTimeout)
                            AgoraRtcModule.leaveChannel()
                            timerCancel()
                            mListener?.onWaitResult(true)
                        }
                    }
                } else {
                    // Receiver tick shows nothing until expireAt is earlier than the server-time
                    // value, then runs the same timeout teardown with the receive-failure UI.
                    mView?.run {
                        //接受方过期
                        if (expireAt < HelperUtil.App().getServerTimeMillisByLocal()) {
                            onReceiveFailure()
                            hangUpRtcRoom(AgoraRtcConfig.waitTimeout)
                            AgoraRtcModule.leaveChannel()
                            timerCancel()
                            mListener?.onWaitResult(true)
                        }
                    }
                }
            }.start()
    }

    //------------------------------------------------------------------------
    // region     ----------------------作为发起方的一些步骤 start -----------------------
    //------------------------------------------------------------------------
    private var isInCallFiveS = false

    /**
     * 呼叫对方
     */
    private fun call() {
        // Shows the local preview first, then joins with an empty token, passing the callee's
        // uidString where receiveRtc passes chatId.
        localSurface = AgoraRtcModule.prepareRtcVideo(0, true)
        mView?.run {
            onLocalSurface(localSurface)
            onVideoCallState()
        }

        // Opens the window in which onError ignores code 110; it lasts until createRtcRoom
        // succeeds.
        isInCallFiveS = true
        AgoraRtcModule.initRTC(
            "",
            userInf!!.uidString,
            UserDataManager.ins().getUserIdInt(),
            this@RtcPresenter
        )
        AgoraRtcModule.enableLocalVideo(true)

        // initRtc is not called directly but through a Task posted with postToUI(5000).
        val task =
            Task(1, { _, _, _ -> initRtc() })

        task.postToUI(5000)
    }

    /**
     * 通话回掉
     */
    override fun onNotify(sender: Any?, eventId: Int, vararg args: Any?) {
        // Only the call-end event is handled; the action in args[0] picks the reaction, and a null
        // action is ignored. stopChat is the only action that reports onUserOffline(true).
        if (eventId == IMOutEventConstant.EVENT_VIDEO_CHAT_CALL_END) {
            val action = args[0] as String?
            action ?: return
            when (action) {
                //后台发的事件
                "kickChat" -> {
                    mListener?.onUserOffline(false)
                }

                "stopChat" -> {
                    mListener?.onUserOffline(true)
                }
                //取消通话
                "cancelChat" -> {
                    mListener?.onUserOffline(false)
                }

                //忙
                "busyCall" -> {
                    // Busy and rejected both show a dialog that cancels the timer and reports
                    // onWaitResult(true) at once, and that ends the call through
                    // onUserOffline(false) when closed.
                    mView?.onProvideActivity()?.apply {
                        runOnUiThread {
                            dialogTip(this, this.getString(R.string.video_call_busy), true)
                        }
                    }
                }

                "rejectReceived" -> {
                    mView?.onProvideActivity()?.apply {
                        runOnUiThread {
                            dialogTip(this, this.getString(R.string.video_call_refused), true)
                        }
                    }
                }

                //分钟数不够
                "goldNotEnough" -> {
                    mView?.onProvideActivity()?.apply {
                        // Set before the recharge panel opens, which suppresses every later
                        // dialogTip; it is set only when an activity exists.
                        isShowRecharge = true
                        runOnUiThread {
                            mListener?.onOpenRecharge()
                        }
                    }
                }

                //等待回视频超时
                "waitTimeout" -> {
                    mView?.run {
                        onProvideActivity()?.apply {
                            runOnUiThread {
                                // Only updates the failure UI; unlike the timeout in startTimer,
                                // this branch neither hangs up nor cancels the timer.
                                if (source == AgoraRtcConfig.ChatVideoConfig.CHAT_VIDEO_RECEIVE) {
                                    onReceiveFailure()
                                } else {
                                    onCallTimeTimeOut()
                                }
                            }
                        }
                    }
                }
                //网络原因离开
                "networkError" -> {
                    mListener?.onUserOffline(false)
                }
            }
        }
    }

    /**
     * Shows a cancelable dialog with a close button; context must be an Activity because of the
     * cast. Nothing is shown while the activity is finishing or after recharge was opened.
     * isNeedKillAct cancels the timer and reports onWaitResult(true) before the dialog appears,
     * and on close openRecharge takes precedence over ending the call.
     */
    private fun dialogTip(
        context: Context,
        msg: String,
        isNeedKillAct: Boolean = false,
        openRecharge: Boolean = false
    ) {
        if (!(context as Activity).isFinishing && !isShowRecharge) {
            if (isNeedKillAct) {
                timerCancel()
                mListener?.onWaitResult(true)
            }
            DialogHint.make(DialogConfig.Type.Cancelable, context, msg, R.string.close_str, {
                if (openRecharge) {
                    mListener?.onOpenRecharge()
                } else if (isNeedKillAct) {
                    mListener?.onUserOffline(false)
                }
            }).show()
        }
    }
    //------------------------------------------------------------------------
    // region     ----------------------作为发起方的一些步骤 end -------------------------
    //------------------------------------------------------------------------
}
