package com.video.chat.controller.activity.detail

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.viewpager2.widget.ViewPager2
import com.video.chat.baseui.base.BaseTextView
import com.video.chat.baseui.base.StateFrameLayout
import com.video.chat.baseui.base.flow.SingleTypeFlowLayout
import com.video.chat.baseui.base.mvp.BaseMVPFrameActivity
import com.video.chat.module.user.entity.UserInformationInfo
import com.yikt.tc.R

class AnchorDetailsActivity :
    BaseMVPFrameActivity<AnchorDetailsContract.IPresenter, AnchorDetailsContract.IModel>(),
    AnchorDetailsContract.IView {

    companion object {
        @JvmStatic
        fun open(context: Context?, uid: Int) {
            if (context == null) return
            val intent = Intent(context, AnchorDetailsActivity::class.java)
            intent.putExtra("uid", uid)
            if (context !is ComponentActivity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private var mSfAnchorDetailsState: StateFrameLayout? = null
    private var mVpAnchorDetailsBanner: ViewPager2? = null
    private var mTvAnchorDetailsIndicator: BaseTextView? = null
    private var mIvAnchorDetailsHolder: ImageView? = null
    private var mIvAnchorDetailsState: ImageView? = null
    private var mTvAnchorDetailsNickname: BaseTextView? = null
    private var mTvAnchorDetailsAge: BaseTextView? = null
    private var mTvAnchorDetailsPrice: BaseTextView? = null
    private var mTvAnchorDetailsSignature: BaseTextView? = null
    private var mFlAnchorDetailsTags: SingleTypeFlowLayout? = null
    private var mTvAnchorDetailsLike: BaseTextView? = null
    private var mTvAnchorDetailsCall: BaseTextView? = null

    override fun initViews() {
        setContentView(R.layout.activity_anchor_details)

        mSfAnchorDetailsState = findViewById(R.id.mSfAnchorDetailsState)
        mVpAnchorDetailsBanner = findViewById(R.id.mVpAnchorDetailsBanner)
        mTvAnchorDetailsIndicator = findViewById(R.id.mTvAnchorDetailsIndicator)
        mIvAnchorDetailsHolder = findViewById(R.id.mIvAnchorDetailsHolder)
        mIvAnchorDetailsState = findViewById(R.id.mIvAnchorDetailsState)
        mTvAnchorDetailsNickname = findViewById(R.id.mTvAnchorDetailsNickname)
        mTvAnchorDetailsAge = findViewById(R.id.mTvAnchorDetailsAge)
        mTvAnchorDetailsPrice = findViewById(R.id.mTvAnchorDetailsPrice)
        mTvAnchorDetailsSignature = findViewById(R.id.mTvAnchorDetailsSignature)
        mFlAnchorDetailsTags = findViewById(R.id.mFlAnchorDetailsTags)
        mTvAnchorDetailsLike = findViewById(R.id.mTvAnchorDetailsLike)
        mTvAnchorDetailsCall = findViewById(R.id.mTvAnchorDetailsCall)

        findViewById<View>(R.id.mIvAnchorDetailsBack)?.setOnClickListener(mPresenter.onBaseClick)
        mTvAnchorDetailsLike?.setOnClickListener(mPresenter.onBaseClick)
        mTvAnchorDetailsCall?.setOnClickListener(mPresenter.onBaseClick)
    }

    override fun initData() {
        mSfAnchorDetailsState?.let { state ->
            // 1 = loading
            state.setState(StateFrameLayout.STATE_LOADING)
            state.resetOnRetryListener {
                state.setState(StateFrameLayout.STATE_LOADING)
                mPresenter.request()
            }
        }
        mVpAnchorDetailsBanner?.let { pager ->
            pager.adapter = mPresenter.adapter
            pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    showIndicator(position)
                }
            })
        }
        mFlAnchorDetailsTags?.setAdapter(mPresenter.tagAdapter)
    }

    override fun providePresenter(): AnchorDetailsContract.IPresenter {
        return AnchorDetailsPresenter()
    }

    override fun provideModel(): AnchorDetailsContract.IModel {
        return AnchorDetailsModel(this)
    }

    private fun showIndicator(position: Int) {
        mTvAnchorDetailsIndicator?.text = "${position + 1}/${mPresenter.adapter.itemCount}"
    }

    override fun onUserInformationSuccess(info: UserInformationInfo, isLocal: Boolean) {
        // 3 = content
        mSfAnchorDetailsState?.setState(StateFrameLayout.STATE_CONTENT)
        mTvAnchorDetailsNickname?.text = info.user?.nickname
        mTvAnchorDetailsAge?.text = info.user?.age?.toString()
        mTvAnchorDetailsSignature?.text = info.signature
        mTvAnchorDetailsPrice?.text = getString(
            R.string.anchor_details_chat_salary, info.videoSalary.toString(), info.videoSalaryUnit
        )
        mIvAnchorDetailsState?.setImageResource(
            when (info.status) {
                "online", "working" -> R.drawable.shape_oval_solid_78ff3c_size_10dp
                "chatting" -> R.drawable.shape_oval_solid_ff2424_size_10dp
                else -> R.drawable.shape_oval_solid_989898_size_10dp
            }
        )
        mTvAnchorDetailsCall?.setText(
            if (info.isOnline == 1) R.string.anchor_details_video_call else R.string.anchor_details_chat
        )
        onAnchorLikeSuccess(info.isLiked())
    }

    override fun onUserInformationFailure(errno: Int, msg: String) {
        // 2 = failure, with retry
        mSfAnchorDetailsState?.setState(StateFrameLayout.STATE_FAILURE)
    }

    override fun onUserInformationEmpty() {
        // 4 = empty
        mSfAnchorDetailsState?.setState(StateFrameLayout.STATE_EMPTY)
    }

    override fun onUserInformationShowHolder() {
        mVpAnchorDetailsBanner?.visibility = View.GONE
        mTvAnchorDetailsIndicator?.visibility = View.GONE
        mIvAnchorDetailsHolder?.visibility = View.VISIBLE
    }

    override fun onUserInformationShowBanner(indicator: Boolean) {
        mIvAnchorDetailsHolder?.visibility = View.GONE
        mVpAnchorDetailsBanner?.visibility = View.VISIBLE
        mTvAnchorDetailsIndicator?.visibility = if (indicator) View.VISIBLE else View.GONE
        showIndicator(mVpAnchorDetailsBanner?.currentItem ?: 0)
    }

    override fun onAnchorLikeSuccess(like: Boolean) {
        mTvAnchorDetailsLike?.let {
            it.isSelected = like
            it.setText(if (like) R.string.anchor_details_liked else R.string.anchor_details_like)
        }
    }
}
