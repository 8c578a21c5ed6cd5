/*
 * Shows short or long toasts, at the default position, centered or at the top, using the context
 * returned by UtilKtxKt.getAppContext. All methods share one static Toast. Each call cancels any
 * toast still showing before it creates and shows the new one, so only the latest message is
 * visible.
 */
package com.video.chat.util;

import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Holds the last toast shown; cancelToast clears it and each show call replaces it.
     */
    private static Toast toast;

    public static void showShortToast(String msg) {
        // Unlike the other methods, this one checks and uses the application context of the
        // returned context.
        if (UtilKtxKt.getAppContext().getApplicationContext() != null) {
            cancelToast();
            toast = Toast.makeText(UtilKtxKt.getAppContext().getApplicationContext(), msg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public static void showShortToast(int msgResId) {
        if (UtilKtxKt.getAppContext() != null) {
            cancelToast();
            toast = Toast.makeText(UtilKtxKt.getAppContext(), msgResId, Toast.LENGTH_SHORT);
            toast.show();
        }
    }


    public static void showShortToastCenter(String msg) {
        if (UtilKtxKt.getAppContext() != null) {
            cancelToast();
            toast = Toast.makeText(UtilKtxKt.getAppContext(), msg, Toast.LENGTH_SHORT);
            // Gravity offsets of 0, 0 place the toast exactly at the screen center, and the TOP
            // variants pin it to the top edge in the same way.
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public static void showShortToastTop(String msg) {
        if (UtilKtxKt.getAppContext() != null) {
            cancelToast();
            toast = Toast.makeText(UtilKtxKt.getAppContext(), msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
        }
    }



    public static void showLongToast(String msg) {
        if (UtilKtxKt.getAppContext() != null) {
            cancelToast();
            toast = Toast.makeText(UtilKtxKt.getAppContext(), msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }


    public static void showLongToastCenter(String msg) {
        if (UtilKtxKt.getAppContext() != null) {
            cancelToast();
            toast = Toast.makeText(UtilKtxKt.getAppContext(), msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public static void showLongToastTop(String msg) {
        if (UtilKtxKt.getAppContext() != null) {
            cancelToast();
            toast = Toast.makeText(UtilKtxKt.getAppContext(), msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
        }
    }

    /**
     * Cancelling before each new toast makes a new message replace the old one right away instead
     * of waiting behind it.
     */
    private static void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }


}
