/*
 * Sends account requests to the server: login, email registration, sending a password-reset code
 * and setting a new password. Each public method checks its required strings, builds a flat string
 * parameter map and enqueues an OwnRequest. The request's callback turns the response data into a
 * result and forwards success or failure to the caller's listener. Nothing is stored here: each
 * call builds its own request and holds no state between calls.
 */
package com.video.chat.module.login;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.video.chat.core.network.OwnRequest;
import com.video.chat.module.login.info.LoginInfo;
import com.video.http.httpenum.HttpMethodEnum;
import com.video.http.httpenum.HttpRequestLoadingEnum;

import java.util.HashMap;

import org.json.JSONObject;

public final class LoginData {

    /**
     * Device login sends only the provider and the device id as the account, with no password,
     * code or extra.
     */
    public void deviceLogin(@NonNull Context context, @NonNull String provider, @NonNull String device, @NonNull IOnLoginCallback loginListener) {
        login(context, provider, device, null, null, null, loginListener);
    }

    public void emailLogin(@NonNull Context context, @NonNull String provider, @NonNull String email, @Nullable String pwd, @NonNull IOnLoginCallback loginListener) {
        login(context, provider, email, pwd, null, null, loginListener);
    }

    /**
     * Common login request, used by the device and email wrappers and by callers that also send
     * code or extra values.
     */
    public void login(@NonNull Context context, @NonNull String provider, @NonNull String account, @Nullable String pwd
            , @Nullable String code, @Nullable String extra, @NonNull IOnLoginCallback loginListener) {
        // An empty account or provider returns without sending anything and without calling the
        // listener, so the caller gets no result at all.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(provider)) {
            return;
        }
        HashMap<String, String> param = new HashMap<>();
        param.put("provider", provider);
        param.put("account", account);
        // Empty strings count as absent: a login with pwd "" sends only provider and account, the
        // same as passing null.
        if (!TextUtils.isEmpty(pwd)) {
            param.put("password", pwd);
        }
        if (!TextUtils.isEmpty(code)) {
            param.put("code", code);
        }
        if (!TextUtils.isEmpty(extra)) {
            param.put("extra", extra);
        }
        // The callback is typed LoginInfo, so the result reaching onRequestSuccess has the type
        // that onParseData builds from the response JSON.
        new OwnRequest.OwnRequestBuilder(context, new OwnRequest.OwnRequestCallback<LoginInfo>() {
            @Override
            public void onRequestStart() {

            }

            @Override
            public void onRequestSuccess(LoginInfo result) {
                // The null check covers a caller that ignores the @NonNull annotation, which is
                // not enforced at runtime.
                if (loginListener != null) {
                    loginListener.onSuccess(result);
                }
            }

            @Override
            public void onRequestFailed(int errNo, String errMessage) {
                if (loginListener != null) {
                    loginListener.onError(errNo, errMessage);
                }
            }

            @Override
            protected LoginInfo onParseData(JSONObject data) {
                return new LoginInfo(data);
            }
        })
                .interfaceName("/api/account/login")
                .httpMethodEnum(HttpMethodEnum.POST)
                .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT)
                .isShowToast(false)
                .param(param)
                .buildOwn()
                .enqueue();
    }

    /**
     * Unlike login, registration always sends the password. It parses the response the same way as
     * login, so the caller gets a LoginInfo.
     */
    public void emailRegister(@NonNull Context context, @NonNull String provider, @NonNull String email, @NonNull String pwd, @NonNull IOnEmailRegisterListener listener) {
        // Only email and password are checked; an empty provider is still sent. On empty input the
        // listener is never called.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(pwd)) {
            return;
        }
        HashMap<String, String> param = new HashMap<>();
        param.put("provider", provider);
        param.put("account", email);
        param.put("password", pwd);
        new OwnRequest.OwnRequestBuilder(context, new OwnRequest.OwnRequestCallback<LoginInfo>() {
            @Override
            public void onRequestStart() {

            }

            @Override
            public void onRequestSuccess(LoginInfo result) {
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }

            @Override
            public void onRequestFailed(int errCode, String errMessage) {
                if (listener != null) {
                    listener.onError(errCode, errMessage);
                }
            }

            @Override
            protected LoginInfo onParseData(JSONObject data) {
                return new LoginInfo(data);
            }
        })
                .interfaceName("/api/account/register")
                .httpMethodEnum(HttpMethodEnum.POST)
                .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT)
                .param(param)
                .isShowToast(false)
                .buildOwn()
                .enqueue();
    }

    /**
     * Asks the server to send a reset code to the email. Only success or failure is passed on, not
     * the response body.
     */
    public void emailSendVerificationCode(@NonNull Context context, @NonNull String email, @NonNull IOnSendVerificationCodeListener listener) {
        if (TextUtils.isEmpty(email)) {
            return;
        }
        HashMap<String, String> param = new HashMap<>();
        param.put("email", email);
        new OwnRequest.OwnRequestBuilder(context, new OwnRequest.OwnRequestCallback<JSONObject>() {
            @Override
            public void onRequestStart() {

            }

            @Override
            public void onRequestSuccess(JSONObject result) {
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onRequestFailed(int errCode, String errMessage) {
                if (listener != null) {
                    listener.onError(errCode, errMessage);
                }
            }

            // Returns the response data unchanged, since onRequestSuccess ignores it.
            @Override
            protected JSONObject onParseData(JSONObject data) {
                return data;
            }
        })
                .interfaceName("/api/account/email/password/forget")
                .httpMethodEnum(HttpMethodEnum.POST)
                .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT)
                .param(param)
                .buildOwn()
                .enqueue();
    }

    /**
     * Uses the same path as emailSendVerificationCode but with PUT instead of POST, so the HTTP
     * method alone tells the two calls apart.
     */
    public void changePassword(@NonNull Context context, @NonNull String code, @NonNull String email, @NonNull String pwd, @NonNull IOnChangePwdListener listener) {
        // Only the email is checked; the code and password go into the map as given, even when
        // null or empty.
        if (TextUtils.isEmpty(email)) {
            return;
        }
        HashMap<String, String> param = new HashMap<>();
        param.put("code", code);
        param.put("email", email);
        param.put("password", pwd);
        new OwnRequest.OwnRequestBuilder(context, new OwnRequest.OwnRequestCallback<JSONObject>() {
            @Override
            public void onRequestStart() {

            }

            @Override
            public void onRequestSuccess(JSONObject result) {
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onRequestFailed(int errCode, String errMessage) {
                if (listener != null) {
                    listener.onError(errCode, errMessage);
                }
            }

            @Override
            protected JSONObject onParseData(JSONObject data) {
                return data;
            }
        })
                .interfaceName("/api/account/email/password/forget")
                .httpMethodEnum(HttpMethodEnum.PUT)
                .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_DEFAULT)
                .param(param)
                .buildOwn()
                .enqueue();
    }

    /**
     * Login result listener; onSuccess receives the LoginInfo parsed from the response.
     */
    public interface IOnLoginCallback {
        void onSuccess(@NonNull LoginInfo loginInfo);

        void onError(int errCode, String errMessage);
    }

    /**
     * Registration reports a LoginInfo on success, the same result type as login.
     */
    public interface IOnEmailRegisterListener {
        void onSuccess(LoginInfo loginInfo);

        void onError(int errCode, String errMessage);
    }

    /**
     * This listener and the one below carry no payload on success.
     */
    public interface IOnSendVerificationCodeListener {
        void onSuccess();

        void onError(int errCode, String errMessage);
    }

    public interface IOnChangePwdListener {
        void onSuccess();

        void onError(int errCode, String errMessage);
    }

}
