/*
 * Declares the MVP contract for editing a user's profile. The view shows loaded user information
 * and chosen values. The model loads and saves the profile and reports back through
 * IModelCallback. The presenter links the two and also supplies the photo list adapter and a click
 * handler. The model callback passes nullable info and messages while the view methods take
 * non-null ones, so the presenter has to resolve nulls before forwarding.
 */
package com.video.chat.controller.activity.user

import androidx.recyclerview.widget.RecyclerView

import com.video.chat.baseui.base.BaseActivity
import com.video.chat.baseui.base.OnBaseClickListener
import com.video.chat.baseui.base.mvp.MVPFrameContract
import com.video.chat.module.user.entity.UserInformationInfo

import java.io.File

interface UserInfoEditContract{
    interface IView: MVPFrameContract.IView<BaseActivity>{
        fun onUserInformationSuccess(info: UserInformationInfo)
        fun onUserInformationFailure(errno: Int, errMsg: String)

        /**
         * Unlike the other view methods, these two return values, so the caller reads the current
         * nickname and signature text from the view.
         */
        fun onUserNickname():String
        fun onUserSignature():String

        fun onChooseLocalAvatar(file: File)
        fun onAgeChoose(age: String)
        fun onGenderChoose(gender: String)
        fun onCountryChoose(country: String)
        fun onLanguageChoose(language: String)

        fun onAddPhotoBtn(show: Boolean)
    }

    interface IModel: MVPFrameContract.IModel{
        interface IModelCallback{
            fun onUserInformationSuccess(info: UserInformationInfo?)
            fun onUserInformationFailure(errno: Int, errMsg: String?)

            fun onUserInformationEditInfoSuccess()
            fun onUserInformationEditInfoFailure(errno: Int, errMsg: String?)
        }

        fun setCallback(callback: IModelCallback?)
        fun request()
        /**
         * Every profile field is nullable and all are sent in one call; the outcome arrives
         * through the edit-info methods of IModelCallback.
         */
        fun editInfo(nickname:String?, avatar:String?, gender:String?, country:String?, age:String?, language:String?, signature: String?, photos: String?, uploadId: String?)
    }

    abstract class IPresenter: MVPFrameContract.IPresenter<IView, IModel>(){
        abstract fun request()
        abstract fun getPhotoAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>
        abstract fun getOnBaseClick(): OnBaseClickListener
    }
}
