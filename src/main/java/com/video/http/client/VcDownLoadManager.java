/*
 * A single process-wide instance wraps one OkHttpClient for blocking file downloads. init turns an
 * HttpClientConfig into that client, and it must run before any request method, which otherwise
 * fails with a NullPointerException. The request methods all funnel into the three-argument sync,
 * which builds the request from headers and a gzip switch and executes it on the calling thread.
 * The "without user token" variants differ only by adding the marker header
 * TAG_OF_IGNORE_AUTHORIZE.
 */
package com.video.http.client;

import android.text.TextUtils;
import android.util.Pair;

import com.video.http.client.okhttp.interceptor.UserAgentInterceptor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * func: 文件下载类，单例
 */
public final class VcDownLoadManager {
    private final static String TAG = "VcDownLoadManager";
    /**
     * 标记请求不携带token的请求头
     * 可以通过 syncResponseWithoutUserToken 方法添加此头部
     */
    public final static String TAG_OF_IGNORE_AUTHORIZE = "___token-hao-chang-auth@2020";
    /**
     * Volatile together with the double null check in instance() ensures that at most one instance
     * is created and that other threads see it fully constructed.
     */
    private static volatile VcDownLoadManager ins;
    private OkHttpClient client;

    private VcDownLoadManager() {
    }

    public static VcDownLoadManager instance() {
        if (ins == null) {
            synchronized (VcDownLoadManager.class) {
                if (ins == null) {
                    ins = new VcDownLoadManager();
                }
            }
        }
        return ins;
    }

    /**
     * Builds a brand-new client on every call, replacing any earlier one, so calling init again
     * with a new config takes effect for later requests. Only non-null config values override
     * OkHttp's defaults.
     */
    public void init(HttpClientConfig config) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        Dispatcher dispatcher = new Dispatcher();
        // OkHttp's dispatcher limit applies to asynchronously enqueued calls; the blocking execute
        // used in sync is not held back by it.
        dispatcher.setMaxRequests(config.poolSize);
        builder.dispatcher(dispatcher);


        builder.connectTimeout(config.connectTimeout, TimeUnit.MILLISECONDS);
        builder.readTimeout(config.readTimeout, TimeUnit.MILLISECONDS);
        builder.writeTimeout(config.writeTimeout, TimeUnit.MILLISECONDS);

        // Redirects are followed, including those that switch between http and https.
        builder.followSslRedirects(true);
        builder.followRedirects(true);

        if (config.dns != null) {
            builder.dns(config.dns);
        }

        if (config.hostnameVerifier != null) {
            builder.hostnameVerifier(config.hostnameVerifier);
        }

        if (config.sslSocketFactory != null && config.trustManager != null) {
            builder.sslSocketFactory(config.sslSocketFactory, config.trustManager);
        }

        if (config.proxy != null) {
            builder.proxy(config.proxy);
        }

        // Application interceptors run in the order they are added, so the configured interceptor
        // sees each request before UserAgentInterceptor does.
        if (config.interceptor != null) {
            builder.addInterceptor(config.interceptor);
        }
        builder.addInterceptor(new UserAgentInterceptor(config.getBaseHeaders(), config.userAgent));

        client = builder.build();
    }

    public Response syncResponse(final String url) throws IOException {
        return syncResponse(url, false);
    }

    /**
     * 同步拉取数据
     *
     * @param url                url
     * @param disableGZipRequest 是否禁用gzip
     */
    public Response syncResponse(final String url, boolean disableGZipRequest) throws IOException {
        return sync(url, disableGZipRequest).second;
    }

    /**
     * 同步拉取数据,不携带Usertoken
     *
     * @param url                url
     * @param disableGZipRequest 是否禁用gzip
     */
    public Response syncResponseWithoutUserToken(final String url,
                                                 boolean disableGZipRequest) throws IOException {
        return syncResponseWithoutUserToken(url, disableGZipRequest, null);
    }

    /**
     * 同步拉取数据,不携带Usertoken
     *
     * @param url                url
     * @param disableGZipRequest 是否禁用gzip
     * @param requestHeaders     请求头
     */
    public Response syncResponseWithoutUserToken(final String url,
                                                 boolean disableGZipRequest,
                                                 Map<String, String> requestHeaders) throws IOException {
        // The caller's map is copied, or a new one is made for null, so adding the marker header
        // never changes the map the caller passed in.
        if (requestHeaders == null) {
            requestHeaders = new HashMap<>();
        } else {
            requestHeaders = new HashMap<>(requestHeaders);
        }
        // The marker is an ordinary request header named TAG_OF_IGNORE_AUTHORIZE with the value
        // "1"; it is sent through the interceptor chain like any other header.
        requestHeaders.put(TAG_OF_IGNORE_AUTHORIZE, "1");
        return sync(url, disableGZipRequest, requestHeaders).second;
    }

    public Pair<Call, Response> sync(final String url, boolean disableGZipRequest) throws IOException {
        return sync(url, disableGZipRequest,null);
    }

    /**
     * 同步拉取数据
     *
     * @param url                url
     * @param disableGZipRequest 是否禁用gzip
     * @return <Call, Response>
     */
    public Pair<Call, Response> sync(final String url, boolean disableGZipRequest, Map<String, String> requestHeaders) throws IOException {
        // Precondition: init must already have run. Otherwise this throws a NullPointerException
        // with the message shown.
        Objects.requireNonNull(client, "mOkHttpClient is null,please call init method  before use");
        // 创建一个请求
        Request.Builder builder = new Request.Builder();
        if (requestHeaders != null && !requestHeaders.isEmpty()) {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Entries with a null or empty name, or a null value, are skipped instead of
                // failing the whole request; an empty-string value is still sent.
                if (TextUtils.isEmpty(key) || value == null) {
                    continue;
                }
                // OkHttp rejects header names or values containing illegal characters with
                // IllegalArgumentException; such a header is simply dropped, and the rest are
                // still added.
                try {
                    builder.addHeader(key, value);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        // OkHttp adds gzip and unzips the body transparently only when no Accept-Encoding header
        // is present, so "identity" makes the server's bytes arrive untouched. The header is
        // appended, so an Accept-Encoding already in requestHeaders would also remain.
        if (disableGZipRequest) {
            builder.addHeader("Accept-Encoding", "identity");
        }
        // FORCE_NETWORK skips any HTTP cache and always goes to the server. A malformed url makes
        // builder.url throw IllegalArgumentException before anything is sent.
        Request request = builder.url(url).cacheControl(CacheControl.FORCE_NETWORK).build();
        Call call = client.newCall(request);
        // Blocks the calling thread until headers arrive or a timeout or IOException occurs. The
        // caller owns the returned Response and must close it; the Call is returned so the caller
        // can cancel it.
        Response response = call.execute();
        return new Pair<>(call, response);
    }


}
