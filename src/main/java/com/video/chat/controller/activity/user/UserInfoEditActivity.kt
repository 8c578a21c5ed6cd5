/*
 * Shows the user's own profile and sends edits back, acting as the view of a presenter and model
 * pair. initViews inflates the layout, sets up a three-column photo grid and sends most taps to
 * the presenter's shared click listener; the feedback and account-deletion taps are handled here
 * instead. The presenter calls back through the IView methods. onUserInformationSuccess fills
 * every field from the loaded profile, and the choose callbacks overwrite one label each.
 * onUserNickname and onUserSignature let the presenter read the current text of the two edit
 * fields.
 */
package com.video.chat.controller.activity.user

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.download.ImageDownloader
import com.video.chat.baseui.base.BaseEditText
import com.video.chat.baseui.base.BaseTextView
import com.video.chat.baseui.base.OnBaseClickListener
import com.video.chat.baseui.base.mvp.BaseMVPFrameActivity
import com.video.chat.module.user.entity.UserInformationInfo
import com.video.chat.tool.helper.HelperUtil
import com.yikt.tc.R
import java.io.File

/**
 * The user's own profile: avatar, nickname, signature, gender, age, country, language and photos,
 * saved together; it also leads to feedback and account deletion.
 */
class UserInfoEditActivity : BaseMVPFrameActivity<UserInfoEditContract.IPresenter, UserInfoEditContract.IModel>(),
    UserInfoEditContract.IView {

    companion object {
        @JvmStatic
        fun open(context: Context?) {
            if (context == null) return
            val intent = Intent(context, UserInfoEditActivity::class.java)
            // Any context that is not an activity, such as the application context, has no task to
            // join, and starting an activity from it needs FLAG_ACTIVITY_NEW_TASK.
            if (context !is ComponentActivity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * The view fields stay null until initViews runs, and every callback reaches them through ?.
     * so an absent view is skipped instead of crashing.
     */
    private var mIvUserInfoEditAvatar: ImageView? = null
    private var mEtUserInfoEditNickname: BaseEditText? = null
    private var mEtUserInfoEditSignature: BaseEditText? = null
    private var mTvUserInfoEditGender: BaseTextView? = null
    private var mTvUserInfoEditAge: BaseTextView? = null
    private var mTvUserInfoEditCountry: BaseTextView? = null
    private var mTvUserInfoEditLanguage: BaseTextView? = null
    private var mTvUserInfoEditAdd: BaseTextView? = null

    /**
     * Only the feedback and logout rows use this listener, and any other id falls through and does
     * nothing.
     */
    private val mOnBaseClickListener = object : OnBaseClickListener() {
        override fun onBaseClick(v: View?) {
            when (v?.id) {
                R.id.mTvUserInfoEditFeedback -> FeedbackActivity.open(this@UserInfoEditActivity)
                R.id.mTvUserInfoEditLogout -> AccountLogOutActivity.open(this@UserInfoEditActivity)
            }
        }
    }

    override fun initViews() {
        setContentView(R.layout.activity_user_info_edit)
        mIvUserInfoEditAvatar = findViewById(R.id.mIvUserInfoEditAvatar)
        mEtUserInfoEditNickname = findViewById(R.id.mEtUserInfoEditNickname)
        mEtUserInfoEditSignature = findViewById(R.id.mEtUserInfoEditSignature)
        mTvUserInfoEditGender = findViewById(R.id.mTvUserInfoEditGender)
        mTvUserInfoEditAge = findViewById(R.id.mTvUserInfoEditAge)
        mTvUserInfoEditCountry = findViewById(R.id.mTvUserInfoEditCountry)
        mTvUserInfoEditLanguage = findViewById(R.id.mTvUserInfoEditLanguage)
        mTvUserInfoEditAdd = findViewById(R.id.mTvUserInfoEditAdd)

        val photos = findViewById<RecyclerView>(R.id.mRvUserInfoEditPhoto)
        photos?.layoutManager = GridLayoutManager(this, 3)
        // The grid shows the presenter's adapter, so mPresenter must already be set when initViews
        // runs.
        photos?.adapter = mPresenter.getPhotoAdapter()

        // The presenter's listener tells its targets apart by view id.
        for (id in intArrayOf(R.id.mFlUserInfoEditAvatarRoot, R.id.mTvUserInfoEditAdd, R.id.mClUserInfoEditGender,
            R.id.mClUserInfoEditAge, R.id.mClUserInfoEditCountry, R.id.mClUserInfoEditLanguage, R.id.mTvUserInfoEditSubmit)) {
            // A missing view in the layout is skipped by the ?. call.
            findViewById<View>(id)?.setOnClickListener(mPresenter.getOnBaseClick())
        }
        findViewById<View>(R.id.mTvUserInfoEditFeedback)?.setOnClickListener(mOnBaseClickListener)
        findViewById<View>(R.id.mTvUserInfoEditLogout)?.setOnClickListener(mOnBaseClickListener)
    }

    override fun initData() {
    }

    override fun providePresenter(): UserInfoEditContract.IPresenter {
        return UserInfoEditPresenter()
    }

    override fun provideModel(): UserInfoEditContract.IModel {
        return UserInfoEditModel(this)
    }

    /**
     * When info.user is null the user fields keep their current text, but the signature is still
     * written from info.
     */
    override fun onUserInformationSuccess(info: UserInformationInfo) {
        info.user?.let { user ->
            ImageLoader.getInstance().displayImage(user.avatar, mIvUserInfoEditAvatar)
            mEtUserInfoEditNickname?.setText(user.nickname)
            // The gender number is turned into a string before HelperUtil maps it to display text.
            mTvUserInfoEditGender?.text = HelperUtil.App().getGenderValue(user.gender.toString())
            // An age of zero or less shows an empty label instead of "0".
            mTvUserInfoEditAge?.text = if (user.age > 0) user.age.toString() else ""
            mTvUserInfoEditCountry?.text = HelperUtil.App().getCountryName(user.country)
            mTvUserInfoEditLanguage?.text = user.language
        }
        mEtUserInfoEditSignature?.setText(info.signature)
    }

    /**
     * Only the message is shown to the user, and errno is ignored.
     */
    override fun onUserInformationFailure(errno: Int, errMsg: String) {
        onReceivedToastNotify(errMsg)
    }

    override fun onUserNickname(): String {
        // Returns an empty string, not null, when the view or its text is missing.
        return mEtUserInfoEditNickname?.text?.toString() ?: ""
    }

    override fun onUserSignature(): String {
        return mEtUserInfoEditSignature?.text?.toString() ?: ""
    }

    override fun onChooseLocalAvatar(file: File) {
        ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(file.absolutePath), mIvUserInfoEditAvatar)
    }

    /**
     * The choose callbacks write the presenter's display text exactly as given, with none of the
     * mapping that onUserInformationSuccess applies.
     */
    override fun onAgeChoose(age: String) {
        mTvUserInfoEditAge?.text = age
    }

    override fun onGenderChoose(gender: String) {
        mTvUserInfoEditGender?.text = gender
    }

    override fun onCountryChoose(country: String) {
        mTvUserInfoEditCountry?.text = country
    }

    override fun onLanguageChoose(language: String) {
        mTvUserInfoEditLanguage?.text = language
    }

    override fun onAddPhotoBtn(show: Boolean) {
        // GONE instead of INVISIBLE also frees the button's space in the layout.
        mTvUserInfoEditAdd?.visibility = if (show) View.VISIBLE else View.GONE
    }
}
