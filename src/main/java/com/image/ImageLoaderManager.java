package com.image;

import android.content.Context;

import com.image.imageloader.core.download.AuthImageDownloader;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

/**
 * Sets up the image loader once for the app and hands out display options with the app's
 * defaults (memory and disk cache, EXIF orientation).
 */
public final class ImageLoaderManager {

    private ImageLoaderManager() {
    }

    /**
     * @param cacheDir folder of the disk cache
     */
    public static void initImageLoader(Context context, String cacheDir) {
        // The application context is passed because ImageLoader.getInstance() is process-wide and
        // lives longer than any activity a caller hands in.
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .imageDownloader(new AuthImageDownloader(context.getApplicationContext()))
                .defaultDisplayImageOptions(getBuilder().build());
        // With a null cacheDir no disk cache is set here and the configuration keeps its own
        // default.
        if (cacheDir != null) {
            builder.diskCache(new UnlimitedDiskCache(new File(cacheDir)));
        }
        ImageLoader.getInstance().init(builder.build());
    }

    /**
     * Each call returns a new builder, so a caller can add options to it without changing the
     * defaults given to init.
     */
    public static DisplayImageOptions.Builder getBuilder() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true);
    }

    /**
     * @param placeholderRes shown while loading, for an empty uri and when loading fails
     */
    public static DisplayImageOptions.Builder getBuilder(int placeholderRes) {
        return getBuilder()
                .showImageOnLoading(placeholderRes)
                .showImageForEmptyUri(placeholderRes)
                .showImageOnFail(placeholderRes);
    }
}
