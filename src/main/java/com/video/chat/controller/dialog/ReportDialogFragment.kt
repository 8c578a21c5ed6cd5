/*
 * Bottom-sheet dialog that lists report reasons from HelperUtil.App().reportAnchor and hands the
 * selected reason's type, together with the target uid, to an OnReportListener. type starts as the
 * first reason's type when the view is inflated, and later takes whatever value the adapter's item
 * click supplies. uid is read from the "id" argument in onViewCreated. onStart makes the sheet
 * wrap its content and, after layout, sets the peek height to the content's measured height so the
 * collapsed sheet shows all of it.
 */
package com.video.chat.controller.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.video.chat.baseui.base.BaseTextView
import com.video.chat.baseui.base.OnBaseClickListener
import com.video.chat.baseui.base.StateFrameLayout
import com.video.chat.baseui.base.dialog.BaseBottomSheetDialogFragmentBizarreTypeDialog
import com.video.chat.controller.adapter.ReportAdapter
import com.video.chat.tool.helper.HelperUtil
import com.yikt.tc.R

class ReportDialogFragment : BaseBottomSheetDialogFragmentBizarreTypeDialog() {

    private var mFlReportRoot: StateFrameLayout? = null

    companion object {
        /**
         * The reported user's id is stored under the "id" key and read back in onViewCreated.
         */
        fun newInstance(activity: FragmentActivity, uid: String) = ReportDialogFragment().apply {
            setDependentActivity(activity)
            val bundle = Bundle()
            bundle.putString("id", uid)
            arguments = bundle
        }
    }

    private var mListener: OnReportListener? = null

    fun setListener(mListener: OnReportListener?){
        this.mListener = mListener
    }

    private var type: String? = null
    private var uid: String? = null

    override fun onStart() {
        super.onStart()
        // Let the bottom sheet wrap its content, then peek at the full content height
        val dialog: BottomSheetDialog = dialog as BottomSheetDialog
        // design_bottom_sheet is the Material container that hosts the content view.
        val bottomSheet: View? = dialog.delegate.findViewById<View>(R.id.design_bottom_sheet)
        val layoutParams = bottomSheet?.layoutParams
        layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT

        val contentView = view
        // Posting waits until after layout, so measuredHeight holds the real content height
        // instead of zero.
        contentView?.post {
            var parent = (contentView.parent as View)
            var params = parent.layoutParams as CoordinatorLayout.LayoutParams
            var behavior = params.behavior
            // This assumes the content's parent is a CoordinatorLayout child with a
            // BottomSheetBehavior. The following !! throws if no behavior is attached.
            val bottomSheetBehavior = behavior as BottomSheetBehavior<*>?
            bottomSheetBehavior!!.peekHeight = contentView.measuredHeight
        }
    }

    override fun onInflateView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.dialog_report_fragment, container, false).apply {
            findViewById<FrameLayout>(R.id.mFlReportClose)?.setOnClickListener(mOnBaseClickListener)
            findViewById<BaseTextView>(R.id.mTvReportSubmit)?.setOnClickListener(mOnBaseClickListener)
            mFlReportRoot = findViewById(R.id.mFlReportRoot)
            // The first access here creates the lazy adapter together with its item-click
            // listener.
            findViewById<RecyclerView>(R.id.mRvReport)?.adapter = mAdapter
            val reports = HelperUtil.App().reportAnchor
            mAdapter.setData(reports)
            // With an empty reason list, type stays null and submitting passes a null type.
            if (reports.size > 0) type = reports[0].type
        }

    override fun onViewCreated() {
        super.onViewCreated()
        // The list is already filled during inflation, so the layout goes straight to its content
        // state.
        mFlReportRoot?.setState(StateFrameLayout.STATE_CONTENT)
        uid = arguments?.getString("id")
    }

    override fun onDialogCreated(dialog: Dialog) {
        super.onDialogCreated(dialog)
        supportStatusBarAndShowNav(false)
    }

    override fun provideTag(): String {
        return ReportDialogFragment::class.java.simpleName
    }

    override fun provideDialogFragmentStyle(): Int = 0

    override fun provideThemeStyle(): Int {
        return R.style.CustomBottomSheetDialogTheme
    }

    /**
     * Each item click overwrites type with the value the adapter passes, which may be null.
     */
    private val mAdapter: ReportAdapter by lazy {
        ReportAdapter().apply {
            setOnItemClickListener(object : ReportAdapter.OnItemClickListener {
                override fun onItemClick(value: String?) {
                    this@ReportDialogFragment.type = value
                }
            })
        }
    }

    private val mOnBaseClickListener = object : OnBaseClickListener() {
        override fun onBaseClick(v: View?) {
            when (v?.id) {
                R.id.mFlReportClose -> dismiss()
                // Submitting does not close the sheet. Each tap calls report again, and closing is
                // left to the listener or the close button.
                R.id.mTvReportSubmit -> mListener?.report(uid, type)
            }
        }
    }

    interface OnReportListener{
        fun report(uid: String?, type: String?)
    }
}
