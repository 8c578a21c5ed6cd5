/*
 * Shows a checkbox list of ConfigInfo entries in which one to three can be chosen at once. setData
 * replaces the list, each click toggles the tapped entry within those limits and redraws every
 * row, and getCurrentChooseName joins the chosen names into one string. The selection lives in
 * each entry's isChoose flag, and addAll copies references, so the caller's ConfigInfo objects are
 * changed in place.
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

class MultiSelectAdapter() :  RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    private val mDatas = ArrayList<ConfigInfo>()
    private var mLanguage = StringBuilder()
    private val maxChooseNum = 3
    private val minChooseNum = 1
    private val mOnBaseClickListener = object : OnBaseClickListener() {
        override fun onBaseClick(v: View?) {
            // The tag is the ConfigInfo that onBindUI set from mDatas, so the clicked entry is the
            // same object the list holds.
            v?.tag?.let {
                val data = it as ConfigInfo?
                data?.let {
                    // The last selected item cannot be deselected
                    if (getCurrentChooseNum() == minChooseNum
                        && getCurrentChooseComparedName().equals(data.name)) {
                        return
                    }

                    // Entries are matched by name, and the new state is true only if fewer than
                    // three are chosen and the entry was unchosen. With three chosen, tapping a
                    // chosen entry clears it and tapping an unchosen one leaves it unchosen. With
                    // two chosen, tapping an unchosen entry selects it as the third.
                    for (info in mDatas) {
                        if (info.name == data.name) {
                            info.isChoose =
                                getCurrentChooseNum() < maxChooseNum && !data.isChoose
                        }
                    }
                    notifyDataSetChanged()
                }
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

    private fun getCurrentChooseNum(): Int {
        var num = 0;
        for (info in mDatas) {
            if (info.isChoose) {
                num ++
            }
        }
        return num;
    }

    /**
     * Clears the shared builder and appends each chosen name followed by a comma, in mDatas order;
     * for example, chosen A and C give "A,C,". The same builder instance is returned every time,
     * so a result kept from an earlier call changes when this is called again.
     */
    fun getCurrentChooseName(): StringBuilder {
        mLanguage.clear()
        var dataTmp: ArrayList<ConfigInfo> = ArrayList<ConfigInfo>()
        dataTmp.addAll(mDatas);
        dataTmp.reversed()
        for (info in dataTmp) {
            if (info.isChoose) {
                mLanguage.append(info.name).append(",")
            }
        }
        return mLanguage
    }

    /**
     * Returns the name of the last chosen entry, or null if none. The click guard uses it only
     * when exactly one entry is chosen, where it is that entry's name.
     */
    private fun getCurrentChooseComparedName(): String? {
        var name: String? = null
        for (info in mDatas) {
            if (info.isChoose) {
                name = info.name
            }
        }
        return name;
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_report_layout, parent, false)
        return MultiSelectViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MultiSelectViewHolder) {
            holder.onBindUI(mOnBaseClickListener,mDatas[position])
        }
    }

    override fun getItemCount(): Int {
        return mDatas.size;
    }

    inner class MultiSelectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        private val mTvReportContent = itemView.findViewById<BaseTextView>(R.id.mTvReportContent)
        private val mCbReportBox = itemView.findViewById<CheckBox>(R.id.mCbReportBox)

        fun onBindUI(listener: OnBaseClickListener,data: ConfigInfo?) {
            data?.let {
                itemView.tag = data
                itemView.setOnClickListener(listener)
                mTvReportContent?.text = data.name
                mCbReportBox?.isChecked = data.isChoose
            }
        }

    }
}
