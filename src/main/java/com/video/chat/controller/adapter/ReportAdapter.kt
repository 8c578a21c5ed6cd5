/*
 * Shows a single-choice checkbox list of ConfigInfo entries. The chosen row is kept only as an
 * index, mChoosePosition. A click stores the row's position from its tag, passes that entry's type
 * to the listener, and redraws all rows so that only the row at that index is checked.
 */
package com.video.chat.controller.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import com.video.chat.baseui.base.BaseTextView
import com.video.chat.baseui.base.OnBaseClickListener
import com.video.chat.module.config.ConfigInfo
import com.yikt.tc.R

class ReportAdapter() :  RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    private val mDatas = ArrayList<ConfigInfo>()
    /**
     * Starts at 0, so the first row shows as checked before any click. setData does not reset it,
     * so after a shorter list is loaded it may match no row.
     */
    private var mChoosePosition = 0

    interface OnItemClickListener{
        fun onItemClick(type: String?)
    }
    private var mListener: OnItemClickListener? = null
    fun setOnItemClickListener(listener: OnItemClickListener?){
        mListener = listener
    }

    private val mOnBaseClickListener = object : OnBaseClickListener() {
        override fun onBaseClick(v: View?) {
            v?.tag?.let {
                // The tag holds the position set in onBindUI; it stays current because every
                // change here rebinds all rows through notifyDataSetChanged.
                mChoosePosition = it as Int
                // The listener is told before the redraw; with no listener set, only the checkbox
                // state changes.
                mListener?.onItemClick(mDatas[mChoosePosition].type)
                notifyDataSetChanged()
            }
        }
    }

    fun setData(data: ArrayList<ConfigInfo>?) {
        data?.let {
            mDatas.clear()
            mDatas.addAll(it)
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_report_layout, parent, false)
        return ReportViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ReportViewHolder) {
            holder.onBindUI(mOnBaseClickListener,mDatas[position],position,mChoosePosition == position)
        }
    }

    override fun getItemCount(): Int {
        return mDatas.size;
    }

    inner class ReportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        private val mTvReportContent = itemView.findViewById<BaseTextView>(R.id.mTvReportContent)
        private val mCbReportBox = itemView.findViewById<CheckBox>(R.id.mCbReportBox)

        fun onBindUI(listener: OnBaseClickListener,data: ConfigInfo?,position: Int,isCheck: Boolean) {
            data?.let {
                itemView.tag = position
                itemView.setOnClickListener(listener)
                mTvReportContent?.text = data.name
                mCbReportBox?.isChecked = isCheck
            }
        }
    }
}
