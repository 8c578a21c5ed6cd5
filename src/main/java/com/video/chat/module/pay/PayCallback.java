/*
 * Receives the outcome of a purchase, echoing back the product and chat id it started with.
 */
package com.video.chat.module.pay;

import com.video.chat.data.product.ProductEntity;

public interface PayCallback {

    void onPayFailed(int errorCode, ProductEntity productEntity, String chatId);
    void onPaySucceed(int gold, ProductEntity productEntity, String chatId, String tradeId, String purchaseData);

}
