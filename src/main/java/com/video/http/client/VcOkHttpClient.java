/*
 * Wraps an OkHttpClient so the app's HttpRequest objects can run synchronously (execute) or
 * asynchronously (enqueue), with results delivered to a ResponseHandlerInterface. Each request
 * goes the same way: URL, headers and body are built from the HttpRequest, which also becomes the
 * OkHttp request tag. Interceptors read that tag to add common headers and to wrap bodies for
 * progress reporting. Tagged async calls are kept in a lock-guarded map so cancelRequest can find
 * them, and each callback removes its own entry. A volatile network flag is limited to a fixed
 * range and mirrored into a SwitchVerifier when one is configured.
 */
package com.video.http.client;

import android.os.Looper;
import android.text.TextUtils;

import com.video.http.client.interfaces.CookieCache;
import com.video.http.client.interfaces.HttpClient;
import com.video.http.client.interfaces.HttpResponse;
import com.video.http.client.interfaces.ReadProgressCallback;
import com.video.http.client.interfaces.ResponseHandlerInterface;
import com.video.http.client.interfaces.WriteProgressCallback;
import com.video.http.client.okhttp.OkHttpProgressListenRequestBody;
import com.video.http.client.okhttp.OkHttpProgressListenResponseBody;
import com.video.http.client.security.SEVerifier;
import com.video.http.client.security.SwitchVerifier;
import com.video.http.httpenum.HttpMethodEnum;
import com.video.http.request.HttpFileUploadRequest;
import com.video.http.request.HttpFormMultiPartUploadRequest;
import com.video.http.request.HttpFormRequest;
import com.video.http.request.HttpRequest;
import com.video.http.request.VcAnalysisFormRequest;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.VcDns;
import okhttp3.VcException;
import okhttp3.internal.connection.VcSuspectDnsException;

/**
 * @description: 基于VcOkHttp封装一层
 */

public final class VcOkHttpClient implements HttpClient {

    /**
     * Built once in the constructor and shared by every sync and async call; shutdown tears down
     * its dispatcher, connection pool and cache.
     */
    private final OkHttpClient mClient;       // 核心：OkHttp3
    private final String mBaseUrl;            // 主机
    /**
     * Flat name/value array: even index holds a header name, the next odd index its value. Null
     * when the config has no base headers.
     */
    private final String[] mBaseHeaders;      // Headers
    /**
     * Only used when it is a SwitchVerifier, to exchange network flags with it; other verifier
     * types are stored but not read here.
     */
    private final SEVerifier seVerifier;

    /**
     * Holds only async calls enqueued with a non-null tag. It is read and written from caller
     * threads and OkHttp callback threads, so every access locks the map itself.
     */
    private final HashMap<String, Call> mRequestCallMap;      // 持有所有Call(requestTag <-> call)
    /**
     * Volatile so that a flag set on one thread is seen by getNetFlags on another. It is 0 or a
     * value from 100014 to 100017, as enforced by setNetFlags.
     */
    private volatile int mFlagOfNetwork = 0;  // 缓存网络标志

    /**
     * 私有化构造方法
     */
    private VcOkHttpClient(HttpClientConfig httpClientConfig) {
        // The plain factory path: common headers are added through HttpCommonHeaderInterceptor,
        // not the User-Agent variant.
        this(httpClientConfig, false);
    }

    private VcOkHttpClient(HttpClientConfig httpClientConfig, boolean hasUserAgent) {
        // The header array must exist before the client is built, because the interceptors receive
        // this same array.
        mBaseHeaders = generateStringArrayHeaders(httpClientConfig.baseHeaders);
        mClient = generateOkHttpClient(httpClientConfig, mBaseHeaders, hasUserAgent);
        mBaseUrl = httpClientConfig.baseUrl;
        /******************* Control *******************/
        mRequestCallMap = new HashMap<>();
        seVerifier = httpClientConfig.seVerifier;
        if (seVerifier instanceof SwitchVerifier) {
            SwitchVerifier switchVerifier = (SwitchVerifier) seVerifier;
            // mFlagOfNetwork starts at 0, so the verifier's current flag is stored only if it
            // falls in range; for example 100015 is kept, while 5 maps to 0, equals the start
            // value, and changes nothing.
            setNetFlags(switchVerifier.getNetFlags());
        }
    }

    /**
     * The resulting client's header interceptor adds common headers and the User-Agent only
     * together, and it also adds a send-time header.
     */
    public static VcOkHttpClient create(HttpClientConfig httpClientConfig) {
        return new VcOkHttpClient(httpClientConfig);
    }

    /**
     * Picks the interceptor that always replaces the User-Agent, even for requests that hide
     * common headers and even when the config has no base headers.
     */
    public static VcOkHttpClient createVcAnalysis(HttpClientConfig httpClientConfig) {
        return new VcOkHttpClient(httpClientConfig, true);
    }

