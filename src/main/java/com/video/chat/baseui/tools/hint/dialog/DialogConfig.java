package com.video.chat.baseui.tools.hint.dialog;

/**
 * Only holds Type; the private constructor prevents instances.
 */
public final class DialogConfig {

    /**
     * The kinds of hint dialog; each gets its behaviour from the {@link DialogTypeConfig}
     * configured for it in {@link DialogHintManager}.
     */
    public enum Type {
        Cancelable,
        UnCancelable
    }

    private DialogConfig() {
    }
}
