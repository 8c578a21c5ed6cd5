/*
 * Preset dialog config that turns on action dismissal but turns off both back cancelling and
 * touch-outside cancelling.
 */
package com.video.chat.baseui.tools.hint.dialog.custom;

import com.video.chat.baseui.tools.hint.dialog.DialogTypeConfig;

public class UnCancelableConfig extends DialogTypeConfig {
    public UnCancelableConfig() {
        super();
        setActionDismiss(true).setCancelable(false).setCancelableTouchOutside(false);
    }

}
