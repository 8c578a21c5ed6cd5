/*
 * Runs a video call screen: an RTC fragment fills the main frame, and an overlay inflated on
 * demand shows the peer's profile, the call duration, a chat list and a prompt to buy more gold.
 * The activity mostly forwards events to the presenter: RTC fragment callbacks, taps and list
 * actions go to mPresenter, and the presenter drives the screen back through the IView methods.
 * initViews must run first, since it sets the content view and finds the stub. The overlay fields
 * stay null until onVideoMessageState inflates them. The companion open methods start this
 * activity, passing the call data as Intent extras.
 */
package com.video.chat.controller.activity.chatvideo

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.ImageLoader
import com.video.chat.baseui.base.BaseTextView
import com.video.chat.baseui.base.mvp.BaseMVPFrameActivity
import com.video.chat.baseui.pullToRefresh.PullToRefreshBase
import com.video.chat.baseui.pullToRefresh.PullToRefreshRecyclerView
import com.video.chat.controller.adapter.chat.ChatPrivateDetailAdapter
import com.video.chat.controller.fragment.rtcui.RtcForeignListener
import com.video.chat.controller.fragment.rtcui.RtcFragment
import com.video.chat.data.entity.BaseUserEntity
import com.video.chat.module.agora.AgoraRtcConfig
import com.video.chat.module.agora.AgoraRtcModule
import com.video.chat.module.im.message.AbsConversationMessage
import com.video.chat.module.im.message.PrivateAbstractMessage
import com.video.chat.module.im.message.PrivateBurnReadMessage
import com.video.chat.tool.helper.HelperUtil
import com.video.chat.util.DipPxConversion
import com.video.chat.util.TimeFormat
import com.video.chat.util.sysbar.StatusBarUtil
import com.yikt.tc.R
import kotlin.jvm.JvmStatic
import kotlin.math.abs

/**
 * Implements RtcForeignListener so the RTC fragment can report call events here. Each of those
 * callbacks is passed on to the presenter.
 */
class ChatVideoActivity : BaseMVPFrameActivity<ChatVideoContract.IPresenter, ChatVideoContract.IModel>(), ChatVideoContract.IView, RtcForeignListener {

    private var mFlChatVideoLayout: FrameLayout? = null
    private var mVsVideoMessage: ViewStub? = null
    private var mVideoMessageRoot: View? = null
    private var mTvVideoCallingNickName: BaseTextView? = null
    private var mTvVideoCallingUserID: BaseTextView? = null
    private var mIvVideoCallingArea: ImageView? = null
    private var mIvVideoCallingSex: ImageView? = null
    private var mRvVideoCallingMessage: PullToRefreshRecyclerView? = null
    private var mTvVideoCallingHangUp: BaseTextView? = null
    private var mTvVideoCallingInput: BaseTextView? = null
    private var mIvVideoCallingBuy: ImageView? = null
    private var mLlVideoCallingBuyRoot: LinearLayout? = null
    private var mIvVideoCallingIcon: ImageView? = null
    private var mIvVideoCallingBuyRootClose: ImageView? = null
    /**
     * The touch-down position, which the list's touch listener uses to tell a tap from a drag.
     */
    private var mScrollX = 0f
    private var mScrollY = 0f
    private var tvTranslate: BaseTextView? = null
    private var llTranslate: View? = null
    /**
     * The status bar height, or 0 when the status bar can't be set. It is worked out once, on
     * first use, and added to the nickname's top margin.
     */
    private val mBarHeight: Int by lazy { if (StatusBarUtil.isAbleToSetStatusBar()) StatusBarUtil.getStatusBarHeight(this) else 0 }
    override fun initData() {}
    /**
     * Order matters here. FLAG_SECURE is added before any content is shown. setContentView must
     * come before findViewById, or both lookups return null.
     */
    override fun initViews() {
        onReceivedAddWindowFlags()
        StatusBarUtil.setStatusBarTranslucentMode(this, false)
        setKeepScreenOn()
        setContentView(R.layout.activity_chat_video)
        mFlChatVideoLayout = findViewById<FrameLayout>(R.id.mFlChatVideoLayout)
        mVsVideoMessage = findViewById<ViewStub>(R.id.mVsVideoMessage)
    }

