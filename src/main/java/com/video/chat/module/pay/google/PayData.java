/*
 * Creates payment orders on the backend and posts completed Google purchases back to it.
 * makePayOrder builds the order parameters, shows a non-cancelable loading dialog and POSTs to
 * /api/trade; on success it stores the returned transaction id and, for a Google order with a
 * googleParameter object, hands the ids to the IGooglePayExtListener, while other outcomes go to
 * IPayListener.payFailed. onGooglePayCallback POSTs the purchase data and signature to the Google
 * callback endpoint and reports through its own IPayCallbackListener. Listeners are set through
 * the setters and may be left null.
 */
package com.video.chat.module.pay.google;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.video.chat.baseui.tools.hint.dialog.DialogHint;
import com.video.chat.core.network.OwnRequest;
import com.video.chat.module.pay.abs.PayAbsEntity;
import com.video.chat.module.pay.config.PayMethod;
import com.video.http.httpenum.HttpCacheEnum;
import com.video.http.httpenum.HttpMethodEnum;
import com.video.http.httpenum.HttpRequestLoadingEnum;

import java.util.HashMap;

import org.json.JSONObject;

public class PayData {

    /**
     * Receives order failures; each call site null-checks it.
     */
    private IPayListener mIPayListener;

    private IGooglePayExtListener mIGooglePayExtListener;

    /**
     * Holds the transaction id from the latest successful order response; a failed request reports
     * whatever it holds at that moment, which is null before any success.
     */
    private String payTransactionId;


    /**
     * 支付谷歌订单数据
     *
     * @param payTransactionId 标识 支付订单号
     * @param googleParameter  标识 谷歌支付参数json
     */
    private void payGoogleOrder(String payTransactionId, JSONObject googleParameter) {

        if (googleParameter != null) {
            // optString yields an empty string for a missing key, so the listener may receive
            // empty ids.
            String productId = googleParameter.optString("productId");
            String obfuscatedAccountId = googleParameter.optString("obfuscatedAccountId");
            String obfuscatedProfileId = googleParameter.optString("obfuscatedProfileId");
            if (mIGooglePayExtListener != null) {
                mIGooglePayExtListener.onGooglePayOrder(payTransactionId, productId,
                        obfuscatedAccountId, obfuscatedProfileId);
            }
        }
    }

    /**
     * 支付回调给后台
     *
     * @param type         : 回调类型
     * @param payAbsEntity : 支付基类实体
     * @param listener     : 标识 支付回调接口
     */
    public void onGooglePayCallback(Context context, String type, PayAbsEntity payAbsEntity,
                                    IPayCallbackListener listener, String... args) {

        // payAbsEntity is dereferenced here, so it must be non-null; its data and token go out as
        // purchaseData and signature.
        HashMap<String, String> param = new HashMap<>();
        param.put("purchaseData", payAbsEntity.getData());
        param.put("signature", payAbsEntity.getDataToken());

        // type is optional; a null or empty type leaves the key out.
        if (!TextUtils.isEmpty(type)) {
            param.put("type", type);
        }

        OwnRequest.OwnRequestBuilder requestBuilder = new OwnRequest.OwnRequestBuilder(
                context, new OwnRequest.OwnRequestCallback<JSONObject>() {
            @Override
            protected void onRequestSuccess(JSONObject data) {
                // listener is dereferenced in both callbacks, so it must be non-null.
                listener.onPayCallbackSuccess();
            }

            @Override
            protected void onRequestFailed(int error, String msg) {
                listener.onPayCallbackFail();
            }

            @Override
            protected JSONObject onParseData(JSONObject responseJSON) {
                return responseJSON == null ? null : responseJSON;
            }
        }).interfaceName("/api/callback/payment/google").httpMethodEnum(HttpMethodEnum.POST)
                .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_NONE).param(param)
                .isShowToast(false).setIgnoreBlockingQueue(true);

        // An optional first extra argument is a token; when non-empty it is attached and local
        // caching is disabled for this request, and further arguments are ignored.
        if (args != null && args.length > 0) {
            String token = args[0];
            if (!TextUtils.isEmpty(token)) {
                requestBuilder.setToken(token).localCache(HttpCacheEnum.DISABLE);
            }
        }

