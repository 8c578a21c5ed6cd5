/*
 * Sends two requests to the same "/api/burn/chat" endpoint through OwnRequest: a PUT carrying a
 * uid and an amount, and a POST carrying an id. Each method builds a string parameter map and
 * wraps its listener in a callback that passes the JSON body through unchanged. It then enqueues
 * the request, showing the default loading indicator only when asked. Failures forward errno and
 * errmsg to the listener as they arrive, while successes pull a few fields out of the response
 * with fallback defaults.
 */
package com.video.chat.module.burnread

import android.content.Context
import android.text.TextUtils
import com.video.chat.core.network.OwnRequest
import com.video.http.httpenum.HttpMethodEnum
import com.video.http.httpenum.HttpRequestLoadingEnum
import org.json.JSONObject

class BurnReadModule {

    fun sendBurnRead(
        context: Context?, uid: String?, amount: Int,
        mListener: IOnSendBurnReadListener? = null, showLoading: Boolean = false
    ) {
        // A null context, or a null or empty uid, skips the request entirely, so the listener gets
        // neither onSuccess nor onError.
        if (context != null && !TextUtils.isEmpty(uid)) {
            val map = HashMap<String, String>()
            // The !! cannot throw here, because TextUtils.isEmpty returning false rules out null.
            map["uid"] = uid!!
            // The amount is sent as its decimal text, so 50 becomes "50".
            map["amount"] = amount.toString()

            val callback = object : OwnRequest.OwnRequestCallback<JSONObject>() {

                override fun onRequestStart() {

                }

                override fun onRequestFailed(errno: Int, errmsg: String?) {
                    mListener?.onError(errno, errmsg)
                }

                override fun onRequestSuccess(result: JSONObject) {
                    // Missing keys fall back to defaults: no "id" gives an empty string and no
                    // "ttl" gives 0, so onSuccess always receives non-null values once the request
                    // succeeds.
                    val burnReadId = result.optString("id", "")
                    val expireDate = result.optLong("ttl", 0)
                    mListener?.onSuccess(burnReadId, expireDate)
                }

                // The callback's result type is the raw JSONObject, so no conversion happens
                // before onRequestSuccess.
                override fun onParseData(jsonObject: JSONObject): JSONObject {
                    return jsonObject
                }

            }
            // This is the same path as buyBurnRead; only the HTTP method (PUT here, POST there)
            // and the parameters tell the two calls apart.
            OwnRequest.OwnRequestBuilder(context, callback)
                .interfaceName("/api/burn/chat")
                .httpMethodEnum(HttpMethodEnum.PUT)
                .httpRequestLoadingEnum(
                    if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT
                    else HttpRequestLoadingEnum.HTTP_LOADING_NONE
                )
                .param(map)
                .buildOwn()
                .enqueue()
        }
    }

    fun buyBurnRead(
        context: Context?, id: String?, mListener: IOnBuyBurnReadListener? = null,
        showLoading: Boolean = false
    ) {
        // As in sendBurnRead, a null context or a null or empty id drops the call without
        // notifying the listener.
        if (context != null && !TextUtils.isEmpty(id)) {
            val map = HashMap<String, String>()
            map["id"] = id!!

            val callback = object : OwnRequest.OwnRequestCallback<JSONObject>() {

                override fun onRequestStart() {

                }

                override fun onRequestFailed(errno: Int, errmsg: String?) {
                    mListener?.onError(errno, errmsg)
                }

                override fun onRequestSuccess(result: JSONObject) {
                    // A missing "leftGold" key reports 0 to the listener.
                    val leftGold = result.optLong("leftGold", 0)
                    mListener?.onSuccess(leftGold)
                }

                override fun onParseData(jsonObject: JSONObject): JSONObject {
                    return jsonObject
                }

            }
            OwnRequest.OwnRequestBuilder(context, callback)
                .interfaceName("/api/burn/chat")
                .httpMethodEnum(HttpMethodEnum.POST)
                .httpRequestLoadingEnum(
                    if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT
                    else HttpRequestLoadingEnum.HTTP_LOADING_NONE
                )
                .param(map)
                .buildOwn()
                .enqueue()
        }
    }

    // ==================================== start snap listener =================================================
    interface IOnSendBurnReadListener {
        /**
         * Receives the "id" and "ttl" fields of the PUT response, which default to "" and 0.
         */
        fun onSuccess(id: String, expireDate: Long)
        fun onError(errno: Int, errmsg: String?)
    }

    interface IOnBuyBurnReadListener {

        fun onSuccess(leftGold: Long)
        fun onError(errno: Int, errmsg: String?)
    }
    // ==================================== end snap listener ===================================================
}
