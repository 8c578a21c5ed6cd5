package com.video.chat.core.database.chat;

import android.content.Context;

import com.video.chat.core.database.anchor.AnchorContext;

/**
 * Same account-bound context as {@link AnchorContext}, under the name ChatHelper uses.
 */
public class ChatContext extends AnchorContext {

    /**
     * Adds nothing to AnchorContext; chat data is bound to the same user id.
     */
    public ChatContext(Context context, int userId) {
        super(context, userId);
    }
}
