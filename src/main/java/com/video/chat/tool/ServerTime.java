/*
 * Static helpers. Two return server-aligned time through HelperUtil.App(), and the others handle
 * strings: one returns its input as given, and one decodes Base64.
 */
package com.video.chat.tool;

import android.util.Base64;

import com.video.chat.tool.helper.HelperUtil;

public class ServerTime {

    public static long getServerTimeByLocal(){
        return HelperUtil.App().getServerTimeByLocal();
    }

    public static long getServerTimeMillisByLocal(){
        return HelperUtil.App().getServerTimeMillisByLocal();
    }

    /**
     * Hands the text back as it is: nothing is decoded.
     */
    public static String d(String text) {
        return text;
    }

    /**
     * Returns null for null input, and also for invalid Base64, because the decoder's exception is
     * caught. The decoded bytes become a String in the platform default charset.
     */
    public static String decodeBase64(String base64) {
        try {
            return base64 != null ? new String(Base64.decode(base64, Base64.DEFAULT)) : null;
        } catch (Exception e) {
            return null;
        }
    }

}
