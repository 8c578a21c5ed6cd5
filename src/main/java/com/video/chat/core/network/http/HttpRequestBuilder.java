/*
 * Collects everything an HttpRequestTask needs: host and interface name, method, params and
 * headers, cache, toast and loading options, retry count, listeners, and an error-code filter.
 * Setters store values in protected fields and return this, so calls can be chained. build passes
 * the builder itself to HttpRequestTask. The protected constructor fills in defaults and seeds a
 * net-try record from HttpClientEx's net flags. The package-level net-try methods track which
 * values were tried and the last new one, and can reset both.
 */
package com.video.chat.core.network.http;

import android.content.Context;
import android.util.SparseBooleanArray;

import com.video.chat.util.CollectionUtil;
import com.video.http.HttpClientEx;
import com.video.http.httpenum.HttpCacheEnum;
import com.video.http.httpenum.HttpMethodEnum;
import com.video.http.httpenum.HttpNetEnum;
import com.video.http.httpenum.HttpRequestLoadingEnum;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * HttpRequest请求Task建造类，该类无法直接使用，必须采用其子类进行建造
 */
public class HttpRequestBuilder {



    public interface IAuthorizeToken {
        /**
         * <p>授权令牌回调</p>
         *
         * @param url	发起授权请求的URL
         */
        void onAuthorizeToken(String url);
    }

    /**
     * 请求失败的回调
     */
    public interface IHttpRequestFailedListener {
        /**
         * <p>请求失败，该方法被调用则代表请求失败</p>
         *
         * @param errno		当前请求接口错误标识
         * @param errMsg	当前请求接口错误消息
         */
        void onError(int errno, String errMsg);
    }

    /**
     * 请求成功的回调
     */
    public interface IHttpRequestSuccessListener {
        /**
         * <p>请求成功，该方法被调用则代表请求成功</p>
         *
         * @param res	请求响应
         */
        void onResponseSuccess(JSONObject res);
    }


    public interface IHttpRequestSuccessWithSerTimeListener {
        /**
         * <p>请求成功，该方法被调用则代表请求成功</p>
         *
         * @param res	请求响应
         * @param serverTimeMillis	服务器时间
         */
        void onResponseSuccess(JSONObject res, final long serverTimeMillis);

    }

    /**
     * 请求完成收尾工作的回调
     */
    public interface IHttpFinishListener {
        boolean onFinish();
    }

    /**
     * 请求取消可能产生的回调
     */
    public interface IHttpCancelListener {
        boolean onCancel();

    }

    /**
     * 网络请求开始时的回调
     * */
    public interface IHttpRequestStartListener{
        void onRequestStart();
    }

    protected IHttpRequestSuccessListener httpRequestSuccessListener;
    protected IHttpRequestSuccessWithSerTimeListener httpRequestSuccessWithSerListener;
    protected IHttpRequestFailedListener httpRequestFailedListener;
    protected IHttpRequestStartListener httpRequestStartListener;
    protected IHttpFinishListener httpFinishListener;
    protected IHttpCancelListener httpCancelListener;
    protected IAuthorizeToken authorizeToken;


    protected Context context = null;
    protected String host = "";
    protected String replacedHost = "";
    protected String interfaceName = "";
    protected HashMap<String, String> paramMap = null;
    protected HashMap<String, String> headerMap = null;
    protected HttpMethodEnum httpMethodEnum;
    protected HttpRequestLoadingEnum httpRequestLoadingEnum = null;
    protected HttpCacheEnum httpCacheEnum;
    protected String localCacheToken;
    protected long startTime;
    protected int retryMaxCount;
    protected boolean isOffline;
    protected boolean isShowToast;
    protected boolean isShowToastByPull;
    protected boolean isPullToRefresh;
    protected HttpNetEnum httpNetEnum;

    protected String token;
    protected boolean ignoreBlockingQueue = false;
    protected boolean urlParamValueURLEncode = false;
    /**
     * Keys are the net-try values already recorded; the array is created lazily by
     * setNetTries(int).
     */
    private volatile SparseBooleanArray mNetTries;
    /**
     * The last value that was newly recorded, or 0 after a reset or when nothing has been
     * recorded.
     */
    private volatile int mNetLastTry = 0;

