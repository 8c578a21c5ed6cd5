package com.video.http.httpenum;

/**
 * Network type a request may use, and Any means no restriction.
 */
public enum HttpNetEnum {
    /** 任意联网方式 **/
    Any,
    /** WIFI联网方式 **/
    WIFI,
    /** 4G联网方式 **/
    Mobile;
}
