/*
 * Fetches the recharge product list from the app server. On success it passes the gold amount, a
 * video URL and the products to a ProductCallback; on failure, the code and message. The request
 * is queued through OwnRequest, which parses the JSON into a ProductResponseEntity before the
 * success callback runs.
 */
package com.video.chat.module.product;

import android.content.Context;

import com.video.chat.core.network.OwnRequest;
import com.video.chat.data.product.ProductResponseEntity;

import java.util.HashMap;

import org.json.JSONObject;

public final class ProductModule {
    public void provideProducts(final Context context, final ProductCallback callback) {
        // Equivalent to an isDiscount of 0, which sends no discount parameter.
        provideProducts(context, 0, callback);
    }

    public void provideProducts(final Context context, int isDiscount
            ,final ProductCallback callback) {
        final HashMap<String, String> param = new HashMap<>();
        // Only a positive value is sent; 0 or a negative value leaves the parameter map empty.
        if(isDiscount > 0) {
            param.put("isDiscount", String.valueOf(isDiscount));
        }
        // A null callback is allowed; both outcomes are then dropped.
        final OwnRequest request = new OwnRequest.OwnRequestBuilder(context, new OwnRequest.OwnRequestCallback<ProductResponseEntity>() {

            @Override
            protected void onRequestSuccess(ProductResponseEntity data) {
                if(callback != null) {
                    callback.onSucceed(data.getGold(), data.getVideoUrl(), data.getProducts());
                }
            }

            @Override
            protected void onRequestFailed(int code, String message) {
                if(callback != null) {
                    callback.onFailed(code, message);
                }
            }

            @Override
            protected ProductResponseEntity onParseData(JSONObject jsonObject) {
                return new ProductResponseEntity(jsonObject);
            }

        }).interfaceName("/api/gold/recharge")
        .isShowToast(true)
        .param(param).buildOwn();
        request.enqueue();
    }

}
