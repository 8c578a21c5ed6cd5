/*
 * Companion helpers that close a stream or recycle a region decoder, accept null and swallow any
 * exception, so cleanup never throws.
 */
package com.video.chat.baseui.base.image.utils

import android.graphics.BitmapRegionDecoder

import java.io.Closeable

interface ImageClipUtil {

    companion object {

        fun silenceClose(c: Closeable?) {
            try {
                c?.close()
            } catch (e: Exception) {
                // ignored
            }
        }

        fun silenceClose(d: BitmapRegionDecoder?) {
            try {
                d?.recycle()
            } catch (e: Exception) {
                // ignored
            }
        }
    }
}
