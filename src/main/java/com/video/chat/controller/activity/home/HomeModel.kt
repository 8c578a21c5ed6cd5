/*
 * Fetches the user's information and the product list for recharge, forwarding each outcome to the
 * callback set through setCallback. Results that arrive while no callback is set are dropped, and
 * neither request returns anything directly.
 */
package com.video.chat.controller.activity.home

import android.content.Context
import com.video.chat.VCSdk
import com.video.chat.data.product.ProductEntity
import com.video.chat.module.product.ProductCallback
import com.video.chat.module.user.UserData
import com.video.chat.module.user.entity.UserInformationInfo

class HomeModel(private val context: Context) : HomeContract.IModel {

    private var callback: HomeContract.IModel.IModelCallback? = null

    override fun setCallback(callback: HomeContract.IModel.IModelCallback?) {
        this.callback = callback
    }

    override fun request() {

        UserData().userInfo(context, null, object : UserData.IOnUserInfoListener {

            // The isLocal flag is not forwarded, so the callback can't tell a local result from
            // any other.
            override fun onSuccess(info: UserInformationInfo?, isLocal: Boolean) {
                callback?.onUserInformationSuccess(info)
            }

            override fun onError(errno: Int, errMsg: String?) {
                callback?.onUserInformationFailure(errno, errMsg)
            }
        })
    }

    override fun requestRecharge() {

        VCSdk.product()
            .provideProducts(context, 1, object : ProductCallback {
                // Only the product list is passed on; gold and videoUrl are dropped here.
                override fun onSucceed(
                    gold: Long,
                    videoUrl: String?,
                    products: MutableList<ProductEntity>?
                ) {
                    callback?.onRechargeSuccess(products)
                }

                override fun onFailed(errno: Int, errMsg: String) {
                    callback?.onRechargeFailure(errno, errMsg)
                }
            })
    }
}
