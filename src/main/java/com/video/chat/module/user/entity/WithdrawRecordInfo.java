/*
 * One withdrawal history entry holding an amount, a creation time and a status text. It is read
 * from a JSONObject or from a Parcel, and the Parcel constructor and writeToParcel use the same
 * field order.
 */
package com.video.chat.module.user.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class WithdrawRecordInfo implements Parcelable {

    private long amount;
    private long createTime;
    private String statusText;


    /**
     * Missing keys give amount 0, createTime 0 and statusText "".
     */
    public WithdrawRecordInfo(JSONObject jo){
        this.amount = jo.optLong("amount");
        this.createTime = jo.optLong("createTime");
        this.statusText = jo.optString("statusText");
    }


    public long getAmount() {
        return amount;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getStatusText() {
        return statusText;
    }

    /**
     * The field order must match writeToParcel: amount, then createTime, then statusText.
     * Reordering either side mixes up the two long values.
     */
    protected WithdrawRecordInfo(Parcel in) {
        amount = in.readLong();
        createTime = in.readLong();
        statusText = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(amount);
        parcel.writeLong(createTime);
        parcel.writeString(statusText);
    }

    public static final Creator<WithdrawRecordInfo> CREATOR = new Creator<WithdrawRecordInfo>() {
        @Override
        public WithdrawRecordInfo createFromParcel(Parcel in) {
            return new WithdrawRecordInfo(in);
        }

        @Override
        public WithdrawRecordInfo[] newArray(int size) {
            return new WithdrawRecordInfo[size];
        }
    };


}
