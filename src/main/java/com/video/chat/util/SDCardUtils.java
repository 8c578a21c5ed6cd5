/*
 * Static helpers for files on Android storage: free and total space, recursive sizes, copying,
 * deleting, small text reads and writes, and saving media through MediaStore. There are no fields;
 * space queries first require isAvailable and then run StatFs, while sizes are summed in bytes and
 * converted by formatFileSize. Copies either stream through a byte buffer or use
 * FileChannel.transferFrom, and closeSafely closes what they open. Directory deletion renames the
 * tree aside before emptying it depth first. The save*ToDCIM methods insert a MediaStore row, then
 * write its bytes through saveFileContentResolver, which can delete the source afterwards.
 */
package com.video.chat.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.video.chat.util.config.SDCardConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Description: 关于文件读写操作的工具包，使用前必须检测是否获得允许读取文件的权限。SDK23开始，需要动态获取权限，否则文件的读写操作均会为失败。
 */
@SuppressWarnings("all")
public class SDCardUtils {
    /**
     * 判断是否有内存卡，在调用方法前必须获得这两个权限：</br>
     * {@link android.Manifest.permission#READ_EXTERNAL_STORAGE},{@link android.Manifest.permission#WRITE_EXTERNAL_STORAGE}
     *
     * @return true:存在sdcard false:不存在sdcard
     */
    public static boolean isAvailable() {
        // state stays null if the query throws, and TextUtils.equals then yields false, so any
        // failure counts as no card. Only MEDIA_MOUNTED passes; a read-only mount reports a
        // different state and is treated as absent.
        String state = null;
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {
        }
        return TextUtils.equals(Environment.MEDIA_MOUNTED, state);
    }

    /**
     * 获取 可用内存空间
     *
     * @return MB
     */
    public static float sizeOfAvailable() {
        // Without mounted storage the root is not queried at all and 0 MB is returned.
        if (!isAvailable()) {
            return 0;
        }

        final StatFs stat;
        {
            String path;
            StatFs nextStat = null;
            // StatFs throws for a path it cannot stat; any Throwable here leaves nextStat null,
            // which the check below turns into 0. The inner block assigns the final stat exactly
            // once.
            try {
                path = SDCardConfig.ROOT.getAbsolutePath();
                nextStat = new StatFs(path);
            } catch (Throwable e) {
            }
            stat = nextStat;
        }
        if (stat == null) {
            return 0;
        }
        // The block size is widened to long before the multiply so large volumes do not overflow
        // int. Example: 4096-byte blocks times 262144 free blocks is 1073741824 bytes, and two
        // divisions by 1024 give 1024.0 MB.
        float size = ((long) stat.getBlockSize() * stat.getAvailableBlocks() / 1024f / 1024f);
        return size;
    }

    /**
     * 获取可用的内存空间
     *
     * @param path 文件路径
     * @return MB
     */
    public static float sizeOfAvailable(String path) {
        // The mounted check applies even when path is elsewhere, so without mounted external
        // storage this returns 0 for any path.
        if (!isAvailable()) {
            return 0;
        }
        final StatFs stat;
        {
            StatFs nextStat = null;
            try {
                nextStat = new StatFs(path);
            } catch (Throwable e) {
            }
            stat = nextStat;
        }
        if (stat == null) {
            return 0;
        }

        long blockCount = 0;
        long availableBlocks = 0;
        // blockCount holds the block size in bytes here. The long getters exist from API 18; older
        // releases use the int getters, widened into the long locals before the multiply.
        if (Build.VERSION.SDK_INT >= 18) {
            blockCount = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockCount = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }

        // The product is formed in long before the float divisions, e.g. 4096 × 512000 =
        // 2097152000 bytes, which is 2000.0 MB.
        float size = ((blockCount * availableBlocks / 1024f / 1024f));
        return size;
    }

    /**
     * 获取 外部存储总容量（MB）
     *
     * @return MB
     */
    public static float sizeOfTotal() {

        if (!isAvailable()) {
            return 0;
        }

        final StatFs stat;
        {
            String path;
            StatFs nextStat = null;
            try {
                path = SDCardConfig.ROOT.getPath();
                nextStat = new StatFs(path);
            } catch (Exception e) {
            }
            stat = nextStat;
        }
        if (stat == null) {
            return 0;
        }
        // Total capacity counts every block, free or used; 4096-byte blocks times 1048576 blocks
        // is 4294967296 bytes, or 4096.0 MB. Here a failing StatFs is caught as Exception only.
        float size = ((long) stat.getBlockSize() * stat.getBlockCount() / 1024f / 1024f);
        return size;
    }

    /**
     * 获取 文件或者文件夹的大小，文件不存在则返回0.0
     *
     * @param filePath 文件路径
     * @param type     B-0,KB-1,MB-2,GB-3
     * @return 若type==0,返回的是B的大小，若type==1,返回的则为KB的大小。以此类推
     */
    public static double getFileSize(String filePath, int type) {
        // Empty or null paths give 0.0 at once; a path that does not exist also ends as 0.0
        // because nothing can be measured for it.
        if (TextUtils.isEmpty(filePath)) {
            return 0.0;
        }

        File file = null;
        try {
            file = new File(filePath);
        } catch (Exception e) {
        }
        return getFileSize(file, type);
    }

    /**
     * 获取 文件的大小，参数为空则返回0.0
     *
     * @param file 文件
     * @param type B-0,KB-1,MB-2,GB-3
     * @return 若type==0,返回的是B的大小，若type==1,返回的则为KB的大小。以此类推
     */
    public static double getFileSize(File file, int type) {

        if (file == null) {
            return 0.0;
        }
        long blockSize = 0;
        try {
            // Directories are summed recursively in bytes, anything else is measured by
            // getFileSize(File). An exception during the walk resets the total to 0 instead of
            // returning a partial sum.
            if (file.isDirectory()) {
                blockSize = getDirectorySize(file);
            } else {
                blockSize = getFileSize(file);
            }
        } catch (Exception e) {
            blockSize = 0;
        }
        // Unit conversion and two-decimal rounding happen in formatFileSize.
        return formatFileSize(blockSize, type);
    }

    /**
     * 获取文件夹大小（单位为B）
     *
     * @param file 所要计算的文件夹
     * @return 文件夹大小
     * @throws Exception 抛出异常
     */
    private static long getDirectorySize(File file) throws Exception {

        // Depth-first sum of regular-file lengths. listFiles returns null for a path that cannot
        // be listed, which adds nothing, and null entries are skipped; folders contribute only
        // through their contents.
        long size = 0;
        File fileList[] = file.listFiles();
        if (fileList != null) {
            for (File aFileList : fileList) {
                if (aFileList != null) {
                    if (aFileList.isDirectory()) {
                        size = size + getDirectorySize(aFileList);
                    } else {
                        size = size + getFileSize(aFileList);
                    }
                }
            }
        }
        return size;
    }

    /**
     * @param size 字节大小
     * @param type 格式类型 B-0,KB-1,MB-2,GB-3
     * @return 若type==0,返回的是B的大小，若type==1,返回的则为KB的大小。以此类推
     */
    private static double formatFileSize(long size, int type) {
        // The pattern prints exactly two decimals and no grouping, so the only non-digit it can
        // emit is the locale's decimal separator.
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = null;
        // Zero or negative sizes leave fileSizeString null, so 0.0 is returned without formatting.
        if (size > 0) {
            // Divisors are 1024, 1024² and 1024³. Example: 1536 bytes as KB gives 1.5, printed
            // 1.50; 512 bytes as KB gives 0.5, printed .50 because # drops the leading zero, which
            // parseDouble still reads as 0.5. Unknown type values fall back to bytes.
            switch (type) {
                case SizeType.B:
                    fileSizeString = df.format((double) size);
                    break;
                case SizeType.KB:
                    fileSizeString = df.format((double) size / 1024);
                    break;
                case SizeType.MB:
                    fileSizeString = df.format((double) size / 1048576);
                    break;
                case SizeType.GB:
                    fileSizeString = df.format((double) size / 1073741824);
                    break;
                default:
                    fileSizeString = df.format((double) size);
                    break;
            }
        }
        double fileSize = 0D;
        if (fileSizeString != null) {
            // Locales with a comma as decimal separator print 1,50; turning it into a dot makes
            // the string parseable. A string that still fails to parse leaves 0.0.
            if (fileSizeString.contains(",")) {
                fileSizeString = fileSizeString.replace(",", ".");
            }
            try {
                fileSize = Double.parseDouble(fileSizeString);
            } catch (NumberFormatException e) {
            }
        }
        return fileSize;
    }

