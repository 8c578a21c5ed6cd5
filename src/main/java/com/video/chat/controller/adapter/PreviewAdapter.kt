/*
 * Displays a list of image URIs, each in an ImageClipView, and reports any tap on a photo to the
 * OnPreviewListener passed in. setData replaces the list and redraws it. All holders share one
 * click listener, so the callback does not say which photo was tapped.
 */
package com.video.chat.controller.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.video.chat.baseui.base.OnBaseClickListener
import com.video.chat.baseui.base.image.ImageClipView
import com.yikt.tc.R

class PreviewAdapter(private val click: OnPreviewListener): RecyclerView.Adapter<PreviewAdapter.PreviewViewHolder>() {
    private val mDatas = ArrayList<String>()
    private val mClickListener = object: OnBaseClickListener(){
        override fun onBaseClick(v: View?) {
            click.onPhotoTap()
        }
    }

    fun setData(data: ArrayList<String>?){
        data?.let {
            mDatas.clear()
            mDatas.addAll(it)
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreviewViewHolder{
        val view = LayoutInflater.from(parent.context).inflate(R.layout.preview_item_layout, parent, false)
        return PreviewViewHolder(view, mClickListener)
    }

    override fun getItemCount(): Int {
        return mDatas.size
    }

    override fun onBindViewHolder(holder: PreviewViewHolder, position: Int) {
        holder.onBind(mDatas[position])
    }

    inner class PreviewViewHolder(itemView: View, clickListener: View.OnClickListener):
        RecyclerView.ViewHolder(itemView){
        /**
         * The root view of the inflated layout must be an ImageClipView, otherwise this cast
         * throws when the holder is created.
         */
        private val photoView = itemView as ImageClipView

        init {
            photoView.setOnClickListener(clickListener)
        }

        fun onBind(url: String?){
            itemView.tag = url
            photoView.setUri(url)
        }

        /**
         * Delegates to the photo view, so the owner can clear a photo's drag state through its
         * holder.
         */
        fun resetDragState(){
            photoView.resetDragState()
        }
    }

    interface OnPreviewListener{
        fun onPhotoTap()
    }
}
