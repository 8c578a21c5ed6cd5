package com.video.chat.baseui.tools.hint.dialog;

/**
 * How the hint dialogs of one {@link DialogConfig.Type} behave: whether a button closes the
 * dialog, whether back cancels it, and whether a touch outside cancels it.
 */
public class DialogTypeConfig {
    /**
     * Defaults: a button closes the dialog, back cancels it, and a touch outside does not.
     */
    private boolean actionDismiss = true;
    private boolean cancelable = true;
    private boolean cancelableTouchOutside = false;

    /**
     * Each setter returns this, so a config is built in one chain and passed to configure.
     */
    public DialogTypeConfig setActionDismiss(boolean actionDismiss) {
        this.actionDismiss = actionDismiss;
        return this;
    }

    public DialogTypeConfig setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public DialogTypeConfig setCancelableTouchOutside(boolean cancelableTouchOutside) {
        this.cancelableTouchOutside = cancelableTouchOutside;
        return this;
    }

    public boolean isActionDismiss() {
        return actionDismiss;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public boolean isCancelableTouchOutside() {
        return cancelableTouchOutside;
    }
}
