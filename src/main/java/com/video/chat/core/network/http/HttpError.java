/*
 * Holds the integer error codes reported to request callbacks, plus one helper that turns a
 * network flag string into one of the token-update codes.
 */
package com.video.chat.core.network.http;

import android.text.TextUtils;

public final class HttpError {

    public static final int HTTP_REQUEST_EXCEPTION_ERROR = 1;
    public static final int HTTP_REQUEST_PARAM_ERROR = 2;
    public static final int HTTP_REQUEST_NET_UNREACHABLE = 3;
    public static final int HTTP_REQUEST_NET_ERROR = 4;
    public static final int HTTP_REQUEST_REPEAT = 5;

    public static final int HTTP_RESPONSE_UPDATE_TOKEN_A = 100014;
    public static final int HTTP_RESPONSE_UPDATE_TOKEN_B = 100015;
    public static final int HTTP_RESPONSE_UPDATE_TOKEN_C = 100016;
    public static final int HTTP_RESPONSE_UPDATE_TOKEN_DEFAULT = 100017;
    public static final int HTTP_RESPONSE_UPDATE_DOMAIN = 100302;
    public static final int RESPONSE_NO_DATA = 101;
    public static final int RESPONSE_TOKEN_INVALID = 102;
    public static final int RESPONSE_UNKNOWN_ERROR = -100;

    /**
     * Only the exact strings s1, s2 and s3 map to codes A, B and C. Any other value, including
     * null or a variant such as S1, yields HTTP_RESPONSE_UPDATE_TOKEN_DEFAULT.
     */
    public static int parseFlagOfNet(String netFlag) {
        if (TextUtils.equals(netFlag, "s1")) {
            return HTTP_RESPONSE_UPDATE_TOKEN_A;
        } else if (TextUtils.equals(netFlag, "s2")) {
            return HTTP_RESPONSE_UPDATE_TOKEN_B;
        } else if (TextUtils.equals(netFlag, "s3")) {
            return HTTP_RESPONSE_UPDATE_TOKEN_C;
        }
        return HTTP_RESPONSE_UPDATE_TOKEN_DEFAULT;
    }


}
