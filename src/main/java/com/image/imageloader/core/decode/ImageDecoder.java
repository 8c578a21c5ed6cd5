/*
 * Contract turning an ImageDecodingInfo into a Bitmap; may throw IOException or
 * IODownloadException.
 */
package com.image.imageloader.core.decode;

import android.graphics.Bitmap;

import com.image.imageloader.core.download.IODownloadException;

import java.io.IOException;

public interface ImageDecoder {
    Bitmap decode(ImageDecodingInfo imageDecodingInfo) throws IOException, IODownloadException;
}
