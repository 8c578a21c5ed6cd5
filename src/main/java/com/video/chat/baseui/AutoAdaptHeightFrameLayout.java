/*
 * Turns a height that is not exact into an exact one derived from the width before the normal
 * FrameLayout measuring, so the children measure against a fixed 16:9 box.
 */
package com.video.chat.baseui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A video area: unless its height is given exactly, it takes the 16:9 height of its width.
 */
public class AutoAdaptHeightFrameLayout extends FrameLayout {

    public AutoAdaptHeightFrameLayout(Context context) {
        super(context);
    }

    public AutoAdaptHeightFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoAdaptHeightFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED width has no usable size to scale from, so then the given height spec is
        // kept as it is.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // Integer math rounds down: a width of 1080 gives 1080 * 9 / 16 = 607, with 607.5
            // truncated.
            int height = MeasureSpec.getSize(widthMeasureSpec) * 9 / 16;
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