    /**
     * 获取 完整文件名
     *
     * @param filePath   文件路径
     * @param hasFileExt 文件后缀名 true表示包含  false表示不同包含
     * @return 文件名
     */
    public static String getFilenameWithPath(String filePath, boolean hasFileExt) {
        // Null is returned for an empty path, a path without File.separator such as a bare
        // clip.mp4, and a path ending in a separator, since no name follows it.
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        if (!filePath.contains(File.separator)) {
            return null;
        }
        int lastIndex = filePath.lastIndexOf(File.separator);
        if (lastIndex == filePath.length() - 1) {
            return null;
        }
        // Everything after the last separator, e.g. /a/b/clip.v1.mp4 gives clip.v1.mp4.
        String filename = filePath.substring(lastIndex + 1);
        if (hasFileExt) {
            return filename;
        } else {
            // Without the extension the name is cut at the first dot: clip.v1.mp4 yields clip and
            // .nomedia yields an empty string. A name with no dot, or whose first dot is its last
            // character such as clip., yields null.
            if (filename.contains(".")) {
                int lastIndex1 = filename.indexOf(".");
                if (lastIndex1 == filename.length() - 1) {
                    return null;
                } else {
                    return filename.substring(0, lastIndex1);
                }
            }
            return null;
        }

    }

    /**
     * 获取 文件的完整的名字(带后缀)
     *
     * @param filePath 文件的路径
     * @return 获取完全的文件名
     */
    public static String getFilenameWithPath(String filePath) {
        // Unlike the two-argument overload this uses File.getName, so a bare name without
        // separators comes back unchanged and a trailing separator is dropped by File's path
        // normalisation.
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = null;
        try {
            file = new File(filePath);
        } catch (Exception e) {
        }
        if (file != null) {
            return file.getName();
        } else {
            return null;
        }
    }

    /**
     * 文件或者文件夹是否存在
     *
     * @param filePath 文件路径
     * @return 文件夹或者文件则返回true;反之,则为false
     */
    public static boolean isPathExist(String filePath) {
        // Both files and directories count, so a directory at the path also gives true.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = null;
        try {
            file = new File(filePath);
        } catch (Exception e) {
        }

        return file != null && file.exists();
    }

    /**
     * 创建目 录
     *
     * @param filePath 目录文件路径
     * @return true 创建成功  false 创建失败（文件已经存在）
     */
    public static boolean createDirectory(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        // Any existing path, directory or file, returns false, so false does not separate failure
        // from an already present directory; createDirectoryIfNotExist treats an existing path as
        // success.
        File folderFile = new File(filePath);
        if (folderFile.exists()) {
            if (folderFile.isDirectory()) {
                return false;
            } else {
                return false;
            }
        } else {
            // mkdirs also creates missing parents; its return value is ignored and success is read
            // back from exists().
            folderFile.mkdirs();
            return folderFile.exists();
        }
    }

    /**
     * 创建目录（如果文件不存在）
     *
     * @param filePath 文件夹的目录
     * @return true:目录已存在或创建成功 false:创建失败
     */
    public static boolean createDirectoryIfNotExist(String filePath) {
        // An existing regular file at the path also returns true, since isPathExist does not check
        // the type.
        if (isPathExist(filePath)) {
            return true;
        } else {
            return createDirectory(filePath);
        }
    }

    /**
     * 创建文件
     *
     * @param filePath 文件详细路径
     * @return true 创建成功
     */
    public static boolean createFile(String filePath) {
        // An existing path, even a directory, counts as success before any creation is tried; this
        // differs from createFile(File), where createNewFile gives false for a file that already
        // exists.
        if (isPathExist(filePath)) {
            return true;
        }
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = null;
        try {
            file = new File(filePath);
        } catch (Exception e) {
        }
        return createFile(file);
    }

    /**
     * 创建文件
     *
     * @param file 需要创建的文件
     * @return true 创建成功
     */
    public static boolean createFile(File file) {
        if (file == null) {
            return false;
        }
        // Parent directories are created first because createNewFile throws IOException when the
        // parent is missing; the result of this step is not checked, so its failure shows up as
        // that IOException below.
        String filePath = file.getParent();
        if (filePath != null) {
            createDirectoryIfNotExist(filePath);
        }

        boolean hasCreated = true;
        try {
            // createNewFile is true only when this call created the file; an existing file gives
            // false.
            hasCreated = file.createNewFile();
        } catch (IOException e) {
            hasCreated = false;
        }
        return hasCreated;
    }

    /**
     * 创建no_meida
     *
     * @param dirPath 父目录
     */
    public static void createNoMedia(String dirPath) {

        if (TextUtils.isEmpty(dirPath)) {
            return;
        }

        try {
            // Any exception from building the File or creating the marker is swallowed; callers
            // get no result.
            File dirFile = new File(dirPath);
            createNoMedia(dirFile);
        } catch (Exception e) {
        }
    }

    /**
     * 创建no_meida
     *
     * @param dirFile 父目录
     */
    public static void createNoMedia(File dirFile) {
        if (dirFile == null) {
            return;
        }

        try {
            // The directory is created if needed, then an empty .nomedia file is added, which
            // tells the Android media scanner to skip the directory. mkdirs failures are not
            // checked and IOException is swallowed.
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            File mediaFile = new File(dirFile, ".nomedia");
            if (!mediaFile.exists()) {
                mediaFile.createNewFile();
            }
        } catch (IOException e) {
        }
    }

