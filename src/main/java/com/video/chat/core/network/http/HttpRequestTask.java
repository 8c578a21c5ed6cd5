/*
 * Runs one HTTP request described by an HttpRequestBuilder, then turns the server's JSON reply
 * into calls on the builder's success, failure, start and finish listeners. execute() builds the
 * request through makeRequest(), registers the builder with HttpRequestUtils' blocking queue, and
 * hands the request to HttpClientEx along with the nested HttpResponse handler. The handler maps
 * each reply to an HttpResponseEnum in processData and acts on it in onSuccess. It reaches back
 * into the task only through IHttpResponseListener, to update tokens, retry, or finish. Retries
 * rebuild the request with the same builder, and the builder-wide count in httpRequestCount caps
 * how many times that can happen.
 */
package com.video.chat.core.network.http;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.video.chat.baseui.tools.hint.HintAction;
import com.video.chat.baseui.tools.hint.dialog.DialogConfig;
import com.video.chat.baseui.tools.hint.dialog.DialogHint;
import com.video.chat.data.config.ErrorCodeConfig;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.manager.R;
import com.video.chat.module.im.IMOutEventConstant;
import com.video.chat.tool.helper.HelperUtil;
import com.video.chat.util.LogUtil;
import com.video.chat.util.TimeFormat;
import com.video.chat.util.ToastUtils;
import com.video.chat.util.event.EventProxy;
import com.video.http.HttpClientEx;
import com.video.http.client.handler.AsyncHttpResponseHandler;
import com.video.http.client.interfaces.HttpClient;
import com.video.http.httpenum.HttpRequestLoadingEnum;
import com.video.http.request.HttpRequest;

