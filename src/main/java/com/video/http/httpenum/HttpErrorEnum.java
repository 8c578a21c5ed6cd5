/*
 * Maps server error numbers to fixed codes and message strings, with SERVER_ERROR_UNEXIST as the
 * fallback for anything unmatched.
 */
package com.video.http.httpenum;

import android.text.TextUtils;

/**
 * Http:请求错误
 */
public enum HttpErrorEnum {
    SERVER_ERROR_UNEXIST(0,""),
    SERVER_ERROR_UNKNOWN(5000,"服务器连接失败,请重试"),
    SERVER_ERROR_EXCEPTION(5002,"服务器连接失败,请重试"),
    CLIENT_ERROR_PARAM(4000,"请求失败,请重试"),
    CLIENT_ERROR_UNLOGIN(4001,"未登录"),
    CLIENT_ERROR_CHECKSUM(4103,"校验码错误");

    private int errNo = 0;
    private String errMsg = "";

    HttpErrorEnum(int errNo, String errMsg){
        this.errNo = errNo;
        this.errMsg = errMsg;
    }

    /**
     * 根据errNo获取错误枚举类
     */
    public static HttpErrorEnum getErrorEnum(String errNo) {
        final HttpErrorEnum defaultEnum = SERVER_ERROR_UNEXIST;

        // Null, empty or non-digit input, such as "-1" or "40a", goes straight to the fallback. A
        // digit string too large for an int makes Integer.valueOf throw NumberFormatException.
        if (!TextUtils.isEmpty(errNo) && TextUtils.isDigitsOnly(errNo)) {
            HttpErrorEnum[] httpErrorEnum = HttpErrorEnum.values();
            for (HttpErrorEnum hee : httpErrorEnum) {
                // The Integer is unboxed, so this compares values: "4001" returns
                // CLIENT_ERROR_UNLOGIN, while "4999" matches nothing and falls through to the
                // fallback.
                if (Integer.valueOf(errNo) == hee.errNo) {
                    return hee;
                }
            }
            return defaultEnum;
        } else {
            return defaultEnum;
        }
    }

    public int getErrNo() {
        return errNo;
    }

    public String getErrMsg(){
        return errMsg;
    }
}
