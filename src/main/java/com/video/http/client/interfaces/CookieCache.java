package com.video.http.client.interfaces;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * cookie cache
 */
public interface CookieCache {
    /**
     * saves cookie
     *
     * @param url
     * @param cookies
     */
    void saveFromResponse(HttpUrl url, List<Cookie> cookies);

    /**
     * loads cookie
     *
     * @param url
     * @return
     */
    List<Cookie> loadForRequest(HttpUrl url);
}
