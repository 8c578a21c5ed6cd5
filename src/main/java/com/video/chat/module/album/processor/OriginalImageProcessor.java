/*
 * Produces the output copy by passing dstFile and the source provider straight to ImageScaler with
 * the fixed value 1000, a 0 and all three boolean options false, returning the scaler's result as
 * is.
 */
package com.video.chat.module.album.processor;

import com.video.chat.module.album.core.ImageScaler;
import com.video.chat.module.album.provider.AbsFileDescriptorProvider;

import java.io.File;

public final class OriginalImageProcessor implements AbsImageProcessor {
    @Override
    public boolean process(AbsFileDescriptorProvider srcFdProvider, File dstFile) {
        final ImageScaler scaler = new ImageScaler();
        return scaler.scaleImage(dstFile, srcFdProvider, 1000, 0, false, false, false);
    }
}
