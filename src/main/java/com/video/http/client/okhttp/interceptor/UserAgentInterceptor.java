package com.video.http.client.okhttp.interceptor;

import com.video.http.client.VcOkHttpClient;

import java.util.HashMap;

/**
 * Common headers and User-Agent for VcDownLoadManager: the interceptor VcOkHttpClient uses,
 * taking the headers as the config holds them.
 */
public class UserAgentInterceptor extends VcOkHttpClient.HttpCommonHeaderWithUserAgentInterceptor {

    public UserAgentInterceptor(HashMap<String, String> baseHeaders, String userAgent) {
        super(VcOkHttpClient.generateStringArrayHeaders(baseHeaders), userAgent);
    }
}
