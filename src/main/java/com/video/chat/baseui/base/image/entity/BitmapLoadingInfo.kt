/*
 * Holds what one image load needs: the source uri, a target width and height, an optional RectF
 * named percentRectF and a caller tag. Whether the uri is an http or https address is worked out
 * once, in the constructor.
 */
package com.video.chat.baseui.base.image.entity

import android.graphics.RectF

import java.util.Locale

/**
 * 图片信息
 */
class BitmapLoadingInfo {

    val uri: String
    val percentRectF: RectF?
    val targetWidth: Int
    val targetHeight: Int
    val tag: Any?

    private val isHTTPOrHTTPSUri: Boolean


    constructor(
        uri: String,
        targetWidth: Int,
        targetHeight: Int,
        percentRectF: RectF? = null,
        tag: Any?
    ) {
        this.uri = uri
        this.targetWidth = targetWidth
        this.targetHeight = targetHeight
        this.percentRectF = percentRectF

        this.tag = tag

        val lower = uri.lowercase(Locale.getDefault())
        isHTTPOrHTTPSUri = lower.startsWith("http://") || lower.startsWith("https://")
    }

    fun isHTTPOrHTTPSUri(): Boolean {
        return isHTTPOrHTTPSUri
    }
}
