/*
 * Loading styles a request can be tagged with, including none.
 */
package com.video.http.httpenum;

public enum HttpRequestLoadingEnum {
    /** 无 **/
    HTTP_LOADING_NONE,
    /** 普通 **/
    HTTP_LOADING_DEFAULT,
    /** 加载视频 **/
    HTTP_LOADING_PLAY,
    /** 换装 **/
    HTTP_LOADING_FASHIONS
}
