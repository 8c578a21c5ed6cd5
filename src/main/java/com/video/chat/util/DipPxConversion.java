package com.video.chat.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * dp / sp to pixels for the given display metrics.
 */
public class DipPxConversion {

    public static int dip2px(Context context, float dpValue) {
        return dip2px(context.getResources(), dpValue);
    }

    public static int dip2px(Resources resources, float dpValue) {
        final float scale = resources.getDisplayMetrics().density;
        // Adding 0.5 rounds positive values to the nearest pixel: 3dp at density 2.625 is 7.875,
        // which gives 8 rather than 7.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }
}
