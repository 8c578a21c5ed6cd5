// Stand-in for Google Sign-In (play-services-auth), which needs Google Play services on the device: the sign-in
// intent carries the account a test chose with GoogleSignIn.setNextAccount, or none, which ends the sign-in cancelled.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        GoogleSignInAccount account = GoogleSignIn.takeNextAccount();
        if (account != null) {
            intent.putExtra("id", account.getId());
            intent.putExtra("displayName", account.getDisplayName());
            intent.putExtra("email", options.requestEmail ? account.getEmail() : null);
            intent.putExtra("photoUrl", account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString());
        }
        return intent;
    }

    /**
     * Clears nothing and completes at once; Play services signs the account out.
     */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
