/*
 * Plain holder for a parsed server response: the data object, business status, error number and
 * message, and server time in seconds and in milliseconds, each with a getter and setter.
 */
package com.video.chat.core.network.http;

import org.json.JSONObject;

public final class HttpResponseResult {
	// 返回数据内容
	private JSONObject data;
	// 返回的业务状态
	private HttpResponseEnum httpResponseEnum;
	// 返回的错误编码
	private long errNo;
	// 返回的错误提示语
	private String errMsg;
	// 服务器时间，秒
	private long serTime;
	// 服务器时间，毫秒
	private long serTimeMs;

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public HttpResponseEnum getHttpResponseEnum() {
		return httpResponseEnum;
	}

	public void setHttpResponseEnum(HttpResponseEnum httpResponseEnum) {
		this.httpResponseEnum = httpResponseEnum;
	}

	public long getErrNo() {
		return errNo;
	}

	public void setErrNo(long errNo) {
		this.errNo = errNo;
	}

	public String getErrMsg() {
		// Never returns null: an unset or null message reads as an empty string.
		return errMsg == null ? "" : errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public long getSerTime() {
		return serTime;
	}

	public void setSerTime(long serTime) {
		this.serTime = serTime;
	}

	public long getSerTimeMs() {
		return serTimeMs;
	}

	public void setSerTimeMs(long serTimeMs) {
		this.serTimeMs = serTimeMs;
	}
}
