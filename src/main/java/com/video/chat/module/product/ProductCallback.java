/*
 * Result callback for a product request: a failure code and message, or the coin amount, a video
 * URL and the product list.
 */
package com.video.chat.module.product;

import com.video.chat.data.product.ProductEntity;

import java.util.List;

public interface ProductCallback {
    void onFailed(int code, String msg);
    void onSucceed(long coin, String videoUrl, List<ProductEntity> productEntities);
}
