/*
 * Implements the profile model by delegating to UserData. request loads the user's information and
 * editInfo saves edited fields, and each relays the listener's result to the callback stored by
 * setCallback. Call setCallback before either method, because any result that arrives while no
 * callback is set is dropped.
 */
package com.video.chat.controller.activity.user

import android.content.Context

import com.video.chat.module.user.UserData
import com.video.chat.module.user.entity.UserInformationInfo

class UserInfoEditModel(private val context: Context): UserInfoEditContract.IModel{
    private var callback: UserInfoEditContract.IModel.IModelCallback? = null
    override fun setCallback(callback: UserInfoEditContract.IModel.IModelCallback?) {
        this.callback = callback
    }

    override fun request() {
        // A new UserData is created on each call. The listener's isLocal flag is not passed on, so
        // the callback cannot tell where the info came from.
        val mUserData = UserData()
        mUserData.userInfo(
            context,
            null,
            object : UserData.IOnUserInfoListener {
                override fun onSuccess(info: UserInformationInfo?, isLocal: Boolean) {
                    callback?.onUserInformationSuccess(info)
                }

                override fun onError(errno: Int, errMsg: String?) {
                    callback?.onUserInformationFailure(errno, errMsg)
                }
            })
    }

    override fun editInfo(
        nickname: String?,
        avatar: String?,
        gender: String?,
        country: String?,
        age: String?,
        language: String?,
        signature: String?,
        photos: String?,
        uploadId: String?
    ) {
        // Success carries no data, so the callback only learns that the save finished; errors
        // forward the code and message unchanged.
        UserData().editInfo(
            context,
            nickname,
            avatar,
            gender,
            country,
            age,
            language,
            signature,
            photos, uploadId,
            null,
            object : UserData.IEditInfoListener {
                override fun onSuccess() {
                    callback?.onUserInformationEditInfoSuccess()
                }

                override fun onError(errno: Int, errMsg: String?) {
                    callback?.onUserInformationEditInfoFailure(errno, errMsg)
                }
            })

    }
}
