/*
 * Starts purchases: pay asks the server to create a trade, passes the returned trade id and
 * account parameters to a GooglePayManager, and forwards the outcome to the PayCallback. Through
 * onPayCallback, the manager can ask this class to report the purchase data and signature to the
 * server. The server's answer goes back through the manager's listener. mPayManager is set once
 * the trade is created and cleared and destroyed when the manager reports success or failure.
 * While it is set, pay rejects new purchases. payCheck separately runs GooglePayReporter's
 * automatic check for the activity.
 */
package com.video.chat.module.pay;

import android.app.Activity;
import android.content.Context;

import com.video.chat.core.network.OwnRequest;
import com.video.chat.data.config.ErrorCodeConfig;
import com.video.chat.data.pay.TradeEntity;
import com.video.chat.data.pay.TradeGoogleParameterEntity;
import com.video.chat.data.product.ProductEntity;
import com.video.chat.module.pay.abs.PayAbsEntity;
import com.video.chat.module.pay.config.PayMethod;
import com.video.chat.module.pay.google.GooglePayManager;
import com.video.chat.module.pay.google.GooglePayReporter;
import com.video.http.httpenum.HttpMethodEnum;
import com.video.http.httpenum.HttpRequestLoadingEnum;

import org.json.JSONObject;

/**
 * 支付模块
 */
public final class PayModule {

    /**
     * 支付检查
     */
    public void payCheck(Activity activity) {
        if (activity == null) {
            return;
        }
        // automatic reporting
        GooglePayReporter.autoCheckReport(activity);
    }

    public void pay(Activity act, PayMethod payMethod, ProductEntity productEntity, String chatId, PayCallback callback) {
        // A missing argument, or a purchase whose manager is still active, fails at once with
        // ERROR_PARAMETER; productEntity may be null in that callback.
        if (act == null || productEntity == null || payMethod == null || mPayManager != null) {
            if (callback != null) {
                callback.onPayFailed(PayErrorCode.ERROR_PARAMETER, productEntity, chatId);
            }
            return;
        }
        OwnRequest.OwnRequestBuilder builder = new OwnRequest.OwnRequestBuilder(
                act,
                new OwnRequest.OwnRequestCallback<TradeEntity>() {
                    @Override
                    protected void onRequestSuccess(TradeEntity response) {
                        TradeGoogleParameterEntity tradeGoogleParameterEntity = response.getGoogleParameters();
                        // A trade response without Google parameters is reported as ERROR_NETWORK.
                        if (tradeGoogleParameterEntity == null) {
                            if (callback != null) {
                                callback.onPayFailed(PayErrorCode.ERROR_NETWORK, productEntity, chatId);
                            }
                            return;
                        }
                        // Once assigned, mPayManager makes further pay calls fail until this
                        // listener reports a result.
                        mPayManager = new GooglePayManager(
                                new GooglePayManager.ResultListener() {
                                    @Override
                                    public void onPayFail(int result, PayAbsEntity entity) {
                                        if (callback != null) {
                                            // Result code 10 maps to ERROR_CANCEL; every other
                                            // code becomes ERROR_UNKNOWN.
                                            callback.onPayFailed(result == 10 ? PayErrorCode.ERROR_CANCEL : PayErrorCode.ERROR_UNKNOWN, productEntity, chatId);
                                        }
                                        // The field is cleared before the old manager is
                                        // destroyed, so the next pay call is accepted.
                                        GooglePayManager oldPayManager = mPayManager;
                                        mPayManager = null;

                                        if (oldPayManager != null) {
                                            oldPayManager.destroy();
                                        }
                                    }

                                    @Override
                                    public void onPaySuccess(int result, PayAbsEntity entity) {
                                        if (callback != null) {
                                            // Success reports the gold from the trade response,
                                            // not from the product, along with the server trade id
                                            // and the store's purchase data.
                                            callback.onPaySucceed(response.getGold(), productEntity, chatId, response.getTradeId(), entity.getData());
                                        }

                                        GooglePayManager oldPayManager = mPayManager;
                                        mPayManager = null;

                                        if (oldPayManager != null) {
                                            oldPayManager.destroy();
                                        }
                                    }

                                    @Override
                                    public void onPayCallback(String productId, PayAbsEntity entity, GooglePayManager.IPayCallbackResultListener payCallbackResultListener) {
                                        // Uses the trade id from this response, which ties the
                                        // store purchase to the trade created above.
                                        callbackServerPaySucceed(act, response.getTradeId(), entity, payCallbackResultListener);
                                    }
                                }
                        );
                        // Passes the server trade id, the product code and the account and profile
                        // values from the trade parameters; the last argument is null.
                        mPayManager.pay(act, response.getTradeId(), productEntity.getProductCode(), tradeGoogleParameterEntity.getObfuscatedAccountId(), tradeGoogleParameterEntity.getObfuscatedProfileId(), null);
                    }

                    @Override
                    protected void onRequestFailed(int errno, String errMsg) {
                        // This error code is also listed in filterErrorCode below and is treated
                        // as success: it uses the product's own gold, trade id "free" and "{}" as
                        // purchase data.
                        if (errno == ErrorCodeConfig.IS_FREE_PRODUCT) {
                            if (callback != null) {
                                callback.onPaySucceed(productEntity.getGold(), productEntity, chatId, "free", "{}");
                            }
                        } else {
                            if (callback != null) {
                                callback.onPayFailed(PayErrorCode.ERROR_NETWORK, productEntity, chatId);
                            }
                        }

                    }

                    @Override
                    protected TradeEntity onParseData(JSONObject jsonObject) {
                        return new TradeEntity(jsonObject);
                    }
                }
        )
                .interfaceName("/api/trade")
                .httpMethodEnum(HttpMethodEnum.POST)
                .param("provider", payMethod.value)
                .filterErrorCode(ErrorCodeConfig.IS_FREE_PRODUCT)
                .param("productId",String.valueOf(productEntity.getProductId()))
                .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .isShowToast(true);
        // chatId is sent only when it is non-empty.
        if (chatId != null && chatId.length() > 0) {
            builder.param("chatId", chatId);
        }
        builder.buildOwn().enqueue();
    }

    // Reports a completed Google purchase to the server
    private void callbackServerPaySucceed(Context context, String tradeId, PayAbsEntity entity, final GooglePayManager.IPayCallbackResultListener listener) {
        // Without a purchase entity nothing is sent, and the listener is told the report failed.
        if (entity == null) {
            if (listener != null) {
                listener.onPayCallbackResult(false);
            }
            return;
        }
        new OwnRequest.OwnRequestBuilder(
                context,
                new OwnRequest.OwnRequestCallback<JSONObject>() {
                    @Override
                    protected void onRequestSuccess(JSONObject response) {
                        if (listener != null) {
                            listener.onPayCallbackResult(true);
                        }
                    }

                    @Override
                    protected void onRequestFailed(int errno, String errMsg) {
                        if (listener != null) {
                            listener.onPayCallbackResult(false);
                        }
                    }

                    @Override
                    protected JSONObject onParseData(JSONObject jsonObject) {
                        return jsonObject;
                    }
                }
        )
                .interfaceName("/api/callback/payment/google")
                .httpMethodEnum(HttpMethodEnum.POST)
                .param("tradeId", tradeId)
                .param("purchaseData", entity.getData())
                .param("signature", entity.getDataToken())
                .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .isShowToast(true).setIgnoreBlockingQueue(true)
                .buildOwn()
                .enqueue();

    }

    /**
     * Set once a trade has been created and cleared when the manager reports success or failure.
     */
    private GooglePayManager mPayManager;
}