    /**
     * Field initializers run first, so setting host to null here replaces its empty-string
     * initializer, while replacedHost stays empty. Net flags above zero are recorded as the first
     * try.
     */
    protected HttpRequestBuilder(Context context) {
        this.context = context;
        httpMethodEnum = HttpMethodEnum.GET;
        httpRequestLoadingEnum = HttpRequestLoadingEnum.HTTP_LOADING_NONE;
        isShowToast = true;
        isOffline = false;
        isShowToastByPull = true;
        isPullToRefresh = false;
        retryMaxCount = 1;
        httpNetEnum = HttpNetEnum.Any;
        paramMap = new HashMap<>();
        headerMap = new HashMap<>();
        host = null;
        localCacheToken = "";
        httpCacheEnum = HttpCacheEnum.DISABLE;
        authorizeToken = null;
        token = "";
        // errorCodeFilter is declared further down but created here, so filterErrorCode and
        // hasErrorCode work with a list from the start.
        errorCodeFilter = new ArrayList<Integer>();
        int tries = HttpClientEx.get().getNetFlags();
        if (tries > 0) {
            setNetTries(tries);
        }
    }

    /**
     * 设置Host
     * @param host url的host
     */
    public HttpRequestBuilder host(String host) {
        this.host = host;
        return this;
    }

    /**
     * 设置替换用的Host
     * @param host url的host
     */
    public HttpRequestBuilder replacedHost(String host) {
        this.replacedHost = host;
        return this;
    }



