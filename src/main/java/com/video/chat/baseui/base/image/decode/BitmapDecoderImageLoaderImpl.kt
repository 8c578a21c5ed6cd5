/*
 * Decodes an image either as a cropped region or as a whole picture. decode first reads only the
 * bounds. When percentRectF is set, it reopens the stream, reads EXIF and maps the fractional crop
 * rect into raw pixel coordinates. It then picks an inSampleSize from free heap and decodes the
 * region with BitmapRegionDecoder. One Matrix then applies the EXIF mirror and rotation and a
 * target-width scale. Without a crop rect, whole-image loading is handed to Universal Image Loader
 * with EXIF handling on. Between passes the stream is rewound or reopened through resetStream, and
 * the stream and region decoder are closed in finally.
 */
package com.video.chat.baseui.base.image.decode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageSize
import com.nostra13.universalimageloader.core.download.BaseImageDownloader
import com.nostra13.universalimageloader.core.download.ImageDownloader
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme
import com.video.chat.baseui.base.image.entity.BitmapInfo
import com.video.chat.baseui.base.image.entity.BitmapLoadingInfo
import com.video.chat.baseui.base.image.utils.ImageClipUtil
import java.io.File
import java.io.IOException
import java.io.InputStream

class BitmapDecoderImageLoaderImpl(context: Context) : BitmapDecoder() {
    /**
     * Every pass reads through this downloader, so reopening a stream means calling getStream
     * again for the same uri.
     */
    private val imageDownloader: ImageDownloader = BaseImageDownloader(context)
    override fun generateDrawableResUri(drawableRes: Int): String {
        // Wraps the resource id in the drawable scheme so that the downloader used by
        // getInputStream can open it.
        return Scheme.DRAWABLE.wrap(drawableRes.toString() + "")
    }

    override fun generateFileUri(file: File): String {
        return Scheme.FILE.wrap(file.absolutePath)
    }

