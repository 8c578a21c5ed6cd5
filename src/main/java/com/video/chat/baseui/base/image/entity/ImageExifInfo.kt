package com.video.chat.baseui.base.image.entity

/**
 * image EXIF支持的数据
 */
class ImageExifInfo(
    val rotation: Int,
    val flipHorizontal: Boolean
)
