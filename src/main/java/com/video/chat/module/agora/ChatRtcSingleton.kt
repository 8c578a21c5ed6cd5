/*
 * Owns the app's single Agora RtcEngine and one shared AgoraEventHandler. initRTC creates the
 * engine with the given app id. It also stores the context, so changeRTCAppId can recreate the
 * engine with a new id later.
 */
package com.video.chat.module.agora

import android.content.Context

import com.video.chat.module.agora.rtc.AgoraEventHandler

import io.agora.rtc.RtcEngine

object ChatRtcSingleton {

    var rtcEngine: RtcEngine? = null
        private set

    var rtcInitialize = true

    /**
     * Created once, lazily. Every engine made by initRTC therefore reports to the same handler
     * that getHandler returns.
     */
    private val mHandler by lazy { AgoraEventHandler() }

    private var context: Context? = null

    fun initRTC(context: Context?, appId: String?): ChatRtcSingleton {
        this.context = context
        try {
            // A failing create is only printed. rtcEngine keeps its previous value, and
            // rtcInitialize is still set to true.
            rtcEngine = RtcEngine.create(context, appId, mHandler)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        rtcInitialize = true

        return this
    }

    fun changeRTCAppId(appId: String?) {
        // Reuses the stored context. That context is null until initRTC has run once.
        initRTC(context, appId)
        rtcInitialize = true
    }

    fun getHandler(): AgoraEventHandler {
        return mHandler
    }

}
