/*
 * Holds the profile a third-party sign-in returns: the provider is fixed when the object is built,
 * while id, nickname, avatar URL and gender are filled in later through setters and stay null
 * until set.
 */
package com.video.chat.module.login.info;

/**
 * The user a third-party platform signed in, with the provider name of LoginConfig.LoginType.
 */
public abstract class AbsThirdUserInfo {

    /**
     * Final and set only by the constructor, unlike the four fields below, which can be set again
     * at any time.
     */
    protected final String provider;
    protected String userId;
    protected String nickname;
    protected String avatarUrl;
    protected String gender;

    public AbsThirdUserInfo(String provider) {
        this.provider = provider;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
