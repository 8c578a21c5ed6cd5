/*
 * Drives loading of the home grid: it takes the category from the received intent, asks the model
 * for a page, and merges each result into the adapter it owns. mPage is shared between request and
 * onHomePageSuccess; it is reset to 1 on a fresh load and replaced by the page number the model
 * returns. Taps on adapter items open anchor details, a video call or a chat. The model callback
 * is registered in onIViewCreated, before the first request in onIViewResumed.
 */
package com.video.chat.controller.fragment.home

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.video.chat.baseui.base.OnBaseClickListener
import com.video.chat.controller.activity.chat.ChatDetailActivity
import com.video.chat.controller.activity.chatvideo.ChatVideoActivity
import com.video.chat.controller.activity.detail.AnchorDetailsActivity
import com.video.chat.controller.adapter.HomePageAdapter
import com.video.chat.data.entity.BaseUserEntity
import com.video.chat.module.agora.AgoraRtcConfig
import com.video.chat.module.user.entity.AnchorInfo

import java.util.ArrayList

class HomePagePresenter : HomePageContract.IPresenter()
        ,HomePageContract.IModel.IModelCallback {

    private var mType  = "hot"
    private var mPage : Int = 1
    private var isInit  = false

    override fun request(init: Boolean, isRefresh: Boolean) {
        if (init){
            // Resetting to 1 makes onHomePageSuccess replace the list instead of appending to it.
            mPage = 1
        }
        // With no view or no activity the request is skipped, and no callback will arrive.
        mView?.let { view->
            view.onProvideActivity()?.let {
                mModel?.request(it, mType, mPage, isRefresh)
            }
        }
    }

    override fun onIViewReceivedIntent(intent: Intent?, isRestored: Boolean, savedState: Bundle?) {
        super.onIViewReceivedIntent(intent, isRestored, savedState)
        intent?.let {
            mType = it.getStringExtra("type") ?: "hot"
        }
    }

    override fun onIViewCreated() {
        super.onIViewCreated()
        mModel?.setCallback(this)
        mView?.let {
            if (mType == "seen") {
                it.onHomePageDisabled()
            }else {
                it.onHomePageRefreshBoth()
            }
        }
    }

    /**
     * The "seen" list is reloaded on every resume. Other categories load only once, guarded by
     * isInit, and later updates for them come from pulls.
     */
    override fun onIViewResumed() {
        super.onIViewResumed()
        if (mType == "seen"){
            request()
        }else {
            if (!isInit) {
                isInit = true
                request()
            }
        }
    }

    private val mOnBaseClickListener = object : OnBaseClickListener() {
        override fun onBaseClick(v: View?) {
            mView?.let {
                v?.let {
                    when(it.id){

                    }
                }
            }
        }
    }

    /**
     * Built lazily on the first getAdapter call, which the fragment makes while setting up its
     * grid.
     */
    private val mAdapter: HomePageAdapter by lazy {
        HomePageAdapter().apply {
            setOnItemClickListener(object : HomePageAdapter.OnItemClickListener{
                override fun onItemClick(uid: Int?) {
                    uid?.let {
                        AnchorDetailsActivity.open(mView?.onProvideActivity(),it)
                    }
                }

                override fun onItemIconClick(user: BaseUserEntity?, isOnLine: Boolean) {
                    user?.let {
                        mView?.let { view ->
                            view.onProvideActivity()?.let { activity ->
                                if (isOnLine) {
                                    ChatVideoActivity.open(
                                            activity,
                                            AgoraRtcConfig.ChatVideoConfig.CHAT_VIDEO_CALL,
                                            it
                                    )
                                } else {
                                    ChatDetailActivity.open(activity, it)
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    override fun getOnBaseClick(): OnBaseClickListener? {
        return mOnBaseClickListener
    }

    override fun getAdapter(): HomePageAdapter {
        return mAdapter
    }

    override fun onHomePageSuccess(info: ArrayList<AnchorInfo>?, page: Int, isShowOnLine: Boolean) {
        mView?.let {
            mAdapter.setShowOnLine(isShowOnLine)
            info?.let { list ->
                if (list.isNotEmpty()) {
                    it.onHomePageSuccess()
                    // mPage is checked before it is updated. A first load with mPage 1 replaces
                    // the list, and the returned page, say 2, is then stored. The next pull-up
                    // asks for 2, and its results are appended.
                    if (mPage == 1){
                        mAdapter.setData(list)
                    }else {
                        mAdapter.addData(list)
                    }
                    mPage = page
                } else {
                    // An empty page keeps existing items on screen; the empty state is shown only
                    // when the adapter has no items.
                    if (mAdapter.getItemCount() > 0) {
                        it.onHomePageSuccess()
                    } else {
                        it.onHomePageEmpty()
                    }
                }
            }?:run {
                if (mAdapter.getItemCount() > 0) {
                    it.onHomePageSuccess()
                } else {
                    it.onHomePageEmpty()
                }
            }
        }
    }

    override fun onHomePageFailure(errno: Int, msg: String?) {
        mView?.let {
            // When a failure arrives with items already loaded, the list stays visible and only
            // the pull ends, instead of the failure screen being shown.
            if (mAdapter.getItemCount() > 0) {
                it.onHomePageSuccess()
            } else {
                it.onHomePageFailure(errno, msg)
            }
        }
    }
}