import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpRequestTask {
    /**
     * Created once per task and reused for the first send and for every retry, so the handler's
     * callbacks always refer to this task's builder.
     */
    private final HttpResponse httpResponseHandler;
    private final HttpRequestBuilder builder;
    /**
     * Last request built by makeRequest; execute and both retry paths enqueue whatever this holds
     * after a successful build.
     */
    private HttpRequest httpUriRequest;
    /**
     * Assigned only in execute, so execute must run before any retry path calls makeRequest.
     */
    private HttpRequestEx httpRequestEx;
    /**
     * Number of requests built without error so far, compared against builder.retryMaxCount on
     * every build.
     */
    private int httpRequestCount = 0;

    /**
     * The anonymous listener forwards each handler callback to a private method of this task, so
     * the static handler can reach task state without holding the task itself.
     */
    HttpRequestTask(HttpRequestBuilder builder) {
        this.builder = builder;
        httpResponseHandler = new HttpResponse(new HttpResponse.IHttpResponseListener() {
            @Override
            public HttpRequestBuilder getHttpRequestBuilder() {
                return builder;
            }

            @Override
            public void onResponseAuthTokenChanged(String authorizeToken) {
                HttpRequestTask.this.onUpdateAuthorizeToken(authorizeToken);
            }

            @Override
            public void onNetFlagsChanged(HttpResponseResult responseInfo, int curFlag) {
                HttpRequestTask.this.onNetFlagsChanged(responseInfo, curFlag);
            }

            @Override
            public void onRetryRequest() {
                HttpRequestTask.this.onRetryRequest();
            }

            @Override
            public void onRetryRequest(int retry, String host) {
                HttpRequestTask.this.onRetryRequest(retry, host);
            }

            @Override
            public void onFinish() {
                HttpRequestTask.this.onHttpRequestFinish(true);
            }

            @Override
            public boolean hasAutoRetryErrorFilter(long errNo) {
                return HttpRequestTask.this.hasAutoRetryErrorFilter(errNo);
            }
        });
    }

    /**
     * Returns true only when a request was built and the build count is still within the limit.
     * Every false result first notifies the failure listener, if one is set. A failed build never
     * increments httpRequestCount, because the increment sits behind the short-circuiting result
     * check.
     */
    private boolean makeRequest() {
        boolean result = true;
        try {
            httpUriRequest = httpRequestEx.makeHttpUriRequest(builder);
            // A null build is reported as HTTP_REQUEST_PARAM_ERROR, and the counter stays as it
            // was.
            if (null == httpUriRequest) {
                result = false;
                if (null != builder.httpRequestFailedListener)
                    builder.httpRequestFailedListener
                            .onError(HttpError.HTTP_REQUEST_PARAM_ERROR, "");
            }
        } catch (Exception e) {
            result = false;
            if (e instanceof HttpException) {
                HttpException httpException = (HttpException) e;
                // An unreachable network gets its own error code and an optional toast, and it
                // returns before the generic exception error would also be reported.
                if (null != httpException.getHttpExceptionEnum()
                        && httpException.getHttpExceptionEnum()
                        == HttpException.HttpExceptionEnum.HTTP_EXCEPTION_NET_UNREACHABLE) {
                    if (null != builder.httpRequestFailedListener)
                        builder.httpRequestFailedListener
                                .onError(HttpError.HTTP_REQUEST_NET_UNREACHABLE, "");
                    if (builder.isShowToast) {
                        shotToast(R.string.http_network_none);
                    }
                    return false;
                }
            }
            if (null != builder.httpRequestFailedListener)
                builder.httpRequestFailedListener
                        .onError(HttpError.HTTP_REQUEST_EXCEPTION_ERROR, "");
        }
        // Count each built request against the retry limit
        if (result && ++httpRequestCount > builder.retryMaxCount) {
            result = false;
            if (null != builder.httpRequestFailedListener)
                builder.httpRequestFailedListener
                        .onError(1, "");
        }

        return result;
    }

    /**
     * The varargs parameter is ignored. All inputs come from the builder passed at construction.
     */
    public void execute(Void... params) {
        httpRequestEx = new HttpRequestEx();
        // No cleanup is needed on this early return, because the builder has not been added to the
        // blocking queue yet.
        if (!makeRequest()) {
            return;
        }
        try {
            // When the queue refuses the builder, it is reported as HTTP_REQUEST_REPEAT and the
            // start listener is not called.
            if (!HttpRequestUtils.addToBlockingQueue(builder)) {
                if (null != builder.httpRequestFailedListener)
                    builder.httpRequestFailedListener
                            .onError(HttpError.HTTP_REQUEST_REPEAT, "");
                return;
            }
            if (null != builder.httpRequestStartListener) {
                builder.httpRequestStartListener.onRequestStart();
            }
            // The queue entry fetched for this builder is passed to the client together with the
            // built request and the shared response handler.
            HttpClientEx.get().enqueue
                    (HttpRequestUtils.getFromBlockingQueue(builder), httpUriRequest, httpResponseHandler);
        } catch (Exception e) {
            // Passing false releases the queue entry and hides the dialog, but it keeps the finish
            // listener silent. Only the failure listener hears about the -100 error.
            onHttpRequestFinish(false);
            if (null != builder.httpRequestFailedListener)
                builder.httpRequestFailedListener
                        .onError(-100, "");
        }

    }

    /**
     * Shared cleanup for normal completion and for enqueue failure. It always removes the builder
     * from the blocking queue, so that later requests with the same builder are not refused.
     */
    private void onHttpRequestFinish(boolean isCallbackFinish) {
        HttpRequestUtils.removeFromBlockingQueue(builder);

        // Hide the loading dialog if one may have been shown
        if (null != builder.context && !builder.isOffline && (builder.context instanceof Activity)
                && !((Activity) builder.context).isFinishing() &&
                builder.httpRequestLoadingEnum != HttpRequestLoadingEnum.HTTP_LOADING_NONE) {
            DialogHint.hideBelowPriority(-2);
        }

        // Only the handler's onFinish path passes true, so the finish listener fires only after
        // the client reports completion.
        if (isCallbackFinish && null != builder.httpFinishListener) {
            builder.httpFinishListener.onFinish();
        }
    }

    /**
     * A missing string resource leaves the message empty, and no toast is shown. No toast is shown
     * either unless the context is an Activity that is not finishing.
     */
    private void shotToast(int stringId) {
        if ((builder.context instanceof Activity)
                && !((Activity) builder.context).isFinishing()) {
            String msg = "";
            try {
                msg = builder.context.getString(stringId);
            } catch (Resources.NotFoundException e) {
            }
            if (!TextUtils.isEmpty(msg)) {
                ToastUtils.showShortToast(msg);
            }
        }
    }

    /**
     * Clears the stored user data through UserDataManager without posting any event.
     */
    private void onProcessAuthorizeTokenInvalid() {
        UserDataManager.ins().clear();
    }

    /**
     * An empty token, which is what onSuccess passes when the Authorizetoken header is absent,
     * changes nothing. Otherwise the token goes to the builder's own authorizeToken callback when
     * one is set, and to the global UserToken store when it is not.
     */
    private void onUpdateAuthorizeToken(String token) {
        if (!TextUtils.isEmpty(token)) {
            if (builder.authorizeToken == null) {
                UserToken.update(token);
            } else {
                builder.authorizeToken.onAuthorizeToken(token);
            }
        }
    }


    /**
     * Reached from onSuccess for the four STYLE responses, each time with its matching
     * UPDATE_TOKEN constant. From that path the retry filter below is therefore true. The client's
     * net flags are updated first, whatever the outcome.
     */
    private void onNetFlagsChanged(HttpResponseResult responseInfo, int curFlag) {
        HttpClient cli = HttpClientEx.get();
        if (cli != null) {
            cli.setNetFlags(curFlag);
        }
        if (builder != null) {
            if (hasAutoRetryErrorFilter(curFlag)) {
                // When builder.setNetTries(curFlag) returns true, the handler's onRetry(1) leads
                // to onRetryRequest(1, null). When it returns false, the no-argument setNetTries
                // is called and the reply is treated as an ordinary server error.
                if (builder.setNetTries(curFlag)) {
                    httpResponseHandler.onRetry(1);
                } else {
                    builder.setNetTries();
                    httpResponseHandler.onResponseError(responseInfo);
                }
            } else {
                httpResponseHandler.onResponseError(responseInfo);
            }
        } else {
            httpResponseHandler.onResponseError(responseInfo);
        }
    }

    /**
     * Retry path used by onResponseError for time errors. It rebuilds and resends the request
     * without touching the retry limit or the host.
     */
    private void onRetryRequest() {
        HttpRequestUtils.removeFromBlockingQueue(builder);

        // Drops the _time and _sign entries left in the parameters by the earlier build, before
        // makeRequest rebuilds the request.
        if (null != builder.paramMap) {
            builder.paramMap.remove("_time");
            builder.paramMap.remove("_sign");
        }

        // A refused rebuild has already notified the failure listener inside makeRequest, so only
        // a debug log is written here.
        boolean result = makeRequest();
        if (!result) {
            LogUtil.d("request", "onRetry Error: "
                    + httpRequestCount + "/" + builder.retryMaxCount);
            return;
        }
        // Retries run silently without the loading dialog
        builder.httpRequestLoadingEnum = HttpRequestLoadingEnum.HTTP_LOADING_NONE;
        HttpClientEx.get().enqueue(
                HttpRequestUtils.getFromBlockingQueue(builder),
                httpUriRequest, httpResponseHandler);
    }

    /**
     * Retry path used by the handler's onRetry, which onNetFlagsChanged triggers for the
     * auto-retry error numbers. A non-null host replaces the builder's host for the rebuilt
     * request.
     */
    private void onRetryRequest(int retry, String host) {
        HttpRequestUtils.removeFromBlockingQueue(builder);

        if (null != builder.paramMap) {
            builder.paramMap.remove("_time");
            builder.paramMap.remove("_sign");
        }

        // Make sure at least one retry is allowed after the first attempt
        int retryMaxCount = builder.retryMaxCount;
        // Example: with retryMaxCount 1 and one request already built, 1 - 1 = 0 < 1, so the limit
        // becomes 2. The retry's build, which makes the count 2, is then allowed. Later retries
        // are still capped by the raised limit.
        if (httpRequestCount == 1
                && retryMaxCount - httpRequestCount < 1) {
            retryMaxCount++;
            builder.retryMaxCount = retryMaxCount;
        }
        // A null host, as passed by onRetry(int), keeps whatever replacedHost already held.
        if (null != host) {
            builder.replacedHost = host;
        }
        boolean result = makeRequest();
        if (!result) {
            LogUtil.d("request", "onRetry Error: "
                    + httpRequestCount + "/" + builder.retryMaxCount);
            return;
        }
        HttpClientEx.get().enqueue(
                HttpRequestUtils.getFromBlockingQueue(builder),
                httpUriRequest, httpResponseHandler);
    }

    // Error numbers of the styles A, B, C and default that are retried automatically
    private boolean hasAutoRetryErrorFilter(long errno) {
        return errno == HttpError.HTTP_RESPONSE_UPDATE_TOKEN_A
                || errno == HttpError.HTTP_RESPONSE_UPDATE_TOKEN_B
                || errno == HttpError.HTTP_RESPONSE_UPDATE_TOKEN_C
                || errno == HttpError.HTTP_RESPONSE_UPDATE_TOKEN_DEFAULT;
    }

    /**
     * Response handler the HTTP client calls back. processData turns raw bytes into an
     * HttpResponseResult, and onSuccess or onFailure then dispatches on it. All builder access
     * goes through mListener.getHttpRequestBuilder().
     */
    private static class HttpResponse
            extends AsyncHttpResponseHandler<HttpResponseResult> {
        private final IHttpResponseListener mListener;

        public HttpResponse(IHttpResponseListener listener) {
            super(1);
            this.mListener = listener;
        }

        /**
         * Bridge back to the owning task. The HttpRequestTask constructor supplies the only
         * implementation.
         */
        interface IHttpResponseListener {
            HttpRequestBuilder getHttpRequestBuilder();

            void onResponseAuthTokenChanged(String authorizeToken);

            void onNetFlagsChanged(HttpResponseResult responseInfo, int curFlag);

            void onRetryRequest();

            void onRetryRequest(int retry, String host);

            void onFinish();

            boolean hasAutoRetryErrorFilter(long errNo);
        }

        /**
         * Offline builders get neither a start time nor a dialog. Because startTime then stays
         * unset, the statistic methods also skip them.
         */
        @Override
        public void onStart() {
            super.onStart();
            HttpRequestBuilder builder = mListener.getHttpRequestBuilder();
            if (builder.isOffline) {
                return;
            }

            // This timestamp is the start point for the spendTime values in both statistic
            // methods. A value of 0 or less makes them skip recording.
            builder.startTime = System.currentTimeMillis();

            if (null != builder.context && builder.context instanceof Activity) {
                Activity activity = (Activity) builder.context;
                // Activity.isDestroyed exists only from API 17, so older versions check
                // isFinishing alone.
                boolean isActivityFinish = Build.VERSION.SDK_INT >= 17 ? (activity.isFinishing() || activity.isDestroyed())
                        : activity.isFinishing();
                if (!isActivityFinish) {
                    // Only HTTP_LOADING_DEFAULT shows a loading dialog here, while
                    // onHttpRequestFinish hides dialogs for any mode other than HTTP_LOADING_NONE.
                    if (builder.httpRequestLoadingEnum == HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT) {
                        DialogHint.makeLoadingDialog((Activity) builder.context).show();
                    }
                }
            }
        }

        @Override
        protected HttpResponseResult processData(final byte[] data, int statusCode) throws Throwable {
            // The null returned for offline builders is never read, because onSuccess returns
            // early for offline builders too.
            if (mListener.getHttpRequestBuilder().isOffline) {
                return null;
            }

            onProcessDataStatistic(data.length, statusCode);

            // The body is decoded with the platform default charset. A body that is not a JSON
            // object makes the JSONObject constructor throw out of this method.
            JSONObject jsonData = new JSONObject(new String
                    (data, Charset.defaultCharset()));
            return processData(jsonData);
        }

        // Maps the server's errno to a response type
        private HttpResponseResult processData(JSONObject json) {
            HttpResponseResult responseInfo = new HttpResponseResult();
            try {
                if (json != null) {
                    // serverTime is read in milliseconds and also stored in seconds. For example,
                    // 5123 ms gives 5 s. A missing value gives 0, which skips the clock offset
                    // update.
                    long serTime = json.optLong("serverTime", 0);
                    responseInfo.setSerTime(serTime / 1000L);
                    responseInfo.setSerTimeMs(serTime);

                    if (serTime > 0) {
                        // Remember the offset between server and local clock
                        long timeDiff = serTime - System.currentTimeMillis();
                        // A positive offset means the server clock is ahead of the device clock.
                        // onResponseError subtracts this offset when it shows an expiry time.
                        HelperUtil.App().setDiffServerTimeMillis(timeDiff);
                    }

                    String localCacheMatch = json.optString("localCacheMatch", null);
                    // A cached match returns before errno is read, so errNo and errMsg keep their
                    // defaults. onSuccess sends this type to its default branch.
                    if (TextUtils.equals(localCacheMatch, "1")) {
                        responseInfo.setHttpResponseEnum(HttpResponseEnum.HTTP_RESPONSE_CACHED);
                        return responseInfo;
                    }

                    // A missing errno becomes -1, which maps to HTTP_RESPONSE_UNKNOWN, and a
                    // missing error text becomes "error".
                    int errno = json.optInt("errno", -1);
                    String errmsg = json.optString("error", "error");
                    responseInfo.setErrNo(errno);
                    responseInfo.setErrMsg(errmsg);
                    switch (errno) {
                        case -1:
                            responseInfo.setHttpResponseEnum(HttpResponseEnum.HTTP_RESPONSE_UNKNOWN);
                            break;
                        case 0:
                            // An errno of 0 counts as success only when a data object is present.
                            // Without one the reply is marked unknown.
                            JSONObject data = json.optJSONObject("data");
                            if (null != data) {
                                responseInfo.setHttpResponseEnum
                                        (HttpResponseEnum.HTTP_RESPONSE_NORMAL);
                                responseInfo.setData(data);
                            } else {
                                responseInfo.setHttpResponseEnum
                                        (HttpResponseEnum.HTTP_RESPONSE_UNKNOWN);
                            }
                            break;
                        case 130001:
                            responseInfo.setHttpResponseEnum
                                    (HttpResponseEnum.HTTP_RESPONSE_TOKEN_INVALID);
                            break;
                        case 100002:
                        case 100012:
                        case 100013:
                            responseInfo.setHttpResponseEnum(HttpResponseEnum.HTTP_RESPONSE_NEED_LOGIN);
                            break;
                        case HttpError.HTTP_RESPONSE_UPDATE_TOKEN_A:
                            responseInfo.setHttpResponseEnum
                                    (HttpResponseEnum.HTTP_RESPONSE_STYLE_A);
                            responseInfo.setErrMsg(errmsg);
                            return responseInfo;
                        case HttpError.HTTP_RESPONSE_UPDATE_TOKEN_B:
                            responseInfo.setHttpResponseEnum
                                    (HttpResponseEnum.HTTP_RESPONSE_STYLE_B);
                            responseInfo.setErrMsg(errmsg);
                            return responseInfo;
                        case HttpError.HTTP_RESPONSE_UPDATE_TOKEN_C:
                            responseInfo.setHttpResponseEnum
                                    (HttpResponseEnum.HTTP_RESPONSE_STYLE_C);
                            responseInfo.setErrMsg(errmsg);
                            return responseInfo;
                        case ErrorCodeConfig.HTTP_VISITORS_NOT_PERMISSION:
                            responseInfo.setHttpResponseEnum(HttpResponseEnum.HTTP_VISITORS_NOT_PERMISSION);
                            return responseInfo;
                        case HttpError.HTTP_RESPONSE_UPDATE_TOKEN_DEFAULT:
                            // 100017 ends here as STYLE_DEFAULT.
                            responseInfo.setHttpResponseEnum
                                    (HttpResponseEnum.HTTP_RESPONSE_STYLE_DEFAULT);
                            responseInfo.setErrMsg(errmsg);
                            return responseInfo;
                        case 340002:
                            responseInfo.setHttpResponseEnum
                                    (HttpResponseEnum.HTTP_RESPONSE_CLIENT_NEED_UPGRADE);
                            return responseInfo;
                        case 340001:
                            responseInfo.setHttpResponseEnum
                                    (HttpResponseEnum.HTTP_RESPONSE_SERVER_UNAVAILABLE);
                            return responseInfo;
                        case HttpError.HTTP_RESPONSE_UPDATE_DOMAIN:
                            responseInfo.setHttpResponseEnum
                                    (HttpResponseEnum.HTTP_RESPONSE_UPDATE_DOMAIN);
                            // The reported errno is replaced with 4 before the result reaches
                            // onResponseError.
                            responseInfo.setErrNo(4L);
                            return responseInfo;
                        // Any errno not listed above is passed on as a generic error and handled
                        // by onResponseError.
                        default:
                            responseInfo.setHttpResponseEnum(HttpResponseEnum.HTTP_RESPONSE_ERROR);
                            responseInfo.setErrMsg(errmsg);
                            break;
                    }
                } else {
                    responseInfo.setHttpResponseEnum(HttpResponseEnum.HTTP_RESPONSE_UNKNOWN);
                }
            } catch (Exception e) {
                responseInfo.setHttpResponseEnum(HttpResponseEnum.HTTP_RESPONSE_UNKNOWN);
            }
            return responseInfo;
        }

        /**
         * Records a completed request for statistics. The mode flags act as a bit set: bit 2
         * selects recordMTASucceedRequest and bit 1 selects recordOwnSucceedRequest. Flags 3
         * record both, and flags 0 record neither.
         */
        private void onProcessDataStatistic(final int responseLength, final int statusCode) {
            HttpRequestBuilder builder = mListener.getHttpRequestBuilder();
            if (builder.startTime <= 0) {
                return;
            }

            int statisticModeFlags = HttpRequestStatistician.$().getModeFlags();
            if ((statisticModeFlags
                    & 3) > 0) {
                long spendTime = System.currentTimeMillis() - builder.startTime;

                if ((statisticModeFlags
                        & 2) > 0) {
                    HashMap<String, String> paramMap = builder.paramMap;
                    StringBuilder encodeDate = new StringBuilder();
                    // Approximate the request size from the parameters
                    if (null != paramMap) {
                        // Key/value pairs are appended as key=value with no separator between
                        // pairs, so {a=1, b=22} measures 3 + 4 = 7 bytes in whichever order the
                        // HashMap iterates.
                        for (String key : paramMap.keySet()) {
                            encodeDate.append(key);
                            encodeDate.append("=");
                            encodeDate.append(paramMap.get(key));
                        }
                    }
                    long request = encodeDate.toString().getBytes().length;
                    HttpRequestStatistician.$()
                            .recordMTASucceedRequest(builder.context, builder.interfaceName,
                                    statusCode, request, responseLength, spendTime);
                }

                if ((statisticModeFlags
                        & 1) > 0) {
                    HttpRequestStatistician.$().recordOwnSucceedRequest(spendTime);
                }
            }
        }

        /**
         * Transport failure path, which is not reached for server error replies. Those arrive
         * through onSuccess with an error enum.
         */
        @Override
        protected void onFailure(int statusCode, HashMap<String, String> headers, byte[] responseBody, Throwable error) {
            HttpRequestBuilder builder = mListener.getHttpRequestBuilder();
            if (builder.isOffline) {
                return;
            }
            // The response length is taken as 0 when no body came back.
            onFailureStatistic((null == responseBody ? 0 : responseBody.length), statusCode, error);

            if (error instanceof SocketTimeoutException) {
                if (builder.isShowToast && (null != builder.context)) {
                    shotToast
                            (builder.context.getResources().getString
                                    (R.string.http_request_timeout));
                }
            }


            // The failure listener receives HTTP_REQUEST_NET_ERROR together with the timeout text,
            // or with an empty message when there is no context.
            if (null != builder.httpRequestFailedListener) {
                if (builder.isShowToast && (null != builder.context)) {
                    shotToast
                            (builder.context.getResources().getString(R.string.http_request_timeout));
                }
                builder.httpRequestFailedListener
                        .onError(HttpError.HTTP_REQUEST_NET_ERROR,
                                (builder.context != null ? builder.context.getResources().getString(R.string.http_request_timeout) : "")
                        );
            }
        }

        /**
         * Same bit handling as onProcessDataStatistic. Only a SocketTimeoutException goes to the
         * failed or timeout recorders, and every other failure is recorded through the succeed
         * methods.
         */
        private void onFailureStatistic(final long responseLength, int statusCode, final Throwable error) {
            HttpRequestBuilder builder = mListener.getHttpRequestBuilder();
            if (builder.startTime <= 0) {
                return;
            }

            int statisticModeFlags = HttpRequestStatistician.$().getModeFlags();
            if ((statisticModeFlags
                    & 3) > 0) {
                long spendTime = System.currentTimeMillis() - builder.startTime;

                if ((statisticModeFlags
                        & 2) > 0) {

                    HashMap<String, String> paramMap = builder.paramMap;
                    StringBuilder encodeDate = new StringBuilder();
                    // Approximate the request size from the parameters
                    if (null != paramMap) {
                        for (String key : paramMap.keySet()) {
                            encodeDate.append(key);
                            encodeDate.append("=");
                            encodeDate.append(paramMap.get(key));
                        }
                    }
                    long requestLength = encodeDate.toString().getBytes().length;

                    if (error instanceof SocketTimeoutException) {
                        HttpRequestStatistician.$()
                                .recordMTAFailedRequest(builder.context, builder.interfaceName,
                                        statusCode, requestLength, responseLength, spendTime);
                    } else {
                        HttpRequestStatistician.$()
                                .recordMTASucceedRequest(builder.context, builder.interfaceName,
                                        statusCode, requestLength, responseLength, spendTime);
                    }
                }

                if ((statisticModeFlags
                        & 1) > 0) {
                    if (error instanceof SocketTimeoutException) {
                        HttpRequestStatistician.$().recordOwnTimeoutRequest(spendTime);
                    } else {
                        HttpRequestStatistician.$().recordOwnSucceedRequest(spendTime);
                    }
                }
            }
        }

        /**
         * Dispatches on the enum that processData assigned. The Authorizetoken header is read once
         * and treated as empty when headers or the header are missing, so the token update calls
         * below then change nothing.
         */
        @Override
        protected void onSuccess(int code, int statusCode, HashMap<String, String> headers, HttpResponseResult response, long responseLength) {
            HttpRequestBuilder builder = mListener.getHttpRequestBuilder();
            if (builder.isOffline) {
                return;
            }

            if (null != response.getHttpResponseEnum()) {
                String authorizetoken = headers == null ? "" : headers.get("Authorizetoken");
                if (authorizetoken == null) {
                    authorizetoken = "";
                }

                switch (response.getHttpResponseEnum()) {
                    // Both success listeners may fire for one reply. The second one also receives
                    // the server time in milliseconds.
                    case HTTP_RESPONSE_NORMAL:
                        mListener.onResponseAuthTokenChanged(authorizetoken);
                        JSONObject data = response.getData();
                        if (null != data) {
                            if (null != builder.httpRequestSuccessListener) {
                                builder.httpRequestSuccessListener.onResponseSuccess(data);
                            }
                            if (null != builder.httpRequestSuccessWithSerListener) {
                                builder.httpRequestSuccessWithSerListener.onResponseSuccess(data, response.getSerTimeMs());
                            }
                        } else {
                            if (null != builder.httpRequestFailedListener) {
                                builder.httpRequestFailedListener
                                        .onError(HttpError.RESPONSE_NO_DATA,
                                                "");
                            }
                        }
                        break;
                    case HTTP_RESPONSE_STYLE_A:
                        // Each STYLE case first applies any new token and then hands its matching
                        // UPDATE_TOKEN constant to onNetFlagsChanged, which either retries or
                        // reports the error.
                        mListener.onResponseAuthTokenChanged(authorizetoken);
                        mListener.onNetFlagsChanged(response, HttpError.HTTP_RESPONSE_UPDATE_TOKEN_A);
                        break;
                    case HTTP_RESPONSE_STYLE_B:
                        mListener.onResponseAuthTokenChanged(authorizetoken);
                        mListener.onNetFlagsChanged(response, HttpError.HTTP_RESPONSE_UPDATE_TOKEN_B);
                        break;
                    case HTTP_RESPONSE_STYLE_C:
                        mListener.onResponseAuthTokenChanged(authorizetoken);
                        mListener.onNetFlagsChanged(response, HttpError.HTTP_RESPONSE_UPDATE_TOKEN_C);
                        break;
                    case HTTP_RESPONSE_STYLE_DEFAULT:
                        mListener.onResponseAuthTokenChanged(authorizetoken);
                        mListener.onNetFlagsChanged(response, HttpError.HTTP_RESPONSE_UPDATE_TOKEN_DEFAULT);
                        break;
                    case HTTP_RESPONSE_NEED_LOGIN:
                        if (builder.isOffline) {
                            return;
                        }
                        // Clears user data and posts the logout event before the failure listener
                        // hears RESPONSE_TOKEN_INVALID.
                        onProcessAuthorizeTokenInvalid100005(response.getErrMsg());
                        if (null != builder.httpRequestFailedListener) {
                            builder.httpRequestFailedListener
                                    .onError(HttpError.RESPONSE_TOKEN_INVALID,
                                            "");
                        }
                        break;
                    case HTTP_RESPONSE_TOKEN_INVALID:
                        if (builder.isOffline) {
                            return;
                        }
                        // Unlike the need-login case, this only clears user data, and only when a
                        // context is set. No logout event is posted.
                        if (builder.context != null) {
                            onProcessAuthorizeTokenInvalid();
                        }
                        if (null != builder.httpRequestFailedListener) {
                            builder.httpRequestFailedListener
                                    .onError(HttpError.RESPONSE_TOKEN_INVALID,
                                            "");
                        }
                        break;
                    case HTTP_RESPONSE_CLIENT_NEED_UPGRADE:
                    case HTTP_RESPONSE_SERVER_UNAVAILABLE:
                        // A non-Activity context, or an empty server message, skips the dialog,
                        // but the failure listener is still told.
                        if (builder.context instanceof Activity) {
                            if (!TextUtils.isEmpty(response.getErrMsg())) {
                                // The dialog is shown only for an Activity context.
                                DialogHint.make(DialogConfig.Type.Cancelable, (Activity) builder.context,
                                        response.getErrMsg(), R.string.confirm, null).show();
                            }
                        }

                        if (null != builder.httpRequestFailedListener)
                            builder.httpRequestFailedListener
                                    .onError(HttpError.RESPONSE_UNKNOWN_ERROR,
                                            "");
                        break;
                    case HTTP_RESPONSE_UPDATE_DOMAIN:
                        // After the domain step, the reply goes through onResponseError with errno
                        // 4, which usually ends in the toast and failure-listener branch.
                        onProcessUpdateDomain(builder.host);
                        onResponseError(response);
                        break;
                    case HTTP_VISITORS_NOT_PERMISSION:
                        if (builder.isOffline) {
                            return;
                        }
                        // Logs the user out without notifying the failure listener.
                        onProcessAuthorizeTokenInvalid100005(null);
                        break;
                    case HTTP_RESPONSE_ERROR:
                        onResponseError(response);
                        break;
                    case HTTP_RESPONSE_UNKNOWN:
                        if (builder.isOffline) {
                            return;
                        }

                        if (null != builder.httpRequestFailedListener) {
                            builder.httpRequestFailedListener.onError(
                                    HttpError.RESPONSE_UNKNOWN_ERROR,
                                    "server error");
                        }

                        if (builder.isShowToast) {
                            shotToast("server error");
                        }
                        break;
                    // HTTP_RESPONSE_CACHED also lands here, so a cache match reaches the failure
                    // listener as RESPONSE_UNKNOWN_ERROR.
                    default:
                        if (builder.isOffline) {
                            return;
                        }
                        if (null != builder.httpRequestFailedListener) {
                            builder.httpRequestFailedListener
                                    .onError(HttpError.RESPONSE_UNKNOWN_ERROR,
                                            "");
                        }
                        break;
                }
            } else {
                if (null != builder.httpRequestFailedListener) {
                    builder.httpRequestFailedListener
                            .onError(HttpError.RESPONSE_UNKNOWN_ERROR,
                                    "");
                }
            }
        }

        @Override
        public void onProcessAuthorizeTokenInvalid() {
            UserDataManager.ins().clear();
        }

        private void onProcessUpdateDomain(String host) {

        }

        /**
         * A plain retry keeps the current host by passing null, which onRetryRequest(int, String)
         * leaves untouched.
         */
        @Override
        protected void onRetry(int retry) {
            onRetry(retry, null);
        }

        @Override
        protected void onRetry(int retry, String protectHost) {
            mListener.onRetryRequest(retry, protectHost);
        }

        /**
         * The task's cleanup runs after the base class has finished its own handling. It removes
         * the queue entry, hides the dialog and calls the finish listener.
         */
        @Override
        public void onFinish() {
            super.onFinish();
            mListener.onFinish();
        }

        // Handles an error reported by the server in the response body
        private void onResponseError(HttpResponseResult response) {
            HttpRequestBuilder builder = mListener.getHttpRequestBuilder();
            if (builder.isOffline) {
                return;
            }

            // Branches are checked in order: ban codes show a dialog, account-cancelled shows the
            // raw message, session-related codes log out, time errors retry, and everything else
            // is toasted and passed to the failure listener.
            String error = response.getErrMsg();
            long errno = response.getErrNo();
            if (errno == ErrorCodeConfig.HTTP_FORBIDDEN_LOGIN
                    || errno == ErrorCodeConfig.HTTP_DISABLE_DEVICE) {
                // The message carries the ban text and its expiry time as JSON
                StringBuilder msg = new StringBuilder();
                if (!TextUtils.isEmpty(error)) {
                    try {
                        JSONObject obj = new JSONObject(error);
                        String errText = obj.optString("errText");
                        long expireTime = obj.optLong("expireTime");
                        // Subtracting the server offset converts the server-side expiry into
                        // device time. For example, expiry 10000 ms with the server 2000 ms ahead
                        // gives 8000 ms.
                        expireTime = expireTime - HelperUtil.App().getDiffServerTimeMillis();
                        String dateTimeStr = TimeFormat.getTime(expireTime, TimeFormat.Pattern.MM_DD_YYYY_HH_MM);
                        msg.append(errText);
                        msg.append(" ");
                        msg.append(dateTimeStr);
                    } catch (JSONException e) {
                    }

                }
                // If the message is empty or is not valid JSON, msg stays empty, and
                // showWarningDialogHint then logs out at once without showing a dialog.
                showWarningDialogHint(builder.context, msg.toString());

            } else if (errno == ErrorCodeConfig.HTTP_ACCOUNT_CANCELLED) {
                showWarningDialogHint(builder.context, error);

            } else if (errno == ErrorCodeConfig.HTTP_VISITORS_NOT_PERMISSION
                    || errno == ErrorCodeConfig.HTTP_ANOTHER_DEVICE
                    || errno == ErrorCodeConfig.SIGNATURE_ERROR
                    || errno == ErrorCodeConfig.HTTP_USER_NOT_EXIST
            ) {
                onProcessAuthorizeTokenInvalid100005(null);
            }
            else if (errno == ErrorCodeConfig.TIME_ERROR
                    || (ErrorCodeConfig.PARAMS_ERROR == errno &&
                    TextUtils.equals(error, "_time\u53f7\u683c\u5f0f\u9519\u8bef\uff01"))) {
                mListener.onRetryRequest();
            } else {
                // No toast is shown when the builder reports the code through hasErrorCode or when
                // the code is in the ignored set.
                if (!builder.hasErrorCode(errno) && builder.isShowToast) {
                    if (!hasIgnoredErrorFilter(errno)) {
                        shotToast(error);
                    }
                }

                if (null != builder.httpRequestFailedListener) {
                    // The listener is still called for ignored codes, but it receives a null
                    // message.
                    if (hasIgnoredErrorFilter(errno)) {
                        error = null;
                    }
                    // Error numbers beyond the int range are shifted down to fit
                    if (response.getErrNo() > Integer.MAX_VALUE) {
                        // For example, errNo 2147483650 is reported as 2147483650 - 2147483647 =
                        // 3.
                        builder.httpRequestFailedListener.onError
                                ((int) (response.getErrNo() - Integer.MAX_VALUE), error);
                    } else {
                        builder.httpRequestFailedListener.onError((int) response.getErrNo(), error);
                    }
                }
            }
        }

        // Error numbers whose message is neither shown nor passed on
        private boolean hasIgnoredErrorFilter(long errno) {
            // Besides the three signature and parameter codes, the four auto-retry error numbers
            // also count as ignored, through the task's filter.
            return errno == ErrorCodeConfig.SIGNATURE_ERROR
                    || errno == ErrorCodeConfig.PARAMS_ERROR
                    || errno == ErrorCodeConfig.PARAMS_SIGNATURE_ERROR
                    || mListener.hasAutoRetryErrorFilter(errno);
        }

        /**
         * A non-Activity context does nothing, not even the logout. With an Activity, an empty
         * message logs out immediately, and otherwise logout waits until the user closes the
         * uncancelable dialog.
         */
        private void showWarningDialogHint(Context context, String content) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (TextUtils.isEmpty(content)) {
                    onProcessAuthorizeTokenInvalid100005(content);
                } else {
                    DialogHint.make(DialogConfig.Type.UnCancelable, activity,
                            content, R.string.close_str, new HintAction() {
                                @Override
                                public void onAction() {
                                    onProcessAuthorizeTokenInvalid100005(null);
                                }
                            }).show();
                }
            }
        }

        /**
         * The content argument does not affect the result. With a context set on the builder, user
         * data is cleared and EVENT_USER_LOGOUT is posted, and without one nothing happens.
         */
        private void onProcessAuthorizeTokenInvalid100005(String content) {
            if (null != mListener.getHttpRequestBuilder().context) {
                UserDataManager.ins().clear();
                EventProxy.notifyEvent(IMOutEventConstant.EVENT_USER_LOGOUT);
            }
        }

        /**
         * Empty messages are dropped, and a toast appears only for an Activity context that is not
         * finishing.
         */
        private void shotToast(String msg) {
            if (!TextUtils.isEmpty(msg)) {
                HttpRequestBuilder builder = mListener.getHttpRequestBuilder();
                if ((builder.context instanceof Activity)
                        && !((Activity) builder.context).isFinishing()) {
                    ToastUtils.showShortToast(msg);
                }
            }
        }

    }
}
