/*
 * Defines an abstract decoder contract in which subclasses turn a BitmapLoadingInfo into a
 * BitmapInfo and build URIs for drawable resources and files, while the base class supplies shared
 * EXIF helpers. canDefineExifParams decides from the MIME type whether orientation is worth
 * reading. defineExifOrientation reads the orientation tag from a stream and maps it to a rotation
 * in degrees plus a horizontal-flip flag. Reading EXIF advances the stream, so a caller that
 * decodes pixels afterwards has to reset or reopen it.
 */
package com.video.chat.baseui.base.image.decode

import androidx.exifinterface.media.ExifInterface
import com.image.imageloader.core.download.IODownloadException
import com.video.chat.baseui.base.image.entity.BitmapInfo
import com.video.chat.baseui.base.image.entity.BitmapLoadingInfo
import com.video.chat.baseui.base.image.entity.ImageExifInfo
import com.video.chat.util.LogUtil
import java.io.File
import java.io.IOException
import java.io.InputStream

abstract class BitmapDecoder protected constructor() {
    @Throws(IODownloadException::class, IOException::class)
    abstract fun decode(loadingInfo: BitmapLoadingInfo): BitmapInfo
    abstract fun generateDrawableResUri(drawableRes: Int): String
    abstract fun generateFileUri(file: File): String

    fun canDefineExifParams(loadingInfo: BitmapLoadingInfo, mimeType: String): Boolean {
        return mimeType.startsWith("image/", true)
    }

    fun defineExifOrientation(inputStream: InputStream): ImageExifInfo {
        var rotation = 0
        var flip = false
        try {
            val exif = ExifInterface(inputStream)
            val exifOrientation =
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            // Combined orientations are expressed as a horizontal mirror followed by a rotation,
            // for example FLIP_VERTICAL becomes a mirror plus 180 degrees; unknown values keep
            // rotation 0 and no flip.
            when (exifOrientation) {
                ExifInterface.ORIENTATION_NORMAL -> rotation = 0
                ExifInterface.ORIENTATION_ROTATE_90 -> rotation = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> rotation = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> rotation = 270
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> flip = true
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    flip = true
                    rotation = 180
                }
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    flip = true
                    rotation = 270
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    flip = true
                    rotation = 90
                }
            }
        } catch (e: IOException) {
            // On a read failure the defaults (0, false) are returned, so decoding continues
            // without orientation correction.
            LogUtil.d("Can't read EXIF tags")
        }
        return ImageExifInfo(rotation, flip)
    }
}
