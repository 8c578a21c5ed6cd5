/*
 * Derives an MD5 key for a request from its method, host, API and parameters, and keeps a bounded
 * set of such keys so that a duplicate key is refused while the first is still held.
 * addToBlockingQueue, removeFromBlockingQueue and getFromBlockingQueue all go through the same key
 * and lock the queue around each contains check. cancelRequestTask passes a found key to
 * HttpClientEx's cancelRequest.
 */
package com.video.chat.core.network.http;

import android.text.TextUtils;

import com.video.chat.util.HashUtil;
import com.video.http.HttpClientEx;
import com.video.http.httpenum.HttpMethodEnum;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class HttpRequestUtils {

	private static final int capacityCount = 64;
	/**
	 * Holds at most 64 keys; offer returns false once it is full.
	 */
	private static final BlockingQueue<String> apiBlockingQueue = new LinkedBlockingQueue<String>(capacityCount);

	static String generateMd5RequestUrl(HttpRequestBuilder builderAPI) {
		if(builderAPI == null) {
			return "";
		}

		// The key uses host, not replacedHost; a builder whose host is still empty gets an empty
		// key.
		return generateMd5RequestUrl(builderAPI.host, builderAPI.interfaceName, builderAPI.paramMap, builderAPI.httpMethodEnum);
	}

	public static String generateMd5RequestUrl(String host, String interfaceName, HttpMethodEnum httpMethodEnum) {
		return generateMd5RequestUrl(host, interfaceName, null, httpMethodEnum);
	}

	private static String generateMd5RequestUrl(String host, String interfaceName, HashMap<String, String> paramMap,
												HttpMethodEnum httpMethodEnum) {
		if(TextUtils.isEmpty(host) || TextUtils.isEmpty(interfaceName) || httpMethodEnum == null) {
			return "";
		}

		// 拼接请求URL
		StringBuilder sb = new StringBuilder();

		// The string is METHOD host+api?key=value& with a trailing &. For example, GET, host h,
		// api /a and {q=a b} give GET h/a?q=a+b& before hashing. Entries follow HashMap iteration
		// order, not a sorted one.
		sb.append(httpMethodEnum.getName()).append(" ").append(host).append(interfaceName);
		if(paramMap != null && paramMap.size() > 0) {
			sb.append("?");
			for (Map.Entry<String, String> entry : paramMap.entrySet()) {

				if(entry == null) {
					continue;
				}
				String key = entry.getKey();

				if(TextUtils.isEmpty(key)) {
					continue;
				}

				// These keys are skipped so that adding _time and _sign during signing does not
				// change the key of the same request.
				if(TextUtils.equals(key, "_time") || TextUtils.equals(key, "_sign")) {
					continue;
				}
				String value = entry.getValue();
				if(value == null) {
					value = "";
				}

				String encodeValue = "";
				try {
					encodeValue = URLEncoder.encode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}

				sb.append(key).append("=").append(encodeValue).append("&");
			}
		}

		return (new HashUtil()).md5String(sb.toString());
	}

	/**
	 * True means the caller may proceed: either queueing is ignored or the key was new and added.
	 * False covers null builders, empty keys, duplicates and a full queue.
	 */
	static boolean addToBlockingQueue(final HttpRequestBuilder builderAPI) {
		boolean result = false;
		if (builderAPI != null) {
			if(builderAPI.ignoreBlockingQueue) {
				result = true;
			} else {
				String requestUrl = generateMd5RequestUrl(builderAPI);

				if (!TextUtils.isEmpty(requestUrl)) {
					// contains and offer run under one lock so two threads cannot both add the
					// same key.
					synchronized (apiBlockingQueue) {
						if (!apiBlockingQueue.contains(requestUrl)) {
							result = apiBlockingQueue.offer(requestUrl);
						}
					}
				}
			}
		}

		return result;
	}

	static void removeFromBlockingQueue(final HttpRequestBuilder builderAPI) {
		if (builderAPI != null) {
			if(builderAPI.ignoreBlockingQueue) {
				return;
			}
			String requestUrl = generateMd5RequestUrl(builderAPI);
			if (!TextUtils.isEmpty(requestUrl)) {
				synchronized (apiBlockingQueue) {
					if (apiBlockingQueue.contains(requestUrl)) {
						apiBlockingQueue.remove(requestUrl);
					}
				}
			}
		}
	}

	static String getFromBlockingQueue(HttpRequestBuilder builderAPI) {
		String result = "";
		String requestUrl = generateMd5RequestUrl(builderAPI);
		if (!TextUtils.isEmpty(requestUrl)) {
			// For builders that ignore the queue, the key is returned without checking the queue,
			// so cancelRequestTask can still act on them. builderAPI is non-null here because a
			// null builder already produced an empty key.
			if(builderAPI.ignoreBlockingQueue) {
				return requestUrl;
			}

			synchronized (apiBlockingQueue) {
				if (apiBlockingQueue.contains(requestUrl)) {
					result = requestUrl;
				}
			}
		}
		
		return result;
	}

	public static boolean cancelRequestTask(HttpRequestBuilder builderAPI) {
		if(builderAPI == null || builderAPI.context == null) {
			return false;
		}

		String cancelRequestUrl = getFromBlockingQueue(builderAPI);
		if(!TextUtils.isEmpty(cancelRequestUrl)) {
			if(HttpClientEx.get() != null) {
				HttpClientEx.get().cancelRequest(cancelRequestUrl);
				return true;
			}
		}

		return false;
	}

}
