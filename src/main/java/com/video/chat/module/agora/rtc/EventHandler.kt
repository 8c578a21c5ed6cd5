package com.video.chat.module.agora.rtc

/**
 * The engine callbacks a call screen listens to, handed on by [AgoraEventHandler].
 */
interface EventHandler {
    /**
     * All parameters are the engine's values, passed through unchanged by AgoraEventHandler.
     */
    fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int)
    fun onUserJoined(uid: Int, elapsed: Int)
    fun onUserOffline(uid: Int, reason: Int)
    fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int)
    fun onConnectionStateChanged(state: Int, reason: Int)
    fun onTokenPrivilegeWillExpire(token: String?)
    fun onRequestToken()
    fun onLastmileQuality(quality: Int)
    fun onError(err: Int)
    fun onWarning(warn: Int)
}
