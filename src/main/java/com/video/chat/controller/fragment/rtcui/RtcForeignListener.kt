/*
 * Lists the callbacks the call screen raises to its host: chat id and price, kick, report,
 * recharge, remote join, offline and wait result.
 */
package com.video.chat.controller.fragment.rtcui

interface RtcForeignListener {

    fun onGiveChatId(chatId: String?)

    fun onGiveChatGold(chatGold: String?, chatPrice: String?)

    fun onMainCurtainKick()

    fun onOpenReportPanel()

    fun onRemoteUserJoins()

    fun onUserOffline(isOfflineAnchor: Boolean)

    fun onOpenRecharge()

    fun onWaitResult(isCallOver: Boolean)

}
