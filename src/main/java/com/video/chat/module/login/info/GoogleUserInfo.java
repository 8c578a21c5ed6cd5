/*
 * Turns a signed-in Google account into a third-party user record. The constructor sets every
 * field to an empty string, so fields that are never set read as empty rather than null.
 * parseUserInfo then copies the id, display name, photo URL and email from the account.
 */
package com.video.chat.module.login.info;

import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.video.chat.module.login.LoginConfig;

public class GoogleUserInfo extends AbsThirdUserInfo {

    private String email;

    public GoogleUserInfo(String provider) {
        super(provider);
        userId = "";
        nickname = "";
        avatarUrl = "";
        gender = "";
        email = "";
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public static GoogleUserInfo parseUserInfo(GoogleSignInAccount googleSignInAccount) {
        GoogleUserInfo googleUserInfo = new GoogleUserInfo(LoginConfig.LoginType.GOOGLE.PROVIDER);
        googleUserInfo.setUserId(googleSignInAccount.getId());
        googleUserInfo.setNickname(googleSignInAccount.getDisplayName());
        Uri uri = googleSignInAccount.getPhotoUrl();
        // The account may have no photo URL, in which case the avatar stays an empty string
        // instead of becoming null.
        googleUserInfo.setAvatarUrl((uri == null) ? "" : uri.toString());

        // Gender is not read from the account; it is always fixed at "0".
        googleUserInfo.setGender("0");

        googleUserInfo.setEmail(googleSignInAccount.getEmail());
        return googleUserInfo;
    }

}
