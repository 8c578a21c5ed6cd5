/*
 * Holds one HTTP request's settings, copied field by field from a HttpRequestBuilder when a
 * subclass's build() calls the protected constructor, and exposes them through the HttpRequest
 * getters. The builder is self-typed: each setter stores a value and returns getSub(), so chains
 * keep the concrete builder type. Header and param maps are created lazily on the first add, so
 * they stay null when nothing was added.
 */
package com.video.http.request;

import com.video.http.client.interfaces.ReadProgressCallback;
import com.video.http.client.interfaces.WriteProgressCallback;
import com.video.http.httpenum.HttpCacheEnum;
import com.video.http.httpenum.HttpMethodEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * 抽象分发器的一个Request实现, 需要构造请求对象需要继承此类来获取AbsHttpRequest.HttpRequestBuilder来构造
 */
public class AbsHttpRequest implements HttpRequest {
    private final String host;
    private final String api;
    private final HttpMethodEnum method;
    private final HashMap<String, String> params, headers;
    private final HttpCacheEnum cacheMode;
    private final WriteProgressCallback writeProgressCallback;
    private final ReadProgressCallback readProgressCallback;
    private final boolean hideCommonHeaders;
    private final boolean urlParamValueURLEncode;

    /**
     * Maps are taken by reference, not copied, so adding to the same builder after build() also
     * changes this request's headers or params until reset() detaches them.
     */
    protected AbsHttpRequest(HttpRequestBuilder builder) {
        this.api = builder.api;
        this.method = builder.method;
        this.cacheMode = builder.cacheMode;
        this.params = builder.params;
        this.headers = builder.headers;
        this.host = builder.host;
        this.hideCommonHeaders = builder.hideCommonHeaders;
        this.readProgressCallback = builder.readProgressCallback;
        this.writeProgressCallback = builder.writeProgressCallback;
        this.urlParamValueURLEncode = builder.urlParamValueURLEncode;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getApi() {
        return api;
    }

    @Override
    public HttpMethodEnum getMethod() {
        return method;
    }

    @Override
    public HttpCacheEnum getCacheMode() {
        return cacheMode;
    }

    @Override
    public HashMap<String, String> getParams() {
        return params;
    }

    @Override
    public HashMap<String, String> getHeaders() {
        return headers;
    }

    @Override
    public boolean assertAvailable() {
        // Either host or api is enough, but method is required. Host null with api and method set
        // gives true; host and api both null gives false.
        return (host != null || api != null) && method != null;
    }

    @Override
    public boolean hideCommonHeaders() {
        return hideCommonHeaders;
    }

    @Override
    public ReadProgressCallback readProgressListener() {
        return readProgressCallback;
    }

    @Override
    public WriteProgressCallback writeProgressListener() {
        return writeProgressCallback;
    }

    @Override
    public boolean hasUrlParamValueURLEncode() {
        return urlParamValueURLEncode;
    }

    /**
     * Request is the type build() returns and Sub is the concrete builder getSub() returns. For
     * example, a SingleHttpFileUploadRequestBuilder's api(...) returns that builder, so file(...)
     * can follow in the same chain.
     */
    public static abstract class HttpRequestBuilder<Request extends AbsHttpRequest, Sub extends HttpRequestBuilder> {
        String host;
        String api;
        HttpMethodEnum method;
        boolean hideCommonHeaders;
        ReadProgressCallback readProgressCallback;
        WriteProgressCallback writeProgressCallback;
        /**
         * volatile lets the double-checked creation in checkParamsMap and checkHeadersMap publish
         * a fully built map to other threads.
         */
        volatile HashMap<String, String> headers, params;
        HttpCacheEnum cacheMode;
        boolean urlParamValueURLEncode;

        /**
         * Builder pools call this before reuse. Map fields are set to null rather than cleared, so
         * requests already built keep their maps; urlParamValueURLEncode keeps its value.
         */
        void reset() {
            params = null;
            headers = null;
            method = null;
            host = null;
            api = null;
            cacheMode = null;
            hideCommonHeaders = false;
            readProgressCallback = null;
            writeProgressCallback = null;
        }

        protected HttpRequestBuilder() {
        }

        public Sub api(String api) {
            this.api = api;
            return getSub();
        }

        public Sub host(String host) {
            this.host = host;
            return getSub();
        }

        public Sub method(HttpMethodEnum method) {
            this.method = method;
            return getSub();
        }

        public Sub cacheMode(HttpCacheEnum mode) {
            this.cacheMode = mode;
            return getSub();
        }

        public Sub hideCommonHeaders(boolean hide) {
            this.hideCommonHeaders = hide;
            return getSub();
        }

        public Sub listenReadProgress(ReadProgressCallback listen) {
            this.readProgressCallback = listen;
            return getSub();
        }

        public Sub listenWriteProgress(WriteProgressCallback listen) {
            this.writeProgressCallback = listen;
            return getSub();
        }

        public Sub addHeader(String key, String value) {
            // A null key or value is dropped silently, and the builder is still returned.
            if (null != key && null != value && checkHeadersMap())
                headers.put(key, value);
            return getSub();
        }

        public Sub addHeaders(Map<String, String> headers) {
            // A null map is ignored; entries of a non-null map overwrite existing keys.
            if (null != headers && checkHeadersMap())
                this.headers.putAll(headers);
            return getSub();
        }

        public Sub addParams(Map<String, String> params) {
            if (null != params && checkParamsMap())
                this.params.putAll(params);
            return getSub();
        }

        public Sub addParam(String key, String value) {
            if (null != key && null != value && checkParamsMap())
                params.put(key, value);
            return getSub();
        }

        public Sub urlParamValueURLEncode(boolean isEncode){
            urlParamValueURLEncode = isEncode;
            return getSub();
        }
        /**
         * Creates the map at most once, even under concurrent calls. The result is always true, so
         * callers use it only to make sure the map exists.
         */
        private boolean checkParamsMap() {
            if (params == null) {
                synchronized (this) {
                    if (params == null) {
                        params = new HashMap<>();
                    }
                }
            }
            return params != null;
        }

        private boolean checkHeadersMap() {
            if (headers == null) {
                synchronized (this) {
                    if (headers == null) {
                        headers = new HashMap<>();
                    }
                }
            }
            return headers != null;
        }

        public abstract Request build();

        protected abstract Sub getSub();
    }
}
