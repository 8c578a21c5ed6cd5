/*
 * Runs the call-session lifecycle for a video chat by pairing server requests made through
 * OwnRequest with control of the shared RtcEngine held in ChatRtcSingleton. A caller uses
 * createRtcRoom, whose success hands the returned token and chatId to initRTC, which registers the
 * event handler and joins the channel. A callee uses checkChatIdAvailable and then startChat, and
 * a token is refreshed with renewToken followed by setNewToken. hangUpRtcRoom records each chatId
 * it sends in an in-memory list that hasHangUpChatId reads later. Every engine wrapper does
 * nothing when rtcEngine is null, and request results come back only through the listener
 * interfaces at the end.
 */
package com.video.chat.module.agora

import android.content.Context
import android.text.TextUtils
import android.view.SurfaceView
import android.view.TextureView
import androidx.fragment.app.FragmentActivity
import com.video.chat.AbsApp
import com.video.chat.core.network.OwnRequest
import com.video.chat.module.agora.media.VCVideoSource
import com.video.chat.module.agora.rtc.EventHandler
import com.video.chat.util.LogUtil
import com.video.http.httpenum.HttpMethodEnum
import com.video.http.httpenum.HttpRequestLoadingEnum
import io.agora.rtc.Constants
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.BeautyOptions
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration
import org.json.JSONObject

object AgoraRtcModule {

    /**
     * Chat ids hung up during this process, created on first use and kept until
     * clearHangUpChatIds. Nothing removes a single id, and because adding does not check contains,
     * the same id can be stored more than once.
     */
    private val handUpChatIds by lazy { arrayListOf<String>() }

    fun clearHangUpChatIds() {
        handUpChatIds.clear()
    }

    /**
     * Null or empty ids are ignored. A repeated id is appended again, which is harmless because
     * hasHangUpChatId only tests whether an id is present.
     */
    fun addHangUpChatId(chatId: String?) {
        if (TextUtils.isEmpty(chatId)) {
            return
        }
        chatId?.apply {
            handUpChatIds.add(this)
        }
    }

    /**
     * True only for a non-empty id passed to addHangUpChatId, directly or through hangUpRtcRoom,
     * since the last clear. For example, after hangUpRtcRoom(ctx, "a", r), hasHangUpChatId("a") is
     * true and hasHangUpChatId("b") is false.
     */
    fun hasHangUpChatId(chatId: String?): Boolean {
        if (TextUtils.isEmpty(chatId)) {
            return false
        }
        if (handUpChatIds.contains(chatId)) {
            return true
        }
        return false
    }

    /**
     * A null context returns silently; otherwise initialisation is handed entirely to
     * ChatRtcSingleton.
     */
    fun reInitRtc(context: Context?) {
        context ?: return
        ChatRtcSingleton.initRTC(context, "YOUR_AGORA_APP_ID")
    }

    /**
     * Reports the flag as ChatRtcSingleton holds it; nothing here sets it.
     */
    fun getRtcInitialize(): Boolean {
        return ChatRtcSingleton.rtcInitialize
    }