    /**
     * @param headers: String数组Headers -> Map<String, String>
     */
    private static HashMap<String, String> generateMapHeaders(String[] headers) {
        // Turns the flat array back into a map. It never returns null: a null array or one with
        // fewer than two entries gives an empty map.
        HashMap<String, String> mapRet = new HashMap<>();

        if (headers != null) {
            int headersSize = headers.length;
            if (headersSize > 1) {
                // Halving gives the pair count, so an odd trailing name is dropped; for example,
                // length 5 gives 2 pairs, at indexes 0/1 and 2/3.
                headersSize = headersSize >> 1;
                int headerEvenIndex, headerOddIndex;
                for (int heIndex = 0; heIndex < headersSize; heIndex++) {
                    headerEvenIndex = heIndex << 1;
                    headerOddIndex = headerEvenIndex + 1;
                    // A pair with a null name or value is skipped rather than stored.
                    if (headers[headerEvenIndex] != null && headers[headerOddIndex] != null) {
                        mapRet.put(headers[headerEvenIndex], headers[headerOddIndex]);
                    }
                }
            }
        }

        return mapRet;
    }

    /**
     * @param headers: Map<String, String>Headers -> String[]数组
     */
    public static String[] generateStringArrayHeaders(HashMap<String, String> headers) {
        // A null map gives a null array, not an empty one; the interceptors and generateMapHeaders
        // both accept null.
        String[] headersRet = null;

        if (headers != null) {
            // Two slots per entry. The order of pairs follows HashMap iteration, so it is not
            // stable across maps.
            headersRet = new String[headers.size() << 1];
            int headerIndex = 0;
            Set<Map.Entry<String, String>> headersValue = headers.entrySet();
            for (Map.Entry<String, String> headerEntry : headersValue) {
                String key = headerEntry.getKey();
                String value = headerEntry.getValue();
                headersRet[headerIndex] = key;
                headersRet[headerIndex + 1] = value;
                headerIndex += 2;
            }
        }

        return headersRet;
    }

    /**
     * 根据HttpClientConfig配置，生成OkHttpClient
     * 核心配置：
     * 1、请求队列赋值
     * 2、超时时间赋值
     * 3、DNS解析器赋值
     * 4、TSL类证书赋值
     * 5、HTTP请求代理赋值
     * 6、Cookie缓存器赋值
     * 7、拦截器构建
     */
    private static OkHttpClient generateOkHttpClient(HttpClientConfig config, String[] commonHeaders, boolean hasUserAgent) {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

        // 1、请求队列赋值
        Dispatcher dispatcher = new Dispatcher();
        // Caps how many async calls run at once; OkHttp's Dispatcher rejects values below 1 with
        // an IllegalArgumentException.
        dispatcher.setMaxRequests(config.poolSize);
        okHttpClientBuilder.dispatcher(dispatcher);
        // 2、超时时间赋值
        okHttpClientBuilder.connectTimeout(config.connectTimeout, TimeUnit.MILLISECONDS);
        // All three timeouts are read from the config as milliseconds.
        okHttpClientBuilder.readTimeout(config.readTimeout, TimeUnit.MILLISECONDS);
        okHttpClientBuilder.writeTimeout(config.writeTimeout, TimeUnit.MILLISECONDS);
        // 支持SSL、HTTPS重定向
        okHttpClientBuilder.followSslRedirects(true);
        okHttpClientBuilder.followRedirects(true);
        // 3、DNS解析器赋值
        if (config.dns != null) {
            okHttpClientBuilder.dns(config.dns);
        }
        // 4、TSL类证书赋值
        if (config.hostnameVerifier != null) {
            okHttpClientBuilder.hostnameVerifier(config.hostnameVerifier);
        }
        // The custom socket factory is used only when both it and the trust manager are set; if
        // only one is given, OkHttp's default TLS setup stays in place.
        if (config.sslSocketFactory != null && config.trustManager != null) {
            okHttpClientBuilder.sslSocketFactory(config.sslSocketFactory, config.trustManager);
        }
        // 5、HTTP请求代理赋值
        if (config.proxy != null) {
            okHttpClientBuilder.proxy(config.proxy);
        }
        // 6、Cookie缓存器赋值
        if (config.cookieCache != null) {
            // Adapts the app's CookieCache to OkHttp; with no cache, OkHttp's default cookie jar
            // (no cookies) applies.
            okHttpClientBuilder.cookieJar(new OkHttpCookieJarDelegate(config.cookieCache));
        }
        // 7、拦截器构建
        if (hasUserAgent) {
            // Added even when commonHeaders is null, because this interceptor must still set the
            // User-Agent.
            okHttpClientBuilder.addInterceptor(new HttpCommonHeaderWithUserAgentInterceptor(commonHeaders, config.userAgent));
        } else if (commonHeaders != null) {
            // Without base headers and without the User-Agent flag, no header interceptor is
            // installed at all.
            okHttpClientBuilder.addInterceptor(new HttpCommonHeaderInterceptor(commonHeaders, config.userAgent));
        }
        // As a network interceptor it runs after the application interceptors above, so it sees
        // their headers, and it runs for each network request made for a call.
        okHttpClientBuilder.addNetworkInterceptor(new HttpProgressInterceptor());

        return okHttpClientBuilder.build();
    }

    /**
     * api: HttpClient::commonHeaders
     */
    @Override
    public HashMap<String, String> commonHeaders() {
        // Builds a fresh map on each call, so changes to the result never reach the stored
        // headers.
        return generateMapHeaders(mBaseHeaders);
    }

