/*
 * Runs the screen for a one-to-one video call: the remote video fills mRtcUserPull, the local
 * preview sits in the smaller mRtcUserPush window, and two overlays for an outgoing call and an
 * incoming call are inflated from ViewStubs only when first needed. The presenter drives the
 * screen through the RtcContract.IView callbacks, and every clickable view reports to the one
 * mPresenter.onBaseClick handler. The avatar, name, age, area, sex and price fields are shared by
 * both overlays and point at whichever overlay was shown last. For that reason onVideoCallUI and
 * onVideoCallVideoPriceUI only fill views after onVideoCallState or onVideoReceiveState has run.
 */
package com.video.chat.controller.fragment.rtcui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Outline
import android.os.Bundle
import android.text.TextUtils
import android.view.TextureView
import android.view.View
import android.view.ViewOutlineProvider
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.image.ImageLoaderManager
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import com.image.imageloader.core.process.GaussianBlurProcessor
import com.video.chat.baseui.AttachView
import com.video.chat.baseui.base.BaseTextView
import com.video.chat.baseui.base.mvp.BaseMVPFrameFragment
import com.video.chat.controller.activity.chatvideo.ChatVideoActivity
import com.video.chat.data.entity.BaseUserEntity
import com.video.chat.module.agora.AgoraRtcConfig
import com.video.chat.tool.helper.HelperUtil
import com.video.chat.util.DipPxConversion
import com.video.chat.util.sysbar.StatusBarUtil
import com.yikt.tc.R

/**
 * The view half of the RTC MVP triple: it holds view references and reacts to presenter callbacks,
 * and keeps no call state of its own.
 */
class RtcFragment : BaseMVPFrameFragment<RtcContract.IPresenter, RtcContract.IModel>(), RtcContract.IView {

    /**
     * Set in onAttach only when the host is ChatVideoActivity, and read once in providePresenter;
     * a presenter created while this is still null gets no listener from here.
     */
    private var mListener: RtcForeignListener? = null

    /**
     * Remote video container; onRemoteSurface replaces its children with the remote TextureView.
     */
    private var mRtcUserPull: FrameLayout? = null
    /**
     * Local preview window; onLocalSurface replaces its children with the local TextureView, and
     * the timeout and failure callbacks hide it.
     */
    private var mRtcUserPush: AttachView? = null
    /**
     * Parent of the local window; onInitViews gives it top and bottom margins equal to the status
     * bar height.
     */
    private var mRtcUserPushRoot: ConstraintLayout? = null

    // 顶层里面的元素
    private var mRtcClControlRoot: ConstraintLayout? = null
    private var mRtcIvQa: ImageView? = null
    private var mRtcIvControlPanel: ImageView? = null   // 隐藏显示控制器面板的开关

    // 控制器面板里面的元素
    private var mRtcLlControlPanel: LinearLayout? = null
    private var mRtcIvControlPanelMic: ImageView? = null
    private var mRtcIvControlPanelSound: ImageView? = null
    private var mRtcIvControlPanelVideo: ImageView? = null
    private var mRtcIvControlPanelCamera: ImageView? = null

    /**
     * Stub for the outgoing-call overlay; a ViewStub can inflate only once, so mVideoCallRoot
     * keeps the result and later calls reuse it.
     */
    private var mVsVideoCall: ViewStub? = null
    private var mVideoCallRoot: View? = null
    /**
     * The fields from here through mTvVideoPrice are rebound by onVideoCallState and
     * onVideoReceiveState to the matching views of the active overlay.
     */
    private var mIvVideoAvatarBg: ImageView? = null
    private var mIvVideoAvatar: ImageView? = null
    private var mTvVideoNickName: BaseTextView? = null
    private var mTvVideoUserID: BaseTextView? = null
    private var mIvVideoArea: ImageView? = null
    private var mIvVideoSex: ImageView? = null

    private var mTvVideoPrice: BaseTextView? = null
    private var mLlVideoCallCallingRoot: LinearLayout? = null
    private var mIvVideoCallReject: ImageView? = null
    private var mTvVideoCallTimeConsuming: BaseTextView? = null
    private var mLlVideoCallFailureRoot: LinearLayout? = null
    private var mTvVideoCallFailureBack: BaseTextView? = null


