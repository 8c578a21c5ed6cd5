/*
 * Fans out one set of engine callbacks to many listeners: the engine holds this single object, and
 * screens add or remove their own EventHandler as they come and go. Each callback is passed
 * unchanged to every handler registered at that moment.
 */
package com.video.chat.module.agora.rtc

import io.agora.rtc.IRtcEngineEventHandler
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The one handler given to the engine; it hands every callback on to the registered handlers.
 */
class AgoraEventHandler : IRtcEngineEventHandler() {

    /**
     * Copy-on-write set: a handler may add or remove handlers from inside a callback without
     * breaking the loop in progress, adding the same handler twice keeps one entry, and handlers
     * are called in the order they were first added.
     */
    private val mHandlers = CopyOnWriteArraySet<EventHandler>()

    fun addHandler(handler: EventHandler?) {
        if (handler != null) mHandlers.add(handler)
    }

    fun removeHandler(handler: EventHandler?) {
        if (handler != null) mHandlers.remove(handler)
    }

    fun removeAllHandler() {
        mHandlers.clear()
    }

    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        mHandlers.forEach { it.onJoinChannelSuccess(channel, uid, elapsed) }
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        mHandlers.forEach { it.onUserJoined(uid, elapsed) }
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        mHandlers.forEach { it.onUserOffline(uid, reason) }
    }

    override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
        mHandlers.forEach { it.onRemoteVideoStateChanged(uid, state, reason, elapsed) }
    }

    override fun onConnectionStateChanged(state: Int, reason: Int) {
        mHandlers.forEach { it.onConnectionStateChanged(state, reason) }
    }

    override fun onTokenPrivilegeWillExpire(token: String?) {
        mHandlers.forEach { it.onTokenPrivilegeWillExpire(token) }
    }

    override fun onRequestToken() {
        mHandlers.forEach { it.onRequestToken() }
    }

    override fun onLastmileQuality(quality: Int) {
        mHandlers.forEach { it.onLastmileQuality(quality) }
    }

    override fun onError(err: Int) {
        mHandlers.forEach { it.onError(err) }
    }

    override fun onWarning(warn: Int) {
        mHandlers.forEach { it.onWarning(warn) }
    }
}