    /**
     * 呼叫别人时创建房间
     * 被呼叫者不需要请求创建房间，直接走通道加入就行
     * callee：被呼叫者的id
     */
    fun createRtcRoom(
        context: Context?,
        callee: String?,
        uuid: Int? = 0,
        mEventHandler: EventHandler?,
        mListener: ICreateRtcRoomListener?,
        showLoading: Boolean = true,
        videoSource: VCVideoSource? = null
    ) {
        // The callee check runs before the context check, so only a missing callee is logged. In
        // both early returns no listener callback fires, so a caller waiting on mListener hears
        // nothing.
        if (TextUtils.isEmpty(callee)) {
            LogUtil.d("-------------AgoraRtcModule------被呼叫者的id为空了~！！！")
            return
        }
        context ?: return
        // Only callee goes to the server; uuid, the handler and the video source are used locally
        // once the response arrives.
        val map = HashMap<String, String>()
        callee?.apply {
            map["callee"] = this
        }
        OwnRequest.OwnRequestBuilder(context, object : OwnRequest.OwnRequestCallback<JSONObject>() {
            override fun onRequestStart() {
            }

            override fun onRequestSuccess(result: JSONObject) {
                val token = result.optString("token", "")
                val chatId = result.optString("chatId", "")
                val videoSalary = result.optInt("videoSalary", 0)
                val videoSalaryUnit = result.optString("videoSalaryUnit", "")
                val chatSalary = result.optInt("chatSalary", 0)
                val chatSalaryUnit = result.optString("chatSalaryUnit", "")
                // Missing fields fall back to "" or 0, so a response without expireAt passes 0L to
                // the listener. initRTC runs whatever the token and chatId turn out to be, with
                // uuid as the local user id for joinChannel.
                val expireAt = result.optLong("expireAt", 0L)
                //创建成功
                initRTC(token, chatId, uuid!!, mEventHandler, videoSource)
                // If the calling screen closed while the request was in flight, the channel just
                // joined is left and the new session is hung up at once with the cancel reason.
                // The app context is used because the activity is no longer usable, and loading is
                // off because there is no screen to show it on. The listener is still told of success afterwards.
                if (context is FragmentActivity) {
                    if (context.isFinishing || context.isDestroyed) {
                        AgoraRtcModule.leaveChannel()
                        hangUpRtcRoom(
                            context = AbsApp.getContext(),
                            chatId = chatId,
                            reason = AgoraRtcConfig.cancelChat,
                            showLoading = false,
                        )
                    }
                }
                mListener?.onSuccess(
                    chatId,
                    videoSalary,
                    videoSalaryUnit,
                    chatSalary,
                    chatSalaryUnit,
                    expireAt
                )
            }

            // The engine has not been touched on this path, so failure needs no channel cleanup
            // and is only forwarded.
            override fun onRequestFailed(errno: Int, errMsg: String?) {
                mListener?.onError(errno, errMsg)
            }

            // The parsed JSON is passed through unchanged, so onRequestSuccess receives the server
            // object as is.
            override fun onParseData(jsonObject: JSONObject): JSONObject? {
                return jsonObject
            }
        }).interfaceName("/api/chat/session")
            .httpMethodEnum(HttpMethodEnum.POST)
            .httpRequestLoadingEnum(
                if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT
                else HttpRequestLoadingEnum.HTTP_LOADING_NONE
            )
            .param(map)
            .isShowToast(false)
            .buildOwn()
            .enqueue()
    }

    /**
     * 挂断通话
     */
    fun hangUpRtcRoom(
        context: Context?,
        chatId: String?,
        reason: String?,
        showLoading: Boolean = true,
    ) {
        // Both chatId and reason must be non-empty; otherwise nothing is sent and nothing is
        // recorded.
        context ?: return
        if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(reason)) {
            return
        }
        val map = HashMap<String, String>()
        chatId?.apply {
            map["chatId"] = this
        }
        reason?.apply {
            map["reason"] = this
        }

        // The id is recorded before the request is queued. hasHangUpChatId therefore turns true at
        // once and stays true whether the PUT later succeeds or fails, since the callbacks below
        // ignore the outcome.
        addHangUpChatId(chatId)

