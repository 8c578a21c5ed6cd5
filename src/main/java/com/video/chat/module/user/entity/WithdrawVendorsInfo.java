/*
 * One withdrawal vendor, an id and a display name, built from JSON and sent through a Parcel.
 * WithdrawInfo uses its CREATOR when it rebuilds its vendor list.
 */
package com.video.chat.module.user.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class WithdrawVendorsInfo implements Parcelable {

    private String vendorId;
    private String vendorName;

    /**
     * A missing "vendorId" or "vendorName" key becomes "", never null.
     */
    public WithdrawVendorsInfo(JSONObject jo){
        this.vendorId = jo.optString("vendorId");
        this.vendorName = jo.optString("vendorName");
    }

    public String getVendorId() {
        return vendorId;
    }

    public String getVendorName() {
        return vendorName;
    }


    /**
     * Reads vendorId before vendorName, the same order writeToParcel uses.
     */
    protected WithdrawVendorsInfo(Parcel in) {
        vendorId = in.readString();
        vendorName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vendorId);
        dest.writeString(vendorName);
    }

    public static final Creator<WithdrawVendorsInfo> CREATOR = new Creator<WithdrawVendorsInfo>() {
        @Override
        public WithdrawVendorsInfo createFromParcel(Parcel in) {
            return new WithdrawVendorsInfo(in);
        }

        @Override
        public WithdrawVendorsInfo[] newArray(int size) {
            return new WithdrawVendorsInfo[size];
        }
    };
}