    /**
     * Stub and inflated root for the incoming-call overlay, handled the same way as the outgoing
     * one.
     */
    private var mVsVideoReceive: ViewStub? = null
    private var mVideoReceiveRoot: View? = null
    private var mLlVideoReceiveReceiveRoot: ConstraintLayout? = null
    private var mIvVideoReceiveReject: ImageView? = null
    private var mIvVideoReceiveAccept: ImageView? = null
    private var mLlVideoReceiveFailureRoot: LinearLayout? = null
    private var mTvVideoReceiveFailureBack: BaseTextView? = null

    /**
     * Status bar height in pixels, or 0 when the status bar cannot be customised; it is lazy and
     * uses requireActivity, so the first read must happen while the fragment is attached.
     */
    private val mBarHeight: Int by lazy {
        if (StatusBarUtil.isAbleToSetStatusBar()) StatusBarUtil.getStatusBarHeight(requireActivity()) else 0
    }
    /**
     * Avatar options: the default profile drawable as placeholder and a 300 ms fade-in when the
     * image arrives.
     */
    private val mOptions = ImageLoaderManager.getBuilder(com.video.chat2c.R.drawable.profile_defaultphoto)
            .displayer(FadeInBitmapDisplayer(300))
            .build()

    companion object {
        @JvmStatic
        fun newInstance(
                @AgoraRtcConfig.ChatVideoConfig.ChatVideoConfigDef source: Int = 0,
                userInf: BaseUserEntity?,
                token: String,
                chatId: String,
                videoPrice: String,
                expireAt: Long = 0L
        ): RtcFragment {
            // The bundle keys below must match whatever later reads these arguments; source and
            // expireAt default to 0 when callers omit them.
            val fragment = RtcFragment()
            val bundle = Bundle()
            bundle.putInt("source", source)
            bundle.putParcelable("base_user_entity", userInf)
            bundle.putString("token", token)
            bundle.putString("chat_id", chatId)
            bundle.putString("chat_price", videoPrice)
            bundle.putLong("expire_at", expireAt)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun provideLayoutResId(): Int = R.layout.fragment_rtc

    /**
     * The presenter takes the current value of mListener at creation, so a listener set after this
     * call is not passed on here.
     */
    override fun providePresenter(): RtcPresenter {
        val mPresenter = RtcPresenter()
        mPresenter.setListener(mListener)
        return mPresenter
    }

    override fun provideModel(): RtcModel = RtcModel()

    /**
     * Binds the views from fragment_rtc and attaches the shared click handler, so that handler has
     * to tell the clicked views apart itself.
     */
    override fun onInitViews(contentView: View?) {
        contentView?.apply {
            mRtcUserPull = findViewById(R.id.mRtcUserPull)
            mRtcUserPush = findViewById(R.id.mRtcUserPush)
            mRtcUserPushRoot = findViewById(R.id.mRtcUserPushRoot)

            mRtcClControlRoot = findViewById(R.id.mRtcClControlRoot)
            mRtcIvQa = findViewById(R.id.mRtcIvQa)
            mRtcIvControlPanel = findViewById(R.id.mRtcIvControlPanel)

            mRtcLlControlPanel = findViewById(R.id.mRtcLlControlPanel)
            mRtcIvControlPanelMic = findViewById(R.id.mRtcIvControlPanelMic)
            mRtcIvControlPanelSound = findViewById(R.id.mRtcIvControlPanelSound)
            mRtcIvControlPanelVideo = findViewById(R.id.mRtcIvControlPanelVideo)
            mRtcIvControlPanelCamera = findViewById(R.id.mRtcIvControlPanelCamera)

            mVsVideoCall = findViewById(R.id.mVsVideoCall)
            mVsVideoReceive = findViewById(R.id.mVsVideoReceive)

            mRtcUserPush?.setOnClickListener(mPresenter.onBaseClick)
            mRtcUserPull?.setOnClickListener(mPresenter.onBaseClick)

            mRtcIvControlPanel?.setOnClickListener(mPresenter.onBaseClick)
            mRtcIvQa?.setOnClickListener(mPresenter.onBaseClick)
            mRtcIvControlPanelMic?.setOnClickListener(mPresenter.onBaseClick)
            mRtcIvControlPanelSound?.setOnClickListener(mPresenter.onBaseClick)
            mRtcIvControlPanelVideo?.setOnClickListener(mPresenter.onBaseClick)
            mRtcIvControlPanelCamera?.setOnClickListener(mPresenter.onBaseClick)

            // 设置原始状态下的上小窗的位置：上下各留出一个状态栏的距离
            mRtcUserPushRoot?.apply {
                // The cast assumes mRtcUserPushRoot sits directly in a FrameLayout; any other
                // parent layout would throw ClassCastException here.
                val lp = layoutParams as FrameLayout.LayoutParams
                lp.topMargin = mBarHeight
                lp.bottomMargin = mBarHeight
                requestLayout()
            }
        }
    }

    /**
     * Shows the open-mic icon when isMute is false and the muted icon when it is true; the sound
     * and video callbacks below follow the same pattern.
     */
    override fun onMicChange(isMute: Boolean) {
        mRtcIvControlPanelMic?.setImageResource(if (!isMute) {
            com.video.chat2c.R.drawable.videochat_micopen
        } else {
            com.video.chat2c.R.drawable.videochat_micmute
        })
    }

    override fun onAudioChange(isMute: Boolean) {
        mRtcIvControlPanelSound?.setImageResource(if (!isMute) {
            com.video.chat2c.R.drawable.videochat_soundon
        } else {
            com.video.chat2c.R.drawable.videochat_soundoff
        })
    }

    override fun onVideoChange(isMute: Boolean) {
        mRtcIvControlPanelVideo?.setImageResource(if (!isMute) {
            com.video.chat2c.R.drawable.videochat_videoon
        } else {
            com.video.chat2c.R.drawable.videochat_videooff
        })
    }

    /**
     * Shows or hides the control panel and switches the toggle icon to match, so the two always
     * reflect the same state.
     */
    override fun onControlPanelChange(isPanelVisible: Boolean) {
        mRtcLlControlPanel?.visibility = if (isPanelVisible) {
            View.VISIBLE
        } else View.GONE
        mRtcIvControlPanel?.setImageResource(if (isPanelVisible) {
            com.video.chat2c.R.drawable.videochat_more_open
        } else com.video.chat2c.R.drawable.videochat_more)
    }

    /**
     * Existing children are cleared first, so a repeated call replaces the old TextureView rather
     * than stacking a second one; a null surface just leaves the window empty.
     */
    override fun onLocalSurface(upSurface: TextureView?) {
        onStopLocalSurface()
        upSurface?.let {
            mRtcUserPush?.addView(it)
        }
    }

    override fun onRemoteSurface(downSurface: TextureView?) {
        onStopRemoteSurface()
        downSurface?.let {
            mRtcUserPull?.addView(it)
        }
    }

    /**
     * Removes the video view; with isDestroy true the window is also painted black, so the empty
     * container shows black instead of its earlier background.
     */
    override fun onStopLocalSurface(isDestroy: Boolean) {
        mRtcUserPush?.apply {
            removeAllViews()
            postInvalidate()
            if (isDestroy) {
                setBackgroundColor(ContextCompat.getColor(context, R.color.black))
            }
        }
    }

    override fun onStopRemoteSurface(isDestroy: Boolean) {
        mRtcUserPull?.apply {
            removeAllViews()
            postInvalidate()
            if (isDestroy) {
                setBackgroundColor(ContextCompat.getColor(context, R.color.black))
            }
        }
    }

    /**
     * Switches to the outgoing-call overlay and hides the incoming overlay and the in-call
     * controls.
     */
    override fun onVideoCallState() {
        // 隐藏其他的图层
        mVideoReceiveRoot?.visibility = View.GONE
        mRtcClControlRoot?.visibility = View.GONE

        // 显示呼叫界面
        if (mVideoCallRoot == null) {
            // Inflates only on the first call; on later calls the kept root is simply made visible
            // again.
            mVideoCallRoot = mVsVideoCall?.inflate()
        }
        mVideoCallRoot?.visibility = View.VISIBLE

        // Rebinds the shared fields to this overlay's views and resets it to the dialling phase,
        // undoing any earlier timeout state.
        mVideoCallRoot?.let { root ->
            mIvVideoAvatarBg = root.findViewById(R.id.mIvVideoCallAvatarBg)
            mIvVideoAvatar = root.findViewById(R.id.mIvVideoCallAvatar)
            mTvVideoNickName = root.findViewById(R.id.mTvVideoCallNickName)
            mTvVideoUserID = root.findViewById(R.id.mTvVideoCallUserID)
            mIvVideoArea = root.findViewById(R.id.mIvVideoCallArea)
            mIvVideoSex = root.findViewById(R.id.mIvVideoCallSex)
            mTvVideoPrice = root.findViewById(R.id.mTvVideoCallPrice)

            mLlVideoCallCallingRoot = root.findViewById(R.id.mLlVideoCallCallingRoot)
            mIvVideoCallReject = root.findViewById(R.id.mIvVideoCallReject)
            mTvVideoCallTimeConsuming = root.findViewById(R.id.mTvVideoCallTimeConsuming)

            mLlVideoCallFailureRoot = root.findViewById(R.id.mLlVideoCallFailureRoot)
            mTvVideoCallFailureBack = root.findViewById(R.id.mTvVideoCallFailureBack)

            // 默认显示 - 拨打阶段
            mLlVideoCallCallingRoot?.visibility = View.VISIBLE
            mLlVideoCallFailureRoot?.visibility = View.GONE

            mIvVideoCallReject?.setOnClickListener(mPresenter.onBaseClick)
            mTvVideoCallFailureBack?.setOnClickListener(mPresenter.onBaseClick)

            // 遮罩层：把头像裁成圆形
            mIvVideoAvatar?.apply {
                // The oval is worked out from the view's width and height when the outline is
                // requested, so the circle follows the avatar's laid-out size.
                val provider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setOval(0, 0, width, height)
                    }
                }
                outlineProvider = provider
                clipToOutline = true
            }
        }
    }

