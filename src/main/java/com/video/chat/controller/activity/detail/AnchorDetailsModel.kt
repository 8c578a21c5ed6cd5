/*
 * Implements the anchor details model by handing each request to a fresh UserData instance and
 * forwarding its listener results to the one registered callback. Success and error from the user
 * info, like and tag calls map one to one onto IModelCallback methods. If no callback is set when
 * a result arrives, the safe calls drop that result silently.
 */
package com.video.chat.controller.activity.detail

import android.content.Context
import com.video.chat.module.user.UserData
import com.video.chat.module.user.entity.UserInformationInfo

class AnchorDetailsModel(private val context: Context) : AnchorDetailsContract.IModel {

    private var callback: AnchorDetailsContract.IModel.IModelCallback? = null

    override fun setCallback(callback: AnchorDetailsContract.IModel.IModelCallback?) {
        this.callback = callback
    }

    override fun request(uid: String) {
        // The callback field is read when each result arrives, not when the request starts, so a
        // callback set or cleared in between is the one that receives it.
        UserData().userInfo(context, uid, object : UserData.IOnUserInfoListener {
            override fun onSuccess(
                userEntity: UserInformationInfo?,
                isLocal: Boolean
            ) {
                callback?.onUserInformationSuccess(userEntity, isLocal)
            }

            override fun onError(errno: Int, errMsg: String?) {
                callback?.onUserInformationFailure(errno, errMsg)
            }
        }, false, true)
    }

    override fun requestAnchorLike(uid: String, like: Boolean) {
        UserData().apply {
            // like true calls anchorLike and false calls anchorCancelLike; both forward the like
            // value that the listener reports, so the presenter learns the resulting state from
            // the callback.
            if (like) anchorLike(context, uid, object : UserData.IAnchorLikeListener {
                override fun onSuccess(like: Boolean) {
                    callback?.onAnchorLikeSuccess(like)
                }

                override fun onError(errno: Int, errMsg: String?) {
                    callback?.onAnchorLikeFailure(errno, errMsg)
                }

            })
            else this.anchorCancelLike(context, uid, object : UserData.IAnchorLikeListener {
                override fun onSuccess(like: Boolean) {
                    callback?.onAnchorLikeSuccess(like)
                }

                override fun onError(errno: Int, errMsg: String?) {
                    callback?.onAnchorLikeFailure(errno, errMsg)
                }

            })
        }
    }

    override fun requestAnchorTag(uid: String, tagId: String, position: Int, isDialog: Boolean) {
        val data = UserData()
        val lis = object : UserData.IAnchorCommentListener {
            override fun onSuccess(isComment: Boolean, position: Int) {
                callback?.onAnchorTagSuccess(isComment, position)
            }

            override fun onError(errno: Int, errMsg: String?) {
                callback?.onAnchorTagFailure(errno, errMsg)
            }

        }
        // isDialog selects between adding and cancelling the tag comment, and one listener serves
        // both calls.
        if (isDialog) data.anchorComment(context, uid, tagId, position, lis)
        else data.anchorCancelComment(context, uid, tagId, position, lis)
    }
}
