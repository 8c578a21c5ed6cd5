/*
 * Wraps the backend calls the chat module needs: adding a user to the blacklist, removing one,
 * paying for or starting a private chat, and fetching the data needed to log in to IM. Each public
 * method checks its inputs and builds a parameter map. It then queues one OwnRequest whose
 * callback turns the JSON reply into a listener call. IMLoginInfo parses the login-config reply
 * into immutable fields, which getDataOnline hands to its package-private listener. The SEND_TYPE
 * constants are the values meant for the sendType argument of postPrivateChat.
 */
package com.video.chat.module.im;

import android.content.Context;
import android.text.TextUtils;

import com.video.chat.core.network.OwnRequest;
import com.video.http.httpenum.HttpMethodEnum;
import com.video.http.httpenum.HttpRequestLoadingEnum;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMManagerVideoData {

    /**
     * POSTs the uid to the blacklist endpoint with a toast shown, and calls onBlackSuccess(true)
     * on success. A failure calls nothing on the listener.
     */
    public void blackAdd(final Context context, int uid, final IBlackListener listener) {
        // A null context or a uid of zero or below returns silently, so the listener never hears
        // back.
        if (context == null || uid <= 0) {
            return;
        }

        HashMap<String, String> param = new HashMap<>();
        param.put("uid", String.valueOf(uid));

        new OwnRequest.OwnRequestBuilder(context, new OwnRequest.OwnRequestCallback<JSONObject>() {

                @Override
                protected void onRequestSuccess(JSONObject data) {
                    if (listener != null) {
                        listener.onBlackSuccess(true);
                    }
                }

                // Failures are not passed on; any message the user sees comes only from the toast
                // setting on the builder.
                @Override
                protected void onRequestFailed(int errno, String errmsg) {}

                @Override
                protected JSONObject onParseData(JSONObject jsonObject) {
                    // The reply body is dropped; success alone is what the listener needs.
                    return new JSONObject();
                }

        })
                .interfaceName("/api/user/blacklist")
                .httpMethodEnum(HttpMethodEnum.POST)
                .param(param)
                .isShowToast(true)
                .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT)
                .buildOwn()
                .enqueue();

    }

    /**
     * Mirrors blackAdd on the same path but uses DELETE, shows no toast, and reports
     * onBlackSuccess(false).
     */
    public void blackRemove(final Context context, int uid, final IBlackListener listener) {
        if (context == null || uid <= 0) {
            return;
        }

        HashMap<String, String> param = new HashMap<>();
        param.put("uid", String.valueOf(uid));

        new OwnRequest.OwnRequestBuilder(context, new OwnRequest.OwnRequestCallback<JSONObject>() {

            @Override
            protected void onRequestSuccess(JSONObject data) {
                if (listener != null) {
                    listener.onBlackSuccess(false);
                }
            }

            @Override
            protected void onRequestFailed(int errno, String errmsg) {}

            @Override
            protected JSONObject onParseData(JSONObject jsonObject) {
                return new JSONObject();
            }

        })
                .interfaceName("/api/user/blacklist")
                .httpMethodEnum(HttpMethodEnum.DELETE)
                .param(param)
                .isShowToast(false)
                .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT)
                .buildOwn()
                .enqueue();

    }



    /**
     * Posts the target uid and send type, and reports the "gold" value from the reply as the
     * price. Here both success and failure reach the listener, with no loading UI.
     */
    public void postPrivateChat(final Context context, String uid, int sendType, final IPrivateChatListener listener) {
        if (context == null || TextUtils.isEmpty(uid)) {
            return;
        }
        HashMap<String, String> param = new HashMap<>();
        param.put("uid", uid);
        param.put("type", String.valueOf(sendType));

        new OwnRequest.OwnRequestBuilder(context, new OwnRequest.OwnRequestCallback<JSONObject>() {

            @Override
            protected void onRequestSuccess(JSONObject data) {
                if (listener != null) {
                    // optLong yields 0 when "gold" is missing, so a reply without that field reads
                    // as a price of 0.
                    listener.onSuccess(data.optLong("gold"));
                }
            }

            @Override
            protected void onRequestFailed(int errno, String errmsg) {
                if (listener != null) {
                    listener.onFail(errno, errmsg);
                }
            }

            @Override
            protected JSONObject onParseData(JSONObject jsonObject) {
                // A null body becomes an empty object, so the optLong call on success cannot
                // dereference null.
                if (jsonObject != null) {
                    return jsonObject;
                } else {
                    return new JSONObject();
                }
            }

        })
                .interfaceName("/api/private/chat")
                .httpMethodEnum(HttpMethodEnum.POST)
                .param(param)
                .isShowToast(false)
                .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .buildOwn()
                .enqueue();
    }




    public interface IBlackListener {
        void onBlackSuccess(boolean isBlack);
    }


    public interface IPrivateChatListener {
        void onSuccess(long price);
        void onFail(int code, String msg);
    }



    /**
     * Package-private; only getDataOnline in this package drives it. It passes the userId back on
     * both paths so the caller can match a reply to its request.
     */
    interface ILoginConfigListener {
        void onSuccess(int userId, IMLoginInfo loginInfo);
        void onFail(int errno, int userId);
    }




    /**
     * Missing keys fall back to defaults: appId 0, pushCertificateId -1 and expireTime 0, with
     * empty strings for the text fields. blacklists is never null.
     */
    public static class IMLoginInfo {
        public IMLoginInfo(JSONObject jsonObject) {
            appId = jsonObject.optInt("appId", 0);
            account = jsonObject.optString("account");
            sign = jsonObject.optString("sign");
            pushCertificateId = jsonObject.optLong("pushCertificateId", -1);
            pushTopic = jsonObject.optString("pushTopic");
            expireTime = jsonObject.optLong("expireTime", 0);
            JSONArray jsonArray = jsonObject.optJSONArray("blacklist");
            if (jsonArray != null && jsonArray.length() > 0) {
                blacklists = new int[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    // optInt turns entries that are not numbers into 0, so a blacklist of [12,
                    // "x"] becomes {12, 0}.
                    blacklists[i] = jsonArray.optInt(i);
                }
            } else {
                blacklists = new int[0];
            }
        }
        public final int appId;
        public final String account;
        public final String sign;
        public final long pushCertificateId;
        public final String pushTopic;

        public final long expireTime;
        public final int[] blacklists;
    }


    /**
     * GETs the IM config for the current session with no parameters. It does nothing unless userId
     * is at least 1 and both context and listener are non-null.
     */
    void getDataOnline(final Context context, final int userId, final ILoginConfigListener listener) {
        if (userId < 1 || listener == null || context == null) {return;}

        new OwnRequest.OwnRequestBuilder(context, new OwnRequest.OwnRequestCallback<IMLoginInfo>() {

            @Override protected void onRequestStart() {}

            @Override
            protected void onRequestSuccess(IMLoginInfo loginInfo) {
                if (listener != null) {
                    listener.onSuccess(userId, loginInfo);
                }
            }

            @Override
            protected void onRequestFailed(int errno, String errmsg) {
                if (listener != null) {
                    listener.onFail(errno, userId);
                }
            }

            @Override
            protected IMLoginInfo onParseData(JSONObject jsonObject) {
                // A missing body gives null rather than an IMLoginInfo, since the constructor
                // would throw on a null object.
                return jsonObject == null ? null : new IMLoginInfo(jsonObject);
            }

        })
                .interfaceName("/api/user/im")
                .httpMethodEnum(HttpMethodEnum.GET)
                .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .buildOwn()
                .enqueue();

    }



    /**
     * Values for postPrivateChat's sendType, sent to the server as the "type" parameter.
     */
    public static final int SEND_TYPE_CHAT = 0;
    public static final int SEND_TYPE_VIDEO_CHAT = 1;
    public static final int SEND_TYPE_BURN_READ = 2;


}
