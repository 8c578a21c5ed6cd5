/*
 * Declares the MVP contract for the anchor details screen. The presenter exposes a tag adapter, a
 * list adapter and a click listener for the view, and it starts loading with request. The model
 * fetches user information and sends like and tag requests. Results come back through
 * IModelCallback, and the presenter passes them on to the view.
 */
package com.video.chat.controller.activity.detail

import androidx.recyclerview.widget.RecyclerView
import com.video.chat.baseui.base.BaseActivity
import com.video.chat.baseui.base.OnBaseClickListener
import com.video.chat.baseui.base.flow.SingleTypeFlowLayout
import com.video.chat.baseui.base.mvp.MVPFrameContract
import com.video.chat.module.user.entity.UserInformationInfo

interface AnchorDetailsContract {

    abstract class IPresenter : MVPFrameContract.IPresenter<IView, IModel>() {
        abstract val tagAdapter: SingleTypeFlowLayout.BaseFlowItemAdapter
        abstract fun request()
        abstract val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>
        abstract val onBaseClick: OnBaseClickListener
    }

    interface IView : MVPFrameContract.IView<BaseActivity> {
        /**
         * Takes a non-null info while the model callback delivers a nullable one, so the presenter
         * must handle null before calling this.
         */
        fun onUserInformationSuccess(info: UserInformationInfo, isLocal: Boolean)
        fun onUserInformationFailure(errno: Int, msg: String)
        fun onUserInformationEmpty()

        fun onUserInformationShowHolder()
        fun onUserInformationShowBanner(indicator: Boolean)

        fun onAnchorLikeSuccess(like: Boolean)
    }

    interface IModel : MVPFrameContract.IModel {
        fun request(uid: String)
        fun setCallback(callback: IModelCallback?)

        fun requestAnchorLike(uid: String, like: Boolean)
        /**
         * In AnchorDetailsModel, isDialog true sends anchorComment and false sends
         * anchorCancelComment.
         */
        fun requestAnchorTag(uid: String, tagId: String, position: Int, isDialog: Boolean)

        interface IModelCallback {
            fun onUserInformationSuccess(info: UserInformationInfo?, isLocal: Boolean)
            fun onUserInformationFailure(errno: Int, msg: String?)

            fun onAnchorLikeSuccess(like: Boolean)
            fun onAnchorLikeFailure(errno: Int, msg: String?)

            fun onAnchorTagSuccess(isComment: Boolean, position: Int)
            fun onAnchorTagFailure(errno: Int, msg: String?)
        }
    }
}
