package com.video.chat.module.report.projection.interfaces;

import android.graphics.Bitmap;

/**
 * Results of a screen capture through MediaProjectionHelper, on the main thread.
 */
public abstract class ScreenCaptureCallback {

    /** A capture succeeded; the bitmap holds the screen. */
    public void onSuccess(Bitmap bitmap) {
    }

    /** The first picture of the screen has arrived, so capture() can take one now. */
    public void onImageReadSuccess() {
    }

    /** No picture could be taken (no permission, no projection, or the capture failed). */
    public void onFail() {
    }
}
