/*
 * Installs itself as the process-wide uncaught exception handler and writes each crash to a text
 * file. The file holds device and version key=value lines, then the stack traces. init stores the
 * context and version strings and keeps the previous default handler. When a crash cannot be
 * saved, control passes to that previous handler. When it is saved, the registered listener is
 * called instead. A public overload logs exceptions that were caught, without the storage checks.
 */
package com.video.chat.tool;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.video.chat.util.LogUtil;
import com.video.chat.util.SDCardUtils;
import com.video.chat.util.config.SDCardConfig;
import com.video.chat.util.permission.PermissionModel;
import com.video.chat.util.permission.PermissionsDispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 公共错误处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final static Object gCrashHandlerLocker = new Object();
    /**
     * A weak reference, so getInstance builds a fresh, uninitialised handler once nothing else
     * holds one. After init, the Thread default-handler slot keeps a strong reference.
     */
    private static WeakReference<CrashHandler> instance;
    public final String TAG = "CrashHandler";
    private final HashMap<String, String> mDeviceInfoMap = new HashMap<>();
    /**
     * Gives crash file names such as crash-yyyy.MM.dd-HH.mm.ss-SSS.txt, taken from the result's
     * start time.
     */
    private final DateFormat mFileNameFormatter = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss-SSS", Locale.ENGLISH);
    private String channelName;
    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private ICrashHandlerListener mICrashHandlerListener;
    private String versionCode;
    private String versionName;
    private String versionNameQa;

    private CrashHandler() {
        LogUtil.w(TAG, "INIT");
    }

    public static CrashHandler getInstance() {
        synchronized (gCrashHandlerLocker) {
            CrashHandler crashHandler = instance == null ? null : instance.get();

            if (crashHandler == null) {
                crashHandler = new CrashHandler();
                instance = new WeakReference<>(crashHandler);
            }

            return crashHandler;
        }
    }

    /**
     * 初始化
     *
     * @param context
     */
    public void init(Context context, String appVer, String apkVer, String apkQaVer, String strchannelName, ICrashHandlerListener listener) {
        // The lock on TAG is shared with the listener call in uncaughtException, so the listener
        // is not read while init replaces it.
        synchronized (TAG) {
            mContext = context;
            versionName = appVer;
            versionCode = apkVer;
            versionNameQa = apkQaVer;
            channelName = strchannelName;

            mICrashHandlerListener = listener;

            // The previous handler is saved before this one replaces it, so unsaved crashes can
            // still reach it.
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A null result means no storage path or a failed write. Then the previous handler runs
        // and this method returns. If there is no previous handler, control falls through to the
        // listener.
        HandleExceptionResult result = onHandleException(ex);
        if (result == null) {
            if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(thread, ex);
                return;
            }
        }

        synchronized (TAG) {
            if (mICrashHandlerListener == null) {
                return;
            }
            mICrashHandlerListener.onAfterCaughtException();
        }
    }

    /**
     * For exceptions the caller has already caught. It always writes under SDCardConfig.FILE_CACHE
     * + "/crash/", with no permission check, and discards the result.
     */
    public void uncaughtException(Throwable ex) {
        if (ex == null) {

            return;
        }

        collectDeviceInfo(mContext, versionName, versionCode, versionNameQa, channelName);
        saveCatchInfo2File(ex, SDCardConfig.FILE_CACHE + "/crash/");

    }

    private HandleExceptionResult onHandleException(Throwable ex) {
        if (ex == null) {

            return null;
        }

        collectDeviceInfo(mContext, versionName, versionCode, versionNameQa, channelName);

        // Directory choice: first "crash" under the parent of the external cache dir. If there is
        // no external cache dir, FILE_CACHE + "crash/" is used, but only with storage permission
        // and an available card. Otherwise the path stays null and nothing is saved.
        String sdCardPath = null;
        final File file = mContext.getExternalCacheDir();
        if (file != null) {
            final File cacheFile = file.getParentFile();
            if (cacheFile != null && cacheFile.exists()) {
                sdCardPath = new File(cacheFile, File.separator + "crash" + File.separator).toString();
            }
        } else {
            if (PermissionsDispatcher.hasSelfPermissions(mContext, PermissionModel.PermissionGroupModel.STORAGE)) {
                if (SDCardUtils.isAvailable()) {
                    sdCardPath = SDCardConfig.FILE_CACHE + "crash" + File.separator;
                }
            }
        }

        return saveCatchInfo2File(ex, sdCardPath);
    }

    /**
     * 收集设备参数信息
     *
     * @param ctx
     */
    private void collectDeviceInfo(Context ctx, String appVer, String apkVer, String appQaVer, String channelName) {
        // Collection happens once. Later calls keep the first values, even if other version
        // strings are passed.
        if (mDeviceInfoMap.size() > 0) {
            return;
        }

        mDeviceInfoMap.put("versionName", appVer);
        mDeviceInfoMap.put("versionCode", apkVer);
        mDeviceInfoMap.put("versionNameQA", appQaVer);
        mDeviceInfoMap.put("channelName", channelName);

        //使用反射来收集设备信息.在Build类中包含各种设备信息,
        //例如: 系统版本号,设备生产商 等帮助调试程序的有用信息
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                mDeviceInfoMap.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
            }
        }
    }

    private HandleExceptionResult saveCatchInfo2File(Throwable ex, String path) {
        // Returning null here makes uncaughtException hand the crash to the previous handler.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        final HandleExceptionResult result = new HandleExceptionResult();
        final StringBuilder sb = new StringBuilder(4096);
        // Each device-info entry becomes one "key=value" line, in HashMap order.
        for (Map.Entry<String, String> kvp : mDeviceInfoMap.entrySet()) {
            final String key = kvp.getKey();
            final String value = kvp.getValue();

            sb.append(key);
            sb.append("=");
            sb.append(value);
            sb.append("\n");
        }

        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);

        // Walks getCause until null and appends each cause's own trace after the main trace.
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }

        printWriter.close();

        sb.append(writer.toString());

        FileOutputStream fos = null;
        final String crashLogName = String.format(Locale.ENGLISH, "crash-%1$s.txt", mFileNameFormatter.format(result.getTime()));
        try {
            File dirs = new File(path);
            if (!dirs.exists()) {
                // The directory and its no-media marker are created only the first time.
                dirs.mkdirs();
                SDCardUtils.createNoMedia(dirs);
            }

            final File crashLogFile = new File(dirs, crashLogName);
            String absPath = crashLogFile.getAbsolutePath();
            // The path is recorded before writing, but the result is returned only once the write
            // and flush succeed. Any failure falls through to return null.
            result.setPath(absPath);

            fos = new FileOutputStream(crashLogFile);
            // getBytes uses the platform default charset.
            fos.write(sb.toString()
                    .getBytes());
            fos.flush();
            fos.close();
            result.setTagOfSaveDone();
            return result;
        } catch (Exception e) {
            Log.e(TAG, "an error occured while writing file...", e);
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }

            sb.setLength(0);
        }

        return null;
    }

    /**
     * Prints each line of the given log file to logcat under tag "info", decoding the file as GBK.
     * It returns at once if the file does not exist.
     */
    private void sendCrashLog2PM(String fileName) {
        if (!new File(fileName).exists()) {
            return;
        }
        FileInputStream is = null;
        BufferedReader reader = null;
        String s = null;
        try {
            new File(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            is = new FileInputStream(fileName);
            reader = new BufferedReader(new InputStreamReader(is, "GBK"));
            while ((s = reader.readLine()) != null) {
                Log.e("info", s);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Timing for one save. The start time is taken at construction and the end time at
     * setTagOfSaveDone, so a start of 1000 ms and an end of 1040 ms gives 40 ms consumed.
     */
    private static class HandleExceptionResult {
        private final long millisecondsBegin = System.currentTimeMillis();
        private long millisecondsEnd;
        private String path;

        HandleExceptionResult() {
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getTime() {
            return millisecondsBegin;
        }

        void setTagOfSaveDone() {
            millisecondsEnd = System.currentTimeMillis();
        }

        public String getPath() {
            return path;
        }

        public long getConsumedTime() {
            return millisecondsEnd - millisecondsBegin;
        }
    }

    /**
     * Called after a crash has been written to a file, or when no previous handler exists.
     */
    public interface ICrashHandlerListener {
        void onAfterCaughtException();
    }
}
