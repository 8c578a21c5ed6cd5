/*
 * Writes a centred square crop of the source image to dstFile through ImageCropper. It first
 * decodes only the image bounds from the source descriptor, then picks a target width from the
 * source size, and finally expresses the crop window as fractions of width and height, so that the
 * longer side is trimmed equally at both ends.
 */
package com.video.chat.module.album.processor;

import android.graphics.BitmapFactory;

import com.video.chat.module.album.core.ImageCropper;
import com.video.chat.module.album.provider.AbsFileDescriptorProvider;

import java.io.File;

public final class SquareImageProcessor implements AbsImageProcessor {
    @Override
    public boolean process(AbsFileDescriptorProvider srcFdProvider, File dstFile) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // Bounds are read from the source descriptor; dstFile is only written by the cropper.
        BitmapFactory.decodeFileDescriptor(srcFdProvider.provide(), null, opt);
        int width = opt.outWidth;
        int height = opt.outHeight;
        int windowDesiredWidth;
        // Worked values: 3000x2000 gives 1000, 600x400 gives 600 (the larger side), and any image
        // with a side of 200 or less gives 200.
        if (width >= 1000 && height >= 1000) {
            windowDesiredWidth = 1000;
        } else {
            if (width > 200 && height > 200) {
                windowDesiredWidth = Math.max(width, height);
            } else {
                windowDesiredWidth = 200;
            }
        }

        float windowLeftPer;
        float windowRightPer;
        float windowTopPer;
        float windowBottomPer;
        // For 400x300, the left edge is (400-300)/400/2 = 0.125 and the right edge is 0.875, which
        // keeps the middle 300 columns. Square images take the else branch with all-zero trim.
        if (width > height) {
            windowLeftPer = 1.0f * (width - height) / width / 2;
            windowRightPer = 1 - windowLeftPer;
            windowTopPer = 0;
            windowBottomPer = 1;
        } else {
            windowTopPer = 1.0f * (height - width) / height / 2;
            windowBottomPer = 1 - windowTopPer;
            windowLeftPer = 0;
            windowRightPer = 1;
        }
        final ImageCropper ic = new ImageCropper();
        return ic.cropImage(dstFile, srcFdProvider, windowDesiredWidth, windowLeftPer, windowRightPer, windowTopPer,
                windowBottomPer, 0, false, false, false);
    }
}
