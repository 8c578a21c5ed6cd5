package com.video.chat.baseui.tools.hint;

/**
 * What a hint's button does when tapped.
 */
public interface HintAction {
    /**
     * Runs on a button tap. Whether the dialog then closes depends on its type's configuration.
     */
    void onAction();
}
