/*
 * Shows a bitmap in an ImageView through a CustomRoundedRectDrawable built from the inherited
 * cornerRadius and scale, with exactly one top-corner flag set to true. The isLeft flag, set
 * through setLeft before display, chooses the left top corner; it defaults to false, so the right
 * top is used.
 */
package com.image.imageloader.core.display;

import android.graphics.Bitmap;

import com.image.imageloader.core.assist.LoadedFrom;
import com.image.imageloader.core.imageaware.ImageAware;
import com.image.imageloader.core.imageaware.ImageViewAware;

public class RoundedGrabBitmapDisplayer extends CustomRoundedBitmapDisplayer {

    private boolean isLeft;

    public RoundedGrabBitmapDisplayer(int cornerRadius) {
        super(cornerRadius);
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        if (!(imageAware instanceof ImageViewAware)) {
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
        }
        CustomRoundedRectDrawable drawable = new CustomRoundedRectDrawable(bitmap, cornerRadius,scale);
        if (isLeft) {
            drawable.showRightTopRect(false);
            drawable.showLeftTopRect(true);
        } else {
            drawable.showLeftTopRect(false);
            drawable.showRightTopRect(true);
        }
        drawable.showRightBottomRect(false);
        drawable.showLeftBottomRect(false);
        imageAware.setImageDrawable(drawable);
    }

    public boolean isLeft() {
        return isLeft;
    }

    /**
     * Returns this so it can be chained onto the constructor; the flag is read again on each later
     * display call.
     */
    public RoundedGrabBitmapDisplayer setLeft(boolean left) {
        isLeft = left;
        return this;
    }
}
