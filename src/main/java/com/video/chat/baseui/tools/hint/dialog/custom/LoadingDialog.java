/*
 * Shows a centered, wrap-content dialog with an endlessly spinning image, tied to an activity
 * through a weak reference so this object does not keep the activity alive. show() opens the
 * dialog and starts a rotation animator. The dismiss listener cancels that animator and clears a
 * dismiss-in-progress flag. dismiss() sets the flag by a synchronized test-and-set, so repeated
 * dismiss calls before the callback arrives do nothing. The redefine and listener setters change
 * cancel behaviour after construction.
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
import com.video.chat.baseui.tools.hint.dialog.DialogHint;

import java.lang.ref.WeakReference;

public class LoadingDialog implements DialogHint.BizarreTypeDialog, DialogHint.AutoPriorityProvider,
        DialogHint.RedefinableDialog, DialogHint.Able2ListenCancelDialog {
    private final WeakReference<Activity> mActivity;
    private Dialog mDialog;
    private View mLoadingView;
    private ObjectAnimator mLoadingAnimator;
    /**
     * True from the moment dismiss() claims the dismissal until onDismiss runs; it is only read
     * and written inside the synchronized helpers.
     */
    private volatile boolean isPerformingDismiss;

    public LoadingDialog(Activity activity, DialogInterface.OnCancelListener onCancelListener) {
        mActivity = new WeakReference<>(activity);
        buildViews(activity, onCancelListener);
    }

    private void buildViews(Activity activity, DialogInterface.OnCancelListener onCancelListener) {
        mDialog = new Dialog(activity,R.style.dialog_loading);
        // dismiss() reads the owner activity back to check that it is still alive, so it must be
        // set here.
        mDialog.setOwnerActivity(activity);
        mDialog.setContentView(R.layout.dialog_loading);
        // Defaults are cancellable by back and by touching outside; redefineCancelable and
        // redefineCancelableOutsideTouch can change them later.
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);
        if (onCancelListener != null) {
            mDialog.setOnCancelListener(onCancelListener);
        }
        // Cancelling a Dialog also dismisses it, so this listener runs on every way the dialog
        // closes.
        mDialog.setOnDismissListener(mDismissListener);
        // This may be null if the layout lacks the id; show() checks for that before animating.
        mLoadingView = mDialog.findViewById(R.id.loadingDialog_iv_loading);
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
        Activity activity = mActivity.get();
        // Skips showing when the activity has been collected or is finishing, because a dialog
        // cannot be added to a closing window.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The isShowing guard stops a second show() from starting a second animator on the same
        // view.
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
            if (mLoadingView != null) {
                // Rotates 0 to 359 degrees every 1200 ms with linear timing; a repeat count of -1
                // is ValueAnimator.INFINITE, so it runs until it is cancelled.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mLoadingView, "rotation", 0f, 359f).setDuration(1200);
                objectAnimator.setInterpolator(new LinearInterpolator());
                objectAnimator.setRepeatCount(-1);
                objectAnimator.start();
                // Kept so the dismiss listener can stop it.
                mLoadingAnimator = objectAnimator;
            }
        }
    }

    @Override
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            // The first caller gets false and goes on to dismiss; later callers get true until
            // onDismiss resets the flag.
            if (!isPerformingDismiss()) {
                Activity ab = mDialog.getOwnerActivity();
                // Activity.isDestroyed exists only from API 17, so older devices fall back to
                // isFinishing.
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

    private final DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (mLoadingAnimator != null) {
                // Without this cancel, the infinite animator keeps running and keeps a reference
                // to the view after the dialog is gone.
                mLoadingAnimator.cancel();
                mLoadingAnimator = null;
            }
            resetIsPerformingDismiss();
        }
    };

    /**
     * Returns the old flag and sets it to true in one locked step, so only one of two concurrent
     * callers sees false.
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
        // Returns the same fixed value for every loading dialog.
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
}
