/*
 * Fetches app configuration with a GET to "/api/app/config" and copies selected lists from the
 * response's "enums" object into the store returned by HelperUtil.App(). The callback passes the
 * JSON through unchanged. onRequestSuccess then checks each known key and calls its matching
 * setter, splitting "report" into "anchor" and "customer" sub-lists. Error codes go straight to
 * the listener, and onSuccess is reached on every successful response, including one with no
 * usable "enums".
 */
package com.video.chat.module.config

import android.content.Context
import com.video.chat.core.network.OwnRequest
import com.video.chat.tool.helper.HelperUtil
import com.video.http.httpenum.HttpMethodEnum
import com.video.http.httpenum.HttpRequestLoadingEnum
import org.json.JSONObject

class ConfigData {

    fun config(
        context: Context?, mListener: IOnConfigListener? = null, showLoading: Boolean = false
    ) {
        val callback = object : OwnRequest.OwnRequestCallback<JSONObject>() {

            override fun onRequestStart() {
            }

            override fun onRequestFailed(errno: Int, errmsg: String?) {
                mListener?.onError(errno, errmsg)
            }

            override fun onRequestSuccess(result: JSONObject) {
                // onSuccess fires after the enums are stored, so a listener that reads
                // HelperUtil.App() right away sees the new values.
                // Each enum field is replaced only when its key is present; a key missing from the
                // response keeps whatever value was stored before.
                if (!result.has("enums")) {
                    mListener?.onSuccess()
                    return
                }
                // optJSONObject returns null when "enums" holds a value that is not an object,
                // such as a string, and that case takes the early return below.
                val enums = result.optJSONObject("enums")
                if (enums == null) {
                    mListener?.onSuccess()
                    return
                }
                if (enums.has("country")) {
                    // "country" is read as an object while the other entries are read as arrays; a
                    // value of the wrong type reaches its setter as null.
                    HelperUtil.App().setCountry(enums.optJSONObject("country"))
                }
                if (enums.has("gender")) {
                    HelperUtil.App().setGender(enums.optJSONArray("gender"))
                }
                if (enums.has("language")) {
                    HelperUtil.App().setLanguage(enums.optJSONArray("language"))
                }
                if (enums.has("feedback")) {
                    HelperUtil.App().setFeedback(enums.optJSONArray("feedback"))
                }
                if (enums.has("logout")) {
                    HelperUtil.App().setLogOut(enums.optJSONArray("logout"))
                }
                if (enums.has("report")) {
                    val report = enums.optJSONObject("report")
                    // A "report" that is present but is not an object yields null here, so neither
                    // report setter runs.
                    if (report != null && report.has("anchor")) {
                        HelperUtil.App().setReportAnchor(report.optJSONArray("anchor"))
                    }
                    if (report != null && report.has("customer")) {
                        HelperUtil.App().setReportCustomer(report.optJSONArray("customer"))
                    }
                }
                mListener?.onSuccess()
            }

            override fun onParseData(jsonObject: JSONObject?): JSONObject? {
                return jsonObject
            }

        }
        // The context is not checked anywhere in this method, so context!! throws
        // NullPointerException for a null context, and callers must pass a non-null one.
        OwnRequest.OwnRequestBuilder(context!!, callback)
            .interfaceName("/api/app/config")
            .httpMethodEnum(HttpMethodEnum.GET)
            .httpRequestLoadingEnum(
                if (showLoading) HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT
                else HttpRequestLoadingEnum.HTTP_LOADING_NONE
            )
            .buildOwn()
            .enqueue()
    }


    interface IOnConfigListener {
        fun onSuccess()
        fun onError(errno: Int, errmsg: String?)
    }
}
