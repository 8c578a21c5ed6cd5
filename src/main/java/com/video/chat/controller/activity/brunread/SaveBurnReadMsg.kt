/*
 * Single in-memory slot that hands one burn-after-reading message to BurnReadReceivedActivity.
 * Saving replaces any earlier message, and the activity clears it when destroyed.
 */
package com.video.chat.controller.activity.brunread

import com.video.chat.module.im.message.PrivateBurnReadMessage

object SaveBurnReadMsg {

    private var message: PrivateBurnReadMessage? = null

    fun save(message: PrivateBurnReadMessage) {
        this.message = message
    }

    fun clearMsg() {
        message = null
    }

    fun getMsg(): PrivateBurnReadMessage? {
        return message
    }
}
