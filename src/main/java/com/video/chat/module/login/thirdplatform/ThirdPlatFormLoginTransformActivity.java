/*
 * Runs a third-party sign-in inside a transparent activity with no transition animation, then
 * hands the result to a callback supplied by the caller. startLogin parks the callback in a static
 * field and starts the activity. receiveParam moves the callback into an instance field and clears
 * the static one. initData launches the Google sign-in intent, and the result handler parses the
 * account, reports success or failure, and finishes. For any login type other than Google, the
 * activity finishes at once without calling the callback.
 */
package com.video.chat.module.login.thirdplatform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.video.chat.baseui.base.BaseActivity;
import com.video.chat.manager.R;
import com.video.chat.module.login.LoginConfig;
import com.video.chat.module.login.info.AbsThirdUserInfo;
import com.video.chat.module.login.info.GoogleUserInfo;
import com.video.chat.util.sysbar.StatusBarUtil;

/**
 * Third party platform login transfer
 */
public final class ThirdPlatFormLoginTransformActivity extends BaseActivity {

    public static void startLogin(Context context, int loginType, IOnThirdPlatformLoginCallback callback) {
        // The callback must be stored before startActivity; a second call made before the activity
        // reads it replaces the first callback.
        mCallbackTransformer = callback;
        Intent intent = new Intent(context, ThirdPlatFormLoginTransformActivity.class);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(LOGIN_TYPE, loginType);
        context.startActivity(intent);
    }

    @Override
    protected void receiveParam() {
        Intent intent = getIntent();
        if (intent != null) {
            mLoginType = LoginConfig.LoginType.look(intent.getIntExtra(LOGIN_TYPE, 0));
            // A non-Google type closes the activity right away, and the stored callback is never
            // invoked.
            if (mLoginType != LoginConfig.LoginType.GOOGLE) {
                finish();
            } else {
                setDefaultTransitionAnim(false);
                overridePendingTransition(0, 0);

                // Clearing the static field after taking the callback stops it from holding the
                // caller beyond this launch, and stops a later launch from reusing it.
                mCallback = mCallbackTransformer;
                mCallbackTransformer = null;
            }
        }
    }

    @Override
    protected void initViews() {
        StatusBarUtil.setStatusBarMode(this, R.color.transparent, true);
    }

    @Override
    protected void initData() {
        login(mLoginType);
    }

    /**
     * The launcher is created as a field initializer because result launchers must be registered
     * before the activity reaches the started state.
     */
    private final ActivityResultLauncher<Intent> mStartActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // With no callback, the result is discarded and the activity simply closes.
                if (this.mCallback == null) {
                    finish();
                    return;
                }

                switch (this.mLoginType) {
                    case GOOGLE:
                        if (result != null) {
                            Task<GoogleSignInAccount> task =
                                    GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                            try {
                                // getResult throws ApiException when sign-in fails or is
                                // cancelled; each failure path calls onThirdLoginFail once before
                                // finish.
                                GoogleSignInAccount googleSignInAccount
                                        = task.getResult(ApiException.class);
                                GoogleUserInfo googleUserInfo = (googleSignInAccount == null)
                                        ? null
                                        : GoogleUserInfo.parseUserInfo(googleSignInAccount);
                                if (googleUserInfo != null) {
                                    this.mCallback.onThirdLoginSuccess(googleUserInfo);
                                } else {
                                    this.mCallback.onThirdLoginFail();
                                }
                            } catch (ApiException e) {
                                this.mCallback.onThirdLoginFail();
                            }
                        } else {
                            this.mCallback.onThirdLoginFail();
                        }
                        break;
                    default:
                        break;
                }
                // The activity finishes after every result, whatever the login type.
                finish();
            }
    );

    private void login(LoginConfig.LoginType loginType) {
        switch (loginType) {
            case GOOGLE:
                GoogleSignInOptions gso = new GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();
                GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gso);
                // Signing out first clears the previously signed-in account before the sign-in
                // intent is built.
                googleSignInClient.signOut();
                Intent intent = googleSignInClient.getSignInIntent();
                mStartActivityLauncher.launch(intent);
                break;
            default:
                break;
        }
    }


    @Override
    public void finish() {
        super.finish();
        // Closing also uses no animation, matching the zero transition set on entry in
        // receiveParam.
        overridePendingTransition(0, 0);
    }

    public interface IOnThirdPlatformLoginCallback {

        void onThirdLoginSuccess(AbsThirdUserInfo userInfo);

        void onThirdLoginFail();
    }

    /**
     * Per-instance callback taken from mCallbackTransformer in receiveParam; it stays null if the
     * activity was started without startLogin.
     */
    private IOnThirdPlatformLoginCallback mCallback;
    private static IOnThirdPlatformLoginCallback mCallbackTransformer;
    private LoginConfig.LoginType mLoginType;
    private static final String LOGIN_TYPE = "login_type";
}