        OwnRequest.OwnRequestBuilder(context, object : OwnRequest.OwnRequestCallback<JSONObject>() {
            override fun onRequestStart() {
            }

            override fun onRequestSuccess(result: JSONObject) {
            }

            override fun onRequestFailed(errno: Int, errMsg: String?) {
            }

            override fun onParseData(jsonObject: JSONObject): JSONObject? {
                return jsonObject
            }
        }).interfaceName("/api/chat/session/result")
            .httpMethodEnum(HttpMethodEnum.PUT)
            .httpRequestLoadingEnum(
                if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT
                else HttpRequestLoadingEnum.HTTP_LOADING_NONE
            )
            .param(map)
            .buildOwn()
            .enqueue()
    }

    /**
     * 进行音视频前请求服务接口，检测chatId是否可用
     * 接听方使用
     * @param chatId    连接编号
     */
    fun checkChatIdAvailable(
        context: Context?,
        chatId: String?,
        showLoading: Boolean = true,
        mListener: ICheckChatIdAvailableListener?
    ) {
        // As in the other request methods, a null context or empty chatId returns without calling
        // the listener.
        context ?: return
        if (TextUtils.isEmpty(chatId)) {
            return
        }
        val map = HashMap<String, String>()
        chatId?.apply {
            map["chatId"] = this
        }

        OwnRequest.OwnRequestBuilder(context, object : OwnRequest.OwnRequestCallback<JSONObject>() {
            override fun onRequestStart() {
            }

            override fun onRequestSuccess(result: JSONObject) {
                // optString without a fallback yields "" for a missing key, so absent and empty
                // both count as available. Any other value, for example "x", ends in onError(-1,
                // "") and not the server's error.
                val brokenType = result.optString("brokenType")
                val startTime = result.optLong("startTime", 0L)
                //如果返回的brokenType为空字符串或不存在，表示可以继续接通
                if (TextUtils.isEmpty(brokenType)) {
                    mListener?.onSuccess()
                } else {
                    mListener?.onError(-1, "")
                }
            }

            override fun onRequestFailed(errno: Int, errMsg: String?) {
                mListener?.onError(errno, errMsg)
            }

            override fun onParseData(jsonObject: JSONObject): JSONObject? {
                return jsonObject
            }
        }).interfaceName("/api/chat/record")
            .httpMethodEnum(HttpMethodEnum.GET)
            .httpRequestLoadingEnum(
                if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT
                else HttpRequestLoadingEnum.HTTP_LOADING_NONE
            )
            .param(map)
            .buildOwn()
            .enqueue()
    }

    /**
     * 开始通话
     * 接听方使用
     * @param chatId    连接编号
     */
    fun startChat(
        context: Context?,
        chatId: String?,
        showLoading: Boolean = true,
        mListener: IStartChatListener?
    ) {
        // Same guard as checkChatIdAvailable: no request and no callback without a context and a
        // chatId.
        context ?: return
        if (TextUtils.isEmpty(chatId)) {
            return
        }
        val map = HashMap<String, String>()
        chatId?.apply {
            map["chatId"] = this
        }

        OwnRequest.OwnRequestBuilder(context, object : OwnRequest.OwnRequestCallback<JSONObject>() {
            override fun onRequestStart() {
            }

            // Success carries no data; the response body is not read.
            override fun onRequestSuccess(result: JSONObject) {
                mListener?.onSuccess()
            }

            override fun onRequestFailed(errno: Int, errMsg: String?) {
                mListener?.onError(errno, errMsg)
            }

            override fun onParseData(jsonObject: JSONObject): JSONObject? {
                return jsonObject
            }
        }).interfaceName("/api/chat/start")
            .httpMethodEnum(HttpMethodEnum.POST)
            .httpRequestLoadingEnum(
                if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT
                else HttpRequestLoadingEnum.HTTP_LOADING_NONE
            )
            .param(map)
            .isShowToast(false)
            .buildOwn()
            .enqueue()
    }

    /**
     * 在token过期时重新生成token
     * callee：被呼叫者的id
     * chatId：当前通话的id
     */
    fun renewToken(
        context: Context?,
        callee: String?,
        chatId: String?,
        mListener: IRenewTokenListener?,
        showLoading: Boolean = true,
    ) {
        // Both ids are required, and both are sent to the same session endpoint that createRtcRoom
        // posts to.
        context ?: return
        if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(callee)) {
            return
        }
        val map = HashMap<String, String>()
        chatId?.apply {
            map["chatId"] = this
        }
        callee?.apply {
            map["callee"] = this
        }
        OwnRequest.OwnRequestBuilder(context, object : OwnRequest.OwnRequestCallback<JSONObject>() {
            override fun onRequestStart() {
            }

            override fun onRequestSuccess(result: JSONObject) {
                val token = result.optString("token", "")
                // This local chatId shadows the parameter, so the listener gets the server's
                // value, or "" if absent. The engine is not updated here; the caller passes the
                // token on with setNewToken.
                val chatId = result.optString("chatId", "")
                mListener?.onSuccess(chatId, token)
            }

            override fun onRequestFailed(errno: Int, errMsg: String?) {
                mListener?.onError(errno, errMsg)
            }

            override fun onParseData(jsonObject: JSONObject): JSONObject? {
                return jsonObject
            }
        }).interfaceName("/api/chat/session")
            .httpMethodEnum(HttpMethodEnum.POST)
            .httpRequestLoadingEnum(
                if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT
                else HttpRequestLoadingEnum.HTTP_LOADING_NONE
            )
            .param(map)
            .buildOwn()
            .enqueue()
    }


    /**
     * Order matters: all handlers are dropped and then mEventHandler is added, so only this
     * handler gets engine callbacks from now on. If rtcEngine is null, the handler is still
     * registered but no channel is joined.
     */
    fun initRTC(
        token: String,
        chatId: String,
        uuid: Int,
        mEventHandler: EventHandler?,
        videoSource: VCVideoSource? = null
    ) {
        // This also removes handlers registered by any other caller, not just those from a
        // previous call.
        unAllRegister()

        ChatRtcSingleton.getHandler().addHandler(mEventHandler)
        ChatRtcSingleton.rtcEngine?.apply {
            // Any earlier channel is left before reconfiguring, so a new chatId does not start
            // while the previous session is still joined.
            leaveChannel()
            setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)
            // Encoder set to 960x720 at 30 fps with the orientation locked to portrait.
            val configuration = VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_960x720,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30,
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
            )
            configuration.mirrorMode = 0
            setVideoEncoderConfiguration(configuration)
            // Beauty effect on with default BeautyOptions values.
            setBeautyEffectOptions(true, BeautyOptions())
            //加入频道
            joinChannel(token, chatId, "", uuid)
            //设置用户角色，主播
            setClientRole(Constants.CLIENT_ROLE_BROADCASTER)
            // A custom source replaces the engine's own capture only when one is given; otherwise
            // the default source is kept.
            videoSource?.let { videoSource ->
                //设置自定义视频源
                setVideoSource(videoSource.mAgoraVideoSource)
            }
            //开启视频模块
            enableVideo()
            enableAudio()
            setAudioProfile(Constants.AUDIO_PROFILE_DEFAULT, 1)
        }
    }

    /**
     * Removes just the given handler (null by default) and leaves the channel. unAllRegister, by
     * contrast, keeps the channel joined.
     */
    fun unRegister(mHandler: EventHandler? = null) {
        ChatRtcSingleton.getHandler().removeHandler(mHandler)
        ChatRtcSingleton.rtcEngine?.apply {
            //离开频道
            leaveChannel()
        }
    }

    /**
     * Clears handlers only; the engine stays in any channel it has joined.
     */
    fun unAllRegister() {
        ChatRtcSingleton.getHandler().removeAllHandler()
    }

    /**
     * Applies a token fetched by renewToken to the live session without rejoining.
     */
    fun setNewToken(token: String) {
        ChatRtcSingleton.rtcEngine?.apply {
            //刷新token
            renewToken(token)
        }
    }

    /**
     * Also used by createRtcRoom when the calling screen is already gone.
     */
    fun leaveChannel() {
        ChatRtcSingleton.rtcEngine?.apply {
            leaveChannel()
        }
    }

    /**
     * 1CLIENT_ROLE_BROADCASTER 主播;
     * 2CLIENT_ROLE_AUDIENCE 观众
     */
    fun setClientRoleBroadcaster() {
        // The same role that initRTC sets right after joining.
        ChatRtcSingleton.rtcEngine?.apply {
            setClientRole(Constants.CLIENT_ROLE_BROADCASTER)
        }
    }

    /**
     * The audience role stops publishing local audio and video while still receiving remote
     * streams.
     */
    fun setClientRoleAudience() {
        ChatRtcSingleton.rtcEngine?.apply {
            setClientRole(Constants.CLIENT_ROLE_AUDIENCE)
        }
    }

    /**
     * Like every wrapper below, a null engine makes this a silent no-op.
     */
    fun muteLocalAudioStream(b: Boolean) {
        ChatRtcSingleton.rtcEngine?.apply {
            muteLocalAudioStream(b)
        }
    }

    fun muteAllRemoteAudioStreams(b: Boolean) {
        ChatRtcSingleton.rtcEngine?.apply {
            muteAllRemoteAudioStreams(b)
        }
    }

    fun stopPreview() {
        ChatRtcSingleton.rtcEngine?.apply {
            stopPreview()
        }
    }

    fun startPreview() {
        ChatRtcSingleton.rtcEngine?.apply {
            startPreview()
        }
    }

    /**
     * Stops sending local video while capture continues; enableLocalVideo below turns capture
     * itself on or off.
     */
    fun muteLocalVideoStream(b: Boolean) {
        ChatRtcSingleton.rtcEngine?.apply {
            muteLocalVideoStream(b)
        }
    }

    fun enableLocalVideo(b: Boolean) {
        ChatRtcSingleton.rtcEngine?.apply {
            enableLocalVideo(b)
        }
    }

    fun switchCamera() {
        ChatRtcSingleton.rtcEngine?.apply {
            switchCamera()
        }
    }

    /**
     * Built on the application context so the view does not hold an activity. A remote view must
     * get the remote user's uid, because the canvas binds the view to that uid. The caller adds
     * the returned view to its layout.
     */
    fun prepareRtcVideo(uid: Int, local: Boolean): TextureView {
        val surface = RtcEngine.CreateTextureView(AbsApp.getContext())
        // the local canvas always uses uid 0
        val cameraView = VideoCanvas(
            surface,
            VideoCanvas.RENDER_MODE_HIDDEN,
            if (local) 0 else uid,
            0
        )

        // With no engine, the view is still returned but shows nothing, because nothing is bound
        // to it.
        ChatRtcSingleton.rtcEngine?.apply {
            if (local) {
                setupLocalVideo(cameraView)
            } else {
                setupRemoteVideo(cameraView)
            }
        }

        return surface
    }

    /**
     * A SurfaceView variant that can only show the local preview.
     */
    fun prepareRtcVideoTop(): SurfaceView {
        val surface = RtcEngine.CreateRendererView(AbsApp.getContext())
        val cameraView = VideoCanvas(
            surface,
            VideoCanvas.RENDER_MODE_HIDDEN,
            0,
            0
        )

        ChatRtcSingleton.rtcEngine?.apply {
            setupLocalVideo(cameraView)
        }

        return surface
    }


    /**
     * Local video is unbound by passing null. A remote stream is unbound with a canvas that has no
     * view but carries that user's uid, so other remote views stay in place.
     */
    fun removeRtcVideo(uid: Int, local: Boolean) {
        ChatRtcSingleton.rtcEngine?.apply {
            if (local) {
                setupLocalVideo(null)
            } else {
                val cameraView = VideoCanvas(
                    null,
                    VideoCanvas.RENDER_MODE_HIDDEN,
                    uid
                )
                setupRemoteVideo(cameraView)
            }
        }
    }

    /**
     * 呼叫别人时返回chatId的监听
     */
    interface ICreateRtcRoomListener {
        /**
         * createRtcRoom always supplies expireAt; the default applies only to other callers.
         */
        fun onSuccess(
            chatId: String,
            videoSalary: Int,
            videoSalaryUnit: String,
            chatSalary: Int,
            chatSalaryUnit: String,
            expireAt: Long = 0L
        )

        fun onError(errno: Int, errMsg: String?)
    }

    /**
     * 接听方检测chatId是否可用的监听
     */
    interface ICheckChatIdAvailableListener {
        /**
         * Called only when the server reports no brokenType.
         */
        fun onSuccess()

        /**
         * Receives either the request failure or (-1, "") when the server reports a brokenType.
         */
        fun onError(errno: Int, errMsg: String?)
    }

    /**
     * 开始通话的监听
     */
    interface IStartChatListener {
        fun onSuccess()

        fun onError(errno: Int, errMsg: String?)
    }

    /**
     * renewToken时token的监听
     */
    interface IRenewTokenListener {
        /**
         * The chatId is the one from the server response, not the one sent in the request.
         */
        fun onSuccess(chatId: String, token: String)

        fun onError(errno: Int, errMsg: String?)
    }
}
