/*
 * Receives decode results for a request tag, and is asked before decoding whether that tag's
 * request is intercepted, so the decode is skipped.
 */
package com.video.chat.baseui.base.image.callback

import android.graphics.Bitmap
import android.graphics.RectF
import com.video.chat.baseui.base.image.entity.BitmapLoadingInfo

interface LoadCallback {
    fun onLoadedBitmap(
        loadingInfo: BitmapLoadingInfo, tag: Long, bitmap: Bitmap?,
        originalWidth: Int, originalHeight: Int, isZipped: Boolean, rect: RectF?,
        isIntercepted: Boolean
    )

    fun isIntercepted(tag: Long): Boolean
}
