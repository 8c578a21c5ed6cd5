/*
 * Drives the login screen. It keeps the agreement checkbox state, which starts selected, and lets
 * device or Google login through only while that box is ticked. Logins go to LoginManager, with a
 * stored account when one exists. A successful login restarts LoginActivity with CLEAR_TOP.
 * onIViewReceivedNewIntent retargets an incoming intent to HomeActivity once the user is logged
 * in. Errors become a toast when they carry a message.
 */
package com.video.chat.controller.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.video.chat.baseui.tools.hint.dialog.DialogConfig;
import com.video.chat.baseui.tools.hint.dialog.DialogHint;
import com.video.chat.controller.activity.home.HomeActivity;
import com.video.chat.controller.jsweb.MainWebActivity;
import com.video.chat.data.config.ServerConfig;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.login.LoginConfig;
import com.video.chat.module.login.LoginManager;
import com.video.chat.module.login.info.LoginInfo;
import com.video.chat.tool.helper.HelperUtil;
import com.yikt.tc.R;

public class LoginPresenter extends LoginContract.IPresenter implements LoginContract.IModel.IModelCallback, LoginManager.IOnLoginListener {
    /**
     * Starts true, so login works until the user unticks the box.
     */
    private boolean isSelected = true;

    private LoginManager mLoginManager;

    @Override
    protected final void onIViewCreated() {
        // The model callback, the manager and its listener are wired before the initial state is
        // pushed, so the icon matches isSelected from the start.
        mModel.setCallback(this);
        mLoginManager = new LoginManager(mView.onProvideActivity());
        mLoginManager.setLoginListener(this);
        mView.onReceivedSelectedChanged(isSelected);
    }

    @Override
    protected void onIViewReceivedIntent(Intent intent, boolean onNew, Bundle savedInstanceState) {
        super.onIViewReceivedIntent(intent, onNew, savedInstanceState);
        if (intent != null) {
            // A "force_offline" extra means the screen was opened after a forced logout, and a
            // cancelable dialog explains that.
            boolean fromForceOfflineLogin = intent.getBooleanExtra("force_offline", false);
            if (fromForceOfflineLogin) {
                DialogHint dialogHint = DialogHint.make(DialogConfig.Type.Cancelable, mView.onProvideActivity(),
                        R.string.account_force_offline_login_out, R.string.close_str, null);
                dialogHint.show();
            }
        }
    }

    @Override
    protected void onIViewReceivedNewIntent(Intent intentNew) {
        FragmentActivity activity = mView.onProvideActivity();

        // When the user is not logged in, a new intent is ignored.
        if (UserDataManager.ins().isLogin()) {
            // The incoming intent itself is reused: it is retargeted to HomeActivity, marked as a
            // first login and sent with task-clearing flags.
            intentNew.setClass(activity, HomeActivity.class);
            intentNew.putExtra("first_login", true);
            intentNew.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            mView.onReceivedOpenActivityInstructions(intentNew, true);
        }
    }


    @Override
    protected void onIViewResumed() {
        super.onIViewResumed();

    }

    @Override
    protected final void onIViewDestroyed() {
        super.onIViewDestroyed();
    }

    @Override
    public void toGoogleLogin() {
        // With the agreement unticked, a hint dialog is shown and no login starts.
        if (!isSelected) {
            DialogHint dialogHint = DialogHint.make(DialogConfig.Type.Cancelable, mView.onProvideActivity(),
                    R.string.login_privacy_hint, R.string.login_privacy_hint_close, null);
            dialogHint.show();
            return;
        }
        // A stored Google account for this flavour code is passed to login directly; when it is
        // empty, the type-only overload is used instead.
        String googleAccount = HelperUtil.App().getUserAccount(LoginConfig.LoginType.GOOGLE.FLAVOUR_CODE);
        if (!TextUtils.isEmpty(googleAccount)) {
            mLoginManager.login(LoginConfig.LoginType.GOOGLE, googleAccount, null);
        } else {
            mLoginManager.login(LoginConfig.LoginType.GOOGLE);
        }
    }

    @Override
    public void login() {
        if (!isSelected) {
            DialogHint dialogHint = DialogHint.make(DialogConfig.Type.Cancelable, mView.onProvideActivity(),
                    R.string.login_privacy_hint, R.string.login_privacy_hint_close, null);
            dialogHint.show();
            return;
        }
        // Same gate and fallback as Google login, using the device login type.
        String device = HelperUtil.App().getUserAccount(LoginConfig.LoginType.DEVICE.FLAVOUR_CODE);
        if (!TextUtils.isEmpty(device)) {
            mLoginManager.login(LoginConfig.LoginType.DEVICE, device, null);
        } else {
            mLoginManager.login(LoginConfig.LoginType.DEVICE);
        }
    }

    @Override
    public void toLookTerms() {
        // The page address is the API base URL plus a fixed static path.
        MainWebActivity.openPage(mView.onProvideActivity(), ServerConfig.getApiUrl() + "/static/agreement.html");
    }

    @Override
    public void toLookPrivacy() {
        MainWebActivity.openPage(mView.onProvideActivity(), ServerConfig.getApiUrl() + "/static/privacy.html");
    }

    @Override
    public void onSelectViewClick() {
        // Flips the flag and pushes the new value to the view at once.
        isSelected = !isSelected;
        mView.onReceivedSelectedChanged(isSelected);
    }

    @Override
    public void onLoginSuccess(LoginInfo loginInfo) {
        Activity activity = mView.onProvideActivity();
        // After success the login screen is restarted with CLEAR_TOP.
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    @Override
    public void onLoginError(int errno, String errMsg) {
        // A null or empty message shows nothing.
        if (!TextUtils.isEmpty(errMsg)) mView.onReceivedToastNotify(errMsg);
    }
}
