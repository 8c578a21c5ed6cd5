/*
 * Cuts a rectangle, given as fractions of the source width and height, out of an image read
 * through a descriptor provider, and renders it into a square ARGB_8888 bitmap of frameLength
 * pixels that is saved as PNG. cropImage makes sure the output file exists, asks
 * decodeRegionBitmap for the bitmap, writes it and frees it. decodeRegionBitmap first tries
 * BitmapRegionDecoder on the selected area with a memory-based sample size. If that yields
 * nothing, it decodes the whole image and uses a matrix to shift, rotate, scale and mirror the
 * selection into the square. The only shared state is one filtering Paint reused for every draw.
 */
package com.video.chat.module.album.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.video.chat.module.album.provider.AbsFileDescriptorProvider;
import com.video.chat.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片剪裁。
 */
public final class ImageCropper extends AbsImageCore {

    private static final String TAG = "ImageCropper";

    private final Paint mPaint;

    public ImageCropper() {
        // Bitmap filtering smooths the scaled and rotated draws.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setFilterBitmap(true);
    }

    /**
     * 传递图片选择的范围。
     *
     * @param dst         将要保存到的文件。
     * @param provider    文件描述，一般从资源管理器获取到的。
     * @param frameLength 需要输出的大小。
     * @param offsetLeft  选择范围的左边界（相对宽度的比例）。
     * @param offsetTop   选择范围的上边界（相对高度的比例）。
     * @param rotate      图片当前将要旋转的角度。
     * @param ignoreExif  忽略 exif 。
     */
    public boolean cropImage(File dst,
                             AbsFileDescriptorProvider provider,
                             int frameLength,
                             float offsetLeft,
                             float offsetRight,
                             float offsetTop,
                             float offsetBottom,
                             float rotate,
                             boolean flipHorizontal,
                             boolean flipVertical,
                             boolean ignoreExif) {
        // 先检测输出流的文件。
        if (!checkFileAvailable(dst)) {
            // 文件不可用。
            return false;
        }
        Bitmap bitmap = null;
        FileOutputStream stream = null;
        // Stays false unless a bitmap was produced and compressed, so any failure returns false
        // even though checkFileAvailable may already have created an empty dst.
        boolean cropSuccess = false;
        try {
            LogUtil.d(TAG,"start cropImage.");
            bitmap = decodeRegionBitmap(provider,
                    frameLength,
                    offsetLeft,
                    offsetRight,
                    offsetTop,
                    offsetBottom,
                    rotate,
                    flipHorizontal,
                    flipVertical,
                    ignoreExif);
            if (bitmap != null && !bitmap.isRecycled()) {
                LogUtil.d(TAG,"image cropped, save to file.");
                stream = new FileOutputStream(dst);
                // PNG is lossless, so the quality argument 100 is ignored by the encoder.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                LogUtil.d(TAG,"save to file finished.");
                cropSuccess = true;
            }
        } catch (IOException e) {
        } finally {
            // The stream and the bitmap, both created in this call, are released on every path.
            close(stream);
            recycle(bitmap);
        }
        return cropSuccess;
    }


