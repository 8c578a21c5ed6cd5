/*
 * Defines the MVP contract for the call screen. The presenter takes an outward RtcForeignListener
 * and exposes a click handler. The view receives call-state, price, timer, mic, video and audio
 * changes, plus local and remote TextureView surfaces to attach or stop. The model only accepts a
 * callback.
 */
package com.video.chat.controller.fragment.rtcui

import android.view.TextureView

import com.video.chat.baseui.base.BaseFragment
import com.video.chat.baseui.base.OnBaseClickListener
import com.video.chat.baseui.base.mvp.MVPFrameContract
import com.video.chat.data.entity.BaseUserEntity

interface RtcContract {

    abstract class IPresenter : MVPFrameContract.IPresenter<IView, IModel>() {

        /**
         * The listener may be null. Call events such as chat id, gold, offline and recharge are
         * passed outward through it.
         */
        abstract fun setListener(mListener: RtcForeignListener?)

        abstract val onBaseClick: OnBaseClickListener

        abstract fun getRoleChanger(): Boolean

    }

    interface IView : MVPFrameContract.IView<BaseFragment> {

        fun onHideAllHolder()

        fun onReceiveFailure()

        /**
         * b defaults to true, so callers may omit it. The same applies to the stop-surface calls
         * below.
         */
        fun onRtcUserPush(b: Boolean = true)

        fun onMicChange(mic: Boolean)

        fun onVideoChange(video: Boolean)

        fun onAudioChange(audio: Boolean)

        fun onVideoCallState()

        fun onVideoCallVideoPriceUI(videoPrice: String?)

        fun onVideoReceiveState()

        fun onVideoCallUI(userInf: BaseUserEntity?)

        fun onCallTimeConsuming(time: String)

        fun onCallTimeTimeOut()

        /**
         * The TextureView is nullable, so the view must handle a missing surface.
         */
        fun onLocalSurface(textureView: TextureView?)

        fun onStopLocalSurface(b: Boolean = true)

        fun onRemoteSurface(textureView: TextureView?)

        fun onStopRemoteSurface(b: Boolean = true)

        fun onControlPanelChange(show: Boolean)

    }

    interface IModel : MVPFrameContract.IModel {

        fun setCallback(callback: IModelCallback?)

        /**
         * Declares no members.
         */
        interface IModelCallback

    }

}
