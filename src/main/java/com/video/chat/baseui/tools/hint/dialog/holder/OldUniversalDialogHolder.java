/*
 * Builds and fills an older-style centered alert dialog. The constructor inflates the layout into
 * a supplied Dialog, caches its views and sizes the window, after which callers push title,
 * content, spacing and button data through the UniversalDialogHolder methods. Pixel widths are
 * computed once from dp values and kept in static fields that every instance shares. Each button
 * carries its HintAction in its view tag, and one shared click listener reads the tag and runs
 * that action.
 */
package com.video.chat.baseui.tools.hint.dialog.holder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.video.chat.baseui.R;
import com.video.chat.baseui.base.OnBaseClickListener;
import com.video.chat.baseui.tools.hint.HintAction;
import com.video.chat.baseui.tools.hint.dialog.DialogHint;
import com.video.chat.util.DipPxConversion;

public class OldUniversalDialogHolder implements UniversalDialogHolder {

    /**
     * 通用Dialog宽度
     */
    private static int mUniversalWidth = -1;
    /**
     * -1 marks a width not yet computed; each of these three static caches is filled on first use
     * and never reset.
     */
    private static int mDoubleButtonWidth = -1;
    private static int mSingleButtonWidth = -1;

    /**
     * Converts 280 dp to pixels using the first caller's activity and caches the result. The check
     * is repeated inside the lock on DialogHint.class so that two threads racing past the outer
     * check convert only once. Later calls return the cached value whatever activity they pass.
     */
    public static int getUniversalWidth(Activity activity) {
        if (mUniversalWidth == -1) {
            synchronized (DialogHint.class) {
                if (mUniversalWidth == -1) {
                    mUniversalWidth = DipPxConversion.dip2px(activity, 280.0f);
                }
            }
        }
        return mUniversalWidth;
    }

    /**
     * Width of the confirm button when a cancel button sits beside it: 105 dp in pixels, cached
     * like the universal width.
     */
    public static int getDoubleButtonWidth(Context context) {
        if (mDoubleButtonWidth == -1) {
            synchronized (DialogHint.class) {
                if (mDoubleButtonWidth == -1) {
                    mDoubleButtonWidth = DipPxConversion.dip2px(context, 105.0f);
                }
            }
        }
        return mDoubleButtonWidth;
    }

    /**
     * Width of the confirm button when it stands alone: 230 dp in pixels, cached the same way.
     */
    public static int getSingleButtonWidth(Context context) {
        if (mSingleButtonWidth == -1) {
            synchronized (DialogHint.class) {
                if (mSingleButtonWidth == -1) {
                    mSingleButtonWidth = DipPxConversion.dip2px(context, 230.0f);
                }
            }
        }
        return mSingleButtonWidth;
    }

    private final View mRoot;
    private final TextView titleView;
    private final TextView messageView;

    private final TextView cancelButton;
    private final View dividerView;
    private final TextView confirmButton;

    /**
     * setContentView must run before the lookups, since the dialog can only find these views once
     * its layout is set.
     */
    public OldUniversalDialogHolder(Activity activity, Dialog dialog) {
        dialog.setContentView(R.layout.dialog_universal_old);
        mRoot = dialog.findViewById(R.id.universalDialog_ll_root);
        titleView = dialog.findViewById(R.id.universalDialog_tv_title);
        messageView = dialog.findViewById(R.id.universalDialog_tv_content);
        cancelButton = dialog.findViewById(R.id.universalDialog_tv_cancel);
        confirmButton = dialog.findViewById(R.id.universalDialog_tv_confirm);
        dividerView = dialog.findViewById(R.id.universalDialog_v_buttonDivider);
        // The window is centered with the fixed universal width and a height that wraps its
        // content; with no window, the layout keeps its own sizing.
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER;
            lp.width = getUniversalWidth(activity);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }

    @Override
    public View getRoot() {
        return mRoot;
    }

    @Override
    public void updateTitle(CharSequence title) {
        titleView.setText(title);
        // A null or empty title hides the view with GONE, so it takes no space.
        titleView.setVisibility(title != null && title.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateContent(CharSequence content) {
        // Content is set as given, with no change to visibility.
        messageView.setText(content);
    }

    @Override
    public void updateRowSpacing(float add, float multi) {
        messageView.setLineSpacing(add, multi);
    }

    @Override
    public void updateContentTextTop(int top) {
        // Only the top padding changes; the left, right and bottom values are read back and kept.
        messageView.setPadding(messageView.getPaddingLeft(), top, messageView.getPaddingRight(), messageView.getPaddingBottom());
    }

    @Override
    public void updateButtonText(CharSequence confirmText, HintAction confirmAction, CharSequence cancelText, HintAction cancelAction) {
        // The confirm button always gets the shared listener, and its action is stored as the view
        // tag for that listener to run.
        confirmButton.setText(confirmText);
        confirmButton.setOnClickListener(mClickListener);
        confirmButton.setTag(confirmAction);
        // Non-empty cancel text shows the divider and the cancel button and narrows confirm to the
        // two-button width; null or empty text hides both and widens confirm to the single-button
        // width.
        if (!TextUtils.isEmpty(cancelText)) {
            dividerView.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(cancelText);
            cancelButton.setOnClickListener(mClickListener);
            cancelButton.setTag(cancelAction);
            ViewGroup.LayoutParams layoutParams = confirmButton.getLayoutParams();
            // The width changes only when the button already has layout params, and
            // setLayoutParams is needed for the new width to take effect.
            if (layoutParams != null) {
                layoutParams.width = getDoubleButtonWidth(confirmButton.getContext());
                confirmButton.setLayoutParams(layoutParams);
            }
        } else {
            dividerView.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            // Clearing the listener and tag leaves a hidden cancel button with no action from an
            // earlier call.
            cancelButton.setOnClickListener(null);
            cancelButton.setTag(null);
            ViewGroup.LayoutParams layoutParams = confirmButton.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = getSingleButtonWidth(confirmButton.getContext());
                confirmButton.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void updateExtraHintCancelAndConfirmBtnBgAndTextColor(Drawable background, int textColor) {
        // not support right now
    }

    @Override
    public void updateExtraHintCancelBtnBgAndTextColor(Drawable background, int textColor) {
        // not support right now
    }

    @Override
    public void updateExtraHintConfirmBtnBgAndTextColor(Drawable background, int textColor) {
        // not support right now
    }

    @Override
    public void updateExtraHint(CharSequence extraHint) {
        // not support right now
    }

    /**
     * One listener serves both buttons: it runs the HintAction found in the clicked view's tag and
     * ignores a null or any other tag.
     */
    private final View.OnClickListener mClickListener = new OnBaseClickListener() {
        @Override
        public void onBaseClick(View v) {
            Object object = v.getTag();
            if (object instanceof HintAction) {
                ((HintAction) object).onAction();
            }
        }
    };

    @Override
    public void updateCheckbox(CharSequence checkboxHint, boolean checked, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        // not support right now
    }

    @Override
    public void updateImages(int... imageRes) {
        // not support right now
    }
}
