package com.video.chat.controller.activity.detail

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.image.ImageLoaderManager
import com.nostra13.universalimageloader.core.ImageLoader
import com.video.chat.baseui.base.BaseTextView
import com.video.chat.baseui.base.OnBaseClickListener
import com.video.chat.baseui.base.flow.SingleTypeFlowLayout
import com.video.chat.controller.activity.chat.ChatDetailActivity
import com.video.chat.controller.activity.chatvideo.ChatVideoActivity
import com.video.chat.controller.fragment.home.seen.AnchorDaoModule
import com.video.chat.module.agora.AgoraRtcConfig
import com.video.chat.module.user.entity.AnchorInfo
import com.video.chat.module.user.entity.UserInformationInfo
import com.video.chat.module.user.entity.UserTagInfo
import com.yikt.tc.R

/**
 * One anchor's profile: photos, tags, like / unlike, and a call (online) or chat button. Every
 * anchor opened here is added to the seen list.
 */
class AnchorDetailsPresenter : AnchorDetailsContract.IPresenter(),
    AnchorDetailsContract.IModel.IModelCallback {

    private var mUid = 0
    private var mInfo: UserInformationInfo? = null
    private val mPhotos = ArrayList<String>()
    private val mTags = ArrayList<UserTagInfo>()

    override fun onIViewReceivedIntent(intent: Intent?, restore: Boolean, savedInstanceState: Bundle?) {
        super.onIViewReceivedIntent(intent, restore, savedInstanceState)
        mUid = intent?.getIntExtra("uid", 0) ?: 0
    }

    override fun onIViewCreated() {
        super.onIViewCreated()
        mModel?.setCallback(this)
        mView?.onUserInformationShowHolder()
        request()
    }

    override fun request() {
        mModel?.request(mUid.toString())
    }

    override val onBaseClick: OnBaseClickListener = object : OnBaseClickListener() {
        override fun onBaseClick(v: View?) {
            val view = mView ?: return
            when (v?.id) {
                R.id.mIvAnchorDetailsBack -> view.onReceivedFinishInstructions()
                R.id.mTvAnchorDetailsLike -> mInfo?.let {
                    mModel?.requestAnchorLike(mUid.toString(), !it.isLiked())
                }
                R.id.mTvAnchorDetailsCall -> mInfo?.let {
                    val activity = view.onProvideActivity() ?: return
                    if (isOnLine(it)) {
                        ChatVideoActivity.open(activity, AgoraRtcConfig.ChatVideoConfig.CHAT_VIDEO_CALL, it.user)
                    } else {
                        ChatDetailActivity.open(activity, it.user)
                    }
                }
            }
        }
    }

    override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder> =
        object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_anchor_details_photo, parent, false)
                return object : RecyclerView.ViewHolder(view) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                ImageLoader.getInstance().displayImage(
                    mPhotos[position], holder.itemView as ImageView,
                    ImageLoaderManager.getBuilder(com.video.chat2c.R.drawable.profile_defaultphoto).build()
                )
            }

            override fun getItemCount(): Int = mPhotos.size
        }

    override val tagAdapter: SingleTypeFlowLayout.BaseFlowItemAdapter =
        object : SingleTypeFlowLayout.BaseFlowItemAdapter() {
            override fun getCount(): Int = mTags.size

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_anchor_details_tag, parent, false)
                val tag = mTags[position]
                (view as BaseTextView).text = view.context.getString(
                    R.string.anchor_details_tag, tag.name, tag.count
                )
                view.isSelected = tag.isCommented()
                // A tap comments the tag, a second tap takes the comment back.
                view.setOnClickListener {
                    mModel?.requestAnchorTag(
                        mUid.toString(), tag.tagId.toString(), position, !tag.isCommented()
                    )
                }
                return view
            }
        }

    /**
     * Only an anchor marked online can take a call; the others get a chat.
     */
    private fun isOnLine(info: UserInformationInfo): Boolean {
        return info.isOnline == 1
    }

    override fun onUserInformationSuccess(info: UserInformationInfo?, isLocal: Boolean) {
        val view = mView ?: return
        if (info == null) {
            // A cached copy may already be on screen; only a fresh empty answer empties it.
            if (!isLocal) view.onUserInformationEmpty()
            return
        }
        mInfo = info
        mPhotos.clear()
        info.photos?.filter { it.isNotEmpty() }?.let { mPhotos.addAll(it) }
        adapter.notifyDataSetChanged()
        mTags.clear()
        info.tags?.let { mTags.addAll(it) }
        tagAdapter.notifyDataSetChanged()

        if (mPhotos.isEmpty()) {
            view.onUserInformationShowHolder()
        } else {
            view.onUserInformationShowBanner(mPhotos.size > 1)
        }
        view.onUserInformationSuccess(info, isLocal)
        if (!isLocal) {
            AnchorDaoModule.addAnchor(AnchorInfo().apply {
                status = info.status
                user = info.user
            })
        }
    }

    override fun onUserInformationFailure(errno: Int, msg: String?) {
        // A cached copy already shown stays; the failure state is only for an empty screen.
        if (mInfo == null) {
            mView?.onUserInformationFailure(errno, msg ?: "")
        } else {
            msg?.let { mView?.onReceivedToastNotify(it) }
        }
    }

    override fun onAnchorLikeSuccess(like: Boolean) {
        mInfo?.isLike = if (like) 1 else 0
        mView?.onAnchorLikeSuccess(like)
    }

    override fun onAnchorLikeFailure(errno: Int, msg: String?) {
        msg?.let { mView?.onReceivedToastNotify(it) }
    }

    override fun onAnchorTagSuccess(isComment: Boolean, position: Int) {
        mTags.getOrNull(position)?.let {
            it.isComment = if (isComment) 1 else 0
            it.count = if (isComment) it.count + 1 else maxOf(0, it.count - 1)
            tagAdapter.notifyDataSetChanged()
        }
    }

    override fun onAnchorTagFailure(errno: Int, msg: String?) {
        msg?.let { mView?.onReceivedToastNotify(it) }
    }
}
