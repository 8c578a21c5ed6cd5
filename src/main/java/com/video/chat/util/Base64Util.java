/*
 * Wraps Android's Base64 codec so callers get a String or byte array back without handling
 * exceptions: each method returns null when the input is null (or, for byte arrays, empty by
 * CollectionUtil.isEmpty) or when the codec throws. Text is turned into UTF-8 bytes before
 * encoding, and the overloads without a flag argument that take a String default to single-line,
 * URL-safe output.
 */
package com.video.chat.util;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Util {
    public static String encode(String str) {
        String output = null;
        if (str != null) {
            try {
                // NO_WRAP keeps the result on one line and URL_SAFE uses '-' and '_' instead of
                // '+' and '/', so the string can sit in a URL or file name.
                output = Base64.encodeToString(str.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP | Base64.URL_SAFE);
            } catch (Exception e) {
            }
        }
        return output;
    }

    public static byte[] encodeToBytes(String str) {
        // Same flags as encode(String), so the bytes are the ASCII form of that method's result.
        return encodeToBytes(str, Base64.NO_WRAP | Base64.URL_SAFE);
    }


    public static byte[] encodeToBytes(String str, int flag) {
        byte[] output = null;
        if (str != null) {
            try {
                output = Base64.encode(str.getBytes(Charset.forName("UTF-8")), flag);
            } catch (Exception e) {
            }
        }
        return output;
    }


    public static String encode(byte[] input) {
        String output = null;
        if (!CollectionUtil.isEmpty(input)) {
            try {
                // DEFAULT flags allow line breaks in the output, so this and encode(String) do not
                // give identical strings for the same bytes.
                output = new String(Base64.encode(input, Base64.DEFAULT));
            } catch (Exception e) {
            }
        }
        return output;
    }

    public static String decode(String str) {
        String output = null;
        if (str != null) {
            try {
                // The decoded bytes become a String in the platform default charset, not the
                // explicit UTF-8 that encode uses.
                output = new String(Base64.decode(str, Base64.DEFAULT));
            } catch (Exception e) {
            }
        }
        return output;
    }

    public static String decode(byte[] bytes) {
        String output = null;
        if (!CollectionUtil.isEmpty(bytes)) {
            try {
                output = new String(Base64.decode(bytes, Base64.DEFAULT));
            } catch (Exception e) {
            }
        }
        return output;
    }

    public static String decode(byte[] bytes, int flag) {
        String output = null;
        if (!CollectionUtil.isEmpty(bytes)) {
            try {
                output = new String(Base64.decode(bytes, flag));
            } catch (Exception e) {
            }
        }
        return output;
    }

    public static String decode(String str, int flag) {
        String output = null;
        if (str != null) {
            try {
                output = new String(Base64.decode(str, flag));
            } catch (Exception e) {
            }
        }
        return output;
    }

    public static String decodeWithSafe(String str) { // 自定义安全
        // Uses the flags of encode(String), so decodeWithSafe(encode(s)) gives back s when the
        // default charset is UTF-8.
        return decode(str, Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
