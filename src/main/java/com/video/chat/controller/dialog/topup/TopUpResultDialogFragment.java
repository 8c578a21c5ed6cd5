/*
 * Shows the outcome of a top-up in a dialog. make stores the success flag, the coin count, the
 * activity's resources and an optional listener in fields, and bindView turns them into a success
 * or failure icon and text when the view is inflated. The single button dismisses the dialog, as
 * do back and an outside tap. onDismiss then tells the listener, so the caller can continue its
 * own flow once the dialog is gone.
 */
package com.video.chat.controller.dialog.topup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.fragment.app.FragmentActivity;

import com.video.chat.baseui.base.OnBaseClickListener;
import com.video.chat.baseui.base.dialog.BaseDialogFragmentBizarreTypeDialog;
import com.video.chat.baseui.tools.hint.dialog.DialogHint;
import com.video.chat.util.DipPxConversion;
import com.yikt.tc.R;

public final class TopUpResultDialogFragment extends BaseDialogFragmentBizarreTypeDialog {

    /*---------   以下是生成一个DialogFragment的代码   ---------*/
    private Resources mResources;
    private boolean isSucceed;
    private int mTopUpGoldCoinCount;
    /**
     * Optional; while it is null, nobody is told of the dismissal.
     */
    private TopUpResultDialogFragmentListener mListener;

    @NonNull
    @Override
    protected String provideTag() {
        return "TopUpResultDialogFragment";
    }


    @StyleRes
    @Override
    protected int provideThemeStyle() {
        return R.style.CustomDialogFragmentWithClipBoard;
    }

    @Override
    protected int provideDialogFragmentStyle() {
        return STYLE_NO_FRAME;
    }

    /**
     * listener may be null, and topUpGoldCoinCount is shown only when succeed is true.
     */
    public static DialogHint make(@NonNull FragmentActivity activity,
                                  boolean succeed,
                                  int topUpGoldCoinCount,
                                  @Nullable TopUpResultDialogFragmentListener listener) {
        TopUpResultDialogFragment dialogFragment = new TopUpResultDialogFragment();
        dialogFragment.setDependentActivity(activity);

        Resources resources = activity.getResources();
        dialogFragment.mResources = resources;
        dialogFragment.isSucceed = succeed;
        dialogFragment.mTopUpGoldCoinCount = topUpGoldCoinCount;

        dialogFragment.mListener = listener;
        return DialogHint.make(dialogFragment);
    }


    /*---------   以下是具体Dialog实现的代码   ---------*/
    private ImageView topUpResultDialog_iv_icon;
    private TextView topUpResultDialog_tv_desc;
    private TextView topUpResultDialog_tv_close;

    @Override
    protected View onInflateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        LayoutInflater newInflater = LayoutInflater.from(inflater.getContext());
        View view = newInflater.inflate(R.layout.dialog_top_up_result, container, false);
        bindView(view);
        return view;
    }

    @Override
    protected void onDialogCreated(@NonNull Dialog dialog) {
        // A cancel by back press or outside tap also ends in onDismiss, so the listener hears of
        // those dismissals too.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            if (lp != null) {
                lp.width = DipPxConversion.dip2px(dialog.getContext().getResources(), 265F);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The base class's dismissal handling runs before the listener is notified.
        super.onDismiss(dialog);
        TopUpResultDialogFragmentListener listener = mListener;
        if (listener != null) {
            listener.onDismissed();
        }
    }


    private void bindView(@NonNull View view) {
        topUpResultDialog_iv_icon = view.findViewById(R.id.topUpResultDialog_iv_icon);
        topUpResultDialog_tv_desc = view.findViewById(R.id.topUpResultDialog_tv_desc);
        topUpResultDialog_tv_close = view.findViewById(R.id.topUpResultDialog_tv_close);

        // On success the coin count is formatted into top_up_succeed_desc, so 100 coins fill that
        // template with 100. On failure a fixed string is used and the count is ignored. The icons
        // come from the chat2c R class, while the layout and strings come from the app's own R.
        if (isSucceed) {
            topUpResultDialog_iv_icon.setImageResource(com.video.chat2c.R.drawable.popup_success);
            topUpResultDialog_tv_desc.setText(mResources.getString(R.string.top_up_succeed_desc, mTopUpGoldCoinCount));
        } else {
            topUpResultDialog_iv_icon.setImageResource(com.video.chat2c.R.drawable.popup_fail);
            topUpResultDialog_tv_desc.setText(R.string.top_up_failed_desc);
        }

        topUpResultDialog_tv_close.setOnClickListener(mClickListener);
    }

    /*---------   逻辑实现部分   ---------*/
    private final View.OnClickListener mClickListener = new OnBaseClickListener() {
        @Override
        public void onBaseClick(@NonNull View view) {
            // Any click on the one bound view dismisses the dialog, and the listener is reached
            // through onDismiss.
            dismiss();
        }
    };

    /**
     * onDismissed carries no arguments, so the caller must already know the result and coin count
     * it passed to make.
     */
    public interface TopUpResultDialogFragmentListener {
        void onDismissed();
    }

}
