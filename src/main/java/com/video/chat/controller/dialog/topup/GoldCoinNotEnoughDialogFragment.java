/*
 * Shows a small modal prompt built from the dialog_gold_not_enough layout, with two controls: a
 * close icon and a button that opens TopUpActivity for the chat id handed to make. make creates
 * the fragment, ties it to the activity and stores the chat id in a field before wrapping it in a
 * DialogHint, so the id is in place before any click reads it. The base class drives the
 * lifecycle: onInflateView builds and binds the views, and onDialogCreated sizes the window.
 */
package com.video.chat.controller.dialog.topup;

import android.app.Dialog;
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
import com.video.chat.controller.activity.topup.TopUpActivity;
import com.video.chat.util.DipPxConversion;
import com.yikt.tc.R;

public final class GoldCoinNotEnoughDialogFragment extends BaseDialogFragmentBizarreTypeDialog {

    /*---------   以下是生成一个DialogFragment的代码   ---------*/
    private String mChatId;

    @NonNull
    @Override
    protected String provideTag() {
        return "GoldCoinNotEnoughDialogFragment";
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
     * Static factory that returns the fragment wrapped in a DialogHint; mChatId is assigned only
     * here, so this is the path that gives the buy button its chat id.
     */
    public static DialogHint make(@NonNull FragmentActivity activity, @NonNull String chatId) {
        GoldCoinNotEnoughDialogFragment dialogFragment = new GoldCoinNotEnoughDialogFragment();
        dialogFragment.setDependentActivity(activity);

        dialogFragment.mChatId = chatId;
        return DialogHint.make(dialogFragment);
    }

    /*---------   以下是具体Dialog实现的代码   ---------*/
    private ImageView goldNotEnoughDialog_iv_close;
    private TextView topUpResultDialog_tv_getGold;

    @Override
    protected View onInflateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        LayoutInflater newInflater = LayoutInflater.from(inflater.getContext());
        // attachToRoot is false, so the container only supplies layout parameters and the base
        // class gets the view through the return value.
        View view = newInflater.inflate(R.layout.dialog_gold_not_enough, container, false);
        bindView(view);
        return view;
    }

    @Override
    protected void onDialogCreated(@NonNull Dialog dialog) {
        // Back press and a tap outside the window both close the dialog, as well as the close
        // icon.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            if (lp != null) {
                lp.width = DipPxConversion.dip2px(getActivity(), 265F);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }
        }
    }

    private void bindView(@NonNull View view) {
        goldNotEnoughDialog_iv_close = view.findViewById(R.id.goldNotEnoughDialog_iv_close);
        topUpResultDialog_tv_getGold = view.findViewById(R.id.topUpResultDialog_tv_getGold);

        goldNotEnoughDialog_iv_close.setOnClickListener(mClickListener);
        topUpResultDialog_tv_getGold.setOnClickListener(mClickListener);
    }


    /*---------   逻辑实现部分   ---------*/
    private final View.OnClickListener mClickListener = new OnBaseClickListener() {
        @Override
        public void onBaseClick(@NonNull View view) {
            // The two bound views are matched by identity, and a click on any other view does
            // nothing.
            if (view == goldNotEnoughDialog_iv_close) {
                dismiss();
            } else if (view == topUpResultDialog_tv_getGold) {
                FragmentActivity activity = getActivity();
                // The top-up screen opens only when checkRun accepts the activity, but the dialog
                // is dismissed either way.
                if (checkRun(activity)) {
                    TopUpActivity.open(activity, mChatId);
                }
                dismiss();
            }
        }
    };

}