    @Throws(com.image.imageloader.core.download.IODownloadException::class, IOException::class)
    override fun decode(loadingInfo: BitmapLoadingInfo): BitmapInfo {
        val options = BitmapFactory.Options()
        var resultBitmap: Bitmap? = null
        var imageRotated = false
        var regionDecoder: BitmapRegionDecoder? = null
        var imageStream = getInputStream(loadingInfo)
        return try {
            // This first pass fills only outWidth, outHeight and outMimeType, and it consumes the
            // stream.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(imageStream, null, options)
            options.inJustDecodeBounds = false
            val originalImageWidth: Int
            val originalImageHeight: Int
            if (loadingInfo.percentRectF != null) {
                val matrix = Matrix()
                // Rewinds or reopens because the bounds pass consumed the stream, so EXIF is read
                // from the start.
                imageStream = resetStream(imageStream, loadingInfo)
                val percentRect = RectF(loadingInfo.percentRectF)
                val exifParamsEmbedded: Boolean
                exifParamsEmbedded = if (canDefineExifParams(loadingInfo, options.outMimeType)) {
                    val exif = defineExifOrientation(imageStream)
                    var exifTransformApplied = false
                    // The rect and the matrix are changed in the same order, mirror first and then
                    // rotation. The rect becomes a region of the raw image, while the matrix later
                    // turns that region back into display orientation.
                    if (exif.flipHorizontal) {
                        calculateRectByHorizontalFlip(percentRect)
                        matrix.postScale(-1f, 1f)
                        exifTransformApplied = true
                    }
                    if (exif.rotation != 0) {
                        calculateRectFByCurrentRotate(percentRect, exif.rotation)
                        matrix.postRotate(exif.rotation.toFloat())
                        exifTransformApplied = true
                    }
                    // This is true only when a flip or rotation was added to the matrix, and it
                    // decides whether the early return below may skip the matrix pass.
                    exifTransformApplied
                } else {
                    false
                }

                // decode region
                val rect = Rect(
                    (percentRect.left * options.outWidth + 0.5f).toInt(),
                    (percentRect.top * options.outHeight + 0.5f).toInt(),
                    (percentRect.right * options.outWidth + 0.5f).toInt(),
                    (percentRect.bottom * options.outHeight + 0.5f).toInt()
                )
                // Fractions become pixels with +0.5 rounding and are clamped to the image. For
                // example, left 0.25 of a 1000 px wide image gives 250.
                rect.left = rect.left.coerceAtLeast(0)
                rect.top = rect.top.coerceAtLeast(0)
                rect.right = rect.right.coerceAtMost(options.outWidth)
                rect.bottom = rect.bottom.coerceAtMost(options.outHeight)

                //原始图片大小
                originalImageWidth = rect.width()
                originalImageHeight = rect.height()

                //获取根据内存限制后的图片大小
                val runtime = Runtime.getRuntime()
                // This is heap that can still be allocated: the maximum heap minus what is in use
                // (total minus free).
                val availableMemory =
                    (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()).toDouble()
                val ratio = rect.width().toDouble() / rect.height()
                val memorySqrt = Math.sqrt(availableMemory)

                // Worked example: with 100,000,000 bytes free, memorySqrt is 10000. A 4000x2000
                // rect has ratio 2, so the width term is 4000/5000 = 0.8 and the height term is
                // 2000/20000 = 0.1. The larger term, 0.8, truncates to 0.
                options.inSampleSize = (rect.width()
                    .toFloat() / (memorySqrt / ratio).toInt()).coerceAtLeast(
                    rect.height()
                        .toFloat() / (memorySqrt * ratio).toInt()
                ).toInt()
                // Values below 1, such as the truncated 0 in that example, mean decoding at full
                // resolution.
                if (options.inSampleSize < 1) {
                    options.inSampleSize = 1
                }
                // In this branch the flag records only downsampling, set whenever inSampleSize
                // exceeds 1.
                imageRotated = options.inSampleSize > 1
                // EXIF reading advanced the stream, so it is rewound or reopened before the region
                // decoder reads it.
                imageStream = resetStream(imageStream, loadingInfo)
                regionDecoder = BitmapRegionDecoder.newInstance(imageStream, true)
                resultBitmap = regionDecoder!!.decodeRegion(rect, options)
                // With no EXIF transform and an incomplete target size, the sampled region is
                // returned directly. The reported original size is the crop rect before sampling.
                if (!exifParamsEmbedded && (loadingInfo.targetWidth <= 0 || loadingInfo.targetHeight <= 0)) {
                    return BitmapInfo(
                        resultBitmap,
                        originalImageWidth,
                        originalImageHeight,
                        imageRotated,
                        loadingInfo
                    )
                }

                //按目标宽度缩放
                val rotatedBounds = RectF(0f, 0f, resultBitmap.width.toFloat(), resultBitmap.height.toFloat())
                // Mapping the bounds through the matrix gives the displayed size. For example, a
                // 300x200 region rotated 90 degrees maps to width 200, so a targetWidth of 400
                // gives a uniform scale of 2; targetHeight only affects the early return.
                matrix.mapRect(rotatedBounds)
                if (loadingInfo.targetWidth > 0 && rotatedBounds.width() != loadingInfo.targetWidth.toFloat()) {
                    val scale = loadingInfo.targetWidth.toFloat() / rotatedBounds.width()
                    matrix.postScale(scale, scale)
                }
                val clipImage = Bitmap.createBitmap(
                    resultBitmap, 0, 0, resultBitmap.width,
                    resultBitmap.height, matrix, true
                )
                // createBitmap may return the source itself, so the source is recycled only when a
                // distinct bitmap came back.
                if (clipImage != null && clipImage != resultBitmap && !resultBitmap.isRecycled) {
                    resultBitmap.recycle()
                }
                resultBitmap = clipImage
            } else {
                //原图
                originalImageWidth = options.outWidth
                originalImageHeight = options.outHeight
                // This stream was needed only for the bounds, because Universal Image Loader opens
                // the uri on its own.
                ImageClipUtil.silenceClose(imageStream)
                // When both target dimensions are set, the loader sizes the decode toward them.
                // Disk caching is on only for HTTP or HTTPS uris.
                resultBitmap = if (loadingInfo.targetWidth > 0 && loadingInfo.targetHeight > 0) {
                    ImageLoader.getInstance().loadImageSync(
                        loadingInfo.uri,
                        ImageSize(loadingInfo.targetWidth, loadingInfo.targetHeight),
                        DisplayImageOptions.Builder().considerExifParams(true).cacheOnDisk(
                            loadingInfo.isHTTPOrHTTPSUri()
                        ).build()
                    )
                } else {
                    ImageLoader.getInstance().loadImageSync(
                        loadingInfo.uri,
                        DisplayImageOptions.Builder().considerExifParams(true).cacheOnDisk(
                            loadingInfo.isHTTPOrHTTPSUri()
                        ).build()
                    )
                }
                // The result counts as changed when its width differs from the bounds pass,
                // whether from scaling or from EXIF rotation.
                imageRotated = (resultBitmap?.width ?: 0) != options.outWidth
            }
            BitmapInfo(resultBitmap, originalImageWidth, originalImageHeight, imageRotated, loadingInfo)
        } finally {
            // This runs on every exit, including the early return and thrown exceptions, so the
            // stream and decoder are always closed.
            ImageClipUtil.silenceClose(imageStream)
            ImageClipUtil.silenceClose(regionDecoder)
        }
    }

