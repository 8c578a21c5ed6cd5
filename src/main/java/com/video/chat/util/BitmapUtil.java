/*
 * Writes a Bitmap to a file at quality 90, as JPEG unless another format is given, and returns the
 * file's path, or null when an argument is null or empty or the write throws.
 */
package com.video.chat.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtil {
    public static String saveBitmap(Bitmap bitmap, String folderPath, String fileName) {
        return saveBitmap(bitmap, folderPath, fileName, Bitmap.CompressFormat.JPEG);
    }

    public static String saveBitmap(Bitmap bitmap, String folderPath, String fileName, Bitmap.CompressFormat format) {
        String filePath = null;
        if (bitmap != null && !TextUtils.isEmpty(folderPath) && !TextUtils.isEmpty(fileName)) {
            File folder = new File(folderPath);
            // Missing folders are created so the stream below can open the file.
            if (!folder.exists()) folder.mkdirs();

            File file = new File(folderPath, fileName);
            // An existing file is removed first so the new image replaces it.
            if (file.exists()) file.delete();

            try {
                FileOutputStream fos = new FileOutputStream(file);
                if (bitmap.compress(format, 90, fos)) {
                    fos.flush();
                    fos.close();
                }
                // filePath is set whether or not compress returned true; only an exception leaves
                // it null.
                filePath = file.getPath();
            } catch (Exception e) {
            }
        }
        return filePath;
    }
}
