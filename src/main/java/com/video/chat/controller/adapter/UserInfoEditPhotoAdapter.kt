/*
 * Holds the profile photo list and tells the listener through onDataRefresh after each add,
 * replace, removal or reset. replaceLocalData does not make that call. localUrl lists the files
 * that still need uploading, and uploadEdUrl collects the urls ready to save. replaceLocalData
 * links an upload result back to its photo by comparing Uri.fromFile(file).toString() with the
 * stored localUrl, so a picked photo must store its localUrl in that same form. Removal happens
 * inside the view holder, which then passes the removed photo to the listener.
 */
package com.video.chat.controller.adapter

import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.ImageLoader
import com.video.chat.baseui.base.OnBaseClickListener
import com.video.chat.module.upload.entity.UploadEntity
import com.video.chat.module.user.entity.UserPhotoEntity
import com.yikt.tc.R
import java.io.File

/**
 * Photo grid of the profile edit screen. Photos from the server carry only onLineUrl; a new pick
 * carries the file Uri in localUrl until its upload gives it an onLineUrl too.
 */
class UserInfoEditPhotoAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mListener: OnItemClickListener? = null

    var data: ArrayList<UserPhotoEntity> = ArrayList()
        set(value) {
            // The given list becomes the backing list itself, so later addData and removal calls
            // change the caller's list too.
            field = value
            notifyDataSetChanged()
            mListener?.onDataRefresh()
        }

    /**
     * Local files still waiting for their upload, in grid order.
     */
    val localUrl: ArrayList<File>
        get() {
            val list = ArrayList<File>()
            for (entity in data) {
                if (!TextUtils.isEmpty(entity.localUrl) && TextUtils.isEmpty(entity.onLineUrl)) {
                    Uri.parse(entity.localUrl).path?.let { list.add(File(it)) }
                }
            }
            return list
        }

    /**
     * Online urls of every photo that has one, in grid order.
     */
    val uploadEdUrl: ArrayList<String>
        get() {
            val list = ArrayList<String>()
            for (entity in data) {
                if (!TextUtils.isEmpty(entity.onLineUrl)) list.add(entity.onLineUrl!!)
            }
            return list
        }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        mListener = listener
    }

    fun addData(entity: UserPhotoEntity) {
        data.add(entity)
        // The new photo always goes at the end, so its position is the last index.
        notifyItemInserted(data.size - 1)
        mListener?.onDataRefresh()
    }

    fun replaceData(entity: UserPhotoEntity, position: Int) {
        // A position outside the list is ignored without any notification.
        if (position < 0 || position >= data.size) return
        data[position] = entity
        notifyItemChanged(position)
        mListener?.onDataRefresh()
    }

    /**
     * Gives the photo picked from this file the url its upload returned.
     */
    fun replaceLocalData(entity: UploadEntity) {
        val uri = Uri.fromFile(entity.file).toString()
        for ((index, photo) in data.withIndex()) {
            // Every photo with a matching Uri gets the url, so the same file picked twice is
            // updated in both places.
            if (uri == photo.localUrl) {
                photo.onLineUrl = entity.url
                notifyItemChanged(index)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user_info_edit_photo, parent, false)
        return PhotoViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as PhotoViewHolder).onBind(data[position])
    }

    inner class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val photo: ImageView? = itemView.findViewById(R.id.mIvUserInfoEditPhoto)
        private val remove: View? = itemView.findViewById(R.id.mIvUserInfoEditPhotoRemove)

        init {
            val click = object : OnBaseClickListener() {
                override fun onBaseClick(v: View?) {
                    // Reading the position at click time keeps it correct after earlier removals
                    // shift the rows. NO_POSITION means the row is being removed or rebound, so
                    // the tap is dropped.
                    val position = bindingAdapterPosition
                    if (position == RecyclerView.NO_POSITION) return
                    if (v === remove) {
                        // The list changes before the notification, as RecyclerView needs the data
                        // to match notifyItemRemoved.
                        val removed = data.removeAt(position)
                        notifyItemRemoved(position)
                        mListener?.onItemRemoveClick(removed)
                        mListener?.onDataRefresh()
                    } else {
                        mListener?.onItemClick(position)
                    }
                }
            }
            photo?.setOnClickListener(click)
            remove?.setOnClickListener(click)
        }

        fun onBind(entity: UserPhotoEntity) {
            // The local file wins when present, so a picked photo keeps showing from disk even
            // after its upload sets onLineUrl.
            val url = if (TextUtils.isEmpty(entity.localUrl)) entity.onLineUrl else entity.localUrl
            ImageLoader.getInstance().displayImage(url, photo)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
        fun onItemRemoveClick(data: UserPhotoEntity?)
        fun onDataRefresh()
    }
}
