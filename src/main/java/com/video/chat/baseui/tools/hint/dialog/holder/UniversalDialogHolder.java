/*
 * Defines what a dialog holder offers: access to its root view and setters for title, content,
 * line spacing, content top padding, buttons, an extra hint, a checkbox and images, so the dialog
 * code can drive different layouts through one type.
 */
package com.video.chat.baseui.tools.hint.dialog.holder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;

import com.video.chat.baseui.tools.hint.HintAction;

/**
 * 通用对话框 Holder
 */
public interface UniversalDialogHolder {

    View getRoot();

    void updateTitle(CharSequence title);

    void updateContent(CharSequence message);

    void updateRowSpacing(float row, float spacing);

    void updateContentTextTop(int contentTextTop);

    /**
     * Pairs each button's text with the HintAction to run when that button is clicked.
     */
    void updateButtonText(CharSequence confirmText, HintAction confirmAction, CharSequence cancelText, HintAction cancelAction);

    void updateExtraHintCancelAndConfirmBtnBgAndTextColor(Drawable background, int textColor);

    void updateExtraHintCancelBtnBgAndTextColor(Drawable background, int textColor);

    void updateExtraHintConfirmBtnBgAndTextColor(Drawable background, int textColor);

    void updateExtraHint(CharSequence extraHint);

    void updateCheckbox(CharSequence checkboxHint, boolean checked, CompoundButton.OnCheckedChangeListener checkedChangeListener);

    void updateImages(int... imageRes);
}
