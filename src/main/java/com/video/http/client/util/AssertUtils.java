package com.video.http.client.util;

public final class AssertUtils {

    private AssertUtils() {
    }

    /**
     * Throws an AssertionError carrying the message when the condition does not hold.
     */
    public static void asserts(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
