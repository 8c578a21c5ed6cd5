/*
 * Wraps an HttpRequestTask so that a typed callback gets parsed results on the main thread. A
 * caller configures an OwnRequestBuilder with a callback, then calls buildOwn or
 * buildWithSerTimeOwn. The constructor registers the new OwnRequest as the task's start, failure
 * and success listener. On success the raw JSON goes to DataParseITaskHandler through a Task sent
 * with postToBackground; that handler runs the callback's onParseData and posts the outcome to the
 * main looper. Task failures skip parsing and are posted the same way, and each outcome sent
 * through mHandler is followed by onRequestEnd.
 */
package com.video.chat.core.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.video.chat.core.network.http.HttpError;
import com.video.chat.core.network.http.HttpRequestBuilder;
import com.video.chat.core.network.http.HttpRequestTask;
import com.video.chat.data.entity.IEntity;
import com.video.chat.tool.task.ITaskHandler;
import com.video.chat.tool.task.Task;
import com.video.chat.util.LogUtil;
import com.video.http.httpenum.HttpCacheEnum;
import com.video.http.httpenum.HttpMethodEnum;
import com.video.http.httpenum.HttpNetEnum;
import com.video.http.httpenum.HttpRequestLoadingEnum;

import java.util.HashMap;

import org.json.JSONObject;

