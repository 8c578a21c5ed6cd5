/*
 * Callback that receives the bitmap produced by a clip operation.
 */
package com.video.chat.baseui.base.image.callback;

import android.graphics.Bitmap;

/**
 * 位图剪辑接口
 */
public interface BitmapClipCallback {

    void onClipCompleted(Bitmap resultBitmap);

}
