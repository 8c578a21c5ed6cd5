/*
 * Turns a pick from the system album into a file. AlbumDataTransformActivity opens the picker and
 * returns the chosen uri; the image is read through a file descriptor, run through the processor
 * chosen by type, and written as a new JPEG in the album cache folder. The callback gets exactly
 * one of success with that file, failure with an error code, or cancel.
 */
package com.video.chat.module.album;

import android.app.Activity;
import android.os.ParcelFileDescriptor;

import com.video.chat.module.album.processor.AbsImageProcessor;
import com.video.chat.module.album.processor.OriginalImageProcessor;
import com.video.chat.module.album.processor.SquareImageProcessor;
import com.video.chat.module.album.provider.ParcelFileDescriptorProvider;
import com.video.chat.module.album.receive.AlbumDataTransformActivity;
import com.video.chat.util.config.SDCardConfig;

import java.io.File;
import java.io.IOException;

/**
 * Picks one image from the system album and hands back a processed copy of it in the album cache.
 */
public final class AlbumModule {
    public static final int TYPE_ORIGINAL = 0;
    public static final int TYPE_SQUARE = 1;

    public static final int ERROR_FILE_NOT_FOUND = 1;
    public static final int ERROR_PROCESS = 2;

    /**
     * @param type {@link #TYPE_SQUARE} crops the middle square, any other type only scales down
     */
    public void selectSingleImageFromSystemAlbum(Activity activity, int type, AlbumCallback callback) {
        // Everything below runs in the picker's result callback; a null uri means nothing was
        // chosen.
        AlbumDataTransformActivity.selectAlbumImage(activity, "image/*", uri -> {
            if (uri == null) {
                callback.onSelectCanceled();
                return;
            }
            final AbsImageProcessor processor = type == TYPE_SQUARE ? new SquareImageProcessor() : new OriginalImageProcessor();
            // Each pick gets a new name from the current millisecond time, so earlier results in
            // the cache are not overwritten.
            final File dst = new File(SDCardConfig.FILE_CACHE_ALBUM_IMAGE, "album_" + System.currentTimeMillis() + ".jpg");
            boolean processed;
            // try-with-resources closes the descriptor whether processing returns or throws.
            try (ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "r")) {
                processed = processor.process(new ParcelFileDescriptorProvider(pfd), dst);
            } catch (IOException | SecurityException | IllegalArgumentException e) {
                callback.onSelectFailed(ERROR_FILE_NOT_FOUND);
                return;
            }
            if (processed) {
                callback.onSelectSucceed(dst);
            } else {
                callback.onSelectFailed(ERROR_PROCESS);
            }
        });
    }
}
