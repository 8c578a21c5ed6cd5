package com.video.chat.baseui.base.image.entity

import android.graphics.Bitmap

/**
 * 图片信息
 */
class BitmapInfo(
    val bitmap: Bitmap?,
    val originalWidth: Int,
    val originalHeight: Int,
    val isZipped: Boolean,
    val loadingInfo: BitmapLoadingInfo
)
