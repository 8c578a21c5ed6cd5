package com.video.http.httpenum;

/**
 * Cache policy for a request, and DISABLE means no caching.
 */
public enum HttpCacheEnum {
    /** 相当于GET都不加 **/
    DISABLE,
    /** 本地有数据直接用，请求并跟新旧数据比对, 刷新数据由GlobalSettings定义 **/
    ENABLE_INVALID,
    /** 有旧数据就使用，超过时间判定超时(并重新请求并跟新旧数据比对, 刷新数据由GlobalSettings定义)，否则请求并缓存 **/
    ENABLE_VALID;
}
