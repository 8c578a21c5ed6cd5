/*
 * Enumerates payment methods by string value; getType returns the method whose value equals the
 * given string, or null.
 */
package com.video.chat.module.pay.config;

/**
 * 支付方式
 */
public enum PayMethod {

    GOOGLE("google");

    public final String value;

    PayMethod(String value) {
        this.value = value;
    }

    public static PayMethod getType(String type) {
        for (PayMethod value : values()) {
            if (value.value.equals(type)) {
                return value;
            }
        }
        // Reached for a null or unmatched string.
        return null;
    }
}
