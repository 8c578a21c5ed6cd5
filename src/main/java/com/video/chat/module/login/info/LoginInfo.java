/*
 * Holds a login response, made of a gold balance and an optional user entity read from JSON. It is
 * Parcelable so it can travel between Android components. writeToParcel and the Parcel constructor
 * must handle the fields in the same order: gold first, then user.
 */
package com.video.chat.module.login.info;

import android.os.Parcel;
import android.os.Parcelable;

import com.video.chat.data.entity.BaseUserEntity;

import org.json.JSONObject;

public class LoginInfo implements Parcelable{

    private long gold;
    private BaseUserEntity user;


    public LoginInfo(JSONObject jsonObject) {
        // A null JSON object leaves gold at 0 and user null.
        if (jsonObject == null) {
            return;
        }

        // optLong yields 0 when "gold" is absent or not numeric.
        gold = jsonObject.optLong("gold");

        // A missing "user" object, or one that is not an object, leaves user null.
        JSONObject userInfoJsonObject = jsonObject.optJSONObject("user");
        if (userInfoJsonObject != null) {
            user = new BaseUserEntity(userInfoJsonObject);
        }
    }

    public long getGold() {
        return gold;
    }

    public BaseUserEntity getUser() {
        return user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(gold);
        parcel.writeParcelable(user, i);
    }

    /**
     * Reads in the same order writeToParcel writes, so changing one side alone would shift the
     * values.
     */
    protected LoginInfo(Parcel in) {
        gold = in.readLong();
        user = in.readParcelable(BaseUserEntity.class.getClassLoader());
    }

    public static final Creator<LoginInfo> CREATOR = new Creator<LoginInfo>() {
        @Override
        public LoginInfo createFromParcel(Parcel in) {
            return new LoginInfo(in);
        }

        @Override
        public LoginInfo[] newArray(int size) {
            return new LoginInfo[size];
        }
    };
}