    /**
     * Returns a frameLength square of the selected area, or null when the memory budget leaves too
     * small a size or both decode paths fail. Offsets are fractions from 0 to 1 of the source
     * size; offsetRight and offsetBottom are far edges, not widths.
     */
    private Bitmap decodeRegionBitmap(AbsFileDescriptorProvider provider,
                                      int frameLength,
                                      float offsetLeft,
                                      float offsetRight,
                                      float offsetTop,
                                      float offsetBottom,
                                      float rotate,
                                      boolean flipHorizontal,
                                      boolean flipVertical,
                                      boolean ignoreExif) {
        Bitmap result = null;

        // Decode bounds
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only outWidth and outHeight are read; inJustDecodeBounds is cleared next so the same
        // options can decode pixels later.
        BitmapFactory.decodeFileDescriptor(provider.provide(), null, options);
        options.inJustDecodeBounds = false;

        Runtime runtime = Runtime.getRuntime();

        // Available bytes
        float availableMemory = (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / 8f;
        // Max bytes
        float maxBytes;
        // The share of that budget depends on the pixel config: one fifth for ARGB_8888 and other
        // configs, one third for the two 16-bit configs.
        Bitmap.Config config = options.inPreferredConfig;
        if (config == Bitmap.Config.ARGB_8888) {// 高质量的32位图
            maxBytes = availableMemory / 5;
        } else if (config == Bitmap.Config.ARGB_4444 || config == Bitmap.Config.RGB_565) {//低质量但速度快的16位图
            maxBytes = availableMemory / 3;
        } else {//中等质量的8位图
            maxBytes = availableMemory / 5;
        }

        Rect rect = new Rect();
        // Selection in source pixels, truncated toward zero; e.g. width 4000 with left 0.25 and
        // right 0.75 gives 1000 to 3000.
        rect.left = (int) (options.outWidth * offsetLeft);
        rect.right = (int) (options.outWidth * (offsetRight));
        rect.top = (int) (options.outHeight * offsetTop);
        rect.bottom = (int) (options.outHeight * offsetBottom);
        // A selection of zero width or height drives one of the max sides to 0, so the method
        // returns null below.
        float ratio = rect.width() * 1f / rect.height();
        // The pixel budget is split by aspect; e.g. 26 MB / 5 = 5,452,595 gives a square root near
        // 2335, and ratio 2 gives maxWidth 1167 and maxHeight 4670, then capped at 1920.
        int maxWidth = (int) (Math.sqrt(maxBytes) / ratio);
        int maxHeight = (int) (Math.sqrt(maxBytes) * ratio);
        if (maxWidth > 1920) {
            maxWidth = 1920;
        }
        if (maxHeight > 1920) {
            maxHeight = 1920;
        }
        if (maxWidth <= 5 || maxHeight <= 5) {// bitmap is too small or invalid.
            return null;
        }
        // The larger integer quotient becomes the sample size; e.g. a 2000 by 1000 region against
        // 1167 by 1920 gives max(1, 0) = 1, and a region smaller than both limits gives 0, raised
        // to 1 below.
        int sampleSize = Math.max(rect.width() / maxWidth, rect.height() / maxHeight);
        options.inSampleSize = sampleSize;
        if (options.inSampleSize < 1) {
            options.inSampleSize = 1;
        }

        BitmapRegionDecoder decoder = null;

        try {
            // If newInstance throws or decodeRegion returns null, result stays null and the
            // full-image decode below is tried.
            decoder = BitmapRegionDecoder.newInstance(provider.provide(), true);
            Bitmap decodeBitmap = decoder.decodeRegion(rect, options);
            if (decodeBitmap != null && !decodeBitmap.isRecycled()) {
                // One scale is taken from the width alone; for an unrotated region, a taller one
                // is clipped at the bottom of the square and a wider one leaves the bottom empty.
                // E.g. 1000 wide into frameLength 500 gives 0.5.
                float scale = frameLength * 1f / decodeBitmap.getWidth();
                Matrix matrix = new Matrix();
                ExifEntity exif;
                // EXIF rotation is added only when ignoreExif is false and a known orientation is
                // found; the EXIF flip flag is not used.
                int exifRotation = !ignoreExif && (exif = decodeImageExif(provider)) != null ? exif.exifRotation : 0;
                // Rotation is about the decoded region's centre and comes before scaling, so the
                // scale applies to the already turned image.
                matrix.setRotate(rotate + exifRotation, decodeBitmap.getWidth() / 2f, decodeBitmap.getHeight() / 2f);
                matrix.postScale(scale, scale, 0, 0);
                if (flipHorizontal || flipVertical) {
                    // Mirroring comes last, about the centre of the output square, after the
                    // content has been scaled into it.
                    matrix.postScale(flipHorizontal ? -1f : 1f, flipVertical ? -1f : 1f,
                            frameLength / 2f,
                            frameLength / 2f);
                }
                // The output is always frameLength square; parts the drawing does not cover stay
                // transparent.
                result = Bitmap.createBitmap(frameLength, frameLength, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                canvas.drawBitmap(decodeBitmap, matrix, mPaint);
                // The region bitmap is freed as soon as its pixels are drawn into result.
                recycle(decodeBitmap);
            }
        } catch (IOException e) {
            LogUtil.e(TAG,"region decode bitmap failed." + e.getMessage());
        } finally {
            if (decoder != null) {
                // The decoder holds native memory and is released whether or not decoding worked.
                decoder.recycle();
            }
        }

        // region decode failed, try to normal decode
        if (result == null) {
            LogUtil.d(TAG,"region decode bitmap failed, try normal decode bitmap.");
            Bitmap decodeBitmap = null;
            try {
                // The same options are reused, so the sample size computed for the region also
                // shrinks the whole image; the fractional offsets below stay valid at any sample
                // size.
                decodeBitmap = BitmapFactory.decodeFileDescriptor(provider.provide(), null, options);
                if (decodeBitmap != null && !decodeBitmap.isRecycled()) {
                    result = Bitmap.createBitmap(frameLength, frameLength, Bitmap.Config.ARGB_8888);
                    Matrix matrix = new Matrix();
                    ExifEntity exif;
                    int exifRotation = !ignoreExif && (exif = decodeImageExif(provider)) != null
                            ? exif.exifRotation
                            : 0;
                    int renderRotation = (int) (rotate + exifRotation);
                    // Rotation is about the origin, then the switch moves the turned bitmap back
                    // to positive coordinates; e.g. at 90 degrees x spans minus height to 0, and
                    // shifting by the height restores 0 to height. Other angles get no shift.
                    matrix.setRotate(renderRotation, 0, 0);
                    switch (renderRotation) {
                        case 90:
                            matrix.postTranslate(decodeBitmap.getHeight(), 0);
                            break;
                        case 180:
                            matrix.postTranslate(decodeBitmap.getWidth(), decodeBitmap.getHeight());
                            break;
                        case 270:
                            matrix.postTranslate(0, decodeBitmap.getWidth());
                            break;
                        default:
                            break;
                    }
                    // translate offset after rotate
                    float offsetPx;
                    float offsetPy;
                    // The selection's top-left corner in the turned image follows exifRotation
                    // alone, not the caller's rotate; e.g. at 90 the corner's x is (1 -
                    // offsetBottom) of the source height and its y is offsetLeft of the source
                    // width.
                    switch (exifRotation) {
                        case 90:
                            offsetPx = (1f - offsetBottom) * decodeBitmap.getHeight();
                            offsetPy = offsetLeft * decodeBitmap.getWidth();
                            break;
                        case 180:
                            offsetPx = (1f - offsetRight) * decodeBitmap.getWidth();
                            offsetPy = (1f - offsetBottom) * decodeBitmap.getHeight();
                            break;
                        case 270:
                            offsetPx = offsetTop * decodeBitmap.getHeight();
                            offsetPy = (1f - offsetRight) * decodeBitmap.getWidth();
                            break;
                        default:
                            offsetPx = offsetLeft * decodeBitmap.getWidth();
                            offsetPy = offsetTop * decodeBitmap.getHeight();
                            break;
                    }
                    // Shifting by the negated corner puts the selection's top-left at the output
                    // origin.
                    matrix.postTranslate(-offsetPx, -offsetPy);

                    float newWidth = decodeBitmap.getWidth() * (offsetRight - offsetLeft);
                    float newHeight = decodeBitmap.getHeight() * (offsetBottom - offsetTop);
                    float widthScale = frameLength * 1f / newWidth;
                    float heightScale = frameLength * 1f / newHeight;
                    // The selection is measured in unrotated source pixels, and the larger factor
                    // fills the square on both axes; e.g. 800 by 400 into 400 gives factors 0.5
                    // and 1, so scale 1 and only the left 400 pixels fit.
                    float scale = Math.max(widthScale, heightScale);
                    matrix.postScale(scale, scale, 0, 0);
                    if (flipHorizontal || flipVertical) {
                        matrix.postScale(flipHorizontal ? -1f : 1f, flipVertical ? -1f : 1f,
                                frameLength / 2f,
                                frameLength / 2f);
                    }

                    Canvas canvas = new Canvas(result);
                    canvas.drawBitmap(decodeBitmap, matrix, mPaint);
                }
                // This is logged even when the full decode returned null.
                LogUtil.d(TAG,"normal decode bitmap finished.");
            } catch (Exception e) {
                LogUtil.e(TAG,"normal decode bitmap failed." + e.getMessage());
            } finally {
                // The full-size bitmap is freed on every path, once its pixels are drawn into
                // result.
                recycle(decodeBitmap);
            }
        }
        return result;
    }

}
