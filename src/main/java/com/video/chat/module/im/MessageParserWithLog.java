/*
 * Extends MessageParser so that each custom element's decoded text is also appended, with a
 * timestamp, to a text file in a messageRecorder folder next to the app's external cache
 * directory. The constructor creates one file per instance, named after the creation time, then
 * deletes empty files left in that folder. If the file cannot be opened for a write, it is created
 * again and the write is retried once. With no context or no external cache directory, file stays
 * null and nothing is recorded.
 */
package com.video.chat.module.im;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.imsdk.v2.V2TIMCustomElem;
import com.video.chat.util.SDCardUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志写入文件管理器
 */
class MessageParserWithLog extends MessageParser {

    private final String TIME_TEMPLATE = "yyyy-MM-dd HH:mm:ss";

    private File file;
    /**
     * Held weakly; if the context is gone when initLogFile runs, no file is set up.
     */
    private final WeakReference<Context> mContext;

    MessageParserWithLog(Context context, IMessageParserCallbackListener listener, IReceiptReportRule ruleListener) {
        super(listener, ruleListener);
        mContext = new WeakReference<Context>(context);

        initLogFile();
        clearLogFile();
    }

    private void initLogFile() {
        if (mContext == null) return;
        Context context = mContext.get();
        if (context == null) return;

        String fileTime = String.valueOf(System.currentTimeMillis());
        // Replacing '-' and ':' with '.' leaves only the template's space, so names take the form
        // yyyy.MM.dd HH.mm.ss.txt.
        String filename = getTime(fileTime, TIME_TEMPLATE).replace("-", ".").replace(":", ".") + ".txt";
        File rootDir = context.getExternalCacheDir();
        // Takes the parent of the external cache directory, so the folder sits beside the cache
        // rather than inside it.
        if (rootDir != null && (rootDir = rootDir.getParentFile()) != null) {
            File messageDir = new File(rootDir, File.separator + "messageRecorder" + File.separator);
            file = new File(messageDir, filename);
        }

        if (file != null && !file.exists()) {
            File dir = file.getParentFile();
            if (dir != null) {
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                SDCardUtils.createNoMedia(dir);
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                // With file null, record returns at once, so logging is switched off.
                file = null;
            }
        }
    }

    private void clearLogFile() {
        if (file != null) {
            File dir = file.getParentFile();
            if (dir != null) {
                File[] files = dir.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        // this.file is the current log file, because the loop variable shadows the
                        // field. Files that hold content are kept.
                        if (file != null && !SDCardUtils.isSameFile(file, this.file) && file.length() == 0) {
                            SDCardUtils.deleteFile(file);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String onParseCustomElemToString(V2TIMCustomElem elem) {
        String result = super.onParseCustomElemToString(elem);
        try {
            record(result);
        } catch (FileNotFoundException e) {
            // initLogFile rebuilds the folder and may pick a new time-based name; the write is
            // then retried once. A second failure is ignored, and the decoded text is still
            // returned to the parser.
            initLogFile();
            try {
                record(result);
            } catch (FileNotFoundException e2) {
            }
        }
        return result;
    }

    /**
     * Opens the file in append mode for each line and closes it in finally. A line holds the time,
     * " custom,", then the text or NULL. Only FileNotFoundException is passed on, so the caller
     * can recreate the file; other write errors are ignored.
     */
    private void record(String msgData) throws FileNotFoundException {
        if (file == null) return;
        String time = getTime(String.valueOf(System.currentTimeMillis()), TIME_TEMPLATE) + " custom,";
        if (msgData == null) {
            time += "NULL";
        } else {
            time += msgData;
        }
        
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
            writer.write(time);
            writer.newLine();
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {

        } finally {
            SDCardUtils.closeSafely(writer);
        }
    }

    /** 
     * 时间戳转换成具体时间
     * 
     * @param timestamp string
     * @return formatted time, or an empty string
     */
    public static String getTime(String timestamp, String template) {
        if (TextUtils.isEmpty(timestamp)) {
            return "";
        }
        long timeInMillis = 0;
        // A 10-character value is read as seconds, so 1234567890 becomes 1234567890000 ms. The
        // 13-digit System.currentTimeMillis strings used in this class are taken as milliseconds
        // unchanged.
        boolean isMillis = (timestamp.length() == 10) ? true : false;
        try {
            timeInMillis = Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            timeInMillis = 0;
        }
        // Non-numeric, zero or negative input returns an empty string, as does a template that
        // SimpleDateFormat rejects.
        if (timeInMillis > 0) {
            // 如果时间戳10位精确到秒 转换java 毫秒类型
            if (isMillis) {
                timeInMillis *= 1000;
            }
            java.util.Date time = new java.util.Date(timeInMillis);

            try {
                SimpleDateFormat sdf = new SimpleDateFormat(template, Locale.getDefault());
                return sdf.format(time);
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }
}
