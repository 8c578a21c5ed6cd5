/*
 * Small file-system helpers: write a String to a file, read a file into a String or byte array,
 * sum folder sizes, delete directory trees, and create folders or files on demand. The read and
 * write helpers catch exceptions, print the stack trace and return what they had so far (the File,
 * the initial content or null), closing their streams in finally blocks. Recursion over listFiles
 * drives the size and delete helpers.
 */
package com.video.chat.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FileUtils {
    /**
     * Creates missing parent folders and the file, then overwrites any existing content; the
     * returned File is non-null once new File accepted the path, even if the write then failed.
     */
    public static File saveStr2File(String content, String path) {
        File file = null;
        FileOutputStream fileOutputStream = null;
        try {
            file = new File(path);
            if (!file.exists()) {
                File parent = file.getParentFile();
                if (null != parent && !parent.exists()) {
                    parent.mkdirs();
                }
                file.createNewFile();
            }
            fileOutputStream = new FileOutputStream(file);
            // getBytes() without a charset uses the platform default, while readStrFromFile
            // decodes as UTF-8.
            fileOutputStream.write(content.getBytes());
            fileOutputStream.flush();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (null != fileOutputStream) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return file;
    }

    /**
     * Same steps as the single-path version, but resolves name against folder.
     */
    public static File saveStr2File(String content, String folder, String name) {
        File file = null;
        FileOutputStream fileOutputStream = null;
        try {
            file = new File(folder, name);
            if (!file.exists()) {
                File parent = file.getParentFile();
                if (null != parent && !parent.exists()) {
                    parent.mkdirs();
                }
                file.createNewFile();
            }
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(content.getBytes());
            fileOutputStream.flush();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (null != fileOutputStream) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return file;
    }

    public static String readStrFromFile(String folder, String name) {
        // This initial value is what callers get for a missing file or a failed read, so null is
        // never returned.
        String content = "";
        FileInputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            File file = new File(folder, name);
            if (!file.exists()) {
                // A missing file still leads to its parent folder being created before the early
                // return.
                File parent = file.getParentFile();
                if (null != parent && !parent.exists()) {
                    parent.mkdirs();
                }
                return content;
            }
            inputStream = new FileInputStream(file);
            // Reads in 1024-byte chunks and writes only length bytes of each, so a short last
            // chunk adds no stale bytes; a 2500-byte file takes reads of 1024, 1024 and 452.
            byte[] buffer = new byte[1024];
            int length = -1;
            outputStream = new ByteArrayOutputStream();
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer,0, length);
            }
            content = new String(outputStream.toByteArray(), "utf-8");
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return content;
    }

    public static byte[] readFile(String path) {
        // null is returned for a missing file or a failed read.
        byte[] content = null;
        FileInputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                File parent = file.getParentFile();
                if (null != parent && !parent.exists()) {
                    parent.mkdirs();
                }
                return null;
            }
            inputStream = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int length = -1;
            outputStream = new ByteArrayOutputStream();
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer,0, length);
            }
            content = outputStream.toByteArray();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return content;
    }

    /**
     * Sums file lengths recursively; a folder with no entries, or a plain file passed in
     * (listFiles gives null), adds its own length() instead. A folder holding files of 100 and 200
     * bytes and an empty subfolder yields 300 plus the subfolder's own length.
     */
    public static long getFolderSize(File folder) {
        long size = 0;
        if (null != folder) {
            File[] files = folder.listFiles();
            if (null != files && files.length > 0) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        size += getFolderSize(file);
                    } else {
                        size += file.length();
                    }
                }
            } else {
                size += folder.length();
            }
        }
        return size;
    }

    public static boolean deleteFile(ArrayList<File> list) {
        return true;
    }

    /**
     * Deletes files depth-first, then the directory itself; an empty directory makes it return
     * early without calling delete on it, and no delete result is checked.
     */
    public static void deleteDirWithFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        File[] files = dir.listFiles();
        if(files == null || files.length == 0) return;
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                deleteDirWithFile(file); // 递规的方式删除文件夹
            }
        }
        dir.delete();// 删除目录本身
    }

    /**
     * Same walk as deleteDirWithFile but never deletes directories, so the folder tree remains
     * with its files removed.
     */
    public static void deleteDirWithFileX(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if(files == null || files.length == 0) return;
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                deleteDirWithFileX(file);
            }
        }
    }

    public static File getFolder(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Synchronized on FileUtils, so two getFile calls cannot pass the exists check at once;
     * getFolder makes the parent first because createNewFile fails without it.
     */
    public static synchronized File getFile(String path) {
        File file = new File(path);
        try {
            if (!file.exists()) {
                getFolder(file.getParent());
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Null is ignored and a failing close only prints its stack trace, so this can be called from
     * a finally block without its own try.
     */
    public static void close(Closeable closeable) {
        if(closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