    /**
     * api: HttpClient::baseUrl
     */
    @Override
    public String baseUrl() {
        return mBaseUrl;
    }

    /**
     * api: HttpClient::execute
     * desc: 利用HttpRequest执行同步请求
     */
    @Override
    public HttpResponse execute(final HttpRequest httpRequest) throws Throwable {
        // An invalid request fails before any network work, with an AssertionError instead of an
        // IOException.
        if (!httpRequest.assertAvailable()) {
            throw new AssertionError("request is Unavailable");
        }

        // 生成strongReference
        final Call syncRequestCall = generateSyncOkHttpRequestCall(mClient, mBaseUrl, httpRequest);
        // Blocks the calling thread; mRequestCallMap is not involved, so cancelRequest cannot stop
        // a sync call.
        Response syncResponse = syncRequestCall.execute();
        if (syncResponse == null) {
            throw new IOException("no response");
        }

        try {
            final int statusCode = syncResponse.code();
            // Headers are copied into a map before the body is read, so the returned HttpResponse
            // does not depend on the open Response.
            final HashMap<String, String> responseHeaders = generateOkHttpHeaders(syncResponse);
            final ResponseBody syncResponseBody = syncResponse.body();
            if (syncResponseBody == null) {
                throw new IOException("no responseBody");
            }
            // Reads the whole body into memory so that the response can be closed below while the
            // caller still keeps the bytes.
            final byte[] responseBody = syncResponseBody.bytes();
            return new HttpResponse() {
                @Override
                public int getStatusCode() {
                    return statusCode;
                }

                @Override
                public byte[] getResponseBody() {
                    return responseBody;
                }

                @Override
                public HashMap<String, String> getHeader() {
                    return responseHeaders;
                }
            };
        } finally {
            // Runs on every path, including the "no responseBody" throw, so the connection is
            // released.
            syncResponse.close();
        }
    }

    /**
     * api: HttpClient::enqueue
     * desc: 利用HttpRequest执行异步请求
     */
    @Override
    public void enqueue(final String requestTag, HttpRequest httpRequest, final ResponseHandlerInterface responseHandler) {
        // On an invalid request the handler gets a failure with status 0, then finish, and no
        // start message; nothing is enqueued.
        if (!httpRequest.assertAvailable()) {
            if (responseHandler != null) {
                responseHandler.sendFailureMessage(0, null, null, new AssertionError("request is Unavailable"));
                responseHandler.sendFinishMessage();
            }
            return;
        }

        // 生成strongReference
        final Call asyncRequestCall = generateAsyncOkHttpRequestCall(mClient, mBaseUrl, httpRequest, responseHandler);
        // The call is registered before it is enqueued, so a cancelRequest made right after
        // enqueue returns can still find it.
        if (requestTag != null) {
            synchronized (mRequestCallMap) {
                mRequestCallMap.put(requestTag, asyncRequestCall);
            }
        }
        // Bridges the callback to this client: removing the tag, checking DNS state through VcDns,
        // and copying headers.
        Callback createResponse = new VcResponse(new VcOkResponse.IVcOkResponse() {
            @Override
            public void onRemoveFromRequestCallMap() {
                if (requestTag != null) {
                    // The map is keyed only by tag. A second enqueue with the same tag replaces
                    // the first entry, and the first call finishing later removes the second
                    // call's entry, so cancelRequest can no longer reach it. The HashMap is used
                    // from the caller's thread and from OkHttp callback threads under its own lock.
                    synchronized (mRequestCallMap) {
                        mRequestCallMap.remove(requestTag);
                    }
                }
            }

            @Override
            public boolean hasContaminatedHost(String remoteHost) {
                // Always false when the client's resolver is not a VcDns, so suspect-DNS errors
                // then cannot be turned into a retry this way.
                return mClient.dns() instanceof VcDns && ((VcDns) mClient.dns()).hasContaminatedHost(remoteHost);
            }

            @Override
            public String getProtectDomain(String remoteHost) {
                // Null for a non-VcDns resolver, which hasIgnoreException treats the same as an
                // empty domain.
                return mClient.dns() instanceof VcDns ? ((VcDns) mClient.dns()).getProtectDomain(remoteHost) : null;
            }

            @Override
            public HashMap<String, String> generateOkHttpHeaders(Response response) {
                return VcOkHttpClient.this.generateOkHttpHeaders(response);
            }
        }, responseHandler);
        if (responseHandler != null) {
            // Sent before enqueue so the handler sees start before any parse, failure or cancel
            // message from OkHttp threads.
            responseHandler.sendStartMessage();
        }
        asyncRequestCall.enqueue(createResponse);
    }

