package com.video.chat.baseui.base.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * {@link BaseDialogFragmentBizarreTypeDialog} whose dialog is a bottom sheet.
 */
public abstract class BaseBottomSheetDialogFragmentBizarreTypeDialog extends BaseDialogFragmentBizarreTypeDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getTheme() passes on the fragment's style, so setStyle settings apply to the sheet too.
        Dialog dialog = new BottomSheetDialog(requireContext(), getTheme());
        onDialogCreated(dialog);
        return dialog;
    }

    /** Kept until the dialog is there when asked for while it is being created. */
    private Boolean mStatusBarDarkText;

    /**
     * Content under a transparent status bar, navigation bar kept.
     *
     * @param darkText dark status bar text
     */
    protected final void supportStatusBarAndShowNav(boolean darkText) {
        // Before the dialog exists there is no window to change, so the choice is kept and applied
        // in onStart.
        if (getDialog() == null) {
            mStatusBarDarkText = darkText;
        } else {
            supportStatusBar(darkText, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mStatusBarDarkText != null) {
            supportStatusBar(mStatusBarDarkText, false);
            // Cleared so that a later onStart, for example on returning to the screen, does not
            // apply it again.
            mStatusBarDarkText = null;
        }
    }
}
