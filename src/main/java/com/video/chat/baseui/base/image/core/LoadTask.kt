/*
 * Decodes one bitmap request through the shared core's decoder, either on the caller's thread with
 * loadSync or on the core's worker with loadAsync, then reports to the callback through handler.
 */
package com.video.chat.baseui.base.image.core

import com.video.chat.baseui.base.image.callback.LoadCallback
import com.video.chat.baseui.base.image.entity.BitmapInfo
import com.video.chat.baseui.base.image.entity.BitmapLoadingInfo
import com.video.chat.baseui.base.image.task.Task
import com.video.chat.util.LogUtil

class LoadTask(
    private val core: ImageClipCore,
    private val loadingInfo: BitmapLoadingInfo,
    private val tag: Long,
    private val callback: LoadCallback
) : Task() {
    fun loadSync() {
        this.work()
    }

    fun loadAsync() {
        core.submit(this)
    }

    override fun work() {
        var bitmapInfo: BitmapInfo? = null
        var isIntercepted = false
        try {
            // The interception check runs just before decoding, so a request the callback
            // intercepts while queued is reported with isIntercepted true and no bitmap.
            if (!callback.isIntercepted(tag)) {
                bitmapInfo = core.decoder.decode(loadingInfo)
            } else {
                isIntercepted = true
            }
        } catch (e: Exception) {
            LogUtil.e("BitmapLoadTask",e)
        } finally {
            // Posting from finally sends one result for each run, whether decoding succeeded,
            // threw or was skipped.
            handler.post { deliverResult(bitmapInfo, isIntercepted) }
        }
    }

    private fun deliverResult(bitmapInfo: BitmapInfo?, isIntercepted: Boolean) {
        if (bitmapInfo != null) {
            callback.onLoadedBitmap(
                bitmapInfo.loadingInfo,
                tag,
                bitmapInfo.bitmap,
                bitmapInfo.originalWidth,
                bitmapInfo.originalHeight,
                bitmapInfo.isZipped,
                bitmapInfo.loadingInfo.percentRectF,
                isIntercepted
            )
        } else {
            // Failure or interception reports the request's own loadingInfo with zero sizes and no
            // bitmap or rect.
            callback.onLoadedBitmap(loadingInfo, tag, null, 0, 0, false, null, isIntercepted)
        }
    }
}
