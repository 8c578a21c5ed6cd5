/*
 * Long-click listener that never consumes the event, always returning false.
 */
package com.video.chat.baseui.base;

import android.view.View;

public class OnBaseLongClickListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View v) {
        return false;
    }
}
