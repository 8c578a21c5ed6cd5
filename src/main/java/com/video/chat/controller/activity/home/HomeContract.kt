/*
 * Defines the home screen's MVP roles. The presenter drives the IView display callbacks, calls the
 * model's request methods and receives their outcomes through IModelCallback, which the model
 * needs set first via setCallback. The presenter also gives the view its shared click listener and
 * the pager's fragment list.
 */
package com.video.chat.controller.activity.home

import androidx.fragment.app.Fragment
import com.video.chat.baseui.base.BaseActivity
import com.video.chat.baseui.base.OnBaseClickListener
import com.video.chat.baseui.base.mvp.MVPFrameContract
import com.video.chat.data.product.ProductEntity
import com.video.chat.module.user.entity.UserInformationInfo

interface HomeContract {

    interface IView : MVPFrameContract.IView<BaseActivity> {

        /**
         * Callers may omit coin to show 0.
         */
        fun onCoinNum(coin: Long = 0)

        fun onHomeShowReminderHide()

        fun onHomeShowReminderSmall()

        fun onHomeShowReminderNum(num: Long)

        fun onHomeShowDiscountInfo(entity: ProductEntity?)

        fun onHomeHideDiscountInfo()
    }

    interface IModel : MVPFrameContract.IModel {

        interface IModelCallback {

            fun onUserInformationSuccess(info: UserInformationInfo?)

            fun onUserInformationFailure(errno: Int, msg: String?)

            fun onRechargeSuccess(info: List<ProductEntity>?)

            fun onRechargeFailure(errno: Int, msg: String)
        }

        fun setCallback(callback: IModelCallback?)

        fun request()

        fun requestRecharge()
    }

    abstract class IPresenter : MVPFrameContract.IPresenter<IView, IModel>() {

        abstract fun getOnBaseClick(): OnBaseClickListener

        abstract fun getFragments(): List<Fragment>
    }
}
