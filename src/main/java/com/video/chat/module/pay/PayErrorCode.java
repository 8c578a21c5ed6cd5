/*
 * Failure reasons that PayModule passes to PayCallback.onPayFailed.
 */
package com.video.chat.module.pay;

public interface PayErrorCode {
    int ERROR_PARAMETER = 1;
    int ERROR_NETWORK = 2;
    int ERROR_CANCEL = 3;
    int ERROR_UNKNOWN = 4;
}
