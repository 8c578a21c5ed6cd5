/*
 * Drives the login, registration, reset-code and password-change flows on top of LoginData. Public
 * methods hash passwords with HashUtil.md5String, pick the flow by LoginType and pass the result
 * to whichever listener was set. A successful login or registration first saves the user info and
 * the per-type account and password, then notifies the login listener. Listeners are plain fields
 * set before the call, and a null listener means results are dropped. Google login without an
 * account first runs the third-party sign-in activity to obtain the email.
 */
package com.video.chat.module.login;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.video.chat.data.config.DeviceConfig;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.login.LoginConfig.LoginType;
import com.video.chat.module.login.info.AbsThirdUserInfo;
import com.video.chat.module.login.info.GoogleUserInfo;
import com.video.chat.module.login.info.LoginInfo;
import com.video.chat.module.login.thirdplatform.ThirdPlatFormLoginTransformActivity;
import com.video.chat.tool.helper.AppExt;
import com.video.chat.tool.helper.HelperUtil;
import com.video.chat.util.HashUtil;

public final class LoginManager {

    private final Context mContext;
    private final LoginData mLoginData;
    /**
     * There is one listener per kind; each setter replaces the previous one, and the value present
     * when the request completes is the one notified.
     */
    private IOnLoginListener mLoginListener;
    private IOnChangePasswordListener mChangePasswordListener;
    private IOnSendVerificationCodeListener mSendVerificationCodeListener;

    public LoginManager(Context context) {
        this.mContext = context;
        this.mLoginData = new LoginData();
    }

    public void setLoginListener(IOnLoginListener loginListener) {
        this.mLoginListener = loginListener;
    }

    public void setChangePasswordListener(IOnChangePasswordListener changePasswordListener) {
        this.mChangePasswordListener = changePasswordListener;
    }

    public void setSendVerificationCodeListener(IOnSendVerificationCodeListener sendVerificationCodeListener) {
        this.mSendVerificationCodeListener = sendVerificationCodeListener;
    }

    public void login(@NonNull LoginType type) {
        login(type, null, null);
    }

    /**
     * Only the email path uses the password; device and Google login ignore it.
     */
    public void login(@NonNull LoginType type, @Nullable String account, @Nullable String pwd) {
        if (!TextUtils.isEmpty(pwd)) {
            // Empty or null passwords are left as they are, so "" reaches LoginData and is then
            // not sent.
            pwd = new HashUtil().md5String(pwd);
        }
        switch (type) {
            case DEVICE:
                // An explicit account overrides the device id, e.g. login(DEVICE, "abc", null)
                // logs in as "abc".
                deviceLogin(mContext, TextUtils.isEmpty(account) ? DeviceConfig.getId() : account);
                break;
            case EMAIL:
                emailLogin(mContext, account, pwd);
                break;
            case GOOGLE:
                googleLogin(mContext, account);
                break;
            default:
                break;
        }
    }

    /**
     * Only EMAIL registration exists; any other type returns without a request or callback.
     */
    public void register(@NonNull LoginType type, @Nullable String account, @Nullable String pwd) {
        if (!TextUtils.isEmpty(pwd)) {
            pwd = new HashUtil().md5String(pwd);
        }
        switch (type) {
            case EMAIL:
                emailRegister(mContext, type.PROVIDER, account, pwd);
                break;
            default:
                break;
        }
    }

    /**
     * Only EMAIL is handled; other types do nothing.
     */
    public void sendVerificationCode(@NonNull LoginType type, @Nullable String account) {
        switch (type) {
            case EMAIL:
                emailSendVerificationCode(mContext, account);
                break;
            default:
                break;
        }
    }

    /**
     * The new password is hashed with the same md5String call used at login and registration.
     */
    public void changePassword(@Nullable String vCode, @Nullable String account, String newPwd) {
        if (!TextUtils.isEmpty(newPwd)) {
            newPwd = new HashUtil().md5String(newPwd);
        }
        changePassword(mContext, vCode, account, newPwd);
    }

    /**
     * Each of these helpers drops the result when its listener is null.
     */
    private void onLoginCallbackSuccess(LoginInfo info) {
        if (mLoginListener != null) {
            mLoginListener.onLoginSuccess(info);
        }
    }

    private void onLoginCallbackFail(int errNo, String errMsg) {
        if (mLoginListener != null) {
            mLoginListener.onLoginError(errNo, errMsg);
        }
    }

    private void onChangePwdCallbackSuccess() {
        if (mChangePasswordListener != null) {
            mChangePasswordListener.onChangePasswordSuccess();
        }
    }

    private void onChangePwdCallbackFail(int errNo, String errMsg) {
        if (mChangePasswordListener != null) {
            mChangePasswordListener.onChangePasswordError(errNo, errMsg);
        }
    }

    private void onSendVCodeCallbackSuccess() {
        if (mSendVerificationCodeListener != null) {
            mSendVerificationCodeListener.onSendVerificationCodeSuccess();
        }
    }

    private void onSendVCodeCallbackFail(int errNo, String errMsg) {
        if (mSendVerificationCodeListener != null) {
            mSendVerificationCodeListener.onSendVerificationCodeError(errNo, errMsg);
        }
    }

    /**
     * Device login stores an empty password, since none is used.
     */
    private void deviceLogin(Context context, String device) {
        mLoginData.deviceLogin(context, LoginType.DEVICE.PROVIDER, device, new LoginData.IOnLoginCallback() {
            @Override
            public void onSuccess(@NonNull LoginInfo info) {
                // Saving runs before the listener fires, so the listener can rely on the stored
                // user data.
                onLoginProcessComplete(info, LoginType.DEVICE.FLAVOUR_CODE, device, "");
                onLoginCallbackSuccess(info);
            }

            @Override
            public void onError(int errNo, String errMsg) {
                onLoginCallbackFail(errNo, errMsg);
            }
        });
    }