public final class OwnRequest implements HttpRequestBuilder.IHttpRequestFailedListener,
        HttpRequestBuilder.IHttpRequestSuccessListener,
        HttpRequestBuilder.IHttpRequestSuccessWithSerTimeListener,
        HttpRequestBuilder.IHttpRequestStartListener {
    /**
     * Fixed at construction; it selects which onParseData overload runs, so it must match the
     * build method used. With true, a callback that does not override the two-argument onParseData
     * gets null back, and the request fails with RESPONSE_NO_DATA.
     */
    private boolean withSerTime;

    /**
     * Parses a successful response and reports the result. It keeps no state of its own; it reads
     * withSerTime, mCallback and mHandler from the enclosing request.
     */
    private class DataParseITaskHandler implements ITaskHandler {

        @Override
        public void handler(Task task, int msg, Object[] args) {
            // args is read by position: the interface name first, the response JSON second, and an
            // optional server time third. This matches the values given to Task in the two
            // onResponseSuccess methods.
            String interfaceName = (String) args[0];
            JSONObject response = (JSONObject) args[1];
            // A third argument marks the server-time path; without one the time is passed on as 0.
            if (args.length > 2) {
                long serverTimeMillis = (long) args[2];
                parseDataAndCallback(interfaceName, response, serverTimeMillis);
            } else {
                parseDataAndCallback(interfaceName, response);
            }
        }

        private void parseDataAndCallback(final String interfaceName, JSONObject jsonObject) {
            // Zero means no server time, so the success step later picks the one-argument
            // onRequestSuccess.
            parseDataAndCallback(interfaceName, jsonObject, 0);
        }

        @SuppressWarnings("unchecked")
        private void parseDataAndCallback(final String interfaceName, JSONObject jsonObject,
                                          final long serverTimeMillis) {
            // Each branch and each catch below posts one failure or success call followed by
            // onRequestEnd.
            try {
                Object responseObject;
                // onParseData is called directly on whatever thread runs this handler; only the
                // result callbacks are posted to the main looper.
                if (withSerTime) {
                    responseObject = mCallback.onParseData(jsonObject, serverTimeMillis);
                } else {
                    responseObject = mCallback.onParseData(jsonObject);
                }
                // A null parse result is reported as no data, never as a success carrying null.
                if (responseObject == null) {
                    LogUtil.d("网络请求返回数据解析错误："+ "---请求接口："+ interfaceName+ "----错误原因：onParseData返回了Null");
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mCallback.onRequestFailed(HttpError.RESPONSE_NO_DATA, "");
                            mCallback.onRequestEnd();
                        }

                    });
                } else if (responseObject instanceof IEntity
                        && !((IEntity) responseObject).assertSelfNonNull()) {
                    // Reached when the result is an IEntity whose assertSelfNonNull returns false.
                    // It is reported as HTTP_REQUEST_PARAM_ERROR, the same code used for a
                    // ClassCastException.
                    LogUtil.d("网络请求返回数据解析错误：" + "---请求接口：" + interfaceName + "----错误原因：Info类checkNull不通过");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onRequestFailed(HttpError.HTTP_REQUEST_PARAM_ERROR, "");
                            mCallback.onRequestEnd();
                        }

                    });
                } else {
                    // Copied into a final local so the anonymous Runnable can capture it.
                    final Object response = responseObject;
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            // Example: a server time of 1 or more goes to the two-argument
                            // onRequestSuccess. A time of 0, which the non-server-time path always
                            // passes, goes to the one-argument form. So a server-time request
                            // whose time arrives as 0 reaches only the one-argument overload.
                            if (serverTimeMillis > 0) {
                                mCallback.onRequestSuccess(response, serverTimeMillis);
                            } else {
                                mCallback.onRequestSuccess(response);
                            }
                            mCallback.onRequestEnd();
                        }

                    });
                }
            } catch (ClassCastException e) {
                // Any ClassCastException raised inside onParseData lands here and is reported as
                // HTTP_REQUEST_PARAM_ERROR with an empty message.
                LogUtil.d( "网络请求返回数据解析错误：" + "---请求接口：" + interfaceName + "----错误原因：callback未实现父类的泛型声明");
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mCallback.onRequestFailed(HttpError.HTTP_REQUEST_PARAM_ERROR, "");
                        mCallback.onRequestEnd();
                    }

                });
            } catch (Exception e) {

                // Any other Exception from parsing, including a RuntimeException from onParseData,
                // becomes RESPONSE_UNKNOWN_ERROR with an empty message.
                LogUtil.d( "网络请求返回数据解析错误：" + "---请求接口：" + interfaceName+ "----错误原因：" + "未知");
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mCallback.onRequestFailed(HttpError.RESPONSE_UNKNOWN_ERROR, "");
                        mCallback.onRequestEnd();
                    }

                });
            }
        }
    }

    /**
     * Builder subclass that carries the typed callback. Most setters are overridden only to return
     * OwnRequestBuilder, so chains keep access to buildOwn and getApi.
     */
    public static class OwnRequestBuilder<T> extends HttpRequestBuilder {
        /**
         * Stored raw; the enclosing OwnRequest reads it directly when it is constructed.
         */
        private final OwnRequestCallback callback;

        public OwnRequestBuilder(Context context, OwnRequestCallback<T> callback) {
            super(context);
            this.callback = callback;
        }

        /**
         * Returns the interface name set so far. OwnRequest uses it as the label passed to the
         * parse task and written in its log lines.
         */
        public final String getApi(){
            return this.interfaceName;
        }

        /**
         * Each call creates a new OwnRequest, and with it a new HttpRequestTask, from the
         * builder's current state.
         */
        public final OwnRequest buildOwn() {
            return new OwnRequest(this, false);
        }

        /**
         * Use this with a callback that overrides the server-time onParseData and onRequestSuccess
         * overloads; their defaults return null and do nothing.
         */
        public final OwnRequest buildWithSerTimeOwn() {
            return new OwnRequest(this, true);
        }

        /**
         * A task built here bypasses OwnRequest, so the callback's parse and result methods are
         * not invoked unless listeners were set by hand.
         */
        @Deprecated
        @Override
        public HttpRequestTask build() {
            return super.build();
        }

        @Override
        public OwnRequestBuilder host(String host) {
            super.host(host);
            return this;
        }

        @Override
        public OwnRequestBuilder interfaceName(String interfaceName) {
            super.interfaceName(interfaceName);
            return this;
        }

        @Override
        public OwnRequestBuilder httpMethodEnum(HttpMethodEnum httpMethodEnum) {
            super.httpMethodEnum(httpMethodEnum);
            return this;
        }

        @Override
        protected OwnRequestBuilder isOffline(boolean isOffline) {
            super.isOffline(isOffline);
            return this;
        }

        @Override
        public OwnRequestBuilder isPullToRefresh(boolean isPullToRefresh) {
            super.isPullToRefresh(isPullToRefresh);
            return this;
        }

        @Override
        public OwnRequestBuilder requestCounts(boolean isRetry) {
            super.requestCounts(isRetry);
            return this;
        }

        @Override
        public OwnRequestBuilder param(String paramKey, String paramContent) {
            super.param(paramKey, paramContent);
            return this;
        }

        @Override
        public OwnRequestBuilder param(HashMap<String, String> paramMap) {
            super.param(paramMap);
            return this;
        }

        @Override
        public OwnRequestBuilder header(String headerKey, String headerContent) {
            super.header(headerKey, headerContent);
            return this;
        }

        @Override
        public OwnRequestBuilder header(HashMap<String, String> headerMap) {
            super.header(headerMap);
            return this;
        }

        @Override
        public OwnRequestBuilder filterErrorCode(int... codes) {
            super.filterErrorCode(codes);
            return this;
        }

        @Override
        public OwnRequestBuilder authorizeToken(IAuthorizeToken listener) {
            super.authorizeToken(listener);
            return this;
        }

        /**
         * Unlike the other overrides, these two return HttpRequestBuilder, so a chain continued
         * after them sees only base-class methods. The OwnRequest constructor then overwrites
         * whichever of the two matches the chosen build method.
         */
        @Override
        public HttpRequestBuilder httpRequestSuccessListener(IHttpRequestSuccessListener listener) {
            super.httpRequestSuccessListener(listener);
            return this;
        }

        @Override
        public HttpRequestBuilder httpRequestSuccessWithSerTimeListener(IHttpRequestSuccessWithSerTimeListener listener) {
            super.httpRequestSuccessWithSerTimeListener(listener);
            return this;
        }

        @Override
        public OwnRequestBuilder httpFinishListener(IHttpFinishListener listener) {
            super.httpFinishListener(listener);
            return this;
        }

        @Override
        public OwnRequestBuilder httpCancelListener(IHttpCancelListener listener) {
            super.httpCancelListener(listener);
            return this;
        }

        @Override
        public OwnRequestBuilder localCache(HttpCacheEnum httpCacheEnum) {
            super.localCache(httpCacheEnum);
            return this;
        }

        @Override
        public OwnRequestBuilder httpRequestLoadingEnum(HttpRequestLoadingEnum httpRequestLoadingEnum) {
            super.httpRequestLoadingEnum(httpRequestLoadingEnum);
            return this;
        }

        @Override
        public OwnRequestBuilder isShowToast(boolean isShowToast) {
            super.isShowToast(isShowToast);
            return this;
        }

        @Override
        public OwnRequestBuilder setToken(String token) {
            super.setToken(token);
            return this;
        }

        @Override
        public OwnRequestBuilder setIgnoreBlockingQueue(boolean ignoreBlockingQueue) {
            super.setIgnoreBlockingQueue(ignoreBlockingQueue);
            return this;
        }

        @Override
        protected OwnRequestBuilder httpNetEnum(HttpNetEnum httpNetEnum) {
            super.httpNetEnum(httpNetEnum);
            return this;
        }

        @Override
        protected OwnRequestBuilder isShowToastByPull(boolean isShowToastByPull) {
            super.isShowToastByPull(isShowToastByPull);
            return this;
        }

        @Override
        protected OwnRequestBuilder retryCounts(int retryCounts) {
            super.retryCounts(retryCounts);
            return this;
        }
    }

    /**
     * Built from the builder with this request as its listeners; enqueue executes it.
     */
    private final HttpRequestTask mRequest;
    /**
     * Null only when the builder was given a null callback; enqueue then does nothing.
     */
    private final OwnRequestCallback mCallback;
    private final String mInterfaceName;
    private final DataParseITaskHandler mDataParseTask;
    /**
     * Bound to the main looper, so outcome and end callbacks are delivered on the main thread.
     * onRequestStart is not posted through it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Sets this object as the builder's failure and start listener plus the success listener that
     * matches withSerTime, replacing any the caller set in those slots, and then builds the task.
     * The callback and interface name are read afterwards from the same builder.
     */
    private OwnRequest(OwnRequestBuilder builder, boolean withSerTime) {
        this.withSerTime = withSerTime;
        if (withSerTime) {
            mRequest = builder.httpRequestFailedListener(this)
                    .httpRequestSuccessWithSerTimeListener(this)
                    .httpRequestStartListener(this).build();
        } else {
            mRequest = builder.httpRequestFailedListener(this)
                    .httpRequestSuccessListener(this)
                    .httpRequestStartListener(this).build();
        }
        mInterfaceName = builder.getApi();
        mCallback = builder.callback;
        mDataParseTask = new DataParseITaskHandler();
    }

    /**
     * Without a callback the task is never executed and no callback fires. Each call invokes
     * execute on the same task.
     */
    public void enqueue() {
        if (mCallback != null) {
            mRequest.execute();
        }
    }

    @Override
    public void onError(final int errno, final String errMsg) {
        // Task errors skip parsing and are reposted to the main thread with the task's code and
        // message unchanged.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onRequestFailed(errno, errMsg);
                    mCallback.onRequestEnd();
                }
            }

        });
    }

    @Override
    public void onResponseSuccess(JSONObject jsonObject) {
        // Hands the name and JSON to DataParseITaskHandler through a Task; parsing happens when
        // that task runs, not during this call.
        Task task = new Task(
                -1, mDataParseTask, mInterfaceName, jsonObject);
        task.postToBackground();
    }

    @Override
    public void onResponseSuccess(JSONObject jsonObject, long serverTimeMillis) {

        // Same as the one-argument form, but appends the server time, boxed as a Long, so the
        // handler takes its three-argument path.
        Task task = new Task(
                -1, mDataParseTask, mInterfaceName, jsonObject, serverTimeMillis);
        task.postToBackground();
    }

    @Override
    public void onRequestStart() {
        // Called directly rather than through mHandler, so it runs on the thread the task reports
        // the start from.
        if (mCallback != null) {
            mCallback.onRequestStart();
        }
    }


    /**
     * Subclasses must implement the one-argument success, failure and parse methods; the others
     * are optional. For a server-time request, override both server-time overloads, or parsing
     * returns null and the request fails.
     */
    public abstract static class OwnRequestCallback<T> {
        protected void onRequestStart() {}

        protected abstract void onRequestSuccess(T parsedResult);

        protected void onRequestSuccess(T parsedResult, final long serverTimeMillis) {

        }

        protected abstract void onRequestFailed(int errno, String errMsg);

        protected void onRequestEnd() {}

        protected abstract T onParseData(JSONObject resultJSONObject);

        /**
         * The default returns null, which the parse handler reports as RESPONSE_NO_DATA.
         */
        protected T onParseData(JSONObject resultJSONObject, long serverTimeMillis){
            return null;
        }
    }


}
