/*
 * Turns an HttpRequestBuilder into a signed form request for the shared HttpClientEx client.
 * makeHttpUriRequest checks the builder, the network state, the interface name and the client in
 * that order. It throws an HttpException tagged with an HttpExceptionEnum kind on the first
 * failure, and it fills an empty host from the client's base URL. generateHttpUriRequest then
 * copies host, API, cache mode, method, headers and a Base64-encoded token onto a one-off
 * HttpFormRequest builder. When parameters exist, generateSign signs them, and the resulting _time
 * and _sign entries are written back into the caller's paramMap before the params are attached.
 */
package com.video.chat.core.network.http;

import android.text.TextUtils;

import com.video.chat.data.config.ServerConfig;
import com.video.chat.manager.R;
import com.video.chat.tool.helper.HelperUtil;
import com.video.chat.util.Base64Util;
import com.video.chat.util.HashUtil;
import com.video.chat.util.NetworkUtil;
import com.video.http.HttpClientEx;
import com.video.http.NaturalOrderComparator;
import com.video.http.client.interfaces.HttpClient;
import com.video.http.request.HttpFormRequest;
import com.video.http.request.HttpRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class HttpRequestEx {

	HttpRequestEx() {
	}

	/**
	 * 创建原始的HttpRequest
	 *
	 * @return 请求原始对象
	 * @throws HttpException
	 *             参数、网络或构建异常
	 */
	HttpRequest makeHttpUriRequest(HttpRequestBuilder builder) throws HttpException {

		if(builder == null) {
			HttpException e = new HttpException(R.string.http_url_error, new Throwable("builder is null"));
			e.setHttpExceptionEnum(HttpException.HttpExceptionEnum.HTTP_EXCEPTION_PARAM);
			throw e;
		}

		// 判断网络状态
		if (NetworkUtil.getNetWorkState() == 0) {
			HttpException e = new HttpException(R.string.http_network_none, new Throwable("network is unavailable"));
			e.setHttpExceptionEnum(HttpException.HttpExceptionEnum.HTTP_EXCEPTION_NET_UNREACHABLE);
			throw e;
		}

		if (TextUtils.isEmpty(builder.interfaceName)) {
			HttpException e = new HttpException(R.string.http_url_error, new Throwable("url is empty"));
			e.setHttpExceptionEnum(HttpException.HttpExceptionEnum.HTTP_EXCEPTION_PARAM);
			throw e;
		}

		final HttpClient httpClient = HttpClientEx.get();
		if (httpClient == null) {
			HttpException e = new HttpException(R.string.http_url_error, new Throwable("httpClient is null"));
			e.setHttpExceptionEnum(HttpException.HttpExceptionEnum.HTTP_EXCEPTION_BULID);
			throw e;
		}

		// An empty host falls back to the client's base URL; a non-empty replacedHost still takes
		// priority when the request is built.
		if(TextUtils.isEmpty(builder.host)) {
			// 重置host
			builder.host(httpClient.baseUrl());
		}

		if(!TextUtils.isEmpty(builder.replacedHost)) {
			// 重置host
			builder.replacedHost(builder.replacedHost);
		}

		HttpRequest httpUriRequest = generateHttpUriRequest(builder);

		if(httpUriRequest == null) {
			HttpException e = new HttpException(R.string.http_url_error, new Throwable("httpUriRequest is null"));
			e.setHttpExceptionEnum(HttpException.HttpExceptionEnum.HTTP_EXCEPTION_BULID);
			throw e;
		}

		return httpUriRequest;

	}

	private HttpRequest generateHttpUriRequest(HttpRequestBuilder appBuilder) throws HttpException {
		String token;
		// 优先使用重新设置的token
		if (TextUtils.isEmpty(appBuilder.token)) {
			token = UserToken.get();
		} else {
			token = appBuilder.token;
		}

		// The raw token is Base64-encoded before it goes into the authorize-token header; an empty
		// token sends no header at all.
		if(!TextUtils.isEmpty(token)) {
			token = Base64Util.encode(token);
		}

		HttpFormRequest.HttpFormRequestBuilder httpFormRequestBuilder = HttpFormRequest.getOnceBuilder();

		// 优先使用重新设置的host
		if(!TextUtils.isEmpty(appBuilder.replacedHost)) {
			httpFormRequestBuilder.host(appBuilder.replacedHost);
		} else {
			httpFormRequestBuilder.host(appBuilder.host);
		}

		// cli-wifi is "1" only when the network state is 5 and "0" otherwise; cli-app-lang is
		// always "en".
		httpFormRequestBuilder.api(appBuilder.interfaceName)
				.cacheMode(appBuilder.httpCacheEnum)
				.urlParamValueURLEncode(appBuilder.urlParamValueURLEncode)
				.addHeader("cli-wifi", NetworkUtil.getNetWorkState() == 5 ? "1" : "0")
				.addHeader("cli-app-lang", "en");
		if(!TextUtils.isEmpty(token)) {
			httpFormRequestBuilder.addHeader("authorize-token", token);
		}

		// 请求方式
		httpFormRequestBuilder.method(appBuilder.httpMethodEnum);

		// 如果有Header，添加header
		if(appBuilder.headerMap != null && appBuilder.headerMap.size() > 0) {
			httpFormRequestBuilder.addHeaders(appBuilder.headerMap);
		}

		// 生成sign签名 （会修改paramMap的内容，因此paramMap需要放最后执行）
		if (appBuilder.paramMap != null && appBuilder.paramMap.size() > 0) {
			long currentTime = HelperUtil.App().getServerTimeByLocal();
			// The time is read once and used both inside the signed string and as the _time value,
			// so the two match.
			String sign = generateSign(appBuilder.paramMap, currentTime,
					appBuilder.httpMethodEnum.getName(), appBuilder.interfaceName, ServerConfig.getVersionName());
			// _time and _sign are added after the sign is computed, so they are not part of the
			// signed string; HttpRequestUtils skips these two keys when building its request key.
			// If the sign is empty, the params are still sent without them.
			if (!TextUtils.isEmpty(sign)) {
				appBuilder.paramMap.put("_time", String.valueOf(currentTime));
				appBuilder.paramMap.put("_sign", sign);
			}
			httpFormRequestBuilder.addParams(appBuilder.paramMap);
		}

		return httpFormRequestBuilder.build();
	}

	private String generateSign(HashMap<String, String> paramMap, long currentTime, String method, String api, String versionName) throws HttpException {
		if (paramMap == null || paramMap.size() <= 0) {
			return null;
		}

		int size = paramMap.size();
		String[] params = new String[size];

		int index = 0;
		for (Map.Entry<String, String> entry : paramMap.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			// A single empty key or null value aborts the whole request with http_param_empty
			// instead of being skipped.
			if (TextUtils.isEmpty(key) || value == null) {
				throw new HttpException(R.string.http_param_empty, new Throwable("paramMap key or value is null"));
			}

			if (index < size) {
				params[index] = String.format("%s=%s", key, value);
				index++;
			}
		}

		if (size > 1) {
			//数组排序
			Arrays.sort(params, new NaturalOrderComparator());
		}

		// The signed string is METHOD|api|params joined by &|time. For example, GET, api /x, {b=2,
		// a=1} and time 1000 give GET|/x|a=1&b=2|1000 if the comparator puts a=1 first. That
		// string is HMAC-SHA256'd with ServerConfig's secret, and the result is passed through
		// md5String.
		StringBuilder signStrSB = new StringBuilder();
		// 第一部分GET HTTP的方法类型
		signStrSB.append(method.toUpperCase());
		// 第二部分API 接口地址
		signStrSB.append("|").append(api);
		// 第三部分 排序后的参数
		signStrSB.append("|");
		int lastParamsPos = size - 1;
		for (int i = 0; i < size; i++) {
			// 分割拼接字符串
			signStrSB.append(params[i]);
			if (i < lastParamsPos) {
				signStrSB.append("&");
			}
		}
		// 第四部分 请求的时间戳
		signStrSB.append("|").append(currentTime);
		// 签名
		HashUtil hashUtil = new HashUtil();
		return hashUtil.md5String(hashUtil.hmacSha256(ServerConfig.getSecret(), signStrSB.toString()));
	}
}
