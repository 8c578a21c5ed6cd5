package com.video.chat.controller.activity.home

import android.view.View
import androidx.fragment.app.Fragment
import com.video.chat.VCSdk
import com.video.chat.baseui.base.OnBaseClickListener
import com.video.chat.controller.activity.chat.ChatMessageActivity
import com.video.chat.controller.activity.topup.TopUpActivity
import com.video.chat.controller.activity.user.UserInfoEditActivity
import com.video.chat.controller.fragment.home.HomePageFragment
import com.video.chat.controller.fragment.home.seen.AnchorDaoModule
import com.video.chat.data.product.ProductEntity
import com.video.chat.data.user.UserDataManager
import com.video.chat.module.im.IMManagerVideo
import com.video.chat.module.im.chat.ChatRecentInfo
import com.video.chat.module.im.chat.IMManagerVideoExtChat
import com.video.chat.module.user.entity.UserInformationInfo
import com.yikt.tc.R
import java.lang.ref.WeakReference

/**
 * Home screen: the four anchor tabs, the coin count, the discount tip and the unread lamp.
 */
class HomePresenter : HomeContract.IPresenter(), HomeContract.IModel.IModelCallback {

    /**
     * Same order as HomeActivity.titles: hot, new, like, seen.
     */
    private val mFragments: List<Fragment> by lazy {
        listOf(
            HomePageFragment.newInstance(HomeActivity.TYPE_HOMEPAGE_HOT),
            HomePageFragment.newInstance(HomeActivity.TYPE_HOMEPAGE_NEW),
            HomePageFragment.newInstance(HomeActivity.TYPE_HOMEPAGE_LIKE),
            HomePageFragment.newInstance(HomeActivity.TYPE_HOMEPAGE_SEEN)
        )
    }

    private var mExtChat: WeakReference<IMManagerVideoExtChat>? = null

    /**
     * Unread count per conversation, kept so single updates can be summed with the rest.
     */
    private val mUnreadCounts = HashMap<Int, Int>()

    private val mOnBaseClickListener = object : OnBaseClickListener() {
        override fun onBaseClick(v: View?) {
            val activity = mView?.onProvideActivity() ?: return
            when (v?.id) {
                R.id.mTvHomeCoinNum, R.id.mClHomeRechargeTip -> TopUpActivity.open(activity, null)
                R.id.mIvHomeMessage -> ChatMessageActivity.open(activity)
                R.id.mIvHomeUserCenter -> UserInfoEditActivity.open(activity)
            }
        }
    }

    private val mRecentListener = object : IMManagerVideoExtChat.ICallbackRecentListener() {
        override fun onCallback(hasMore: Boolean, list: List<ChatRecentInfo>?) {
            mView?.onPostToUi {
                mUnreadCounts.clear()
                list?.forEach { putUnread(it) }
                showReminder()
            }
        }

        override fun onLoadMore(hasMore: Boolean, list: List<ChatRecentInfo>?) {
            mView?.onPostToUi {
                list?.forEach { putUnread(it) }
                showReminder()
            }
        }

        override fun onFriendRecentConversationInserted(recentConversation: ChatRecentInfo?) {
            onRecentChanged(recentConversation)
        }

        override fun onFriendRecentConversationUpdated(recentConversation: ChatRecentInfo?) {
            onRecentChanged(recentConversation)
        }

        override fun onFriendRecentConversationMoveToTop(recentConversation: ChatRecentInfo?) {
            onRecentChanged(recentConversation)
        }
    }

    private fun onRecentChanged(info: ChatRecentInfo?) {
        mView?.onPostToUi {
            putUnread(info)
            showReminder()
        }
    }

    private fun putUnread(info: ChatRecentInfo?) {
        info?.user?.let { mUnreadCounts[it.uid] = info.unreadCount }
    }

    /**
     * No unread hides the lamp; more than 99 shows only the dot.
     */
    private fun showReminder() {
        val view = mView ?: return
        val total = mUnreadCounts.values.sum().toLong()
        when {
            total <= 0 -> view.onHomeShowReminderHide()
            total > 99 -> view.onHomeShowReminderSmall()
            else -> view.onHomeShowReminderNum(total)
        }
    }

    override fun getOnBaseClick(): OnBaseClickListener {
        return mOnBaseClickListener
    }

    override fun getFragments(): List<Fragment> {
        return mFragments
    }

    override fun onIViewCreated() {
        super.onIViewCreated()
        mModel?.setCallback(this)
        mView?.let { view ->
            // The seen tab reads this user's own database of opened anchors.
            view.onProvideActivity()?.let {
                AnchorDaoModule.create(it, UserDataManager.ins().userIdInt)
            }
            view.onHomeHideDiscountInfo()
            view.onHomeShowReminderHide()
            view.onCoinNum(UserDataManager.ins().gold)
        }
        // Every login lands here: a user who just logged in is signed in to messaging too (the start
        // signs in only a saved login).
        IMManagerVideo.instance()?.autoLogin()
        IMManagerVideo.instance()?.extChat?.let {
            mExtChat = WeakReference(it)
            it.addRecentConversationListener(mRecentListener)
        }
        // A paid purchase whose report never reached the server is reported now.
        VCSdk.pay().payCheck(mView?.onProvideActivity())
    }

    /**
     * Balance and discount are asked again on every return, e.g. after a top-up or a call.
     */
    override fun onIViewResumed() {
        super.onIViewResumed()
        mModel?.request()
        mModel?.requestRecharge()
    }

    override fun onIViewDestroyed() {
        super.onIViewDestroyed()
        mExtChat?.get()?.removeRecentConversationListener(mRecentListener)
        mExtChat = null
    }

    override fun onUserInformationSuccess(info: UserInformationInfo?) {
        info?.let { mView?.onCoinNum(it.gold) }
    }

    override fun onUserInformationFailure(errno: Int, msg: String?) {
        mView?.onCoinNum(UserDataManager.ins().gold)
    }

    override fun onRechargeSuccess(info: List<ProductEntity>?) {
        val discount = info?.firstOrNull { it.hasDiscount() }
        if (discount != null) {
            mView?.onHomeShowDiscountInfo(discount)
        } else {
            mView?.onHomeHideDiscountInfo()
        }
    }

    override fun onRechargeFailure(errno: Int, msg: String) {
        mView?.onHomeHideDiscountInfo()
    }
}
