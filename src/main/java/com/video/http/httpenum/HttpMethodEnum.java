package com.video.http.httpenum;

/**
 * HTTP method of a request; getName() is the verb sent on the wire and used in the sign string.
 */
public enum HttpMethodEnum {
    GET,
    POST,
    PUT,
    DELETE,
    PATCH;

    public String getName() {
        return name();
    }
}
