/*
 * Last step of showing a GIF, run as a Runnable built from the file, the request's
 * ImageLoadingInfo and the engine. run cancels through the listener if the ImageAware was
 * garbage-collected or the engine now holds a different key for it. Otherwise it hands the file to
 * the request's GifDisplayer, cancels the engine's display task for the view and reports
 * completion. Every value is copied into final fields in the constructor, so run reads nothing
 * from ImageLoadingInfo.
 */
package com.image.imageloader.core;

import android.text.TextUtils;

import com.image.imageloader.core.assist.LoadedFrom;
import com.image.imageloader.core.display.GifDisplayer;
import com.image.imageloader.core.imageaware.ImageAware;
import com.image.imageloader.core.listener.ImageLoadingListener;
import com.image.imageloader.utils.L;

import java.io.File;

final class DisplayGifTask implements Runnable {

    private static final String LOG_DISPLAY_IMAGE_IN_IMAGEAWARE = "Display gifImage in ImageAware (loaded from %1$s) [%2$s]";
    private static final String LOG_TASK_CANCELLED_IMAGEAWARE_REUSED = "ImageAware is reused for another gifImage. Task is cancelled. [%s]";
    private static final String LOG_TASK_CANCELLED_IMAGEAWARE_COLLECTED = "ImageAware was collected by GC. Task is cancelled. [%s]";

    private final File file;
    private final ImageAware imageAware;
    private final GifDisplayer displayer;
    private final ImageLoadingListener listener;
    private final String imageUri;
    private final String diskCacheKey;
    private final ImageLoaderEngine engine;
    private final LoadedFrom loadedFrom;
    private final boolean sync;

    public DisplayGifTask(File file, ImageLoadingInfo imageLoadingInfo, ImageLoaderEngine engine, LoadedFrom loadedFrom) {
        this.file = file;
        this.imageUri = imageLoadingInfo.uri;
        this.imageAware = imageLoadingInfo.imageAware;
        // Holds the request's memoryCacheKey; run logs it and isViewWasReused compares it with the
        // engine's current key for the view.
        this.diskCacheKey = imageLoadingInfo.memoryCacheKey;
        this.displayer = imageLoadingInfo.options.getGifDisplayer();
        this.listener = imageLoadingInfo.listener;
        this.sync = imageLoadingInfo.options.isSyncLoading();
        this.engine = engine;
        this.loadedFrom = loadedFrom;
    }

    @Override
    public void run() {
        if (imageAware.isCollected()) {
            L.d(LOG_TASK_CANCELLED_IMAGEAWARE_COLLECTED, diskCacheKey);
            listener.onLoadingCancelled(imageUri, imageAware.getWrappedView());
        } else if (isViewWasReused()) {
            L.d(LOG_TASK_CANCELLED_IMAGEAWARE_REUSED, diskCacheKey);
            listener.onLoadingCancelled(imageUri, imageAware.getWrappedView());
        } else {
            L.d(LOG_DISPLAY_IMAGE_IN_IMAGEAWARE, loadedFrom, diskCacheKey);
            displayer.display(file, imageAware, loadedFrom);
            // Reached only on the display branch, after the drawable is set; the listener then
            // gets null as the Bitmap because a file, not a decoded bitmap, was shown.
            engine.cancelDisplayTaskFor(imageAware);
            listener.onLoadingComplete(imageUri, imageAware.getWrappedView(), null);
        }
    }

    /**
     * Checks whether memory cache key (image URI) for current ImageAware is actual.
     * If ImageAware is reused for another task then current task should be cancelled.
     */
    private boolean isViewWasReused() {
        // Synchronous requests skip the key check and are never treated as reused.
        if (sync) {//同步返回
            return false;
        }

        // TextUtils.equals treats two nulls as equal; if the engine has no key for the view while
        // diskCacheKey is set, this returns true and run cancels.
        String currentCacheKey = engine.getLoadingUriForView(imageAware);
        return !TextUtils.equals(diskCacheKey, currentCacheKey);
    }
}