    /**
     * Mirror of onVideoCallState for an incoming call, with accept and reject buttons in place of
     * the single reject button.
     */
    override fun onVideoReceiveState() {
        // 隐藏其他的图层
        mVideoCallRoot?.visibility = View.GONE
        mRtcClControlRoot?.visibility = View.GONE

        // 显示用户呼入界面
        if (mVideoReceiveRoot == null) {
            mVideoReceiveRoot = mVsVideoReceive?.inflate()
        }
        mVideoReceiveRoot?.visibility = View.VISIBLE

        mVideoReceiveRoot?.let { root ->
            mIvVideoAvatarBg = root.findViewById(R.id.mIvVideoReceiveAvatarBg)
            mIvVideoAvatar = root.findViewById(R.id.mIvVideoReceiveAvatar)
            mTvVideoNickName = root.findViewById(R.id.mTvVideoReceiveNickName)
            mTvVideoUserID = root.findViewById(R.id.mTvVideoReceiveUserID)
            mIvVideoArea = root.findViewById(R.id.mIvVideoReceiveArea)
            mIvVideoSex = root.findViewById(R.id.mIvVideoReceiveSex)
            mTvVideoPrice = root.findViewById(R.id.mTvVideoReceivePrice)

            mLlVideoReceiveReceiveRoot = root.findViewById(R.id.mLlVideoReceiveReceiveRoot)
            mIvVideoReceiveReject = root.findViewById(R.id.mIvVideoReceiveReject)
            mIvVideoReceiveAccept = root.findViewById(R.id.mIvVideoReceiveAccept)

            mLlVideoReceiveFailureRoot = root.findViewById(R.id.mLlVideoReceiveFailureRoot)
            mTvVideoReceiveFailureBack = root.findViewById(R.id.mTvVideoReceiveFailureBack)

            // 默认显示 - 呼入阶段
            mLlVideoReceiveReceiveRoot?.visibility = View.VISIBLE
            mLlVideoReceiveFailureRoot?.visibility = View.GONE

            mIvVideoReceiveReject?.setOnClickListener(mPresenter.onBaseClick)
            mIvVideoReceiveAccept?.setOnClickListener(mPresenter.onBaseClick)
            mTvVideoReceiveFailureBack?.setOnClickListener(mPresenter.onBaseClick)

            // 遮罩层：把头像裁成圆形
            mIvVideoAvatar?.apply {
                val provider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setOval(0, 0, width, height)
                    }
                }
                outlineProvider = provider
                clipToOutline = true
            }
        }
    }

    /**
     * Enters the in-call layout: both overlays are hidden and the controls are shown, and the
     * local window is kept clear of the bottom controls.
     */
    override fun onHideAllHolder() {
        mVideoCallRoot?.visibility = View.GONE
        mVideoReceiveRoot?.visibility = View.GONE

        mRtcClControlRoot?.visibility = View.VISIBLE
        mRtcUserPush?.let { push ->
            val dip2px = DipPxConversion.dip2px(push.context, 50f)
            val lp = push.layoutParams as ConstraintLayout.LayoutParams
            // A getBottomToY of 0 or less is treated as "not yet positioned", so the window gets
            // the 50 dp bottom margin and the second check is skipped.
            if (push.getBottomToY() <= 0) {
                // 小窗口还没有设置过位置，留出底部控制器的距离
                lp.bottomMargin = dip2px
                push.requestLayout()
                return@let
            }
            // Example: at density 3 the 50 dp margin is 150 px; with a 72 px status bar and
            // getBottomToY of 200, 200 - 72 = 128 < 150, so the margin is raised to 150.
            if (push.getBottomToY() - mBarHeight < dip2px) {
                // 小窗口离底部太近，会遮住下面的控制器
                lp.bottomMargin = dip2px
                push.requestLayout()
            }
        }
        // Places the panel toggle 20 dp below the status bar, so it never sits under the bar when
        // content is drawn behind it.
        mRtcIvControlPanel?.apply {
            val lp = layoutParams as ConstraintLayout.LayoutParams
            lp.topMargin = DipPxConversion.dip2px(context, 20f) + mBarHeight
            requestLayout()
        }
    }

    /**
     * Fills the views of the overlay bound most recently; if no overlay has been shown yet the
     * fields are null and the safe calls make this do nothing. The view named for the user ID
     * receives the age.
     */
    override fun onVideoCallUI(userInf: BaseUserEntity?) {
        userInf?.apply {
            ImageLoader.getInstance().displayImage(avatar, mIvVideoAvatar, mOptions)
            mTvVideoNickName?.text = nickname
            mTvVideoUserID?.text = age.toString()

            // Hides the area icon when no country icon URL comes back, so no empty slot remains.
            val url = HelperUtil.App().getCountryIcon(country)
            mIvVideoArea?.apply {
                if (TextUtils.isEmpty(url)) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    ImageLoader.getInstance().displayImage(url, this)
                }
            }
            mIvVideoSex?.setImageResource(if (isMale) {
                com.video.chat2c.R.drawable.public_male
            } else com.video.chat2c.R.drawable.public_female)

            // The background reuses the avatar URL, blurred with a radius of 24 and decoded as
            // ARGB_8888, and built without the default placeholder used in mOptions.
            mIvVideoAvatarBg?.apply {
                ImageLoader.getInstance().displayImage(
                        avatar,
                        this,
                        ImageLoaderManager.getBuilder()
                                .bitmapConfig(Bitmap.Config.ARGB_8888)
                                .postProcessor(GaussianBlurProcessor(context, 24))
                                .build()
                )
            }
        }
    }

    /**
     * An empty or null price hides the price view rather than showing blank text.
     */
    override fun onVideoCallVideoPriceUI(videoPrice: String?) {
        if (!TextUtils.isEmpty(videoPrice)) {
            mTvVideoPrice?.apply {
                visibility = View.VISIBLE
                text = videoPrice
            }
        } else {
            mTvVideoPrice?.visibility = View.GONE
        }
    }

    override fun onRtcUserPush(isUserClick: Boolean) {
    }

    /**
     * Not part of the IView contract; it is called from outside and flips the in-call controls
     * between visible and gone.
     */
    fun onMainCurtainKickActionBar() {
        mRtcClControlRoot?.let { ui ->
            ui.visibility = if (ui.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    /**
     * Inserts the elapsed-time string into the video_call_calling format resource.
     */
    override fun onCallTimeConsuming(time: String) {
        mTvVideoCallTimeConsuming?.apply {
            val format = context.getString(R.string.video_call_calling, time)
            text = format
        }
    }

    /**
     * Outgoing call timed out: swaps the dialling block for the failure block and hides the local
     * preview window.
     */
    override fun onCallTimeTimeOut() {
        mLlVideoCallCallingRoot?.visibility = View.GONE
        mLlVideoCallFailureRoot?.visibility = View.VISIBLE
        mRtcUserPush?.visibility = View.GONE
    }

    /**
     * Incoming call failed: swaps the answer block for the failure block and hides the local
     * preview window.
     */
    override fun onReceiveFailure() {
        mLlVideoReceiveReceiveRoot?.visibility = View.GONE
        mLlVideoReceiveFailureRoot?.visibility = View.VISIBLE
        mRtcUserPush?.visibility = View.GONE
    }

    /**
     * Only a ChatVideoActivity host is taken as the listener, so any other host leaves mListener
     * null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.let {
            if (it is ChatVideoActivity) {
                setListener(it)
            }
        }
    }

    private fun setListener(listener: RtcForeignListener?) {
        this.mListener = listener
    }
}
