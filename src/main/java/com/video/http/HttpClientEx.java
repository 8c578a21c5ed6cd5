package com.video.http;

import com.video.http.client.HttpClientConfig;
import com.video.http.client.VcOkHttpClient;
import com.video.http.client.interfaces.HttpClient;

/**
 * Holds the one HttpClient of the process, built from the HttpClientConfig given at start-up.
 */
public final class HttpClientEx {

    private static volatile HttpClient sClient;

    private HttpClientEx() {
    }

    public static void init(HttpClientConfig config) {
        sClient = VcOkHttpClient.create(config);
    }

    /**
     * Null until init has run.
     */
    public static HttpClient get() {
        return sClient;
    }
}
