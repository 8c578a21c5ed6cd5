/*
 * Contract for putting a Bitmap into an ImageAware, matching the display overrides in the circle
 * and grab displayers.
 */
package com.image.imageloader.core.display;

import android.graphics.Bitmap;

import com.image.imageloader.core.assist.LoadedFrom;
import com.image.imageloader.core.imageaware.ImageAware;

public interface BitmapDisplayer {
    void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom);
}