    /**
     * api: HttpClient::shutdown
     * desc: 关闭Dispatcher并清理所有Call
     */
    @Override
    public void shutdown() {
        // On the main thread the method restarts itself on a new thread and returns at once; the
        // recursive call runs off the main thread and so takes the branch below.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread() {
                @Override
                public void run() {
                    shutdown();
                }
            }.start();
            return;
        }

        if (mClient.dispatcher() != null) {
            // Cancels queued and running async calls; their callbacks then report through
            // onFailure.
            mClient.dispatcher().cancelAll();
        }
        if (mClient.connectionPool() != null) {
            // Closes idle pooled connections.
            mClient.connectionPool().evictAll();
        }
        // 关闭缓存
        Cache cache = mClient.cache();
        if (cache != null) {
            try {
                // A failure to close the cache is ignored, so shutdown never throws from here.
                cache.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * api: HttpClient::cancelRequest
     * desc: 利用reqTag取消指定请求
     */
    @Override
    public void cancelRequest(String reqTag) {
        Call call;
        // Removal and lookup happen under the lock, but cancel runs outside it so OkHttp work is
        // never done while the map is held. An unknown or already finished tag is a no-op.
        synchronized (mRequestCallMap) {
            call = mRequestCallMap.remove(reqTag);
        }
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * api: HttpClient::setNetFlags
     * desc: 更新网络标志并同步给SwitchVerifier
     */
    @Override
    public void setNetFlags(final int netFlags) {
        // Only 100014 through 100017 are kept; any other value becomes 0. For example, 100016
        // stays 100016, while 100018 and 42 both give 0.
        int newFlagOfNetwork = netFlags < 100014 || netFlags >= 100018 ? 0 : netFlags;
        // The verifier is updated only when the stored flag actually changes, so repeated calls
        // with the same value do nothing.
        if (mFlagOfNetwork != newFlagOfNetwork) {
            mFlagOfNetwork = newFlagOfNetwork;
            if (seVerifier instanceof SwitchVerifier) {
                SwitchVerifier switchVerifier = (SwitchVerifier) seVerifier;
                // Receives the argument as passed in, not the range-checked value stored above.
                switchVerifier.setNetFlags(netFlags);
            }
        }
    }

    /**
     * api: HttpClient::getNetFlags
     */
    @Override
    public int getNetFlags() {
        // Returns the stored value, which is 0 or in 100014..100017.
        return mFlagOfNetwork;
    }

    /**
     * generateSyncOkHttpRequestCall
     * desc: 利用RequestBuilder生产strongReference的callInstance
     */
    private Call generateSyncOkHttpRequestCall(OkHttpClient okHttpClient, String baseUrl, HttpRequest okHttpRequest) {
        // Builds the full request; FORCE_NETWORK skips any response cache, and the HttpRequest tag
        // is what the interceptors read back.
        String requestUrl = generateOkHttpUrl(okHttpRequest, baseUrl);
        Headers requestHeaders = generateOkHttpHeaders(okHttpRequest);
        RequestBody requestBody = generateOkHttpRequestBody(okHttpRequest);
        // 自定义Request
        Request.Builder requestBuild = new Request.Builder()
                .url(requestUrl)
                .method(okHttpRequest.getMethod().getName(), requestBody)
                .headers(requestHeaders)
                .tag(okHttpRequest)
                .cacheControl(CacheControl.FORCE_NETWORK);
        // Request.Builder.method throws if the body does not suit the verb, for example a POST
        // whose body builder below returned null.
        Request createRequest = requestBuild.build();
        return okHttpClient.newCall(createRequest);
    }

    /**
     * generateAsyncOkHttpRequestCall
     * desc: 利用RequestBuilder生产strongReference的callInstance
     */
    private Call generateAsyncOkHttpRequestCall(OkHttpClient okHttpClient, String baseUrl, HttpRequest okHttpRequest, final ResponseHandlerInterface responseHandler) {
        // Builds the request the same way as the sync path; the handler parameter is not read
        // here.
        String requestUrl = generateOkHttpUrl(okHttpRequest, baseUrl);
        Headers requestHeaders = generateOkHttpHeaders(okHttpRequest);
        RequestBody requestBody = generateOkHttpRequestBody(okHttpRequest);
        // 自定义Request
        Request.Builder requestBuild = new Request.Builder()
                .url(requestUrl)
                .method(okHttpRequest.getMethod().getName(), requestBody)
                .headers(requestHeaders)
                .tag(okHttpRequest)
                .cacheControl(CacheControl.FORCE_NETWORK);
        Request createRequest = requestBuild.build();
        return okHttpClient.newCall(createRequest);
    }

    /**
     * generateOkHttpUrl
     * desc: 生产url("baseUrl" + "relativeUrl")
     */
    private String generateOkHttpUrl(HttpRequest okHttpRequest, String baseUrl) {
        HttpMethodEnum method = okHttpRequest.getMethod();
        String url = okHttpRequest.getHost();
        // A request's own host wins over the client's base URL; an empty or null host falls back
        // to baseUrl.
        url = TextUtils.isEmpty(url) ? baseUrl : url;
        String api = okHttpRequest.getApi();
        StringBuilder urlBuilder = new StringBuilder(url);
        // The api path is joined with no separator, so a host "H" and api "/v" give "H/v"; any
        // slash must come from one of them.
        if (!TextUtils.isEmpty(api)) {
            urlBuilder.append(api);
        }

        // Query parameters go into the URL only for GET; for other methods the form body builders
        // carry them.
        if (method == HttpMethodEnum.GET) {
            HashMap<String, String> params = okHttpRequest.getParams();
            boolean hasNext;
            if (params != null && !params.isEmpty()) {
                urlBuilder.append("?");
                String key;
                String value;
                Iterator<String> keys = params.keySet().iterator();
                hasNext = keys.hasNext();
                while (hasNext) {
                    key = keys.next();
                    value = params.get(key);
                    // Pairs with a null key or value are skipped and produce no "&".
                    if (key != null && value != null) {
                        urlBuilder.append(key);
                        urlBuilder.append("=");
                        // Only values are encoded, never keys. With encoding on, "a b" is appended
                        // as "a+b"; if encoding throws, the raw value is kept.
                        if (okHttpRequest.hasUrlParamValueURLEncode()) {
                            try {
                                value = URLEncoder.encode(value, "UTF-8");
                            } catch (Exception e) {
                            }
                            urlBuilder.append(value);
                        } else {
                            urlBuilder.append(value);
                        }
                        // The separator is decided by whether more keys remain, so {a=1, b=2}
                        // gives "?a=1&b=2" with no trailing "&".
                        hasNext = keys.hasNext();
                        if (hasNext) {
                            urlBuilder.append("&");
                        }
                    } else {
                        hasNext = keys.hasNext();
                    }
                }
            }
        }
        return urlBuilder.toString();
    }

    /**
     * generateOkHttpRequestBody
     * desc: 根据HttpRequest生产对应的请请求体
     */
    private RequestBody generateOkHttpRequestBody(HttpRequest okHttpRequest) {
        RequestBody requestBody = null;

        HttpMethodEnum method = okHttpRequest.getMethod();
        // The instanceof checks run in order, so a request that matches more than one type gets
        // the body of the first branch that matches.
        boolean isFormRequest = (okHttpRequest instanceof HttpFormRequest);
        if (isFormRequest) {
            // A GET form request gets a null body because its params already went into the URL;
            // any other method gets a FormBody, empty when there are no params.
            if (method != HttpMethodEnum.GET) {
                FormBody.Builder formEncodingBuilder = new FormBody.Builder();
                HashMap<String, String> params = okHttpRequest.getParams();
                if (params != null && !params.isEmpty()) {
                    for (String key : params.keySet()) {
                        if (key != null) {
                            String value = params.get(key);
                            if (value != null) {
                                formEncodingBuilder.add(key, value);
                            }
                        }
                    }
                }
                requestBody = formEncodingBuilder.build();
            }
        } else if (okHttpRequest instanceof HttpFormMultiPartUploadRequest) {
            // Any exception while building the multipart body is swallowed and leaves requestBody
            // null, so the error then shows up when the Request is built.
            try {
                HttpFormMultiPartUploadRequest formMultiPartUploadRequest = (HttpFormMultiPartUploadRequest) okHttpRequest;
                HashMap<String, String> params = okHttpRequest.getParams();
                // The file part's media type comes from the request; MediaType.parse returns null
                // for text it cannot parse.
                RequestBody fileBody = RequestBody.create(MediaType.parse(formMultiPartUploadRequest.getMediaType()), formMultiPartUploadRequest.getFile());
                MultipartBody.Builder multipartBuild = new MultipartBody.Builder();
                if (params != null && !params.isEmpty()) {
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        // Plain fields come first, in HashMap order, and the file part is always
                        // added last under getKey().
                        multipartBuild.addFormDataPart(param.getKey(), param.getValue());
                    }
                }
                multipartBuild.addFormDataPart(formMultiPartUploadRequest.getKey(), formMultiPartUploadRequest.getFileName(), fileBody);
                // multipart/form-data, the encoding used for form file uploads.
                multipartBuild.setType(MultipartBody.FORM);
                requestBody = multipartBuild.build();
            } catch (Exception e) {
            }
        } else if (okHttpRequest instanceof HttpFileUploadRequest) {
            HttpFileUploadRequest formFileUploadRequest = (HttpFileUploadRequest) okHttpRequest;
            // The file alone is the raw body, with no multipart wrapper and no params.
            requestBody = RequestBody.create(MediaType.parse(formFileUploadRequest.getMediaType()), formFileUploadRequest.getFile());
        } else if (okHttpRequest instanceof VcAnalysisFormRequest) {
            // Builds the body the same way as the HttpFormRequest branch: non-null pairs as a
            // FormBody, and no body for GET.
            if (method != HttpMethodEnum.GET) {
                FormBody.Builder formEncodingBuilder = new FormBody.Builder();
                HashMap<String, String> params = okHttpRequest.getParams();
                if (params != null && !params.isEmpty()) {
                    for (String key : params.keySet()) {
                        if (key != null) {
                            String value = params.get(key);
                            if (value != null) {
                                formEncodingBuilder.add(key, value);
                            }
                        }
                    }
                }
                requestBody = formEncodingBuilder.build();
            }
        }

        // Null for GET form requests, for failed multipart builds and for request types not
        // matched above.
        return requestBody;
    }

    /**
     * generateOkHttpHeaders
     * desc: 根据okHttpRequest生产reqHeader
     */
    private Headers generateOkHttpHeaders(HttpRequest okHttpRequest) {
        HashMap<String, String> headers = okHttpRequest.getHeaders();

        // Headers.of rejects null names or values with an exception; a null map gives empty
        // headers.
        return headers != null ? Headers.of(headers) : new Headers.Builder().build();
    }

    /**
     * generateOkHttpHeaders
     * desc: 根据okHttpResponse生产respHeader
     */
    private HashMap<String, String> generateOkHttpHeaders(Response okHttpResponse) {
        // Never returns null. A name that repeats keeps only its last value, since put overwrites
        // the earlier one.
        HashMap<String, String> httpHeaders = new HashMap<>();
        Headers okHeaders = okHttpResponse.headers();
        if (okHeaders != null) {
            int size = okHeaders.size();
            String name;
            // 获取Name
            for (int index = 0; index < size; index++) {
                name = okHeaders.name(index);
                httpHeaders.put(name, okHeaders.value(index));
            }
        }

        return httpHeaders;
    }

    /**
     * class: VcResponse
     * desc: 自定义网络请求响应类(与外部解耦)
     */
    private static class VcResponse extends VcOkResponse {

        /**
         * Passes through to VcOkResponse; this subclass adds only onResponse handling.
         */
        public VcResponse(VcOkResponse.IVcOkResponse vcOkResponseListener, ResponseHandlerInterface responseHandler) {
            super(vcOkResponseListener, responseHandler);
        }

        /**
         * 请求结果回调(Parse)
         */
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The tag is removed first, on every path, so a finished call cannot be cancelled
            // later through the map.
            super.onRemoveFromRequestCallMap();
            // With a null handler, the response is closed right away. With a handler, the
            // body is read fully and the response is closed in finally, even if parsing throws.
            if (mVcResponseHandler != null) {
                if (response != null) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        try {
                            // Any HTTP status, including 4xx and 5xx, goes to the parser; this
                            // code does not treat non-2xx as a failure.
                            int statusCode = response.code();
                            byte[] responseBodyBytes = responseBody.bytes();
                            mVcResponseHandler.sendParserMessage(statusCode, generateOkHttpHeaders(response), responseBodyBytes);
                            // If sendParserMessage throws, finish is not sent, and the exception
                            // goes back to OkHttp after the response is closed.
                            mVcResponseHandler.sendFinishMessage();
                        } finally {
                            response.close();
                        }
                    } else {
                        // Goes through the common failure path, so the handler gets a failure and
                        // then finish; the tag removal there is skipped because it already ran.
                        onFailure(call, new IOException("no responseBody"));
                    }
                } else {
                    onFailure(call, new IOException("no response"));
                }
            } else if (response != null) {
                response.close();
            }
        }
    }

    /**
     * class: VcOkResponse
     * desc: OkHttpResponse封装
     */
    private static abstract class VcOkResponse implements Callback {

        /**
         * Callbacks the outer client supplies, so this static class can reach the call map and the
         * DNS resolver without holding the client itself.
         */
        interface IVcOkResponse {
            void onRemoveFromRequestCallMap();

            boolean hasContaminatedHost(String remoteHost);

            String getProtectDomain(String remoteHost);

            HashMap<String, String> generateOkHttpHeaders(Response response);
        }

        /**
         * May be null; each send call checks this first.
         */
        protected final ResponseHandlerInterface mVcResponseHandler;   // 内部响应句柄
        private final IVcOkResponse mVcOkResponseListener;
        /**
         * Set once, the first time tag removal runs, so a response that falls through to onFailure
         * removes its tag only once.
         */
        private boolean hasCallResponseListenerComplete;

        /**
         * 构造方法
         */
        public VcOkResponse(IVcOkResponse vcOkResponseListener, ResponseHandlerInterface responseHandler) {
            super();
            mVcOkResponseListener = vcOkResponseListener;
            hasCallResponseListenerComplete = false;
            mVcResponseHandler = responseHandler;
        }

        /**
         * 请求结果回调(Failure)
         */
        @Override
        public void onFailure(Call call, IOException e) {
            // Removes the tag before any handler message, the same order onResponse uses.
            onRemoveFromRequestCallMap();
            // A DNS error turned into a retry sends neither a failure nor a finish; the handler
            // gets only the retry message.
            if (mVcResponseHandler != null && !hasIgnoreException(e)) {
                // A failure whose message is "Canceled", in any letter case, is reported as a
                // cancel and not as an error.
                if ("Canceled".equalsIgnoreCase(e.getMessage())) {
                    mVcResponseHandler.sendCancelMessage();
                } else {
                    // Status 0 with no headers or body marks a transport failure, as opposed to an
                    // HTTP status.
                    mVcResponseHandler.sendFailureMessage(0, null, null, e);
                }
                mVcResponseHandler.sendFinishMessage();
            }
        }

        /**
         * 请求结束移除请求添加到"请求句柄池中"
         */
        protected final void onRemoveFromRequestCallMap() {
            // Makes removal happen at most once per callback object, whichever of onResponse or
            // onFailure reaches it first.
            if (!hasCallResponseListenerComplete) {
                hasCallResponseListenerComplete = true;
                mVcOkResponseListener.onRemoveFromRequestCallMap();
            }
        }

        /**
         * 是否异常之外
         */
        protected final boolean hasIgnoreException(IOException ex) {
            // Only called after the handler null check in onFailure, so mVcResponseHandler is not
            // null here.
            boolean ignoreException = false;

            if (ex instanceof VcSuspectDnsException) {
                VcSuspectDnsException suspectDnsException = (VcSuspectDnsException) ex;
                // An invalid suspect-DNS exception is reported as an ordinary failure.
                if (suspectDnsException.isValid()) {
                    // A host the resolver reports as contaminated is retried with no other change.
                    if (mVcOkResponseListener.hasContaminatedHost(suspectDnsException.remoteHost())) {
                        mVcResponseHandler.sendRetryMessage(1);
                        ignoreException = true;
                    } else {
                        // Otherwise the call is retried against a protect domain when the resolver
                        // provides a non-empty one; a null or empty one leaves the exception to be
                        // reported.
                        String protectDomain = mVcOkResponseListener.getProtectDomain(suspectDnsException.remoteHost());
                        if (!TextUtils.isEmpty(protectDomain)) {
                            mVcResponseHandler.sendRetryMessage(1, protectDomain);
                            ignoreException = true;
                        }
                    }
                }
            }

            return ignoreException;
        }

        /**
         * 生产Headers
         */
        protected final HashMap<String, String> generateOkHttpHeaders(Response response) {
            // Delegates to the outer client's response-header copy, with its last-value-wins rule
            // for repeated names.
            return mVcOkResponseListener.generateOkHttpHeaders(response);
        }
    }

    /**
     * class: OkHttpCookieJarDelegate
     * desc: Request结点添加Cookie, Response节点保存Cookie
     */
    private static class OkHttpCookieJarDelegate implements CookieJar {
        /**
         * Required non-null; the delegate is only created when the config has a cache.
         */
        private final CookieCache mCache;

        private OkHttpCookieJarDelegate(CookieCache cache) {
            mCache = cache;
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            // Both directions forward unchanged to the app's cache, so how cookies are stored and
            // matched is decided there.
            mCache.saveFromResponse(url, cookies);
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            return mCache.loadForRequest(url);
        }
    }

    /**
     * class: HttpProgressInterceptor
     * desc: WriteProgress && ReadProgress
     */
    private static class HttpProgressInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            // Works on a copy of the request, so the progress body can replace the original body
            // without changing chain.request().
            Request httpProgressRequest = chain.request().newBuilder().build();
            if (httpProgressRequest != null) {
                Object requestTag = httpProgressRequest.tag();
                if (requestTag instanceof HttpRequest) {
                    HttpRequest okHttpRequest = (HttpRequest) requestTag;
                    WriteProgressCallback writeProgressCallback = okHttpRequest.writeProgressListener();
                    ReadProgressCallback readProgressCallback = okHttpRequest.readProgressListener();
                    // Upload progress is never wrapped for GET; for other methods the current body
                    // is wrapped, and a later retry or redirect passes through here again.
                    if (writeProgressCallback != null && okHttpRequest.getMethod() != HttpMethodEnum.GET) {
                        httpProgressRequest = httpProgressRequest.newBuilder()
                                .method(httpProgressRequest.method(), new OkHttpProgressListenRequestBody(httpProgressRequest.body(), writeProgressCallback))
                                .build();
                    }
                    // With a read callback, this returns right away with the response body
                    // wrapped, and the plain proceed below is skipped.
                    if (readProgressCallback != null) {
                        Response httpProgressResponse = chain.proceed(httpProgressRequest);
                        return httpProgressResponse.newBuilder()
                                .body(new OkHttpProgressListenResponseBody(httpProgressResponse.body(), readProgressCallback))
                                .build();
                    }
                }
            }

            // Reached when there is no read callback or the tag is not an HttpRequest; the
            // write-wrapped request, if built, is still the one sent.
            return chain.proceed(httpProgressRequest);
        }
    }

    /**
     * class: HttpCommonHeaderWithUserAgentInterceptor
     * desc: 公共请求头补充
     */
    public static class HttpCommonHeaderWithUserAgentInterceptor extends HttpCommonHeaderInterceptor {

        /**
         * Keeps the parent's headers array and User-Agent and changes only intercept.
         */
        public HttpCommonHeaderWithUserAgentInterceptor(String[] commonHeaders, String userAgent) {
            super(commonHeaders, userAgent);
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request commonHeaderRequest = chain.request();
            if (commonHeaderRequest != null) {
                Request.Builder headerRequestBuilder = commonHeaderRequest.newBuilder();
                // True means the request's tag is an HttpRequest that does not hide common
                // headers; untagged requests get no common headers.
                if (checkHideCommonHeaders(commonHeaderRequest)) {
                    if (headers != null && headers.length > 0) {
                        int headersSize = headers.length;
                        headersSize = headersSize >> 1;
                        int headerEvenIndex, headerOddIndex;
                        for (int index = 0; index < headersSize; index++) {
                            headerEvenIndex = index << 1;
                            headerOddIndex = headerEvenIndex + 1;
                            if (headers[headerEvenIndex] != null && headers[headerOddIndex] != null) {
                                try {
                                    // addHeader appends, so a header the request already set under
                                    // the same name stays and the common one is added beside it.
                                    headerRequestBuilder.addHeader(headers[headerEvenIndex], headers[headerOddIndex]);
                                } catch (IllegalArgumentException ex) {
                                    // This variant catches only IllegalArgumentException; any
                                    // other exception from addHeader propagates out of the
                                    // interceptor.
                                    retrieveRequestBuilderHeader(ex, headerRequestBuilder, headers[headerEvenIndex], headers[headerOddIndex]);
                                }
                            }
                        }
                    }
                }
                // Runs after the common headers, so a "User-Agent" in the base headers or on the
                // request itself is also dropped here.
                headerRequestBuilder.removeHeader("User-Agent");
                // An empty configured agent leaves the request with no User-Agent set by this
                // interceptor.
                if (!TextUtils.isEmpty(userAgent)) {
                    headerRequestBuilder.addHeader("User-Agent", userAgent);
                }
                commonHeaderRequest = headerRequestBuilder.build();
            }

            return chain.proceed(commonHeaderRequest);
        }

        /**
         * Same check as the parent's, which is private and so not inherited.
         */
        private boolean checkHideCommonHeaders(Request request) {
            Object requestTag = request.tag();

            return requestTag instanceof HttpRequest && !((HttpRequest) requestTag).hideCommonHeaders();
        }
    }

    /**
     * class: HttpCommonHeaderInterceptor
     * desc: 公共请求头补充
     */
    private static class HttpCommonHeaderInterceptor implements Interceptor {
        /**
         * The shared flat name/value array from the client, read by index pairs; may be null.
         */
        protected final String[] headers;
        protected final String userAgent;

        private HttpCommonHeaderInterceptor(String[] commonHeaders, String userAgent) {

            this.headers = commonHeaders;
            this.userAgent = userAgent;
        }

        /**
         * 自定义Header结构错误兼容(header_name && header_value)
         *
         * @param reqBuilder Request.Builder
         * @param name       header_name
         * @param value      header_value
         */
        final void retrieveRequestBuilderHeader(Exception exception, Request.Builder reqBuilder, final String name, final String value) {

            // Does nothing when any argument is null; a null name can come from the recursion
            // below when encoding itself threw.
            if (exception != null && reqBuilder != null && name != null && value != null) {
                // A rejected name is URL-encoded and added again, so "a b" becomes "a+b"; if that
                // fails too, the method runs again with the encoded name.
                if (exception instanceof VcException.HeaderNameIllegalException) {
                    String encodeName = null;
                    try {
                        encodeName = URLEncoder.encode(name, "UTF-8");
                        reqBuilder.addHeader(encodeName, value);
                    } catch (Exception e) {
                        retrieveRequestBuilderHeader(e, reqBuilder, encodeName, value);
                    }
                } else if (exception instanceof VcException.HeaderValueIllegalException) {
                    // A rejected value is URL-encoded once; a second failure is printed, and that
                    // header is dropped.
                    try {
                        reqBuilder.addHeader(name, URLEncoder.encode(value, "UTF-8"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request HttpCommonHeaderRequest = chain.request();
            if (HttpCommonHeaderRequest != null) {
                Request.Builder headerRequestBuilder = HttpCommonHeaderRequest.newBuilder();
                // User-Agent is cleared first and put back only inside the common-header branch,
                // so a request that hides common headers leaves with no User-Agent.
                headerRequestBuilder.removeHeader("User-Agent");
                if (checkHideCommonHeaders(HttpCommonHeaderRequest)) {
                    // Even a one-element array passes this check: no pairs are added, but the
                    // User-Agent and send-time headers still are.
                    if (headers != null && headers.length > 0) {
                        int headersSize = headers.length;
                        headersSize = headersSize >> 1;
                        int headerEvenIndex, headerOddIndex;
                        for (int index = 0; index < headersSize; index++) {
                            headerEvenIndex = index << 1;
                            headerOddIndex = headerEvenIndex + 1;
                            if (headers[headerEvenIndex] != null && headers[headerOddIndex] != null) {
                                try {
                                    headerRequestBuilder.addHeader(headers[headerEvenIndex], headers[headerOddIndex]);
                                } catch (Exception ex) {
                                    // Catches every Exception, unlike the User-Agent variant, so a
                                    // header that still cannot be added is dropped.
                                    retrieveRequestBuilderHeader(ex, headerRequestBuilder, headers[headerEvenIndex], headers[headerOddIndex]);
                                }
                            }
                        }
                        if (!TextUtils.isEmpty(userAgent)) {
                            headerRequestBuilder.addHeader("User-Agent", userAgent);
                        }
                        // The client clock at the moment this interceptor runs, in epoch
                        // milliseconds, added to each request that gets common headers.
                        headerRequestBuilder.addHeader("cli-sendtime", String.valueOf(System.currentTimeMillis()));
                    }
                }
                HttpCommonHeaderRequest = headerRequestBuilder.build();
            }

            return chain.proceed(HttpCommonHeaderRequest);
        }

        /**
         * True only when the tag is an HttpRequest whose hideCommonHeaders() is false; any other
         * tag skips the common headers.
         */
        private boolean checkHideCommonHeaders(Request request) {
            Object requestTag = request.tag();

            return requestTag instanceof HttpRequest && !((HttpRequest) requestTag).hideCommonHeaders();
        }
    }
}