    private fun getInputStream(loadingInfo: BitmapLoadingInfo): InputStream {
        return imageDownloader.getStream(loadingInfo.uri, null)
    }

    private fun resetStream(imageStream: InputStream, loadingInfo: BitmapLoadingInfo): InputStream {
        // The stream is reused when mark/reset works; otherwise, or if reset throws, it is closed
        // and a new one is opened. Callers must therefore use the returned stream.
        if (imageStream.markSupported()) {
            try {
                imageStream.reset()
                return imageStream
            } catch (ignored: IOException) {
            }
        }
        ImageClipUtil.silenceClose(imageStream)
        return getInputStream(loadingInfo)
    }

    /**
     * Mirrors a fractional rect across the vertical centre line. For example, left 0.1 and right
     * 0.3 become left 0.7 and right 0.9.
     */
    private fun calculateRectByHorizontalFlip(rectF: RectF) {
        val temp = rectF.left
        rectF.left = 1 - rectF.right
        rectF.right = 1 - temp
    }

    private fun calculateRectFByCurrentRotate(rectF: RectF, rotate: Int) {
        val l: Float = rectF.left
        val t: Float = rectF.top
        val r: Float = rectF.right
        val b: Float = rectF.bottom
        // Integer division maps the degrees to quarter turns, so negative angles land in the
        // matching case (-90 acts as 270) and 135 truncates to one turn. For 90 degrees, (0.1,
        // 0.2, 0.5, 0.6) becomes left 0.2, top 0.5, right 0.6 and bottom 0.9.
        when (rotate / 90 % 4) {
            1, -3 -> {
                rectF.left = t
                rectF.top = 1- r
                rectF.right = b
                rectF.bottom = 1- l
            }
            2, -2 -> {
                rectF.left = 1- r
                rectF.top = 1- b
                rectF.right = 1- l
                rectF.bottom = 1- t
            }
            3, -1 -> {
                rectF.left = 1- b
                rectF.top = l
                rectF.right = 1- t
                rectF.bottom = r
            }
            // A zero quarter-turn leaves the rect as it was.
            0 -> {
                rectF.left = l
                rectF.top = t
                rectF.right = r
                rectF.bottom = b
            }
            else -> {
                rectF.left = l
                rectF.top = t
                rectF.right = r
                rectF.bottom = b
            }
        }
    }
}