    override fun providePresenter(): ChatVideoPresenter {
        return ChatVideoPresenter()
    }

    override fun provideModel(): ChatVideoModel {
        return ChatVideoModel()
    }

    /**
     * Toggles the overlay between VISIBLE and GONE and tells the fragment to toggle its action
     * bar. Until the overlay is inflated, only the fragment part has any effect.
     */
    override fun onMainCurtainKick() {
        mRtcFragment?.onMainCurtainKickActionBar()
        mVideoMessageRoot?.visibility = if (mVideoMessageRoot?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    override fun onOpenReportPanel() {
        mPresenter?.openReport()
    }

    override fun onUserOffline(isOfflineAnchor: Boolean) {
        mPresenter?.userOffline(isOfflineAnchor)
    }

    override fun onRemoteUserJoins() {
        mPresenter?.remoteUserJoins()
    }

    override fun onGiveChatId(chatId: String?) {
        mPresenter?.giveChatId(chatId)
    }

    override fun onGiveChatGold(chatGold: String?, chatPrice: String?) {
        mPresenter?.onGiveChatGold(chatGold, chatPrice)
    }

    override fun onWaitResult(isCallOver: Boolean) {
        mPresenter?.onWaitResult(isCallOver)
    }

    override fun onOpenRecharge() {
        mPresenter?.onOpenRecharge()
    }

    /* 初始化RTC */
    private var mRtcFragment: RtcFragment? = null

    /**
     * Puts a new RtcFragment into mFlChatVideoLayout, replacing what was there, and adds it to the
     * back stack. commitAllowingStateLoss lets the commit go ahead even after the activity state
     * has been saved.
     */
    override fun initRtcFragment(source: Int, userInf: BaseUserEntity?, token: String, chatId: String, videoPrice: String, expireAt: Long) {
        mRtcFragment = RtcFragment.newInstance(source, userInf, token, chatId, videoPrice, expireAt)
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.mFlChatVideoLayout, mRtcFragment!!, mRtcFragment!!.tag)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commitAllowingStateLoss()
    }

    /* 信息UI展示 */
    private var mLayoutManager: LinearLayoutManager? = null

    /**
     * A ViewStub can be inflated only once, so the root is kept and reused. The view lookups and
     * listeners are redone on every call. Each click goes to the presenter's one shared
     * onBaseClick listener.
     */
    override fun onVideoMessageState() {
        if (mVideoMessageRoot == null) {
            mVideoMessageRoot = mVsVideoMessage?.inflate()
        }
        if (mVideoMessageRoot == null) {
            return
        }
        mTvVideoCallingNickName = mVideoMessageRoot?.findViewById<BaseTextView>(R.id.mTvVideoCallingNickName)
        mTvVideoCallingUserID = mVideoMessageRoot?.findViewById<BaseTextView>(R.id.mTvVideoCallingUserID)
        mIvVideoCallingArea = mVideoMessageRoot?.findViewById<ImageView>(R.id.mIvVideoCallingArea)
        mIvVideoCallingSex = mVideoMessageRoot?.findViewById<ImageView>(R.id.mIvVideoCallingSex)
        mRvVideoCallingMessage = mVideoMessageRoot?.findViewById<PullToRefreshRecyclerView>(R.id.mRvVideoCallingMessage)
        mTvVideoCallingHangUp = mVideoMessageRoot?.findViewById<BaseTextView>(R.id.mTvVideoCallingHangUp)
        mTvVideoCallingInput = mVideoMessageRoot?.findViewById<BaseTextView>(R.id.mTvVideoCallingInput)
        mIvVideoCallingBuy = mVideoMessageRoot?.findViewById<ImageView>(R.id.mIvVideoCallingBuy)
        mLlVideoCallingBuyRoot = mVideoMessageRoot?.findViewById<LinearLayout>(R.id.mLlVideoCallingBuyRoot)
        mIvVideoCallingIcon = mVideoMessageRoot?.findViewById<ImageView>(R.id.mIvVideoCallingIcon)
        mIvVideoCallingBuyRootClose = mVideoMessageRoot?.findViewById<ImageView>(R.id.mIvVideoCallingBuyRootClose)
        llTranslate = mVideoMessageRoot?.findViewById<View>(R.id.llTranslate)
        llTranslate?.setOnClickListener(mPresenter.onBaseClick)
        tvTranslate = mVideoMessageRoot?.findViewById<BaseTextView>(R.id.tvTranslate)
        mTvVideoCallingHangUp?.setOnClickListener(mPresenter.onBaseClick)
        mTvVideoCallingInput?.setOnClickListener(mPresenter.onBaseClick)
        mIvVideoCallingBuy?.setOnClickListener(mPresenter.onBaseClick)
        mIvVideoCallingBuyRootClose?.setOnClickListener(mPresenter.onBaseClick)
        mTvVideoCallingNickName?.let {
            val layoutParams = it.layoutParams as ConstraintLayout.LayoutParams
            // Pushes the nickname down by 10 dip plus mBarHeight. When mBarHeight is 0, only the
            // 10-dip offset remains.
            layoutParams.topMargin = DipPxConversion.dip2px(it.context, 10F) + mBarHeight
            it.requestLayout()
        }

        mRvVideoCallingMessage?.let { it ->
            it.setOnRefreshListener(object : PullToRefreshBase.OnRefreshListener2<RecyclerView> {
                override fun onPullDownToRefresh(refreshView: PullToRefreshBase<RecyclerView>) {
                    // Pulling down at the top asks the presenter for older messages. Pulling up
                    // does nothing.
                    mPresenter.loadMorePrivateMessages()
                }

                override fun onPullUpToRefresh(refreshView: PullToRefreshBase<RecyclerView>) {}
            })
            val refreshableView = it.refreshableView as RecyclerView
            mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            // stackFromEnd keeps a short list against the bottom, the way a chat reads.
            mLayoutManager?.stackFromEnd = true
            refreshableView.layoutManager = mLayoutManager
            // A tap (little movement between down and up) toggles the overlay
            refreshableView.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    mScrollX = event.x
                    mScrollY = event.y
                }
                if (event.action == MotionEvent.ACTION_UP) {
                    // Example: down at (100,200) and up at (103,198) gives deltas 3 and 2, both at
                    // most 5, so the overlay toggles. Up at (100,210) gives a delta of 10, which
                    // counts as a scroll. The listener returns false, so the list still scrolls
                    // normally.
                    if (v.id != 0 && abs(mScrollX - event.x) <= 5f && abs(mScrollY - event.y) <= 5f) {
                        onMainCurtainKick()
                    }
                }
                false
            }
            // Reading the lazy adapter here creates it on first use.
            refreshableView.adapter = mChatPrivateDetailAdapter
        }
    }

    override fun onVideoMessageUI(userInf: BaseUserEntity?) {
        if (userInf == null) {
            return
        }

        mTvVideoCallingNickName?.text = userInf.nickname
        // The peer's age is shown in the view named mTvVideoCallingUserID.
        mTvVideoCallingUserID?.text = userInf.age.toString()
        val areaUrl = HelperUtil.App().getCountryIcon(userInf.country)
        mIvVideoCallingArea?.let {
            // The flag is hidden when the country icon URL is null or empty.
            if (TextUtils.isEmpty(areaUrl)) it.visibility = View.GONE else {
                it.visibility = View.VISIBLE
                ImageLoader.getInstance().displayImage(areaUrl, it)
            }
        }
        // The gender drawables come from com.video.chat2c.R, not from this module's R.
        mIvVideoCallingSex?.setImageResource(if (userInf.isMale) com.video.chat2c.R.drawable.public_male else com.video.chat2c.R.drawable.public_female)
    }

    override fun onVideoCallingDuration(time: Int) {
        // The call duration is shown as the text of the hang-up button.
        mTvVideoCallingHangUp?.text = TimeFormat.formatDuration(time)
    }

    /* 合计金币不足时UI调整 */
    override fun onVideoGoldInsufficient() {
        // The buy row, its icon and its close button are always shown together, and hidden
        // together in onVideoGoldInsufficientClose.
        mLlVideoCallingBuyRoot?.visibility = View.VISIBLE
        mIvVideoCallingIcon?.visibility = View.VISIBLE
        mIvVideoCallingBuyRootClose?.visibility = View.VISIBLE
    }

    override fun onVideoGoldInsufficientClose() {
        mLlVideoCallingBuyRoot?.visibility = View.GONE
        mIvVideoCallingIcon?.visibility = View.GONE
        mIvVideoCallingBuyRootClose?.visibility = View.GONE
    }

    /* 消息列表Adapter */
    private val mChatPrivateDetailAdapter: ChatPrivateDetailAdapter by lazy {
        // Only three adapter callbacks do anything, and each goes to the presenter: marking an
        // unread message read, resending, and translating. The rest are empty.
        ChatPrivateDetailAdapter(object : ChatPrivateDetailAdapter.IChatPrivateListener {
            override fun onItemClick(message: PrivateAbstractMessage) {

            }

            override fun onItemLinkClick(link: String?) {

            }

            override fun onMessageLongClick(message: PrivateAbstractMessage?, anchor: View?) {

            }

            override fun onUnreadMessageDisplayed(message: PrivateAbstractMessage) {
                mPresenter.updateMessageReadStatus(message)
            }

            override fun onResendMessage(message: PrivateAbstractMessage) {
                mPresenter.onResendMessage(message)
            }

            override fun onOpenAnchorDetail(user: BaseUserEntity) {

            }

            override fun onBurnReadBtnClick(message: PrivateBurnReadMessage?, position: Int) {

            }

            override fun translateText(message: PrivateAbstractMessage?) {
                mPresenter.translateText(message)
            }

        }, true)
    }

    private fun scrollToBottom() {
        // Scrolls to the last index, itemCount - 1. For example, with 20 items it scrolls to
        // position 19.
        mLayoutManager?.scrollToPosition(mChatPrivateDetailAdapter.itemCount - 1)
    }

    /**
     * A null list keeps the current data. The list still scrolls to the bottom, ends the refresh
     * and sets the pull mode. Pull-from-start stays on only while hasMoreMessages is true.
     */
    override fun onReceivedMessages(messages: List<AbsConversationMessage>?, hasMoreMessages: Boolean) {
        if (messages != null) {
            mChatPrivateDetailAdapter.setData(messages)
        }
        scrollToBottom()
        mRvVideoCallingMessage?.onRefreshComplete()
        mRvVideoCallingMessage?.mode = if (hasMoreMessages) PullToRefreshBase.Mode.PULL_FROM_START else PullToRefreshBase.Mode.DISABLED
    }

    override fun onReceivedMoreMessages(messages: List<AbsConversationMessage>?, hasMoreMessages: Boolean) {
        messages?.let {
            // Older messages go above the current ones, and the item that was on top before
            // stays at the top of the view.
            mChatPrivateDetailAdapter.appendTop(it)
            // Example: when 15 older messages are put on top, the former first item moves to index
            // 15. Scrolling to index 15 at offset 0 keeps it at the top of the view.
            mLayoutManager?.scrollToPositionWithOffset(it.size, 0)
        }
        mRvVideoCallingMessage?.onRefreshComplete()
        mRvVideoCallingMessage?.mode = if (hasMoreMessages) PullToRefreshBase.Mode.PULL_FROM_START else PullToRefreshBase.Mode.DISABLED
    }

    override fun onReceivedMessageInserted(message: PrivateAbstractMessage?, isSend: Boolean) {
        // Every inserted message is added at the end and the list jumps to the bottom, whether it
        // was sent or received.
        mChatPrivateDetailAdapter.appendItem(message)
        scrollToBottom()
    }

    override fun onReceivedMessageDeleted(message: PrivateAbstractMessage?) {
        mChatPrivateDetailAdapter.deleteItem(message)
    }

    override fun onReceivedMessageStatusUpdated(msg: PrivateAbstractMessage?) {
        mChatPrivateDetailAdapter.updateItem(msg)
    }

    override fun onReceivedMessageInput(msg: String?) {
        mTvVideoCallingInput?.text = msg
    }

    /**
     * Sets the list's bottom margin to the keyboard height, which only works when its layout
     * params are MarginLayoutParams. The list scrolls to the bottom only when pushed is true.
     */
    override fun onReceivedSoftKeyboardStatusChanged(height: Int, pushed: Boolean) {
        mRvVideoCallingMessage?.let {
            val view = it.refreshableView
            if (view != null) {
                val layoutParams = view.layoutParams
                if (layoutParams is ViewGroup.MarginLayoutParams) {
                    layoutParams.bottomMargin = height
                    view.layoutParams = layoutParams
                }
                if (pushed) {
                    scrollToBottom()
                }
            }
        }
    }

    /**
     * FLAG_SECURE keeps the window content out of screenshots and non-secure displays. The
     * presenter can clear it and add it back through these two methods.
     */
    override fun onReceivedAddWindowFlags() {
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onReceivedClearWindowFlags() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onReceivedSwitchTranslate(isTranslateOpen: Boolean, sysLanguage: String?) {
        if (isTranslateOpen) {
            // tvTranslate must already be set by onVideoMessageState before this is called. The
            // adapter is switched in both cases.
            tvTranslate!!.setText(R.string.chat_message_translate_on)
        } else {
            tvTranslate!!.setText(R.string.chat_message_translate_off)
        }
        mChatPrivateDetailAdapter.switchTranslate(isTranslateOpen, sysLanguage)
    }

    override fun onReceivedDestroyed() {
        // Stops the timers the adapter is running.
        mChatPrivateDetailAdapter.cancelAllTimers()
    }

    override fun onBackPressed() {
        // super.onBackPressed is not called, so the presenter alone decides whether the screen
        // closes.
        mPresenter?.backPressed()
    }

    companion object {
        /**
         * 视频通话入口
         */
        @JvmStatic
        fun open(context: Context?, @AgoraRtcConfig.ChatVideoConfig.ChatVideoConfigDef source: Int, userInf: BaseUserEntity?) {
            // A null context does nothing. A context that is not a ComponentActivity gets
            // FLAG_ACTIVITY_NEW_TASK, which Android needs to start an activity from outside an
            // activity.
            if (context == null) return

            Intent(context, ChatVideoActivity::class.java).apply {
                putExtra("source", source)
                putExtra("base_user_entity", userInf)
                if (context !is ComponentActivity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(this)
            }
        }

        /**
         * Opens an existing call unless it has expired or was already hung up.
         */
        @JvmStatic
        fun open(context: Context?,
                 @AgoraRtcConfig.ChatVideoConfig.ChatVideoConfigDef source: Int,
                 userInf: BaseUserEntity?,
                 token: String,
                 chatId: String,
                 videoPrice: String,
                 chatPrice: String,
                 expireAt: Long = 0
        ) {
            // Starts nothing once the server time is past expireAt, or when this chatId was
            // already hung up. Example: with expireAt 1000 and a server time of 1001, it returns
            // at once.
            if (context == null || HelperUtil.App().serverTimeMillisByLocal > expireAt || AgoraRtcModule.hasHangUpChatId(chatId)) return

            Intent(context, ChatVideoActivity::class.java).apply {
                putExtra("source", source)
                putExtra("base_user_entity", userInf)
                putExtra("token", token)
                putExtra("chat_id", chatId)
                // videoPrice is stored under "chat_price" and chatPrice under "chat_other_price".
                putExtra("chat_price", videoPrice)
                putExtra("chat_other_price", chatPrice)
                putExtra("expire_at", expireAt)
                if (context !is ComponentActivity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(this)

            }
        }
    }


}
