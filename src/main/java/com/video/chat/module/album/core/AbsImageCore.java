/*
 * Shared helpers for the image classes in this package: file and folder checks that create what is
 * missing, a first-byte GIF test, recursive deletion, quiet release of bitmaps and streams, and
 * reading of the EXIF orientation. Subclasses call checkFileAvailable on the output file before
 * writing, and decodeImageExif after decoding to learn the extra rotation to apply. No state is
 * kept between calls. Where an IOException can occur it is caught and returned as false or null.
 */
package com.video.chat.module.album.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.exifinterface.media.ExifInterface;

import com.video.chat.module.album.provider.AbsFileDescriptorProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * 抽象图片处理方法。
 * - 提供一些图片通用的处理方法。
 */
abstract class AbsImageCore {


    /**
     * 检验文件是否存在。
     *
     * @param file : 待检验的文件。
     * @return 是否存在。
     */
    protected final boolean checkFileExits(File file) {
        // Null counts as missing, so callers need no separate null check.
        return file != null && file.exists();
    }

    /**
     * 检验文件是否可用。
     *
     * @param file : 待检验的文件。
     * @return 返回文件可用性。如果不存在，会尝试构建文件及其父文件夹。
     */
    protected final boolean checkFileAvailable(File file) {
        if (file == null) {
            return false;
        }
        // The parent folder is made first because createNewFile fails when its folder is absent; a
        // file whose getParentFile is null is reported unavailable.
        boolean available = checkFolderAvailable(file.getParentFile());
        if (available) {
            try {
                // An existing file is accepted as it is and not truncated here.
                if (!file.exists()) {
                    available = file.createNewFile();
                }
            } catch (IOException e) {
                available = false;
            }
        }
        return available;
    }

    /**
     * 检查文件夹是否可用。
     *
     * @param folder : current folder.
     * @return 文件夹是否可用。
     */
    protected final boolean checkFolderAvailable(File folder) {
        // mkdirs creates every missing ancestor and returns false if the folder could not be made.
        return folder != null && (folder.exists() || folder.mkdirs());
    }

    /**
     * 检测是否为GIF图片。首个字节为 0x47 即可
     *
     * @param file 待检测的文件
     * @return is gif image file.
     */
    protected final boolean isGifImageFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        boolean isGif = false;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            // Only one byte is read, so any file starting with 0x47 counts; an empty file reads -1
            // and does not.
            isGif = inputStream.read() == 0x47;
        } catch (IOException e) {
        } finally {
            close(inputStream);
        }
        return isGif;
    }


    /**
     * 删除文件。
     *
     * @param file : 需要删除的文件。
     * @return 是否删除成功。
     */
    protected final boolean deleteFile(File file, boolean delCache, boolean delFolder) {
        // A file that does not exist counts as deleted, so repeated calls return true.
        if (file == null || !file.exists()) {
            return true;
        }
        boolean deleted = false;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Children are deleted before their folder because File.delete fails on a
                    // non-empty folder; the result keeps only the last child's outcome, and
                    // delFolder is passed on as both flags.
                    deleted = deleteFile(f, delFolder, delFolder);
                }
            }
            // Without delCache the folder stays, and the result is the last child's outcome, or
            // false for an empty folder.
            if (delCache) {
                deleted = file.delete();
            }
        } else {
            deleted = file.delete();
        }
        return deleted;
    }

    /**
     * 回收 bitmap
     */
    protected final void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            try {
                bitmap.recycle();
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * 关闭
     *
     * @param closeable : close data stream.
     */
    protected final void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // do nothing.
            }
        }
    }


    /**
     * 解析 图片时获取到的旋转方向信息
     */
    protected final ExifEntity decodeImageExif(AbsFileDescriptorProvider provider) {
        if (provider == null) {
            return null;
        }
        ExifEntity exifEntity = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the header to fill outMimeType without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(provider.provide(), null, options);
        options.inJustDecodeBounds = false;
        // EXIF is read only for a recognised image; an unreadable source leaves outMimeType null
        // and the method returns null.
        if (options.outMimeType != null && options.outMimeType.toUpperCase(Locale.ROOT).startsWith("IMAGE/")) {
            try {
                ExifInterface exifInterface = new ExifInterface(provider.provide());
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                // Each orientation maps to degrees plus a mirror flag, e.g. TRANSVERSE gives 90
                // with flip. Values not listed, such as UNDEFINED, leave the result null, which
                // the subclasses treat as no rotation.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        exifEntity = new ExifEntity(0, false);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        exifEntity = new ExifEntity(0, true);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        exifEntity = new ExifEntity(180, false);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        exifEntity = new ExifEntity(180, true);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        exifEntity = new ExifEntity(270, true);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        exifEntity = new ExifEntity(90, false);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        exifEntity = new ExifEntity(90, true);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        exifEntity = new ExifEntity(270, false);
                        break;
                    default:
                        break;
                }
            } catch (IOException e) {
            }
        }
        return exifEntity;
    }


    /**
     * 图片 EXIF 信息
     */
    protected static final class ExifEntity {
        /**
         * 将要旋转的角度
         */
        public final int exifRotation;
        /**
         * 是否镜像。
         */
        public final boolean exifFlip;

        /**
         * exifRotation is always 0, 90, 180 or 270 as built by decodeImageExif.
         */
        public ExifEntity(int exifRotation, boolean exifFlip) {
            this.exifRotation = exifRotation;
            this.exifFlip = exifFlip;
        }
    }
}
