/*
 * Preset dialog config that turns on action dismissal and cancelling but leaves touch-outside
 * cancelling off.
 */
package com.video.chat.baseui.tools.hint.dialog.custom;

import com.video.chat.baseui.tools.hint.dialog.DialogTypeConfig;

public class CancelableConfig extends DialogTypeConfig {
    public CancelableConfig() {
        super();
        // The setters chain, so each one returns the config it was called on.
        setActionDismiss(true).setCancelable(true).setCancelableTouchOutside(false);
    }
}