    private void emailLogin(Context context, String email, String pwd) {
        mLoginData.emailLogin(context, LoginType.EMAIL.PROVIDER, email, pwd, new LoginData.IOnLoginCallback() {
            @Override
            public void onSuccess(@NonNull LoginInfo info) {
                // pwd here is already the hashed value, so the hash rather than the typed password
                // is what gets saved.
                onLoginProcessComplete(info, LoginType.EMAIL.FLAVOUR_CODE, email, pwd);
                onLoginCallbackSuccess(info);
            }

            @Override
            public void onError(int errNo, String errMsg) {
                onLoginCallbackFail(errNo, errMsg);
            }
        });
    }

    private void emailRegister(Context context, String provider, String account, String pwd) {
        mLoginData.emailRegister(context, provider, account, pwd, new LoginData.IOnEmailRegisterListener() {
            @Override
            public void onSuccess(LoginInfo loginInfo) {
                // A successful registration is handled like a login: its result goes to the login
                // listener and the account is saved.
                onLoginProcessComplete(loginInfo, LoginType.EMAIL.FLAVOUR_CODE, account, pwd);
                onLoginCallbackSuccess(loginInfo);
            }

            @Override
            public void onError(int errCode, String errMessage) {
                onLoginCallbackFail(errCode, errMessage);
            }
        });
    }

    private void emailSendVerificationCode(Context context, String email) {
        mLoginData.emailSendVerificationCode(context, email, new LoginData.IOnSendVerificationCodeListener() {
            @Override
            public void onSuccess() {
                onSendVCodeCallbackSuccess();
            }

            @Override
            public void onError(int errCode, String errMessage) {
                onSendVCodeCallbackFail(errCode, errMessage);
            }
        });
    }

    /**
     * Nothing is saved locally after a password change; only the change-password listener hears
     * the outcome.
     */
    private void changePassword(Context context, String vCode, String account, String newPwd) {
        mLoginData.changePassword(context, vCode, account, newPwd, new LoginData.IOnChangePwdListener() {
            @Override
            public void onSuccess() {
                onChangePwdCallbackSuccess();
            }

            @Override
            public void onError(int errCode, String errMessage) {
                onChangePwdCallbackFail(errCode, errMessage);
            }
        });
    }

    private void googleLogin(Context context, String account) {
        // With no account, the platform sign-in activity runs first and its email is used. With an
        // account, the server login is called directly.
        if (TextUtils.isEmpty(account)) {
            ThirdPlatFormLoginTransformActivity.startLogin(context, LoginType.GOOGLE.FLAVOUR_CODE, new ThirdPlatFormLoginTransformActivity.IOnThirdPlatformLoginCallback() {
                @Override
                public void onThirdLoginSuccess(@NonNull AbsThirdUserInfo userInfo) {
                    // A user info of any other type ends the flow with no callback to the login
                    // listener.
                    if (userInfo instanceof GoogleUserInfo) {
                        String email = ((GoogleUserInfo) userInfo).getEmail();
                        requestServiceLoginOfGoogle(context, email);
                    }
                }

                @Override
                public void onThirdLoginFail() {
                    // A platform sign-in failure reports errNo -1 with an empty message.
                    onLoginCallbackFail(-1,"");
                }
            });
        } else {
            requestServiceLoginOfGoogle(context, account);
        }
    }

    private void requestServiceLoginOfGoogle(Context context, String email) {
        // LoginData.login drops the empty pwd, code and extra, so only the provider and email are
        // sent. An empty email makes that call return with no callback.
        mLoginData.login(context, LoginType.GOOGLE.PROVIDER, email, "", "", "", new LoginData.IOnLoginCallback() {
            @Override
            public void onSuccess(@NonNull LoginInfo info) {
                onLoginProcessComplete(info, LoginType.GOOGLE.FLAVOUR_CODE, email, "");
                onLoginCallbackSuccess(info);
            }

            @Override
            public void onError(int errNo, String errMsg) {
                onLoginCallbackFail(errNo, errMsg);
            }
        });
    }

    /**
     * Persists the logged-in user through UserDataManager and stores the account and password
     * keyed by the LoginType code, so each login type keeps its own saved pair.
     */
    private void onLoginProcessComplete(@Nullable LoginInfo loginInfo, int loginType, String userAccount, String curPwd) {
        // A null LoginInfo skips all saving, but the caller still notifies the login listener.
        if (null != loginInfo) {
            /*Save User Info*/
            UserDataManager.ins().onLoginSave(loginInfo);
            /*Account and password per login type*/
            AppExt application = HelperUtil.App();
            application.saveUserAccount(userAccount, loginType);
            application.saveUserPassword(curPwd, loginType);
        }
    }

    /**
     * Caller-facing listeners; the private helpers above translate the LoginData callbacks into
     * these.
     */
    public interface IOnLoginListener {
        void onLoginSuccess(@NonNull LoginInfo info);

        void onLoginError(int errNo, String errMsg);
    }

    public interface IOnSendVerificationCodeListener {
        void onSendVerificationCodeSuccess();

        void onSendVerificationCodeError(int errNo, String errMsg);
    }

    public interface IOnChangePasswordListener {
        void onChangePasswordSuccess();

        void onChangePasswordError(int errNo, String errMsg);
    }

}
