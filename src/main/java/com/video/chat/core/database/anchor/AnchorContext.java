package com.video.chat.core.database.anchor;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The application context together with the account whose database file a helper opens
 * (AnchorHelper, and ChatHelper through {@link com.video.chat.core.database.chat.ChatContext}).
 */
public class AnchorContext extends ContextWrapper {

    private final int mUserId;

    public AnchorContext(Context context, int userId) {
        // Only the application context is kept, so a helper that lives long does not hold an
        // activity alive.
        super(context.getApplicationContext());
        mUserId = userId;
    }

    public int getUserId() {
        return mUserId;
    }
}
