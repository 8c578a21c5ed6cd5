/*
 * Shows a bitmap as a round avatar in an ImageView with press feedback. On API 21 and up a
 * RippleDrawable wraps a RoundedAvatarDrawable. Below that, a StateListDrawable switches to a
 * RoundAvatarMaskDrawable that shades the circle while pressed. The stroke width and color from
 * the constructors reach every drawable through the inherited fields.
 */
package com.image.imageloader.core.display;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import com.image.imageloader.core.assist.LoadedFrom;
import com.image.imageloader.core.imageaware.ImageAware;
import com.image.imageloader.core.imageaware.ImageViewAware;

public class CircleBitmapWithRippleDisplayer extends CircleBitmapDisplayer {

    public CircleBitmapWithRippleDisplayer(int innerStrokeWidth) {
        super(innerStrokeWidth, Color.TRANSPARENT);
    }

    public CircleBitmapWithRippleDisplayer(int innerStrokeWidth, int innerStrokeColor) {
        super(innerStrokeWidth, innerStrokeColor);
    }

    public CircleBitmapWithRippleDisplayer() {
        super(55, Color.TRANSPARENT);
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // Any ImageAware other than ImageViewAware is rejected with IllegalArgumentException
        // before a drawable is made.
        if (!(imageAware instanceof ImageViewAware)) {
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
        }
        // RippleDrawable exists only from API 21, so older devices take the selector path.
        if (Build.VERSION.SDK_INT >= 21) {
            setRippleDrawable(bitmap, imageAware);
        }else{
            setSelectorDrawable(bitmap, imageAware);
        }
    }

    private void setRippleDrawable(Bitmap bitmap, ImageAware imageAware) {

        // ColorStateList uses the first matching row and the empty row matches every state, so the
        // pressed row must come first; pressed gives opaque light grey, anything else transparent.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{},
        };
        final int colorTransparent = Color.parseColor("#00000000");
        int[] colors = new int[]{
                Color.parseColor("#FFC8C8C8"),
                colorTransparent,
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        RippleDrawable rippleDrawable = new RippleDrawable(colorStateList, new RoundedAvatarDrawable(bitmap, innerStrokeWidth, innerStrokeColor), null);
        imageAware.setImageDrawable(rippleDrawable);
    }

    private void setSelectorDrawable(Bitmap bitmap, ImageAware imageAware) {

        // StateListDrawable also takes the first match: not-pressed maps to the plain avatar,
        // pressed to the mask version.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_pressed},
                new int[]{android.R.attr.state_pressed},
        };

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(states[0],
                new RoundedAvatarDrawable(bitmap, innerStrokeWidth, innerStrokeColor));
        RoundAvatarMaskDrawable maskDrawable = new RoundAvatarMaskDrawable(bitmap, innerStrokeWidth, innerStrokeColor);
        // This class's setAlpha changes only the overlay paint, so alpha 26 of 255 draws the black
        // oval at about 10% opacity over a fully opaque avatar.
        maskDrawable.mutate().setAlpha(26);

        drawable.addState(states[1], maskDrawable);
        imageAware.setImageDrawable(drawable);
    }

    public static class RoundAvatarMaskDrawable extends RoundedAvatarDrawable {

        private final Paint mPaint = new Paint();

        public RoundAvatarMaskDrawable(Bitmap bitmap, int innerStrokeWidth, int innerStrokeColor) {
            super(bitmap, innerStrokeWidth, innerStrokeColor);
            mPaint.setAntiAlias(true);
            mPaint.setColor(Color.parseColor("#000000"));
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            // mRectF comes from RoundedAvatarDrawable; the oval is painted after the avatar so it
            // shades it.
            canvas.drawOval(mRectF, mPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }
}
