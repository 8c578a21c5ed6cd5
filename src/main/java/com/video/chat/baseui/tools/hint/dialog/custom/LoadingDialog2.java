/*
 * Works like LoadingDialog, but also shows a tip text under the spinner, and the text can be
 * changed while the dialog is open. The constructor builds the dialog, sets the text and sets the
 * dismiss listener. show() starts an infinite rotation. dismiss() claims a synchronized flag and
 * closes the dialog only while the owner activity is alive. onDismiss clears the flag and cancels
 * the animator. Unlike LoadingDialog, show() does not check whether the activity is gone or
 * finishing.
 */
package com.video.chat.baseui.tools.hint.dialog.custom;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import com.video.chat.baseui.R;
import com.video.chat.baseui.base.BaseTextView;
import com.video.chat.baseui.tools.hint.dialog.DialogHint;

import java.lang.ref.WeakReference;

public class LoadingDialog2 implements DialogHint.BizarreTypeDialog, DialogHint.AutoPriorityProvider,
        DialogHint.RedefinableDialog, DialogHint.Able2ListenCancelDialog {
    private final WeakReference<Activity> mActivity;
    private Dialog mDialog;
    private View mLoadingView;
    private BaseTextView textView;
    private ObjectAnimator mLoadingAnimator;

    /**
     * Set by dismiss() and cleared by onDismiss; it is only accessed inside the synchronized
     * helpers.
     */
    private boolean isPerformingDismiss;

    private final DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Resets the flag before stopping the animation, so a later show/dismiss cycle can
            // dismiss again.
            resetIsPerformingDismiss();
            if (mLoadingAnimator != null) {
                mLoadingAnimator.cancel();
            }
        }
    };

    public LoadingDialog2(Activity activity, String tipText, DialogInterface.OnCancelListener onCancelListener) {
        mActivity = new WeakReference<>(activity);
        buildViews( activity, tipText, onCancelListener);
    }

    private void buildViews( Activity activity,  String tipText, DialogInterface.OnCancelListener onCancelListener) {
        mDialog = new Dialog(activity,R.style.dialog_loading);
        mDialog.setContentView(R.layout.dialog_loading2);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);
        // dismiss() relies on this owner activity to decide whether it is still safe to close the
        // dialog.
        mDialog.setOwnerActivity(activity);
        if (onCancelListener != null) {
            mDialog.setOnCancelListener(onCancelListener);
        }
        mDialog.setOnDismissListener(mDismissListener);
        mLoadingView = mDialog.findViewById(R.id.loadingDialog_iv_loading);
        // The layout must contain this text view, because the next line uses it without a null
        // check.
        textView = mDialog.findViewById(R.id.loadingDialog_btv_content);
        textView.setText(tipText);
        Window window = mDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER;
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }

    }

    @Override
    public void show() {
        // Guards against starting a second animator while the dialog is already shown.
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
            if (mLoadingView != null) {
                // One full turn every 1200 ms; the field keeps it so onDismiss can cancel it. It
                // is replaced on the next show().
                mLoadingAnimator = ObjectAnimator.ofFloat(mLoadingView, "rotation", 0f, 359f).setDuration(1200);
                mLoadingAnimator.setInterpolator(new LinearInterpolator());
                mLoadingAnimator.setRepeatCount(-1);
                mLoadingAnimator.start();
            }
        }
    }

    @Override
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            // Test-and-set: only the first call gets through until onDismiss resets the flag.
            if (!isPerformingDismiss()) {
                Activity ab = mDialog.getOwnerActivity();
                // isDestroyed is only available from API 17; older devices check isFinishing
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (ab != null && !ab.isDestroyed()) {
                        mDialog.dismiss();
                    }
                } else if (ab!=null && !ab.isFinishing()) {
                    mDialog.dismiss();
                }
            }
        }
    }

    @Override
    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    @Override
    public Activity provideActivity() {
        return mActivity.get();
    }
    /**
     * Reads the old value and sets it to true atomically under the object lock.
     */
    private synchronized boolean isPerformingDismiss() {
        if (isPerformingDismiss) {
            return true;
        }
        isPerformingDismiss = true;
        return false;
    }

    private synchronized void resetIsPerformingDismiss() {
        isPerformingDismiss = false;
    }

    @Override
    public int providePriority() {
        // Returns the same constant as LoadingDialog.
        return -2;
    }
    @Override
    public void redefineCancelable(boolean isCancelable) {
        if (mDialog!=null) {
            mDialog.setCancelable(isCancelable);
        }
    }

    @Override
    public void redefineCancelableOutsideTouch(boolean isCancelableOutsideTouch) {
        if (mDialog!=null) {
            mDialog.setCanceledOnTouchOutside(isCancelableOutsideTouch);
        }
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        if (mDialog!=null) {
            mDialog.setOnCancelListener(onCancelListener);
        }
    }

    /**
     * Updates the tip in place, for example to show progress while the dialog stays open.
     */
    public void setTipText(String tipText) {
        if (textView!=null) {
            textView.setText(tipText);
        }
    }
}
