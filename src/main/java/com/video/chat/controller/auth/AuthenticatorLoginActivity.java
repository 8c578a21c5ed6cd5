package com.video.chat.controller.auth;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;

import com.video.chat.baseui.base.BaseActivity;

/**
 * Base of the screen the account authenticator opens: it takes the AccountManager response from
 * the intent and, when the screen closes, tells the waiting AccountManager that the request was
 * canceled, so the system never waits on it forever.
 */
public abstract class AuthenticatorLoginActivity extends BaseActivity {
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse;

    @Override
    protected void receiveParam() {
        Intent intent = getIntent();
        if (intent != null) {
            mAccountAuthenticatorResponse = intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
            if (mAccountAuthenticatorResponse != null) {
                // This tells AccountManager that the request is now in this activity's hands and
                // its answer will come later.
                mAccountAuthenticatorResponse.onRequestContinued();
            }
        }
    }

    @Override
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            // Cleared so the response is answered at most once, even if finish runs twice.
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }
}
