/*
 * Keeps the user token in a static volatile field. It is loaded from HelperUtil.User() on the
 * first get and written back there whenever update changes it.
 */
package com.video.chat.core.network.http;

import android.text.TextUtils;

import com.video.chat.tool.helper.HelperUtil;
import com.video.chat.util.Base64Util;

import java.util.concurrent.locks.ReentrantLock;

public final class UserToken {

	private static volatile String token;
	private static final String defaultValue = "";
	private static final ReentrantLock locker = new ReentrantLock();

	// 返回true说明Token没变化
	public static boolean update(String newToken) {
		// null is stored as "", so update(null) acts like reset.
		String saveToken = newToken == null ? defaultValue : newToken;
		if (TextUtils.equals(token, saveToken)) {
			return true;
		} else {
			token = saveToken;
			locker.lock();
			try {
				HelperUtil.User().setToken(token);
			} finally {
				locker.unlock();
			}
			return false;
		}
	}

	public static String get() {
		if (token == null) {
			locker.lock();
			try {
				token = HelperUtil.User().getToken(defaultValue);
			} finally {
				locker.unlock();
			}
		}
		return token;
	}

	public static String getObfuscated() {
		return Base64Util.encode(get());
	}

	public static boolean valid() {
		return valid(get());
	}

	public static boolean valid(String token) {
		// The token needs exactly three comma-separated parts: "a,b,c" passes and "a,b" fails.
		// "a,b," also fails, since split drops trailing empty parts.
		return !TextUtils.isEmpty(token) && token.split(",").length == 3;
	}

	public static boolean reset() {
		return update(defaultValue);
	}
}
