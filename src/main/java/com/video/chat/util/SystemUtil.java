/*
 * Queries the Android runtime about this app: whether it is in the background, whether a package
 * owns a running task, an installed package's version name, and the current process name. Each
 * method is a stateless static call on a Context. The background check branches by API level:
 * above API 26 it uses ActivityStack, and below that it reads ActivityManager process or task
 * lists. Failed system queries are swallowed and become a default result.
 */
package com.video.chat.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

/**
 * 系统相关常用工具
 */
public class SystemUtil {

    /**
     * 判断当前APP是否已切到后台
     */
    public static boolean isAppBroughtToBackground(final Context context) {
        // A null context is reported as foreground (false), not background.
        if (context == null) {
            return false;
        }

        // 判断当前app是否已退到后台
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.O){//android 8以上判断
            // Above API 26 the answer comes entirely from ActivityStack, and the ActivityManager
            // lists are not read.
            return ActivityStack.isBackground();
        }else{
            //android 8以下判断
            Object object = context.getSystemService(Context.ACTIVITY_SERVICE);
            // Without an ActivityManager the app is again reported as foreground.
            if (object == null) {
                return false;
            }
            ActivityManager activityManager = (ActivityManager) object;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<ActivityManager.RunningAppProcessInfo> appProcesses = null;
                try {
                    // Any exception leaves the list null, which the emptiness check below turns
                    // into a background (true) result.
                    appProcesses = activityManager
                            .getRunningAppProcesses();
                } catch (Exception e) {}
                if (!CollectionUtil.isEmpty(appProcesses)) {
                    String packageName = context.getPackageName();
                    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                        if (appProcess == null) {
                            continue;
                        }
                        // Only processes at foreground importance count; the app is in the
                        // foreground if its package appears in the package list of any one of
                        // them.
                        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            String[] pkgList = appProcess.pkgList;
                            if (pkgList == null) {
                                continue;
                            }
                            for (String pkg : pkgList) {
                                if (TextUtils.equals(packageName, pkg)) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            } else {
                List<ActivityManager.RunningTaskInfo> taskInfos = null;
                try {
                    // Below API 21 only the top-most task is fetched, and the app is foreground
                    // only if that task's top activity belongs to this package.
                    taskInfos = activityManager.getRunningTasks(1);
                } catch (SecurityException e) {}
                if (!CollectionUtil.isEmpty(taskInfos)) {
                    ActivityManager.RunningTaskInfo taskInfo = taskInfos.get(0);
                    if (taskInfo != null && taskInfo.topActivity != null) {
                        if (TextUtils.equals(taskInfo.topActivity.getPackageName(), context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
            // Reached when no foreground match was found, including when the list was null, empty
            // or unreadable.
            return true;
        }
    }


    /**
     * Scans up to 100 running tasks and returns true if the given package owns the top or base
     * activity of any of them. The context must be non-null because it is used before any check,
     * and an empty package name gives false.
     */
    public static boolean isAppRunning(Context context, String AppBuildId) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null && !TextUtils.isEmpty(AppBuildId)) {
            List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(100);
            if (!CollectionUtil.isEmpty(list)) {
                for (ActivityManager.RunningTaskInfo info : list) {
                    if (info != null &&
                            ((info.topActivity != null && TextUtils.equals(AppBuildId, info.topActivity.getPackageName()))
                                    || (info.baseActivity != null && TextUtils.equals(AppBuildId, info.baseActivity.getPackageName())))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * 当前页面是否存在
     * @param clazz Activity类
     */
    public static boolean isActivityRunning(Class clazz) {
        // 判断当前activity是否存在
        return ActivityStack.isExist(clazz);
    }

    /**
     * 获取应用的版本名称
     *
     * @param context  上下文对象
     * @param appPackageName app 的包名
     */
    public static String getAppVersionName(Context context, String appPackageName) {
        // Stays null when the context is null, the package name is empty, or the package is not
        // installed.
        String versionName = null;
        if (context != null && !TextUtils.isEmpty(appPackageName)) {
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(appPackageName, 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {}
        }
        return versionName;
    }

    /**
     * 获取当前进程名
     */
    public static String getProcessName(final Context context) {
        // On API 28 and above the name is read directly, without touching ActivityManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        String processName = null;
        int pid = android.os.Process.myPid();
        Object object = context.getSystemService(Context.ACTIVITY_SERVICE);
        if (object != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcessList = null;
            ActivityManager activityManager = (ActivityManager) object;
            try {
                appProcessList = activityManager.getRunningAppProcesses();
            } catch (Exception e) {}
            if (appProcessList != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
                    if (appProcess == null) {
                        continue;
                    }
                    // Matches this process by pid; if no entry matches or the list could not be
                    // read, the result is null.
                    if (appProcess.pid == pid) {
                        processName = appProcess.processName;
                        break;
                    }
                }
            }
        }
        return processName;
    }
}
