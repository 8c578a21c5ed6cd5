/*
 * Full-screen text-entry dialog that reports what the user types through an OnSendClickListener.
 * newInstance stores the initial text and a price string as arguments, and onViewCreated reads
 * them back, fills and focuses the edit field, and routes the IME send action and the send button
 * to dealInput. Tapping the root dismisses the dialog. A layout listener on the root watches its
 * bottom edge: it reports the keyboard height, and it dismisses the dialog once the keyboard
 * closes. On teardown onDestroyView passes the trimmed text to save unless inputCleared is set,
 * then calls the listener's dismiss.
 */
package com.video.chat.controller.dialog

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.video.chat.baseui.base.BaseEditText
import com.video.chat.baseui.base.BaseTextView
import com.video.chat.baseui.base.OnBaseClickListener
import com.video.chat.baseui.base.dialog.BaseDialogFragmentBizarreTypeDialog
import com.yikt.tc.R

class InputDialogFragment : BaseDialogFragmentBizarreTypeDialog() {

    private var mFlInputRoot: FrameLayout? = null
    private var mFlInputSend: FrameLayout? = null
    private var mEtInput: BaseEditText? = null
    private var mTvInputSend: BaseTextView? = null
    private var mChatDold:String?=null

    companion object {
        /**
         * chatDold defaults to an empty string and is stored under the "chat_price" key. The text
         * may be null.
         */
        fun newInstance(activity: FragmentActivity, text: String? = null,chatDold:String="") =
            InputDialogFragment().apply {
                val bundle = Bundle()
                bundle.putString("text", text)
                bundle.putString("chat_price", chatDold)
                arguments = bundle
                setDependentActivity(activity)
            }
    }

    private var mListener: OnSendClickListener? = null

    fun setListener(mListener: OnSendClickListener?) {
        this.mListener = mListener
    }

    override fun onInflateView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.dialog_input_fragment, container, false).apply {
            mFlInputRoot = findViewById(R.id.mFlInputRoot)
            mEtInput = findViewById(R.id.mEtInput)
            mFlInputSend = findViewById(R.id.mFlInputSend)
            mTvInputSend = findViewById(R.id.mTvInputSend)
        }

    override fun onViewCreated() {
        super.onViewCreated()
        // The send frame triggers dealInput, while a tap on the surrounding root closes the
        // dialog.
        mFlInputSend?.setOnClickListener(mOnBaseClickListener)
        mFlInputRoot?.setOnClickListener(mOnBaseClickListener)
        // With no arguments, mText stays null and the field is filled with null.
        if (arguments != null) {
            mText = arguments?.getString("text")
            mChatDold=arguments?.getString("chat_price")
        }
        mEtInput?.setText(mText)
        mEtInput?.requestFocus()
        // Only IME_ACTION_SEND is consumed by returning true. Any other editor action falls
        // through to default handling.
        mEtInput?.setOnEditorActionListener(object :TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEND){
                    dealInput()
                    return true
                }
                return false
            }

        })
        mEtInput?.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any text change marks the input as not cleared, so onDestroyView will pass it to
                // save.
                inputCleared = false
            }

        })
        // The listener is added only after focus is requested, so the keyboard opening is seen as
        // the first shrink of the root.
        addOnSoftKeyBoardVisibleListener()
    }

    override fun onDialogCreated(dialog: Dialog) {
        super.onDialogCreated(dialog)
        dialog.window?.run {
            // The transparent background and MATCH_PARENT size let mFlInputRoot cover the whole
            // screen, so a tap anywhere outside the input closes the dialog.
            setBackgroundDrawable(ContextCompat.getDrawable(requireContext(),R.color.transparent))
            val lp = attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.MATCH_PARENT
            attributes = lp
        }
    }

    override fun provideTag(): String {
        return InputDialogFragment::class.java.simpleName
    }

    override fun onDestroyView() {
        // The save call comes before the listener's dismiss, so the caller has the leftover draft
        // before it handles the close.
        if (!inputCleared) mListener?.save(mEtInput?.text.toString().trim())
        mListener?.dismiss()
        super.onDestroyView()
    }

    /**
     * Input that is empty or only whitespace is ignored. The field is not cleared here; clearInput
     * does that.
     */
    private fun dealInput(){
        val value: String = mEtInput?.text.toString().trim()
        if (TextUtils.isEmpty(value)) return
        inputCleared = false
        mListener?.send(value)
    }

    private val mOnBaseClickListener = object : OnBaseClickListener() {
        override fun onBaseClick(v: View?) {
            when (v?.id) {
                R.id.mFlInputSend -> dealInput()
                R.id.mFlInputRoot -> {
                    dismiss()
                }
            }
        }
    }

    /**
     * Sets the flag before clearing the text, so the emptied field is treated as already handled.
     */
    fun clearInput() {
        inputCleared = true
        mEtInput?.setText("")
    }

    /**
     * Holds the root's bottom edge as measured while the keyboard is shown. It is compared against
     * later layouts to detect the keyboard closing.
     */
    private var softKeyboardOpenedBottom = 0
    private var softKeyboardOpened = false
    private var mText: String? = null
    private var inputCleared = false

    // A shrinking root means the soft keyboard opened; growing back from that height means it closed.
    private fun addOnSoftKeyBoardVisibleListener() {
        mFlInputRoot?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // A zero bottom means the root has not been laid out yet, so there is no real
                // change to compare.
                if (bottom <= 0 || oldBottom <= 0) return
                when {
                    oldBottom > bottom -> {
                        softKeyboardOpened = true
                        softKeyboardOpenedBottom = bottom
                        // For example, if oldBottom is 2000 and bottom is 1200, the keyboard takes
                        // 800 pixels and height(800) is reported.
                        val i = oldBottom - bottom
                        mListener?.height(i)
                    }
                    // The dialog closes only when the root grows back from exactly the recorded
                    // keyboard-open height. The listener removes itself first so the dismiss runs
                    // only once.
                    bottom > oldBottom -> if (oldBottom == softKeyboardOpenedBottom && softKeyboardOpened) {
                        v.removeOnLayoutChangeListener(this)
                        dismiss()
                    }
                }
            }
        })
    }

    override fun provideDialogFragmentStyle(): Int = 0

    override fun provideThemeStyle(): Int = R.style.CustomBottomInputStyle

    /**
     * Callbacks on the caller's side: send for a non-blank trimmed value, save for leftover text
     * at teardown, dismiss on close, and height for the keyboard height in pixels.
     */
    interface OnSendClickListener {
        fun send(value: String)
        fun dismiss()
        fun save(value: String)
        fun height(height: Int)
    }
}
