/*
 * Model for the call screen. It only stores the callback given through setCallback.
 */
package com.video.chat.controller.fragment.rtcui

class RtcModel : RtcContract.IModel {

    private var callback: RtcContract.IModel.IModelCallback? = null

    override fun setCallback(callback: RtcContract.IModel.IModelCallback?) {
        this.callback = callback
    }

}
