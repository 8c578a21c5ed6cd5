/*
 * Binds a list of anchors to cards, each showing an avatar, a nickname, a status dot and an action
 * icon. setData replaces the whole list and addData appends a page to it. setShowOnLine switches
 * whether statuses are shown and counted. Taps on any card go through one shared listener, which
 * reads the anchor from the tapped view's tag and forwards it to the OnItemClickListener set by
 * the owner.
 */
package com.video.chat.controller.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.image.ImageLoaderManager
import com.nostra13.universalimageloader.core.ImageLoader
import com.video.chat.baseui.base.BaseTextView
import com.video.chat.baseui.base.OnBaseClickListener
import com.video.chat.data.entity.BaseUserEntity
import com.video.chat.module.user.entity.AnchorInfo
import com.yikt.tc.R

/**
 * Anchor cards of the home tabs. A tap on the card opens the anchor; a tap on its icon calls an
 * online anchor or chats with one who is not.
 */
class HomePageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The adapter keeps its own list, so later changes to a list passed in here do not reach the
     * grid.
     */
    private val mDatas = ArrayList<AnchorInfo>()

    /**
     * False while the list is the cached first page, whose states may be stale: no state is shown
     * and nobody counts as online.
     */
    private var isShowOnLine = true

    interface OnItemClickListener {
        fun onItemClick(uid: Int?)
        fun onItemIconClick(user: BaseUserEntity?, isOnLine: Boolean)
    }

    private var mListener: OnItemClickListener? = null
    fun setOnItemClickListener(listener: OnItemClickListener?) {
        mListener = listener
    }

    private val mOnBaseClickListener = object : OnBaseClickListener() {
        override fun onBaseClick(v: View?) {
            // A view without an AnchorInfo tag is ignored. The icon reports the user and the
            // online flag, while the card reports only the uid, which may be null.
            val info = v?.tag as? AnchorInfo ?: return
            if (v.id == R.id.mIvHomePageIcon) {
                mListener?.onItemIconClick(info.user, isOnLine(info))
            } else {
                mListener?.onItemClick(info.user?.uid)
            }
        }
    }

    /**
     * Rows already on screen are not refreshed, so only rows bound after this call show the new
     * setting.
     */
    fun setShowOnLine(showOnLine: Boolean) {
        isShowOnLine = showOnLine
    }

    /**
     * A null list leaves the current rows unchanged, while an empty list clears them all.
     */
    fun setData(data: ArrayList<AnchorInfo>?) {
        data?.let {
            mDatas.clear()
            mDatas.addAll(it)
            notifyDataSetChanged()
        }
    }

    fun addData(data: ArrayList<AnchorInfo>?) {
        data?.let {
            // With 20 rows shown and a page of 10 added, start is 20, so rows 20 to 29 are
            // announced as inserted.
            val start = mDatas.size
            mDatas.addAll(it)
            notifyItemRangeInserted(start, it.size)
        }
    }

    private fun isOnLine(info: AnchorInfo): Boolean {
        // "chatting" does not count as online, so such an anchor gets the chat icon. While states
        // are hidden, every anchor counts as offline.
        return isShowOnLine && (info.status == "online" || info.status == "working")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_page_anchor, parent, false)
        return AnchorViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only makes AnchorViewHolder, so this check always passes.
        if (holder is AnchorViewHolder) {
            holder.onBindUI(mDatas[position])
        }
    }

    override fun getItemCount(): Int {
        return mDatas.size
    }

    inner class AnchorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val mIvHomePageAvatar = itemView.findViewById<ImageView>(R.id.mIvHomePageAvatar)
        private val mTvHomePageNickname = itemView.findViewById<BaseTextView>(R.id.mTvHomePageNickname)
        private val mIvHomePageState = itemView.findViewById<ImageView>(R.id.mIvHomePageState)
        private val mIvHomePageIcon = itemView.findViewById<ImageView>(R.id.mIvHomePageIcon)

        fun onBindUI(info: AnchorInfo) {
            // The clicked view carries its anchor, so one shared listener serves every card.
            itemView.tag = info
            mIvHomePageIcon?.tag = info
            itemView.setOnClickListener(mOnBaseClickListener)
            mIvHomePageIcon?.setOnClickListener(mOnBaseClickListener)

            mTvHomePageNickname?.text = info.user?.nickname
            ImageLoader.getInstance().displayImage(
                info.user?.avatar, mIvHomePageAvatar,
                ImageLoaderManager.getBuilder(com.video.chat2c.R.drawable.profile_defaultphoto).build()
            )

            // The dot has three looks: one shared by "online" and "working", one for "chatting",
            // and one for any other status, null included.
            if (isShowOnLine) {
                mIvHomePageState?.visibility = View.VISIBLE
                mIvHomePageState?.setImageResource(
                    when (info.status) {
                        "online", "working" -> R.drawable.shape_oval_solid_78ff3c_size_10dp
                        "chatting" -> R.drawable.shape_oval_solid_ff2424_size_10dp
                        else -> R.drawable.shape_oval_solid_989898_size_10dp
                    }
                )
            } else {
                mIvHomePageState?.visibility = View.GONE
            }
            // The icon follows isOnLine, so hidden states also make every card show the chat icon.
            mIvHomePageIcon?.setImageResource(
                if (isOnLine(info)) R.drawable.home_page_call else R.drawable.home_page_chat
            )
        }
    }
}
