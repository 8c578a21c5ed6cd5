/*
 * Holds the app's storage paths as static fields that any code can read. The defaults are computed
 * at class load from the external storage root. init(context) later moves FILE_CACHE,
 * FILE_CACHE_ALBUM_IMAGE and IMAGE_CACHE_ROOT under an app-specific directory and records the
 * private cache and files directories. Code that reads the paths before init sees the defaults.
 * APPLICATION_SYSTEM_PATH and CHAT_DELETE_IMAGE are final, so they always stay under the external
 * root.
 */
package com.video.chat.util.config;

import android.content.Context;
import android.os.Environment;

import com.video.chat.util.SDCardUtils;

import java.io.File;

public class SDCardConfig {
    public static final File ROOT = Environment.getExternalStorageDirectory();

    /**
     * 系统路径
     */
    public static final String APPLICATION_SYSTEM_PATH = ROOT + File.separator + ".VideoChat" + File.separator;

    /**
     * 图片缓存的根目录
     */
    public static String IMAGE_CACHE_ROOT = APPLICATION_SYSTEM_PATH + "image" + File.separator;
    public static String FILE_CACHE = ROOT + File.separator + "FileCache";
    public static String FILE_CACHE_ALBUM_IMAGE = FILE_CACHE + File.separator + "album";

    /**
     * Final and built from APPLICATION_SYSTEM_PATH, so init does not move it along with
     * IMAGE_CACHE_ROOT.
     */
    public static final String CHAT_DELETE_IMAGE = APPLICATION_SYSTEM_PATH + "image" + File.separator + "chat" + File.separator + "delete" + File.separator;

    /**
     * Null until init is called with a non-null context.
     */
    public static File PRIVATE_APP_CACHE;

    public static File PRIVATE_APP_FILES;

    public static void init(Context context) {
        if (context != null) {
            // Prefers the external cache directory, then the external files directory, and uses
            // the parent of whichever exists as the root; for ".../Android/data/pkg/cache" the
            // root is ".../Android/data/pkg/".
            File rootDir = context.getExternalCacheDir();
            if (rootDir == null) {
                rootDir = context.getExternalFilesDir(null);
            }

            if (rootDir != null) {
                File parent = rootDir.getParentFile();
                if (parent != null) {
                    initWithParentFile(parent, "");
                } else {
                    // With no parent directory, or no external directory at all, the internal
                    // cache directory becomes the root instead.
                    initWithParentFile(context.getCacheDir(), "cacheDir0");
                }
            } else {
                initWithParentFile(context.getCacheDir(), "cacheDir1");
            }
            // Set on every init with a non-null context, whichever root branch was taken.
            PRIVATE_APP_CACHE = context.getCacheDir();
            PRIVATE_APP_FILES = context.getFilesDir();
        }
    }

    private static void initWithParentFile(File parent, final String logTag) {
        if (parent != null) {
            if (!parent.exists()) {
                // Creates the root when it is missing, before any paths are built under it.
                parent.mkdirs();
            }

            String rootPath = parent.getAbsolutePath();

            // Makes sure the root ends with a separator, so "/x/pkg" becomes "/x/pkg/" and
            // FILE_CACHE becomes "/x/pkg/FileCache/".
            if (!rootPath.endsWith(File.separator)) {
                rootPath += File.separator;
            }

            FILE_CACHE = rootPath + "FileCache" + File.separator;
            SDCardUtils.createNoMedia(FILE_CACHE);

            FILE_CACHE_ALBUM_IMAGE = FILE_CACHE + File.separator + "album";
            SDCardUtils.createNoMedia(FILE_CACHE_ALBUM_IMAGE);

            IMAGE_CACHE_ROOT = rootPath + "image" + File.separator;
        }
    }

    public static void clear() {
    }
}