    /**
     * 设置请求接口名
     */
    public HttpRequestBuilder interfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
        return this;
    }

    public HttpRequestBuilder httpMethodEnum(HttpMethodEnum httpMethodEnum) {
        this.httpMethodEnum = httpMethodEnum;
        return this;
    }

    protected HttpRequestBuilder isOffline(boolean isOffline) {
        this.isOffline = isOffline;
        return this;
    }

    public HttpRequestBuilder isPullToRefresh(boolean isPullToRefresh) {
        this.isPullToRefresh = isPullToRefresh;
        return this;
    }

    /**
     * Example: true sets the count to 3. False leaves the current value, which is 1 unless
     * retryCounts changed it.
     */
    public HttpRequestBuilder requestCounts(boolean isRetry) {
        if (isRetry) {
            retryMaxCount = 3;
        }
        return this;
    }

    public HttpRequestBuilder param(String paramKey, String paramContent) {
        paramMap.put(paramKey, paramContent);
        return this;
    }

    /**
     * Replaces the whole map, dropping earlier single-key params, and later single-key calls write
     * into the caller's map. Passing null makes those later calls throw NullPointerException.
     */
    public HttpRequestBuilder param(HashMap<String, String> paramMap) {
        this.paramMap = paramMap;
        return this;
    }

    public HttpRequestBuilder header(String headerKey, String headerContent) {
        headerMap.put(headerKey, headerContent);
        return this;
    }

    /**
     * Follows the same replacement rule as param(HashMap) for headers.
     */
    public HttpRequestBuilder header(HashMap<String, String> headerMap) {
        this.headerMap = headerMap;
        return this;
    }

    /**
     * Passes the builder object itself rather than a copy of its fields.
     */
    public HttpRequestTask build() {
        return new HttpRequestTask(
                this);
    }

    private ArrayList<Integer> errorCodeFilter;
    /**
     * Replaces the filter contents. Calling it with no codes empties the filter, and hasErrorCode
     * then returns false for every code.
     */
    public HttpRequestBuilder filterErrorCode(int... errorCode) {
        if (errorCodeFilter == null) {
            return this;
        }
        errorCodeFilter.clear();
        if (errorCode != null && errorCode.length > 0) {
            for (int err : errorCode) {
                errorCodeFilter.add(err);
            }
        }
        return this;
    }

    public HttpRequestBuilder authorizeToken(IAuthorizeToken listener) {
        this.authorizeToken = listener;
        return this;
    }

    public HttpRequestBuilder httpRequestSuccessListener(IHttpRequestSuccessListener httpRequestSuccessListener) {
        this.httpRequestSuccessListener = httpRequestSuccessListener;
        return this;
    }

    public HttpRequestBuilder httpRequestSuccessWithSerTimeListener(IHttpRequestSuccessWithSerTimeListener httpRequestSuccessListener) {
        this.httpRequestSuccessWithSerListener = httpRequestSuccessListener;
        return this;
    }

    public HttpRequestBuilder httpRequestFailedListener(IHttpRequestFailedListener httpRequestFailedListener) {
        this.httpRequestFailedListener = httpRequestFailedListener;
        return this;
    }

    public HttpRequestBuilder httpRequestStartListener(IHttpRequestStartListener httpRequestStartListener) {
        this.httpRequestStartListener = httpRequestStartListener;
        return this;
    }

    public HttpRequestBuilder httpFinishListener(IHttpFinishListener httpFinishListener) {
        this.httpFinishListener = httpFinishListener;
        return this;
    }

    public HttpRequestBuilder httpCancelListener(IHttpCancelListener httpCancelListener) {
        this.httpCancelListener = httpCancelListener;
        return this;
    }

    public HttpRequestBuilder localCache(HttpCacheEnum httpCacheEnum) {
        // Null is read as ENABLE_VALID, not as turning the cache off; the constructor default is
        // DISABLE.
        this.httpCacheEnum = httpCacheEnum == null ? HttpCacheEnum.ENABLE_VALID : httpCacheEnum;
        return this;
    }

    /**
     * <p>设置是否显示Toast</p>
     *
     * @param isShowToast 是否显示Toast
     */
    public HttpRequestBuilder isShowToast(boolean isShowToast) {
        this.isShowToast = isShowToast;
        return this;
    }

    /**
     * <p>需要进行Loading时的设置配置</p>
     *
     * @see HttpRequestLoadingEnum
     * @param loadingEnum Loading方式
     */
    public HttpRequestBuilder httpRequestLoadingEnum(HttpRequestLoadingEnum loadingEnum) {
        this.httpRequestLoadingEnum = loadingEnum;
        return this;
    }

    public HttpRequestBuilder setToken(String token) {
        this.token = token;
        return this;
    }

    public HttpRequestBuilder setIgnoreBlockingQueue(boolean ignoreBlockingQueue) {
        this.ignoreBlockingQueue = ignoreBlockingQueue;
        return this;
    }
    /**
     * 设置url参数值是否进行URL编码.
     */
    public HttpRequestBuilder setURLParamValueURLEncode(boolean enable) {
        this.urlParamValueURLEncode = enable;
        return this;
    }


    protected HttpRequestBuilder retryCounts(int retryCounts) {
        retryMaxCount = retryCounts;
        return this;
    }

    /** 请求接口支持的网络环境**/
    protected HttpRequestBuilder httpNetEnum(HttpNetEnum httpNetEnum) {
        this.httpNetEnum = httpNetEnum;
        return this;
    }

    protected HttpRequestBuilder isShowToastByPull(boolean flag) {
        this.isShowToastByPull = flag;
        return this;
    }

    /**
     * Example: after filterErrorCode(5, 102), hasErrorCode(102) is true and hasErrorCode(101) is
     * false. Entries are compared as long values, and null entries are skipped.
     */
    protected boolean hasErrorCode(long errno) {
        if (CollectionUtil.isEmpty(errorCodeFilter)) {
            return false;
        }
        for (Integer err : errorCodeFilter) {
            if (err != null && err.longValue() == errno) {
                return true;
            }
        }
        return false;
    }

    /**
     * True once any value has been recorded and not cleared since.
     */
    boolean hasNetTries() {
        return mNetTries != null && mNetTries.size() > 0;
    }

    /**重置**/
    void setNetTries() {
        // Resets by clearing the recorded values while keeping the array instance, then setting
        // the last try to 0.
        if (mNetTries != null) {
            mNetTries.clear();
        }
        mNetLastTry = 0;
    }

    /**
     * Records each value only once. Example: setNetTries(2) returns true and getNetTries becomes
     * 2. A second setNetTries(2) returns false and leaves it at 2. setNetTries(3) then returns
     * true and makes it 3.
     */
    boolean setNetTries(int retry) {
        if (mNetTries == null) {
            mNetTries = new SparseBooleanArray();
        }
        boolean res = false;
        if (!mNetTries.get(retry, false)) {
            mNetTries.append(retry, true);
            mNetLastTry = retry;
            res = true;
        }
        return res;
    }

    /**
     * Returns the most recent value that setNetTries(int) newly added, which is not necessarily
     * the largest.
     */
    final int getNetTries() {
        return mNetLastTry;
    }
}
