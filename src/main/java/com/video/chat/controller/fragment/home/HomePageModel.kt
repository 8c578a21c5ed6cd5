/*
 * Fetches anchor lists for a category and reports them to a single callback set by the presenter.
 * The "seen" category is answered at once from AnchorDaoModule, with page 1 and online status
 * shown. Any other category goes through UserData.anchorList, whose success or error is forwarded
 * unchanged.
 */
package com.video.chat.controller.fragment.home

import android.content.Context

import com.video.chat.controller.fragment.home.seen.AnchorDaoModule
import com.video.chat.module.user.UserData
import com.video.chat.module.user.entity.AnchorInfo

import java.util.ArrayList

class HomePageModel : HomePageContract.IModel {

    /**
     * Until setCallback is called this stays null and every result is dropped silently, so the
     * callback must be set before request.
     */
    private  var callback: HomePageContract.IModel.IModelCallback? = null

    override fun setCallback(callback: HomePageContract.IModel.IModelCallback) {
        this.callback = callback
    }


    override fun request(context: Context, category: String, page: Int, isRefresh: Boolean) {
        if (category == "seen"){
            callback?.onHomePageSuccess(AnchorDaoModule.getAnchorList() as ArrayList<AnchorInfo>?, 1, true)
        }else {
            UserData().anchorList(
                    context,
                    category,
                    page,
                    isRefresh,
                    object : UserData.IAnchorListListener {
                        override fun onSuccess(info: ArrayList<AnchorInfo>?, page: Int, isShowOnLine: Boolean) {
                            callback?.onHomePageSuccess(info, page, isShowOnLine)
                        }

                        override fun onError(errno: Int, errMsg: String?) {
                            callback?.onHomePageFailure(errno, errMsg)
                        }
                    }
            )
        }
    }
}
