/*
 * Holds process-wide build facts in static fields: the distribution channel, the version name and
 * code, and a separate test version name. init fills them from the package manager, and the rest
 * of the class reads them. It takes the channel and test version name from manifest meta-data,
 * then, for non-Google channels only, replaces the built-in version defaults with the installed
 * package's versionName and versionCode. Until init runs, the getters return empty strings, zero
 * and InitType.None, and the channel predicates report false.
 */
package com.video.chat.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.video.chat.App;
import com.video.chat.data.config.InitType;
import com.video.chat.data.config.ServerConfig;

public final class AppConfig {

    private static String appChannel = "";
    private static String appVersionName = "";
    private static String appVersionNameForTest = "";
    private static int appVersionCode;
    private static InitType mInitType = InitType.None;

    public static void init() {
        // The type is set to Normal first, so getInitType reports Normal even if reading package
        // data below fails.
        mInitType = InitType.Normal;
        Context context = App.getContext();
        PackageManager packageManager = null;
        String packageName = null;
        if (context != null) {
            packageManager = context.getPackageManager();
            packageName = context.getPackageName();
        }

        // These built-in values are kept when the context, package manager or meta-data entries
        // are missing or empty.
        String channel = "google";
        String testVersionName = "1.4.0.1";
        try {
            if (packageManager != null && !TextUtils.isEmpty(packageName)) {
                // GET_META_DATA is needed for metaData to carry the manifest's meta-data entries.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    String tempChannel = applicationInfo.metaData.getString("channel");
                    String tempTestVersionName = applicationInfo.metaData.getString("testVersionName");
                    if (!TextUtils.isEmpty(tempChannel)) {
                        channel = tempChannel;
                    }
                    if (!TextUtils.isEmpty(tempTestVersionName)) {
                        testVersionName = tempTestVersionName;
                    }
                }
            }
        } catch (Exception ignored) {

        } finally {
            // The finally block stores the values even after an exception, so a failed read leaves
            // the defaults in the fields instead of empty strings.
            appChannel = channel;
            appVersionNameForTest = testVersionName;
        }

        String versionName = "1.4.0";
        int versionCode = 6;
        try {
            // This depends on appChannel being set just above. For the google or play.google.com
            // channels the package is not queried, and the built-in version values stay.
            if (!isGoogleChannel() && packageManager != null && !TextUtils.isEmpty(packageName)) {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
                String tempVersionName = packageInfo.versionName;
                int tempVersionCode = packageInfo.versionCode;
                if (!TextUtils.isEmpty(tempVersionName)) {
                    versionName = tempVersionName;
                }
                // A zero versionCode counts as unset and keeps the default.
                if (tempVersionCode != 0) {
                    versionCode = tempVersionCode;
                }
            }
        } catch (Exception ignored) {

        } finally {
            appVersionName = versionName;
            appVersionCode = versionCode;
        }
    }

    public static InitType getInitType() {
        return mInitType;
    }

    /**
     * Returns the meta-data test version name, not appVersionName.
     */
    public static String appVersionNameShow() {
        return appVersionNameForTest;
    }

    public static String appVersionName() {
        return appVersionName;
    }

    public static String appVersionNameForTest() {
        return appVersionNameForTest;
    }

    public static int appVersionCode() {
        return appVersionCode;
    }

    public static String appChannel() {
        return appChannel;
    }

    /**
     * Both names count, and the comparison is exact and case-sensitive, so "Google" does not
     * match.
     */
    public static boolean isGoogleChannel() {
        return TextUtils.equals("google", appChannel) || TextUtils.equals("play.google.com", appChannel);
    }

    public static boolean isOppoPreloadChannel() {
        return TextUtils.equals("oppo-preload", appChannel);
    }

    public static boolean isAbroadHuaweiChannel() {
        return TextUtils.equals("huawei", appChannel);
    }

    /**
     * The checks run in order: Google, oppo-preload, huawei, then four further channel names. Each
     * later check runs only while result is still false.
     */
    public static boolean isAbroadChannel() {
        boolean result = isGoogleChannel();
        if (!result) {
            result = isOppoPreloadChannel();
        }

        if (!result) {
            result = isAbroadHuaweiChannel();
        }

        if (!result) {
            result = TextUtils.equals("oppo", appChannel)
                    || TextUtils.equals("yamaxun", appChannel)
                    || TextUtils.equals("xiaomi", appChannel)
                    || TextUtils.equals("sanxing", appChannel);
        }
        return result;
    }

    public static boolean isQaOrOnline() {
        // Delegates entirely to ServerConfig; the channel plays no part here.
        return ServerConfig.isQaOrOnline();
    }

    private static boolean hasPreload = false;
    public static boolean isPreloadChannel() {
        return hasPreload;
    }
}
