package com.video.chat.data.config;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.UUID;

/**
 * 设备信息: read once by init, before the network headers are built.
 */
public final class DeviceConfig {
    /**
     * Empty until init runs. Getters called earlier return empty strings or zero sizes from the
     * blank DisplayMetrics.
     */
    private static String id = "";
    private static String networkOperator = "";
    private static DisplayMetrics metrics = new DisplayMetrics();

    public static void init(Application application) {
        // ANDROID_ID, or an id made once and kept in the app's preferences when the system has none.
        id = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            SharedPreferences sp = application.getSharedPreferences("device_config", Context.MODE_PRIVATE);
            id = sp.getString("id", null);
            if (id == null) {
                // 32 hex characters. They are kept in preferences so the id survives restarts, and
                // a new one is made once app data is cleared.
                id = UUID.randomUUID().toString().replace("-", "");
                sp.edit().putString("id", id).apply();
            }
        }
        TelephonyManager tm = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        // tm is null when there is no telephony service. The operator string may be empty without
        // a registered network, and then MCC and MNC are "".
        String operator = tm == null ? null : tm.getNetworkOperator();
        networkOperator = operator == null ? "" : operator;
        metrics = application.getResources().getDisplayMetrics();
    }

    public static String getId() {
        return id;
    }

    /** Android version of the device */
    public static String getVersionName() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /** "width*height" in pixels */
    public static String getResolution() {
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    /** Mobile country code: the first three digits of the network operator, "" when unknown */
    public static String getDeviceMCC() {
        // Example: operator "12345" gives MCC "123" and MNC "45". Fewer than three characters give
        // "".
        return networkOperator.length() >= 3 ? networkOperator.substring(0, 3) : "";
    }

    /** Mobile network code: the digits after the country code, "" when unknown */
    public static String getDeviceMNC() {
        return networkOperator.length() > 3 ? networkOperator.substring(3) : "";
    }

    public static int deviceHeightPixels() {
        return metrics.heightPixels;
    }
}
