/*
 * Checked exception that wraps a cause together with an int message resource id. It can optionally
 * be tagged with a category and the network type of the request.
 */
package com.video.chat.core.network.http;

import com.video.http.httpenum.HttpNetEnum;

public class HttpException extends Exception {

	private static final long serialVersionUID = -4401207870287762289L;

	public enum HttpExceptionEnum {
		/**网络不可用*/
		HTTP_EXCEPTION_NET_UNREACHABLE,
		/**解析本地参数时的异常*/
		HTTP_EXCEPTION_PARAM,
		/**初始化构建builder期间发生的异常*/
		HTTP_EXCEPTION_BULID,
		/**响应时服务器不可达*/
		HTTP_EXCEPTION_SERVER_UNREACHABLE,
		/**网络请求超时或者是响应超时*/
		HTTP_EXCEPTION_TIMEOUT,
		/**未知错误类型*/
		HTTP_EXCEPTION_UNKNOWN;
	};

	private final int messageStringResId;
	private HttpNetEnum mHttpNetEnum = null;
	private HttpExceptionEnum mHttpExceptionEnum = null;

	/**
	 * Category and network type start as null and are set later through their setters; their
	 * getters return null until then.
	 */
	public HttpException(int messageStringResId, Throwable cause) {
		super(cause);
		this.messageStringResId = messageStringResId;
	}

	public void setRequestHttpNetEnum(HttpNetEnum netType){
		mHttpNetEnum = netType;
	}

	public HttpNetEnum getRequestHttpNetEnum(){
		return mHttpNetEnum;
	}

	public HttpExceptionEnum getHttpExceptionEnum() {
		return mHttpExceptionEnum;
	}

	public void setHttpExceptionEnum(HttpExceptionEnum exceptionEnum) {
		this.mHttpExceptionEnum = exceptionEnum;
	}
}
