/*
 * Defines the login methods, each pairing a provider string with an int code, plus a lookup from a
 * code back to its method.
 */
package com.video.chat.module.login;

public final class LoginConfig {

	public enum LoginType {
		EMAIL("email", 1),
		GOOGLE("google", 2),
		DEVICE("device", 3);

		public final String PROVIDER;
		public final int FLAVOUR_CODE;

		LoginType(String PROVIDER, int FLAVOUR_CODE) {
			this.PROVIDER = PROVIDER;
			this.FLAVOUR_CODE = FLAVOUR_CODE;
		}

		/**
		 * Linear scan that yields null when no constant has the code, e.g. look(4).
		 */
		public static LoginType look(int sourceCode) {
			LoginType target = null;
			for (LoginType temp : LoginType.values()) {
				if (temp.FLAVOUR_CODE == sourceCode) {
					target = temp;
					break;
				}
			}
			return target;
		}
	}

}
