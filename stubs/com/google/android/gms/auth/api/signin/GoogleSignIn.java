// Stand-in for Google Sign-In (play-services-auth), which needs Google Play services on the device. There is no
// account chooser: a sign-in ends cancelled unless a test's own call to setNextAccount chose the account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static GoogleSignInAccount nextAccount;

    private GoogleSignIn() {
    }

    /** Test hook: the next sign-in intent returns this account as the one the user picked. */
    public static synchronized void setNextAccount(String id, String displayName, String email, Uri photoUrl) {
        nextAccount = new GoogleSignInAccount(id, displayName, email, photoUrl);
    }

    static synchronized GoogleSignInAccount takeNextAccount() {
        GoogleSignInAccount account = nextAccount;
        nextAccount = null;
        return account;
    }

    /**
     * The activity is ignored; the client carries only the options.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** Reads the account from the sign-in result; without one the sign-in was cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        if (TextUtils.isEmpty(id)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        String photoUrl = data.getStringExtra("photoUrl");
        return Tasks.forResult(new GoogleSignInAccount(id, data.getStringExtra("displayName"),
                data.getStringExtra("email"), photoUrl == null ? null : Uri.parse(photoUrl)));
    }
}
