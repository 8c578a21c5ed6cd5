/*
 * Splits the home anchor list into three parts. The view only switches display states and
 * pull-to-refresh modes. The model fetches a page of anchors for a category and reports it through
 * a callback it is given. The presenter drives the requests and owns the list adapter.
 */
package com.video.chat.controller.fragment.home

import android.content.Context

import androidx.recyclerview.widget.RecyclerView

import com.video.chat.baseui.base.BaseFragment
import com.video.chat.baseui.base.OnBaseClickListener
import com.video.chat.baseui.base.mvp.MVPFrameContract
import com.video.chat.module.user.entity.AnchorInfo

import java.util.ArrayList

interface HomePageContract {

    interface IView : MVPFrameContract.IView<BaseFragment> {
        fun onHomePageSuccess()
        fun onHomePageFailure(errno: Int, msg: String?)
        fun onHomePageEmpty()
        fun onHomePageRefreshBoth()
        fun onHomePageDisabled()
    }

    interface IModel : MVPFrameContract.IModel {
        fun setCallback(callback: IModelCallback)
        fun request(context: Context, category: String, page: Int=0, isRefresh: Boolean)

        interface IModelCallback {
            fun onHomePageSuccess(info: ArrayList<AnchorInfo>?, page: Int, isShowOnLine: Boolean)
            fun onHomePageFailure(errno: Int, msg: String?)
        }
    }

    abstract class IPresenter : MVPFrameContract.IPresenter<IView, IModel>() {
        /**
         * With the defaults, a plain call restarts from the first page as a non-refresh load.
         */
        abstract fun request(init: Boolean = true, isRefresh: Boolean = false)
        abstract fun getAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>
        abstract fun getOnBaseClick(): OnBaseClickListener?
    }

}
