package com.video.chat.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.video.chat.AbsApp;

/**
 * Network state of the app's context: 0 no network, 5 Wi-Fi, 1 any other connected network.
 */
public class NetworkUtil {

    public static int getNetWorkState() {
        Context context = AbsApp.getContext();
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing context, manager or active network all count as no network, 0.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Every connected type other than Wi-Fi, mobile included, gives 1.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 5 : 1;
    }
}