    /**
     * 获得指定文件的大小
     *
     * @param filePath 文件的全路径
     * @return 文件大小（B）
     */
    public static long getFileSize(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }
        File file = null;
        try {
            file = new File(filePath);
        } catch (Exception e) {
        }
        return getFileSize(file);
    }

    /**
     * 获取文件的大小
     *
     * @param file 文件对象
     * @return 文件大小
     */
    public static long getFileSize(File file) {
        if (file == null) {
            return 0;
        }
        long size = 0;
        try {
            // Only regular files are measured; directories and missing paths give 0, so this is
            // not recursive. A SecurityException also maps to 0.
            if (file.isFile()) {
                if (file.exists()) {
                    size = file.length();
                }
            }
        } catch (SecurityException e) {
            size = 0;
        }

        return size;
    }

    /**
     * 拷贝文件,如果目标文件存在,则覆盖
     *
     * @param srcFile  文件对象
     * @param destFile 目标文件
     * @return 复制成功时返回true, 失败返回false
     */
    public static boolean copyFile(File srcFile, File destFile) {
        // Delegates to the channel-based copy with no callback.
        return copyFile(srcFile, destFile, null);
    }

    /**
     * 拷贝文件,如果目标文件存在,则覆盖
     *
     * @param srcFile  文件对象路径
     * @param destFile 目标文件
     * @return 复制成功时返回true, 失败返回false
     */
    @Deprecated
    public static boolean copyFileWithCallback(File srcFile, File destFile,
                                               CopyFileCallback callback) {
        // Copies in 100 KB chunks with a progress callback after each write. createFile(destFile)
        // must return true first; when it does not, onCopyFailed gets an IOException, onCopyStart
        // is never called and false is returned.
        long onceReadLength = 100 * 1024;
        if (createFile(destFile)) {
            boolean hasCopyFinished = false;
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                // A missing source skips every callback and returns false, because hasCopyFinished
                // is only set after the loop.
                if (srcFile.exists()) {
                    long totalSize = srcFile.length();
                    if (callback != null) {
                        callback.onCopyStart(totalSize);
                    }

                    fis = new FileInputStream(srcFile);
                    fos = new FileOutputStream(destFile);
                    byte[] readByte = new byte[(int) onceReadLength];
                    long hasCopySize = 0;
                    int nowRead = 0;
                    while ((nowRead = fis.read(readByte)) != -1) {
                        fos.write(readByte, 0, nowRead);
                        hasCopySize += nowRead;
                        if (callback != null) {
                            // Progress is the copied fraction of the length read at the start.
                            // Example: a 256000-byte file reads 102400, 102400, then 51200 bytes,
                            // reporting 0.4, 0.8 and 1.0.
                            callback.onCoping(hasCopySize * 1.0f / totalSize, hasCopySize);
                        }
                    }
                    hasCopyFinished = true;
                    if (callback != null) {
                        callback.onCopyFinished();
                    }
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onCopyFailed(e);
                }
            } finally {
                // Both streams are closed on every path, including after onCopyFailed.
                closeSafely(fis);
                closeSafely(fos);
            }
            return hasCopyFinished;
        } else {
            if (callback != null) {
                callback.onCopyFailed(new IOException("创建新文件失败"));
            }
            return false;
        }

    }

    /**
     * 高速复制文件
     */
    public static boolean copyFile(File srcFile, File destFile, IHighSpeedCopyFileCallback callback) {
        // onStartHighSpeedCopy fires before any file is opened; onFinishHighSpeedCopy fires once
        // on each path with the outcome.
        if (callback != null) {
            callback.onStartHighSpeedCopy();
        }
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;
        boolean hasCopied = false;
        try {
            // 创建通道
            srcChannel = new FileInputStream(srcFile).getChannel();
            // 创建通道
            dstChannel = new FileOutputStream(destFile).getChannel();

            // FileOutputStream truncates an existing destination, so it is overwritten. A single
            // transferFrom may move fewer bytes than asked; anything short of the full size is
            // reported as failure, not retried.
            long size = srcChannel.size();
            long hasCopy = dstChannel.transferFrom(srcChannel, 0, size);
            if (hasCopy == size) {
                hasCopied = true;
            } else {
                hasCopied = false;
            }
        } catch (FileNotFoundException e) {
            // A missing source or an unopenable destination arrives as FileNotFoundException and
            // is reported as false rather than thrown.
            hasCopied = false;

        } catch (IOException e) {
            hasCopied = false;
        } catch (Throwable e) {
            // Throwables other than IOException, such as the NullPointerException for a null file,
            // close the channels, report false to the callback and are rethrown, so the caller
            // must handle them; the callback after the finally block is not reached on this path.
            closeSafely(srcChannel);
            closeSafely(dstChannel);
            if (callback != null) {
                callback.onFinishHighSpeedCopy(false);
            }
            throw e;
        } finally {
            closeSafely(srcChannel);
            closeSafely(dstChannel);
        }

        if (callback != null) {
            callback.onFinishHighSpeedCopy(hasCopied);
        }

        return hasCopied;
    }

    /**
     * 使用 字节流分批次缓冲读写数据
     *
     * @param is 复制的输入流
     * @param os 目的的输出流
     * @return 是否复制成功 true 表示成功 false false
     */
    public static boolean copyStreamWithBytesBuffer(InputStream is, OutputStream os) {

        // Both streams belong to this method once passed: they are closed on every path, even when
        // only one of them is null.
        boolean hasCopied = false;
        if (is == null || os == null) {
            closeSafely(is);
            closeSafely(os);
            return false;
        }
        try {
            // Copies in 1 KB chunks until end of stream, then flushes; any exception leaves the
            // result false, with bytes already written kept in os.
            byte buffer[] = new byte[1024];
            int readNums = 0;
            while ((readNums = is.read(buffer)) != -1) {
                os.write(buffer, 0, readNums);
            }

            os.flush();
            hasCopied = true;
        } catch (Exception e) {
        } finally {
            closeSafely(is);
            closeSafely(os);
        }
        return hasCopied;
    }

    /**
     * 提供根据 Uri 复制文件
     */
    public static boolean copyStream(Context context, Uri srcUri, File destFile) {
        // A null context falls back to UtilKtxKt.getAppContext(); if that is also null, or srcUri
        // is null, nothing is copied.
        if (context == null) {
            context = UtilKtxKt.getAppContext();
        }
        if (context == null || srcUri == null) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            return false;
        }
        boolean hasCopied = false;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(srcUri, "r");
            if (pfd != null) {
                fis = new FileInputStream(pfd.getFileDescriptor());
                fos = new FileOutputStream(destFile);
                // The channel copy closes its channels; the streams are closed again in finally,
                // where closeSafely swallows any exception from a second close.
                hasCopied = copyStream(fis, fos);
            }
        } catch (FileNotFoundException ignored) {
        } finally {
            closeSafely(fis);
            closeSafely(fos);
        }
        return hasCopied;
    }

    /**
     * 提供根据文件输入流复制文件
     */
    public static boolean copyStream(FileInputStream fis, FileOutputStream fos) {

        boolean hasCopied = false;
        FileChannel fromChannel = null;
        FileChannel toChannel = null;
        if (fis == null || fos == null) {
            return false;
        }
        try {
            fromChannel = fis.getChannel();
            toChannel = fos.getChannel();

            long fromLength = fromChannel.size();
            // The full length is copied in one transferFrom at destination offset 0, reading from
            // the source's current position, which is 0 for a freshly opened stream. Success needs
            // the transferred count to equal the size; an empty source counts as copied, since 0
            // equals 0.
            long hasCopyLength = toChannel.transferFrom(fromChannel, 0, fromLength);
            hasCopied = hasCopyLength == fromLength;
        } catch (Exception e) {
            hasCopied = false;
        } finally {
            closeSafely(fromChannel);
            closeSafely(toChannel);
        }
        return hasCopied;
    }

    /**
     * 拷贝文件,如果目标文件存在,则覆盖
     */
    public static boolean copyFile(String srcFilePath, String destFilePath) {
        // The source must exist. createFile(String) returns true when the destination already
        // exists, so an existing destination is overwritten by the channel copy rather than
        // rejected.
        if (isPathExist(srcFilePath)) {
            if (createFile(destFilePath)) {
                return copyFile(new File(srcFilePath), new File(destFilePath));
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 复制 assets 中的文件到 SDCard 的指定目录
     */
    public static File copyAssetsToSDCard(Context context, String dirPath, String assertsFilePath) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        File file = null;
        // context must be non-null. The files-directory check only gates the copy; the target lies
        // under dirPath, not under the app files directory.
        if (context.getFilesDir() == null || context.getFilesDir().getParentFile() == null) {
            return null;
        }

        try {
            // The asset path doubles as the relative path under dirPath, so asset path fonts/a.ttf
            // lands at dirPath/fonts/a.ttf. A null asset path makes File throw
            // NullPointerException, leaving file null, and null is returned.
            file = new File(dirPath, assertsFilePath);
        } catch (NullPointerException e) {
            file = null;
        }
        boolean isCopySuccessfully = true;
        if (file != null) {
            // An old copy is removed before writing; otherwise the parent chain is created so
            // FileOutputStream can open the target.
            if (file.exists()) {
                file.delete();
            } else {
                file.getParentFile().mkdirs();
            }
            try {
                inputStream = context.getAssets().open(assertsFilePath);
                outputStream = new FileOutputStream(file);
                byte[] buffer = new byte[1024 * 100];
                int length = 0;
                // Reads 100 KB at a time; the > 0 condition ends the loop on -1 and also on a
                // zero-byte read.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
            } catch (IOException e) {
                isCopySuccessfully = false;
            } finally {
                closeSafely(inputStream);
                closeSafely(outputStream);
            }
        }
        // On IOException the partly written file is deleted and null is returned, so callers get
        // either the finished file or null.
        if (!isCopySuccessfully) {
            if (file != null && file.exists()) {
                file.delete();
            }
            file = null;
        }
        return file;
    }

    /**
     * 拷贝 assets 文件到 App Files 目录
     */
    public static File copyAssetsToAppFiles(Context context, String assetsFilePath, File destFile) {
        // A null destFile is returned as null without opening any asset. No files-directory check
        // is made here, since the destination is given directly.
        if (destFile != null) {
            if (destFile.exists()) {
                destFile.delete();
            } else {
                File parentFile = destFile.getParentFile();
                if (parentFile != null) {
                    parentFile.mkdirs();
                }
            }
            InputStream inputStream = null;
            OutputStream outputStream = null;
            boolean isCopySuccessfully = true;
            try {
                inputStream = context.getAssets().open(assetsFilePath);
                outputStream = new FileOutputStream(destFile);
                byte[] buffer = new byte[1024 * 100];
                int length = 0;
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
            } catch (IOException e) {
                isCopySuccessfully = false;
            } finally {
                closeSafely(inputStream);
                closeSafely(outputStream);
            }
            // On IOException the partial destination is deleted and null is returned; otherwise
            // destFile itself is returned.
            if (!isCopySuccessfully) {
                if (destFile != null && destFile.exists()) {
                    destFile.delete();
                }
                destFile = null;
            }
        }
        return destFile;
    }

    /**
     * 拷贝 assets 文件到 App Files 目录
     *
     * @param context       应用上下文
     * @param assetsDirPath App Files 目录下的子文件夹名
     * @param fileName      assets 中的文件名字
     * @return 复制成功后的文件
     */
    public static File copyAssetsToAppFiles(Context context, String assetsDirPath,
                                            String fileName) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        if (context.getFilesDir() == null || context.getFilesDir().getParentFile() == null) {
            return null;
        }
        File file = null;

        try {
            // assetsDirPath names a subfolder of the app files directory, not of assets; the asset
            // is opened by fileName alone from the assets root. Example: models and a.bin reads
            // asset a.bin into filesDir/models/a.bin, replacing any existing copy.
            file = new File(context.getFilesDir() + File.separator + assetsDirPath, fileName);
        } catch (NullPointerException e) {
            file = null;
        }
        boolean isCopySuccessfully = true;
        if (file != null) {
            if (file.exists()) {
                file.delete();
            } else {
                File parentFile = file.getParentFile();
                if (parentFile != null) {
                    parentFile.mkdirs();
                }
            }
            try {
                inputStream = context.getAssets().open(fileName);
                outputStream = new FileOutputStream(file);
                byte[] buffer = new byte[1024 * 100];
                int length = 0;
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
            } catch (IOException e) {
                isCopySuccessfully = false;
            } finally {
                closeSafely(inputStream);
                closeSafely(outputStream);
            }
        }
        if (!isCopySuccessfully) {
            if (file != null && file.exists()) {
                file.delete();
            }
            file = null;
        }
        return file;
    }

    /**
     * 拷贝 assets 文件到 App Files 目录（会先清空目标文件夹）
     *
     * @param context       应用上下文
     * @param assetsDirPath App Files 目录下的子文件夹名
     * @param fileNames     assets 中的文件名字
     */
    public static void copyAssetsToAppFiles(Context context, String assetsDirPath,
                                            String... fileNames) {
        // A call with one name string binds to the single-file overload above, which returns the
        // File and does not clear the folder; this varargs form runs for two or more names or an
        // explicit array, and returns at once for none.
        if (fileNames == null || fileNames.length == 0) {
            return;
        }
        // The whole subfolder filesDir/assetsDirPath is deleted and recreated before copying, so
        // files from earlier calls that are not in fileNames disappear.
        String dirPath = context.getFilesDir() + File.separator + assetsDirPath;
        File dirFile = null;
        try {
            dirFile = new File(dirPath);
        } catch (Exception e) {
        }
        deleteDirectory(dirFile);
        if (dirFile != null) {
            dirFile.mkdirs();
        }
        for (String fileName : fileNames) {
            // This check runs after the folder was already cleared and its outcome is the same for
            // every name, so when it fails the folder is left empty.
            if (context.getFilesDir() == null || context.getFilesDir()
                    .getParentFile() == null) {
                continue;
            }

            File file = null;

            try {
                file = new File(dirPath, fileName);
            } catch (Exception e) {
                file = null;
            }
            InputStream inputStream = null;
            OutputStream outputStream = null;
            boolean isCopySuccessfully = true;
            if (file != null) {
                if (file.exists()) {
                    file.delete();
                } else {
                    File parentFile = file.getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }
                }
                try {
                    inputStream = context.getAssets().open(fileName);
                    outputStream = new FileOutputStream(file);
                    byte[] buffer = new byte[1024 * 100];
                    int length = 0;
                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.flush();
                } catch (IOException e) {
                    isCopySuccessfully = false;
                } finally {
                    closeSafely(inputStream);
                    closeSafely(outputStream);
                }
            }

            // A failed asset leaves no partial file and the loop continues with the next name;
            // there is no overall result, so callers must check the files themselves.
            if (!isCopySuccessfully) {
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * 删除文件或者文件夹
     *
     * @param filePath 文件或者文件夹路径
     */
    public static void deleteFileAsync(String filePath) {
        // Empty paths are ignored; otherwise deletion is queued on a background thread and this
        // call returns at once.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        File file = null;
        try {
            file = new File(filePath);
        } catch (Exception e) {
        }
        if (file != null) {
            deleteFileAsync(file);
        }
    }

    /**
     * 异步删除文件或者文件夹
     */
    public static void deleteFileAsync(final File file) {
        if (file == null) {
            return;
        }
        // Each call builds its own single-thread executor; the task shuts it down after deleting,
        // so its thread ends once the work is done. The delete result is dropped and the caller is
        // not told when it finished.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                delete(file);
                executor.shutdown();
            }
        });
    }

    /**
     * 删除文件和文件夹
     *
     * @param filePath 文件和文件夹路径
     * @return 删除文件或者文件夹是否
     */
    public static boolean delete(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            File file;
            try {
                file = new File(filePath);
            } catch (Exception e) {
                return false;
            }
            return delete(file);
        } else {
            return false;
        }

    }

    /**
     * 删除文件和文件夹
     *
     * @param file 删除的文件或者文件夹
     * @return 删除文件或者文件夹是否成功
     */
    public static boolean delete(File file) {
        boolean hasDeleted = false;
        File targetFile = file;
        if (targetFile != null) {
            try {
                // A missing path gives false. Directories go through deleteDirectory(File), which
                // renames before deleting, and files through deleteFile; a SecurityException
                // leaves false.
                if (targetFile.exists()) {
                    if (targetFile.isDirectory()) {
                        hasDeleted = deleteDirectory(targetFile);
                    } else {
                        hasDeleted = deleteFile(targetFile);
                    }
                }
            } catch (SecurityException e) {
            }
        } else {
            hasDeleted = false;
        }
        return hasDeleted;
    }

    /**
     * 删除文件或者文件夹数组
     *
     * @param files 文件或者文件夹数组
     */
    public static void delete(File[] files) {
        if (files == null || files.length == 0) {
            return;
        }
        // Each entry is deleted on its own and results are not collected, so one failure does not
        // stop the rest.
        for (File file : files) {
            delete(file);
        }
    }

    /**
     * 删除文件
     */
    public static boolean deleteFile(String filePath) {

        boolean hasDelete = false;
        if (!TextUtils.isEmpty(filePath)) {
            File file = null;
            try {
                file = new File(filePath);
            } catch (Exception e) {
                // Passing null yields false, so a File that cannot be built counts as not deleted.
                return deleteFile((File) null);
            }
            hasDelete = deleteFile(file);
        }
        return hasDelete;
    }

    /**
     * 删除文件的方法
     *
     * @param file 删除的文件
     * @return 删除文件是否成功
     */
    public static boolean deleteFile(File file) {
        boolean hasDelete = false;
        File targetFile = file;
        if (targetFile != null) {
            //判断目标文件是否存在
            try {
                // File.delete removes a regular file or an empty directory; a non-empty directory
                // gives false here, which is why directories go through deleteDirectory.
                if (targetFile.exists()) {

                    hasDelete = targetFile.delete();
                }
            } catch (SecurityException e) {
                hasDelete = false;
            }
        }

        return hasDelete;
    }

    /**
     * 删除文件夹的方法
     *
     * @param filePath 删除的文件夹的路径
     * @return 删除文件夹是否成功
     */
    public static boolean deleteDirectory(String filePath) {

        boolean hasDelete = false;
        if (!TextUtils.isEmpty(filePath)) {
            File file = null;
            try {
                file = new File(filePath);
            } catch (Exception e) {
                return deleteDirectory((File) null);
            }
            hasDelete = deleteDirectory(file);
        }
        return hasDelete;
    }

    /**
     * 删除文件夹的方法
     *
     * @param file 删除的文件夹
     * @return 删除文件夹是否成功
     */
    public static boolean deleteDirectory(File file) {
        // The one-argument form always renames before deleting.
        return deleteDirectory(file, true);
    }

    /**
     * 删除文件夹的方法
     *
     * @param file 删除的文件夹
     * @return 删除文件夹是否成功
     */
    public static boolean deleteDirectory(File file, boolean hasReNameFileBeforeDelete) {
        boolean hasDelete = false;
        File targetFile = file;
        if (targetFile != null) {
            //判断目标文件是否是文件夹
            boolean isDirectory = false;
            try {
                // Only an existing directory proceeds; a regular file or missing path returns
                // false without touching anything.
                if (targetFile.exists() && targetFile.isDirectory()) {
                    isDirectory = true;
                } else {
                    isDirectory = false;
                }
            } catch (SecurityException e) {
                isDirectory = false;
            }
            if (isDirectory) {
                // The whole tree is first moved to name__ in the same parent, so the original path
                // is gone at once even if emptying later stops part way. Example: /data/cache
                // becomes /data/cache__, which is then emptied and removed. A path without a
                // parent skips the rename.
                if (hasReNameFileBeforeDelete && targetFile.getParentFile() != null) {
                    //先重命名再删除
                    File newFile = new File(targetFile.getParent(),
                            targetFile.getName() + "__");
                    boolean hasDeleteNewFileSucceed = true;
                    try {
                        // A leftover name__ from an earlier run would block the rename, so it is
                        // deleted first without renaming. If that fails, or renameTo fails,
                        // targetFile becomes null and the call returns false with the original
                        // left in place.
                        if (newFile.exists()) {
                            hasDeleteNewFileSucceed = deleteDirectory(newFile, false);
                        }
                    } catch (
                            SecurityException e) {
                        hasDeleteNewFileSucceed = false;
                    }
                    targetFile = hasDeleteNewFileSucceed && targetFile.renameTo(newFile) ?
                            newFile : null;
                }
                if (targetFile != null) {
                    try {
                        //遍历所有文件  区分文件和文件夹
                        File files[] = targetFile.listFiles();
                        // Children are deleted depth first; nested folders are not renamed, since
                        // the tree already sits under its temporary name. The first child that
                        // fails stops the loop, and the folder is then kept with its remaining
                        // contents.
                        if (files != null) {
                            if (files.length > 0) {
                                hasDelete = false;
                                for (File filePath : files) {
                                    if (filePath != null) {
                                        boolean hasDeleteSuccess = true;
                                        if (filePath.isDirectory()) {
                                            hasDeleteSuccess = deleteDirectory(filePath, false);
                                        } else {
                                            hasDeleteSuccess = deleteFile(filePath);
                                        }

                                        if (!hasDeleteSuccess) {
                                            hasDelete = false;
                                            break;
                                        }

                                        // hasDelete turns true only after a child was removed, so
                                        // a listing of only null entries leaves it false and the
                                        // folder is kept; an empty listing takes the else branch
                                        // and removes the folder directly.
                                        hasDelete = true;
                                    }
                                }
                            } else {
                                hasDelete = true;
                            }
                            if (hasDelete) {
                                hasDelete = deleteFile(targetFile);
                            }
                        } else {
                            // A null listing means the folder could not be read, which counts as
                            // failure.
                            hasDelete = false;
                        }
                    } catch (SecurityException e) {
                        hasDelete = false;
                    }
                } else {
                    hasDelete = false;
                }
            } else {
                hasDelete = false;
            }
        }
        return hasDelete;
    }

    /**
     * 获取 文件夹里面文件的数量
     *
     * @param filePath 文件路径
     * @return 返回文件夹里面文件的数量
     */
    public static int getFilesCount(String filePath) {
        // Counts direct entries, files and subfolders alike, without recursing; a missing path or
        // a plain file gives 0 because list() returns null for non-directories.
        int length = 0;
        if (!TextUtils.isEmpty(filePath)) {
            File file = null;
            try {
                file = new File(filePath);
            } catch (Exception e) {
            }


            if (file != null && file.exists()) {
                String fileList[] = file.list();
                if (fileList != null) {
                    length = fileList.length;
                }
            }
        }
        return length;
    }

    /**
     * 获取 应用缓存总大小(内部) 包括cache  databases sp
     *
     * @param context 上下文
     * @return 内部缓存的总大小（MB）
     */
    public static double getTotalCacheSize(Context context) {
        // Adds the cache directory and the databases and shared_prefs folders beside the files
        // directory, each already rounded to two decimals of MB; a 4096-byte shared_prefs folder
        // is 0.0039 MB, prints as .00 and adds 0. context and its files directory must be
        // non-null.
        File cachePath = context.getCacheDir();
        File filePath = context.getFilesDir();
        File parentFilePath = filePath.getParentFile();

        double totalCache = 0;
        totalCache += getFileSize(cachePath, SDCardUtils.SizeType.MB);//内部cache
        totalCache += getFileSize(parentFilePath.getAbsolutePath() + "/databases", SDCardUtils.SizeType.MB);
        totalCache += getFileSize(parentFilePath.getAbsolutePath() + "/shared_prefs", SDCardUtils.SizeType.MB);
        return totalCache;
    }

    /**
     * 清除应用数据（目前只清除内部缓存-cache）
     *
     * @param context 上下文
     */
    public static void cleanApplicationData(Context context) {
        // 清除内部缓存
        cleanInternalCache(context);
    }

    /**
     * 清除内部SharedPreference的数据
     */
    public static void cleanSharedPreference(Context context) {
        if (context == null) {
            return;
        }
        File internalFile = context.getFilesDir();
        if (internalFile == null || !internalFile.exists()) {
            return;
        }

        File parentFile = internalFile.getParentFile();

        if (parentFile == null || !parentFile.exists()) {
            return;
        }

        // shared_prefs sits beside the files directory, so the files directory and its parent must
        // both exist; the folder itself is removed through the renaming deleteDirectory.
        deleteDirectory(parentFile.getAbsolutePath() + File.separator + "shared_prefs");
    }

    /**
     * 清除内部的数据库
     */
    public static void cleanDatabases(Context context) {
        if (context == null) {
            return;
        }
        File internalFile = context.getFilesDir();
        if (internalFile == null || !internalFile.exists()) {
            return;
        }

        File parentFile = internalFile.getParentFile();

        if (parentFile == null || !parentFile.exists()) {
            return;
        }

        // Removes the databases folder beside the files directory, including every database file
        // in it, after the same existence checks.
        deleteDirectory(parentFile.getAbsolutePath() + File.separator + "databases");
    }

    /**
     * 清除本应用内部缓存(/data/data/com.xxx.xxx/cache)
     */
    public static void cleanInternalCache(Context context) {
        if (context == null) {
            return;
        }
        // The cache directory itself is renamed and removed, not just emptied, so after this call
        // its path no longer exists on disk.
        File internalCacheFile = context.getCacheDir();
        if (internalCacheFile != null && internalCacheFile.exists()) {
            deleteDirectory(internalCacheFile);
        }
    }

    /**
     * 判断两个文件是否是同一个文件
     *
     * @param fileA 文件A
     * @param fileB 文件B
     * @return true 表示是相同文件；反之，表示是不同文件
     */
    public static boolean isSameFile(File fileA, File fileB) {
        // Absolute path strings are compared without regard to case, so /a/B.mp4 and /a/b.mp4
        // match; getAbsolutePath does not resolve links or .. segments, so differently spelled
        // paths to one file do not match.
        boolean result = false;
        if (fileA == null || fileB == null) {
            return false;
        }

        String pathA = fileA.getAbsolutePath();
        String pathB = fileB.getAbsolutePath();
        if (!TextUtils.isEmpty(pathA) && pathA.equalsIgnoreCase(pathB)) {
            result = true;
        }
        return result;
    }

    /**
     * 将字符串存到指定的文件中
     *
     * @param file       保存文件
     * @param strContent 保存文本内容
     * @return 是否保存成功 true 是
     */
    public static boolean saveTinyFile(File file, String strContent) {

        // Text is encoded with the platform default charset via getBytes(); a null string or file
        // gives false.
        return strContent != null && file != null && saveTinyFile(file, strContent.getBytes());
    }

    /**
     * 将字节数据存到指定的文件中
     *
     * @param file         保存的文件
     * @param contentBytes 保存文本内容
     * @return 是否保存成功 true 是
     */
    public static boolean saveTinyFile(File file, byte[] contentBytes) {
        if (contentBytes == null || file == null) {
            return false;
        }

        boolean hasSaved = false;
        FileOutputStream fos = null;
        try {
            // An existing file is overwritten from the start. The parent is not created, so a
            // missing parent makes createNewFile throw and the result is false.
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            fos.write(contentBytes);
            fos.flush();
            hasSaved = true;
        } catch (Exception e) {
            hasSaved = false;
        } finally {
            closeSafely(fos);
        }
        return hasSaved;

    }

    /**
     * 根据路径获取文件的内容
     *
     * @param filePath 文件路径
     */
    public static String getTinyFileContent(String filePath) {
        // A missing file gives null without being opened; an existing one is read line by line by
        // the File overload.
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = null;
        try {
            file = new File(filePath);
        } catch (Exception e) {
        }
        String fileContent = null;
        if (file != null && file.exists()) {
            fileContent = getTinyFileContent(file);
        }

        return fileContent;
    }

    /**
     * 获得文件内容(注意：该方法会把 \n 去掉导致内容丢失)
     *
     * @return 文件内容
     */
    public static String getTinyFileContent(File file) {

        // readLine strips each terminator and lines are joined with no separator, so a\nb reads as
        // ab. The builder appears with the first line, so an empty file gives null; a read error
        // before any line gives null, a later one returns the lines read so far.
        StringBuilder fileContentStr = null;
        if (file != null) {
            FileInputStream fis = null;
            BufferedReader bufferedReader = null;
            try {
                fis = new FileInputStream(file);
                bufferedReader = new BufferedReader(new InputStreamReader(fis));
                String lineContent = null;
                while ((lineContent = bufferedReader.readLine()) != null) {
                    if (fileContentStr == null) {
                        fileContentStr = new StringBuilder();
                    }
                    fileContentStr.append(lineContent);
                }

            } catch (IOException e) {

            } finally {
                // The reader is closed before the raw stream; closing the reader already closes
                // fis, and the second close goes through closeSafely.
                closeSafely(bufferedReader);
                closeSafely(fis);
            }
        }
        return fileContentStr == null ? null : fileContentStr.toString();
    }

    /**
     * Reads the raw bytes and decodes them as UTF-8, keeping line breaks exactly as stored. A
     * missing or empty file gives null because its length is 0, and any exception also maps to
     * null.
     */
    public static String getTinyFileContent2(File file) {
        String fileContent = null;
        FileInputStream fis = null;

        ByteArrayOutputStream baos = null;

        if (file != null) {
            try {
                long fileLength = file.length();
                if (fileLength > 0) {
                    fis = new FileInputStream(file);
                    // The buffer is never larger than the file and at most 1 KB. Reading stops at
                    // end of stream or once the bytes read reach the length taken at the start;
                    // 2500 bytes reads 1024, 1024, then 452 and stops.
                    int onceReadLength = (int) Math.min(fileLength, 1024);
                    byte buffer[] = new byte[onceReadLength];
                    baos = new ByteArrayOutputStream();
                    int nowRead = 0;
                    int hasRead = 0;
                    while ((nowRead = fis.read(buffer)) != -1) {
                        baos.write(buffer, 0, nowRead);
                        hasRead += nowRead;
                        if (fileLength - hasRead <= 0) {
                            break;
                        }
                    }
                    byte[] data = baos.toByteArray();
                    fileContent = new String(data, "utf-8");
                }
            } catch (Exception e) {
                fileContent = null;
            } finally {
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                    }
                }

                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return fileContent;
    }

    /**
     * 获得文件内容（注意：该方法会把所有的 \n 都加上）
     *
     * @return 文件内容
     */
    public static String getTinyFileContentAddLineChar(String filePath) {
        // This path overload reads through getTinyFileContent2, so it keeps the file's own line
        // breaks, including \r\n and a missing final newline, unlike the File overload below,
        // which adds \n after every line.
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = null;
        try {
            file = new File(filePath);
        } catch (Exception e) {
        }

        String fileContent = null;
        if (file != null && file.exists()) {
            fileContent = getTinyFileContent2(file);
        }
        return fileContent;
    }

    /**
     * 获得文件内容（注意：该方法会把所有的 \n 都加上）
     *
     * @return 文件内容
     */
    public static String getTinyFileContentAddLineChar(File file) {

        // Each line loses its terminator and gets \n appended, so a\r\nb becomes a\nb\n, ending in
        // a newline even when the file did not. Empty files give null; an error after some lines
        // returns what was read.
        StringBuilder fileContentStr = null;
        if (file != null) {
            FileInputStream fis = null;
            BufferedReader bufferedReader = null;
            try {
                fis = new FileInputStream(file);
                bufferedReader = new BufferedReader(new InputStreamReader(fis));
                String lineContent = null;
                while ((lineContent = bufferedReader.readLine()) != null) {
                    if (fileContentStr == null) {
                        fileContentStr = new StringBuilder();
                    }
                    fileContentStr.append(lineContent);
                    fileContentStr.append("\n");
                }

            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                closeSafely(bufferedReader);
                closeSafely(fis);
            }
        }
        return fileContentStr == null ? null : fileContentStr.toString();
    }

    /**
     * 安全的关闭一个 closeable
     */
    public static boolean closeSafely(Closeable closeable) {
        // true only when close completed without throwing; a null argument gives false. Any
        // Exception from close is swallowed.
        boolean hasClosed = false;
        if (closeable != null) {
            try {
                closeable.close();
                hasClosed = true;
            } catch (Exception e) {
                hasClosed = false;
            }
        }
        return hasClosed;
    }

    /**
     * 保存视频到DCIM目录，保存后源文件会被删除
     */
    public static boolean saveVideoToDCIM(File srcFile, Context context) {
        // The two-argument form deletes the source after a successful save.
        return saveVideoToDCIM(srcFile, context, true);
    }

    /**
     * 保存视频到DCIM目录
     *
     * @param srcFile                 视频的来源
     * @param context                 上下文
     * @param hasDeleteSrcWhenComplete 保存完成后，是否删除源文件
     * @return 是否保存成功
     */
    public static boolean saveVideoToDCIM(final File srcFile, Context context,
                                          final boolean hasDeleteSrcWhenComplete) {
        // A null context falls back to UtilKtxKt.getAppContext(), and the application context is
        // used from here on. Nothing is saved unless the source path is non-empty and the file
        // exists.
        if (context == null) {
            context = UtilKtxKt.getAppContext();
        }

        Context appContext = null;
        if (context != null) {
            appContext = context.getApplicationContext();
        }

        // 保存视频结果
        boolean hasSavedVideo = false;
        if (appContext != null && srcFile != null) {
            String srcFilePath = srcFile.getPath();
            if (!TextUtils.isEmpty(srcFilePath) && srcFile.exists()) {

                // Width, height and duration come from the file's own metadata; a missing key
                // becomes 0.
                MediaMetadataRetriever mr = new MediaMetadataRetriever();
                mr.setDataSource(srcFilePath);
                String width_ = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                int width = width_ == null ? 0 : Integer.parseInt(width_);
                String height_ = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                int height = height_ == null ? 0 : Integer.parseInt(height_);
                String duration_ = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                int duration = duration_ == null ? 0 : Integer.parseInt(duration_);

                // 需要保存的视频名字
                long dateTaken = System.currentTimeMillis();
                final String videoName = srcFile.getName();
                // Locale.ENGLISH keeps ASCII digits in the resolution string, e.g. 1280x720, on
                // any device locale. The MIME type is video/mp4 for every source.
                final String resolution = String.format(Locale.ENGLISH,
                        "%1$dx%2$d", width, height);
                final String mimeType = "video/mp4";
                long fileSize = srcFile.length();

                ContentValues values = new ContentValues(9);
                values.put(MediaStore.Video.Media.TITLE, videoName);
                values.put(MediaStore.Video.Media.DISPLAY_NAME, videoName);
                if (Build.VERSION.SDK_INT >= 29) {
                    values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
                }
                // DATE_MODIFIED is stored in seconds, so the millisecond clock is divided by 1000;
                // DATE_TAKEN stays in milliseconds and is set only from API 29.
                values.put(MediaStore.Video.Media.DATE_MODIFIED, dateTaken / 1000);
                values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
                values.put(MediaStore.Video.Media.WIDTH, width);
                values.put(MediaStore.Video.Media.HEIGHT, height);
                values.put(MediaStore.Video.Media.RESOLUTION, resolution);
                values.put(MediaStore.Video.Media.SIZE, fileSize);
                // From API 29 the row is placed by RELATIVE_PATH under the Movies directory with
                // album name VideoChat; the Images.Media constant names the same column for
                // videos. Earlier releases get an absolute DATA path in the DCIM folder under
                // SDCardConfig.ROOT, created here if missing.
                if (Build.VERSION.SDK_INT >= 29) {
                    values.put(MediaStore.Video.Media.DURATION, duration);
                    values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, "VideoChat");
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
                } else {
                    File dcimFile = new File(SDCardConfig.ROOT,
                            Environment.DIRECTORY_DCIM);
                    if (!dcimFile.exists()) {
                        dcimFile.mkdirs();
                    }

                    File destFile = new File(dcimFile, videoName);
                    String destFilePath = destFile.getPath();
                    values.put(MediaStore.MediaColumns.DATA, destFilePath);
                }

                // 插入媒体库并写入视频
                ContentResolver resolver = appContext.getContentResolver();
                try {
                    // The insert only creates the media row and returns its Uri; the bytes are
                    // written afterwards by saveFileContentResolver. An exception from either step
                    // is swallowed and false is returned.
                    Uri videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    if (videoUri != null) {
                        hasSavedVideo = saveFileContentResolver(srcFile,
                                values, resolver, videoUri, hasDeleteSrcWhenComplete);
                    }
                } catch (Exception e) {
                }
            }
        }
        return hasSavedVideo;
    }

    /**
     * 保存图片到DCIM目录
     *
     * @param srcFile                 图片的来源
     * @param filename                图片的名字
     * @param hasDeleteSrcWhenComplete 保存完成后，是否删除源文件
     * @return 是否保存成功
     */
    public static boolean saveImageToDCIM(Context context, File srcFile, String filename,
                                          boolean hasDeleteSrcWhenComplete) {
        if (context == null) {
            context = UtilKtxKt.getAppContext();
        }
        Context appContext = null;
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        // 保存图片结果
        boolean hasSavedImage = false;
        // Unlike the video path, the source's existence is not checked; a missing file fails when
        // saveFileContentResolver opens it and gives false. The MIME type is image/jpeg for every
        // source.
        if (appContext != null && srcFile != null) {

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, filename);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // From API 29 the row goes under the DCIM relative path with album VideoChat; earlier
            // releases get an absolute DATA path under SDCardConfig.ROOT/DCIM, created if missing.
            // filename serves as both title and file name.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "VideoChat");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            } else {
                File dcimFile = new File(SDCardConfig.ROOT, Environment.DIRECTORY_DCIM);
                if (!dcimFile.exists()) {
                    dcimFile.mkdirs();
                }

                File destFile = new File(dcimFile, filename);
                String destFilePath = destFile.getPath();
                values.put(MediaStore.MediaColumns.DATA, destFilePath);
            }

            ContentResolver resolver = context.getContentResolver();
            Uri imageUri;
            try {
                // An exception during insert or write returns false at once, skipping the scan
                // broadcast below.
                imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (imageUri != null) {
                    hasSavedImage = saveFileContentResolver(srcFile,
                            values, resolver, imageUri, hasDeleteSrcWhenComplete);
                }
            } catch (Exception e) {
                return false;
            }
            // The scan broadcast carries the content Uri and is sent only after a successful
            // write; errors from sending are ignored and do not change the result.
            if (hasSavedImage) {
                try {
                    //告知系统相册刷新，更新相册信息
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);
                    context.sendBroadcast(intent);
                } catch (Exception ignored) {
                }
            }
        }
        return hasSavedImage;
    }

    /**
     * 保存图片到DCIM目录
     *
     * @param filePath                 图片的来源
     * @param filename                图片的名字
     * @param hasDeleteSrcWhenComplete 保存完成后，是否删除源文件
     * @return 是否保存成功
     */
    public static boolean saveImageToDCIM(Context context, String filePath, String filename, boolean hasDeleteSrcWhenComplete) {
        // An empty path gives false; otherwise the File is passed on, and its existence is only
        // tested when it is opened for copying.
        boolean result = false;
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            result = saveImageToDCIM(context, file, filename, hasDeleteSrcWhenComplete);
        }
        return result;
    }

    /**
     * 保存图片到DCIM目录
     *
     * @param filePath                 图片的来源
     * @param filename                图片的名字
     * @param hasDeleteSrcWhenComplete 保存完成后，是否删除源文件
     * @return 是否保存成功
     */
    public static boolean saveImageToDCIM(String filePath, String filename,
                                          boolean hasDeleteSrcWhenComplete) {
        // A null context makes the File overload fall back to UtilKtxKt.getAppContext().
        return saveImageToDCIM(null, filePath, filename, hasDeleteSrcWhenComplete);
    }

    /**
     * 保存图片到 DCIM 目录
     */
    public static boolean saveImageToDCIM(String filePath, String filename) {
        // Defaults to deleting the source after a successful save.
        return saveImageToDCIM(null, filePath, filename, true);
    }

    /**
     * @param srcFile                  保存文件的源文件
     * @param values                   插入文件的值
     * @param resolver                 内容解析者
     * @param hasDeleteSrcWhenComplete 保存完成后，是否删除源文件
     */
    private static boolean saveFileContentResolver(File srcFile, ContentValues values,
                                                   ContentResolver resolver, Uri dstUri, final boolean hasDeleteSrcWhenComplete) {

        // All four arguments must be non-null; values is reused for the follow-up update, so the
        // columns set at insert are written again together with IS_PENDING.
        if (srcFile == null || values == null || resolver == null || dstUri == null) {
            return false;
        }
        // 保存文件结果
        boolean hasSavedFile = false;

        FileChannel fromChannel = null;
        FileChannel toChannel = null;

        try {
            // The row's backing file is opened read-write through the resolver; a null descriptor
            // or FileDescriptor returns false, and the finally block then runs but deletes
            // nothing.
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(dstUri, "rw");
            if (pfd == null) {
                return false;
            }

            FileDescriptor fileDescriptor = pfd.getFileDescriptor();
            if (fileDescriptor == null) {
                return false;
            }
            // 将源文件写入目标 Uri，写成功以后更新媒体库字段
            fromChannel = new FileInputStream(srcFile).getChannel();
            toChannel = new FileOutputStream(fileDescriptor).getChannel();
            // The whole source is transferred at destination offset 0 in one call; success needs
            // the count to match the source size and the update to report exactly one row.
            long hasWriteAmount = toChannel.transferFrom(fromChannel, 0, fromChannel.size());
            if (Build.VERSION.SDK_INT >= 29) {
                // IS_PENDING 0 marks the item as finished and visible to other apps; the column
                // exists from API 29.
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
            }

            if (hasWriteAmount == fromChannel.size() && resolver.update(dstUri, values, null, null) == 1) {
                if (Build.VERSION.SDK_INT >= 26) {
                    try {
                        // On API 26 and later the new row is queried once, its cursor counted and
                        // closed; any exception there is ignored and does not affect the result.
                        Cursor cursor = resolver.query(dstUri, null, null, null);
                        if (cursor != null) {
                            cursor.getCount();
                            cursor.close();
                        }
                    } catch (Exception e) {
                    }
                }
                hasSavedFile = true;
            }

        } catch (Exception e) {
            hasSavedFile = false;
            // Any failure in opening, transferring or updating is logged through LogUtil and
            // reported as false.
            LogUtil.e("适配Android 10 写入失败....");
        } finally {
            closeSafely(fromChannel);
            closeSafely(toChannel);
            // When the flag is set, the source file is deleted in finally, but only after the
            // write and update succeeded.
            if (hasDeleteSrcWhenComplete && hasSavedFile) {
                deleteFile(srcFile);
            }
        }
        return hasSavedFile;
    }

    /**
     * 把源文件夹的文件拷贝到另外一个文件夹中（注意：已存在的文件和文件夹不会被重写）
     *
     * @param srcDirPath 源文件夹的路径
     * @param dstDirPath 目标文件夹的路径
     * @return 是否复制成功
     */
    public static boolean copyRootDirectionsWithoutOverride(String srcDirPath, String dstDirPath) {
        // Only the top level is merged: missing files are copied, and a subfolder is copied in
        // full only when it is absent at the destination; an existing subfolder is left as it is,
        // contents included. An unreadable entry or failed copy returns false, keeping what was
        // already copied.
        boolean hasCopied = false;
        if (!TextUtils.isEmpty(srcDirPath) && !TextUtils.isEmpty(dstDirPath)) {
            File srcDir = new File(srcDirPath);
            File dstDir = new File(dstDirPath);
            try {
                // The source must be an existing, readable directory; the destination is created
                // with parents when missing.
                if (!srcDir.exists() || !srcDir.canRead() || !srcDir.isDirectory()) {
                    hasCopied = false;
                } else {
                    // 首先自我递归创建文件夹
                    if (!dstDir.exists() && !dstDir.mkdirs()) {
                        return false;
                    }

                    File srcFile[] = srcDir.listFiles();

                    if (srcFile != null) {
                        for (File file : srcFile) {
                            if (file == null) {
                                continue;
                            }
                            if (!file.exists() || !file.canRead()) {
                                return false;
                            }
                            File dstSubFile = new File(dstDir + File.separator + file.getName());
                            if (file.isFile()) {
                                // 如果文件不存在
                                if (!dstSubFile.exists()) {
                                    if (!copyFile(file, dstSubFile)) {
                                        return false;
                                    }
                                }
                            } else if (file.isDirectory()) {
                                if (!dstSubFile.exists()) {
                                    // The destination subfolder is known to be absent here, so the
                                    // overriding copy just creates it and copies everything
                                    // without deleting anything.
                                    if (!copyDirectionsByOverride(file, dstSubFile)) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                    hasCopied = true;
                }

            } catch (Exception e) {
                hasCopied = false;
                e.printStackTrace();
            }
        } else {
            hasCopied = false;
        }
        return hasCopied;
    }

    /**
     * 把源文件夹的文件拷贝到另外一个文件夹中（注意：已存在的文件不会被重写）
     *
     * @param srcDirPath 源文件夹的路径
     * @param dstDirPath 目标文件夹的路径
     * @return 是否复制成功
     */
    public static boolean copyDirectionsWithoutOverride(String srcDirPath, String dstDirPath) {
        // Validates the source as an existing, readable directory before the recursive merge.
        boolean hasCopied = false;
        if (!TextUtils.isEmpty(srcDirPath) && !TextUtils.isEmpty(dstDirPath)) {
            File srcDir = new File(srcDirPath);
            File dstDir = new File(dstDirPath);
            if (!srcDir.exists() || !srcDir.canRead() || !srcDir.isDirectory()) {
                hasCopied = false;
            } else {
                hasCopied = copyDirectionsWithoutOverride(srcDir, dstDir);
            }
        } else {
            hasCopied = false;
        }
        return hasCopied;
    }

    /**
     * 把源文件夹的文件拷贝到另外一个文件夹中（注意：已存在的文件不会被重写）
     *
     * @param srcFile 源文件夹
     * @param dstFile 目标文件夹
     * @return 是否复制成功
     */
    private static boolean copyDirectionsWithoutOverride(File srcFile, File dstFile) {
        // Recursive merge: existing files are kept, missing ones copied, and existing subfolders
        // entered and merged rather than skipped, unlike copyRootDirectionsWithoutOverride.
        // Example: with src/a.txt, src/d/b.txt and an existing dst/d, only the missing files in
        // dst and dst/d are added.
        boolean hasCopied = false;
        try {
            if (!dstFile.exists() && !dstFile.mkdirs()) {
                return false;
            }

            File srcFiles[] = srcFile.listFiles();

            if (srcFiles != null) {
                for (File file : srcFiles) {
                    if (file == null) {
                        continue;
                    }
                    // An entry that vanished or cannot be read aborts the whole copy with false;
                    // files copied before stay in place.
                    if (!file.exists() || !file.canRead()) {
                        return false;
                    }
                    if (file.isFile()) {
                        File dstSubFile = new File(dstFile + File.separator + file.getName());
                        if (!dstSubFile.exists()) {
                            if (!copyFile(file, dstSubFile)) {
                                return false;
                            }
                        }
                    } else if (file.isDirectory()) {
                        File dstSubFile = new File(dstFile + File.separator + file.getName());
                        if (!copyDirectionsWithoutOverride(file, dstSubFile)) {
                            return false;
                        }
                    }
                }
            }
            hasCopied = true;
        } catch (Exception e) {
            hasCopied = false;
            e.printStackTrace();
        }
        return hasCopied;
    }

    /**
     * 把源文件夹的文件拷贝到另外一个文件夹中（注意：会重写老的文件夹）
     *
     * @param srcDirPath 源文件夹的路径
     * @param dstDirPath 目标文件夹的路径
     * @return 是否复制成功
     */
    public static boolean copyDirectionsByOverride(String srcDirPath, String dstDirPath) {
        // Same source validation; the destination is replaced by the recursive copy below.
        boolean hasCopied = false;
        if (!TextUtils.isEmpty(srcDirPath) && !TextUtils.isEmpty(dstDirPath)) {
            File srcDir = new File(srcDirPath);
            File dstDir = new File(dstDirPath);
            if (!srcDir.exists() || !srcDir.canRead() || !srcDir.isDirectory()) {
                hasCopied = false;
            } else {
                hasCopied = copyDirectionsByOverride(srcDir, dstDir);
            }
        } else {
            hasCopied = false;
        }
        return hasCopied;
    }

    /**
     * 把源文件夹的文件拷贝到另外一个文件夹中（注意：会重写老的文件夹，如果老的文件夹存在 则先把老的删掉）
     *
     * @param srcFile 源文件夹
     * @param dstFile 目标文件夹
     * @return 是否复制成功
     */
    private static boolean copyDirectionsByOverride(File srcFile, File dstFile) {
        boolean hasCopied = false;
        try {
            // An existing destination is first renamed to its path plus _temp_rename_ and the
            // current millis, then deleted from there. If the rename fails nothing changes; if the
            // delete fails the old tree stays under the temporary name. Either way false returns
            // before anything is copied.
            if (dstFile.exists()) {//如果存在则先重命名再删除它
                String newName = dstFile.getPath()
                        + "_temp_rename_" + System.currentTimeMillis();
                File newFile = new File(newName);
                if (dstFile.renameTo(newFile)) {
                    if (!delete(newFile)) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            // mkdirs must report a new creation, which holds once any old folder was moved away
            // above; it also creates missing parents.
            if (!dstFile.mkdirs()) {
                return false;
            }

            File srcFiles[] = srcFile.listFiles();

            if (srcFiles != null) {
                for (File file : srcFiles) {
                    if (file == null) {
                        continue;
                    }
                    if (!file.exists() || !file.canRead()) {
                        return false;
                    }
                    if (file.isFile()) {
                        File dstSubFile = new File(dstFile + File.separator + file.getName());
                        // Files go through copyFile(File, File), which truncates any existing
                        // target; nested folders recurse with the same replace rule.
                        if (!copyFile(file, dstSubFile)) {
                            return false;
                        }
                    } else if (file.isDirectory()) {
                        File dstSubFile = new File(dstFile + File.separator + file.getName());
                        if (!copyDirectionsByOverride(file, dstSubFile)) {
                            return false;
                        }
                    }
                }
            }
            hasCopied = true;
        } catch (Exception e) {
            hasCopied = false;
            e.printStackTrace();
        }

        return hasCopied;
    }

    /**
     * Marker annotation with no members, allowed on fields, methods, parameters and locals;
     * without a Retention it gets class-file retention and is not visible through reflection at
     * runtime.
     */
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
    public @interface SizeTypeDef {
    }

    /**
     * Unit selectors for formatFileSize, each step a factor of 1024; values other than these four
     * fall back to bytes.
     */
    public interface SizeType {
        /**
         * Byte
         */
        int B = 0;
        /**
         * 千字节
         */
        int KB = 1;
        /**
         * 兆字节
         */
        int MB = 2;
        /**
         * 千兆字节
         */
        int GB = 3;
    }

    /**
     * Used by copyFile(File, File, callback): onStartHighSpeedCopy runs before any file is opened,
     * and onFinishHighSpeedCopy once with the result, including just before an unexpected error is
     * rethrown.
     */
    public interface IHighSpeedCopyFileCallback {
        // 开始高速复制
        void onStartHighSpeedCopy();

        // 结束高速复制
        void onFinishHighSpeedCopy(boolean hasCopied);
    }

    /**
     * Used by copyFileWithCallback: onCopyStart with the source length, onCoping after each 100 KB
     * chunk, then onCopyFinished on success; onCopyFailed reports an exception during copying or a
     * destination that createFile could not make, in which case onCopyStart is never called.
     */
    public interface CopyFileCallback {

        // 开始拷贝
        void onCopyStart(long totalSize);

        // 拷贝中
        void onCoping(float progress, long currentSize);

        // 拷贝完成
        void onCopyFinished();

        // 拷贝失败
        void onCopyFailed(Throwable e);
    }
}