        // Asynchronous: the result reaches listener later, not on return.
        requestBuilder.buildOwn().enqueue();

    }

    /**
     * 设置谷歌支付监听
     */
    public void setGooglePayExtListener(IGooglePayExtListener iGooglePayExtListener) {
        // Must be set before an order completes, or a successful Google order notifies no one.
        mIGooglePayExtListener = iGooglePayExtListener;
    }

    // 标识 谷歌支付下单结果
    public interface IGooglePayExtListener {

        void onGooglePayOrder(String payTransactionId, String productId, String obfuscatedAccountId, String obfuscatedProfileId);
    }

    /**
     * 标识 支付结果回调接口
     */
    public interface IPayListener {

        /**
         * 支付成功
         *
         * @param payMethod 标识 支付方式
         */
        void paySuccess(PayMethod payMethod, String payTransactionId, String jsonObjectStr);

        /**
         * 支付失败
         *
         * @param payMethod 标识 支付方式
         */
        void payFailed(PayMethod payMethod, String payTransactionId, String msg);
    }

    /**
     * 制作支付订单
     *
     * @param payMethod 标识 支付方式
     * @param trades    标识 交易单号类型
     * @param amount    标识 交易金额
     */
    public void makePayOrder(final Activity activity, final PayMethod payMethod,
                             final String productId, String trades, final String amount, final String roomId) {
        // Delegates with sourceType and userID null, so neither key is sent.
        makePayOrder(activity, payMethod, productId, trades, amount, roomId, null, null);
    }

    /**
     * 制作支付订单
     *
     * @param payMethod 标识 支付方式
     * @param trades    标识 交易单号类型
     * @param amount    标识 交易金额
     */
    public void makePayOrder(final Activity activity, final PayMethod payMethod,
                             final String productId, final String trades, final String amount,
                             final String roomId, final String sourceType, final String userID) {

        // A null activity or method makes this a no-op with no listener callback.
        if (activity != null && payMethod != null) {

            onMakePayOrder(activity, payMethod, productId, trades, amount, roomId, sourceType, userID);
        }
    }

    /**
     * 发送请求 制作支付订单
     *
     * @param trades     标识 交易单号类型
     * @param amount     标识 交易金额
     * @param payMethod  标识 支付方式
     * @param productId  标识 产品ID
     * @param roomId     标识 房间ID
     * @param sourceType 标识 来源
     * @param userID     标识 接收用户ID
     */
    private void onMakePayOrder(Activity activity, PayMethod payMethod, String productId, String trades,
                                String amount, String roomId, String sourceType, String userID) {

        // The dialog cannot be closed by back press or outside touch.
        DialogHint.makeLoadingDialog(activity)
                .redefineCancelable(false)
                .redefineCancelableOutsideTouch(false)
                .show();

        HashMap<String, String> param = new HashMap<>();
        // trades, vendor and amount are always put, even if null; vendor is the method's string
        // value, such as google.
        param.put("trades", trades);
        param.put("vendor", payMethod.value);
        param.put("amount", amount);

        // Optional keys are added only when non-empty.
        if (!TextUtils.isEmpty(roomId)) {
            param.put("roomId", roomId);
        }

        if (!TextUtils.isEmpty(sourceType)) {
            param.put("source", sourceType);
        }

        // userID is sent as receiveUserId.
        if (!TextUtils.isEmpty(userID)) {
            param.put("receiveUserId", userID);
        }

        // No token argument is passed, so args is empty and the token branch is skipped.
        makePayOrderImp(activity, payMethod, productId, param);
    }

    private void makePayOrderImp(final Activity activity, final PayMethod payMethod, final String productId,
                                 HashMap<String, String> parameter, String... args) {

        OwnRequest.OwnRequestBuilder builder = new OwnRequest.OwnRequestBuilder(
                activity, new OwnRequest.OwnRequestCallback<JSONObject>() {
            @Override
            protected void onRequestSuccess(JSONObject data) {
                // Stored before branching so the listener calls below see it; optString gives an
                // empty string if the key is absent.
                payTransactionId = data.optString("transactionId");

                // Only Google orders continue; any other method is reported as failed with a null
                // message.
                if (payMethod == PayMethod.GOOGLE) {
                    // optJSONObject returns null when the key is missing or not an object, which
                    // takes the failure branch.
                    JSONObject googleParameter = data.optJSONObject("googleParameter");
                    if (googleParameter != null) {
                        String obfuscatedAccountId = googleParameter.optString("obfuscatedAccountId");
                        String obfuscatedProfileId = googleParameter.optString("obfuscatedProfileId");
                        if (mIGooglePayExtListener != null) {
                            mIGooglePayExtListener.onGooglePayOrder(payTransactionId, productId,
                                    obfuscatedAccountId, obfuscatedProfileId);
                        }
                    } else {
                        if (mIPayListener != null) {
                            mIPayListener.payFailed(payMethod, payTransactionId, null);
                        }
                    }
                } else {
                    if (mIPayListener != null) {
                        mIPayListener.payFailed(payMethod, payTransactionId, null);
                    }
                }
            }

            @Override
            protected void onRequestFailed(int error, String msg) {
                if (mIPayListener != null) {
                    mIPayListener.payFailed(payMethod, payTransactionId, msg);
                }
            }

            @Override
            protected JSONObject onParseData(JSONObject responseJSON) {

                // A response without transactionId parses to null.
                if (responseJSON == null || !responseJSON.has("transactionId")) {
                    return null;
                }
                return responseJSON;
            }
        }).interfaceName("/api/trade").httpMethodEnum(HttpMethodEnum.POST)
                .param(parameter)
                .isShowToast(true).httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_NONE);

        // Any first argument is used as the token as is.
        if (args != null && args.length > 0) {
            String token = args[0];
            builder.setToken(token).localCache(HttpCacheEnum.DISABLE);
        }

        builder.buildOwn().enqueue();
    }

    /**
     * 设置支付结果监听
     */
    public void setPayListener(IPayListener iPayListener) {
        // Replaces any earlier listener rather than adding one.
        mIPayListener = iPayListener;
    }

    /**
     * 支付回调接口
     */
    public interface IPayCallbackListener {

        /**
         * Called when the callback request succeeds; onPayCallbackFail is called when it fails.
         */
        void onPayCallbackSuccess();

        void onPayCallbackFail();
    }

    /**
     * 华为环境准备情况回调接口
     */
    public interface IHuaweiEnvCallbackListener {

        void onEnvReadySuccess();

        void onEnvReadyFail();
    }

}
