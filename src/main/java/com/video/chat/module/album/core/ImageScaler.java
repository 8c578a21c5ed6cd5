/*
 * Shrinks an image read through a descriptor provider so that its longer side becomes
 * IMAGE_MAX_SIZE when either side exceeds cropLength, applies the caller's rotation, EXIF rotation
 * and mirroring, and saves the result as PNG. scaleImage prepares the output file, gets the bitmap
 * from decodeBitmap, writes it and frees it. decodeBitmap reads only the bounds to choose a target
 * size and an inSampleSize that is even or 1, decodes with that sample, then draws through a
 * matrix into a new ARGB_8888 bitmap. Its sides are swapped when EXIF gives 90 or 270 degrees. One
 * filtering Paint is shared by all draws.
 */
package com.video.chat.module.album.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.video.chat.module.album.config.AlbumConfig;
import com.video.chat.module.album.provider.AbsFileDescriptorProvider;
import com.video.chat.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片缩放。
 * - 不能指定宽高比例，超过指定尺寸时长边缩放到 IMAGE_MAX_SIZE，短边按照比例输出。
 */
public final class ImageScaler extends AbsImageCore {

    private static final String TAG = "ImageCropper";

    private final Paint mPaint;

    public ImageScaler() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setFilterBitmap(true);
    }

    /**
     * 缩放图片并保存到文件。
     *
     * @param dst         将要保存到的文件。
     * @param provider    文件描述，一般从资源管理器获取到的。
     * @param cropLength 宽或高超过该尺寸时进行缩放。
     * @param rotate      图片当前将要旋转的角度。
     * @param ignoreExif  忽略 exif 。
     */
    public boolean scaleImage(File dst,
                              AbsFileDescriptorProvider provider,
                              int cropLength,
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
        // True only once the PNG was written; after a failure dst may still exist empty, because
        // checkFileAvailable creates it.
        boolean cropSuccess = false;
        try {
            LogUtil.d(TAG,"start cropImage.");
            bitmap = decodeBitmap(provider,
                    cropLength,
                    rotate,
                    flipHorizontal,
                    flipVertical,
                    ignoreExif);
            if (bitmap != null && !bitmap.isRecycled()) {
                LogUtil.d(TAG,"image cropped, save to file.");
                stream = new FileOutputStream(dst);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                LogUtil.d(TAG,"save to file finished.");
                cropSuccess = true;
            }
        } catch (IOException e) {
        } finally {
            close(stream);
            recycle(bitmap);
        }
        return cropSuccess;
    }

    private Bitmap decodeBitmap(AbsFileDescriptorProvider provider,
                                int cropLength,
                                float rotate,
                                boolean flipHorizontal,
                                boolean flipVertical,
                                boolean ignoreExif) {
        Bitmap result = null;

        // Decode bounds
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(provider.provide(), null, options);
        options.inJustDecodeBounds = false;
        // 宽或高超过 cropLength 时，长边缩放到 IMAGE_MAX_SIZE，短边按照比例进行缩放。
        int newWidth, newHeight;
        float sampleSize, ratio;
        // cropLength decides whether to resize, IMAGE_MAX_SIZE decides the target; e.g. 4000 by
        // 3000 with cropLength 1000 gives ratio 4 and 3, so width wins, target 1000 by 750 and
        // sampleSize 4.
        if (options.outWidth > cropLength || options.outHeight > cropLength) {
            ratio = (options.outWidth * 1.0f) / AlbumConfig.IMAGE_MAX_SIZE;
            sampleSize = (options.outHeight * 1.0f) / AlbumConfig.IMAGE_MAX_SIZE;
            if (ratio > sampleSize) {
                newWidth = (int) (options.outWidth / ratio + 0.5f);
                newHeight = (int) (options.outHeight / ratio + 0.5f);
                sampleSize = ratio;
            } else {
                // Taller or square images keep the height quotient already in sampleSize.
                newWidth = (int) (options.outWidth / sampleSize + 0.5f);
                newHeight = (int) (options.outHeight / sampleSize + 0.5f);
            }
        } else {
            newWidth = options.outWidth;
            newHeight = options.outHeight;
            sampleSize = 1.0f;
        }
        // Targets of 5 pixels or less give null, as does an unreadable source, whose bounds decode
        // sets outWidth and outHeight to -1.
        if (newWidth <= 5 || newHeight <= 5) {// bitmap is too small or invalid.
            return result;
        }
        int sampleDenominator = (int) sampleSize;
        // The factor is truncated, then made even: 4.0 gives 4, 3.7 gives 2, and 1.5 gives 0,
        // raised to 1 below. The decoded bitmap is thus about the target size or larger, and the
        // matrix scales the rest.
        options.inSampleSize = sampleDenominator - sampleDenominator % 2; // 缩放
        if (options.inSampleSize < 1) {
            options.inSampleSize = 1;
        }

        Bitmap decodeBitmap = null;

        try {
            decodeBitmap = BitmapFactory.decodeFileDescriptor(provider.provide(), null, options);
            if (decodeBitmap != null && !decodeBitmap.isRecycled()) {
                int bitmapWidth = decodeBitmap.getWidth();
                int bitmapHeight = decodeBitmap.getHeight();

                float widthScale = (newWidth * 1.0f) / bitmapWidth;
                float heightScale = (newHeight * 1.0f) / bitmapHeight;

                // The min keeps both sides inside the target; e.g. 4000 by 3000 decoded at sample
                // 4 is 1000 by 750, so scale 1, and at sample 2 it is 2000 by 1500, so scale 0.5.
                float scale = Math.min(widthScale, heightScale); // 缩放

                Matrix matrix = new Matrix();
                ExifEntity exif;
                int exifRotation = !ignoreExif && (exif = decodeImageExif(provider)) != null ? exif.exifRotation : 0;
                // Only the EXIF part decides the swap; the caller's rotate is added to the turn
                // but does not change the output shape.
                boolean isSwapBounds = exifRotation == 90 || exifRotation == 270;
                int rBWidth = isSwapBounds ? bitmapHeight : bitmapWidth;
                int rBHeight = isSwapBounds ? bitmapWidth : bitmapHeight;
                // The bitmap turns about its own centre, which then moves to the centre of the
                // rotated bounds rBWidth by rBHeight.
                matrix.setRotate(rotate + exifRotation, bitmapWidth / 2f, bitmapHeight / 2f);
                // E.g. a 1000 by 750 bitmap turned 90 degrees spans x 125 to 875 and y -125 to
                // 875, and the shift of (-125, 125) moves it to 0 to 750 across and 0 to 1000
                // down.
                matrix.postTranslate((rBWidth - bitmapWidth) / 2f, (rBHeight - bitmapHeight) / 2f);
                // Scaling about the origin keeps the turned image anchored at the output's
                // top-left corner.
                matrix.postScale(scale, scale, 0, 0); // to screen

                if (flipHorizontal || flipVertical) {
                    // Mirroring comes last, about the point at half newWidth and half newHeight.
                    matrix.postScale(flipHorizontal ? -1f : 1f, flipVertical ? -1f : 1f,
                            newWidth / 2f, newHeight / 2f);
                }

                Bitmap scaledBitmap;
                if (isSwapBounds) {
                    // Swapped sides match the turned bounds: a 1000 by 750 target becomes a 750 by
                    // 1000 bitmap.
                    scaledBitmap = Bitmap.createBitmap(newHeight, newWidth, Bitmap.Config.ARGB_8888);
                } else {
                    scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
                }
                Canvas canvas = new Canvas(scaledBitmap);
                canvas.drawBitmap(decodeBitmap, matrix, mPaint);
                recycle(decodeBitmap);
                result = scaledBitmap;
            }
        }catch (Exception e){
            LogUtil.e(TAG,"region decode bitmap failed." + e.getMessage());
        }finally {
            // recycle skips a bitmap already recycled, so this second call after a successful draw
            // does nothing.
            recycle(decodeBitmap);
        }

        return result;
    }

}
