/*
 * Holds the withdrawal summary returned by the server: the commission balance, the available
 * commission, a percentage string, and two nested lists of vendors and fee entries. One
 * constructor builds it from a JSONObject and turns each array element into its own Parcelable
 * item. The other constructor rebuilds it from a Parcel. The Parcel fields are written and read in
 * one fixed order, so the object can be passed between Android components.
 */
package com.video.chat.module.user.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WithdrawInfo implements Parcelable {

    //可提现余额
    private long availableCommission;
    //抽成百分比
    private String commissionPercentage;
    //代理余额
    private long commission;

    /**
     * Stays null, not empty, when the JSON has no "vendors" array or the array has no elements, so
     * callers must check for null.
     */
    private List<WithdrawVendorsInfo> vendorsList;
    /**
     * Filled from the JSON "fee" array. Like vendorsList, it stays null when that array is missing
     * or empty.
     */
    private List<WithdrawCountryInfo> feeList;

    /**
     * optLong gives 0 and optString gives "" when a key is absent, so a sparse response still
     * builds an object.
     */
    public WithdrawInfo(JSONObject jo){
        this.commission = jo.optLong("commission");
        this.availableCommission = jo.optLong("availableCommission");
        this.commissionPercentage = jo.optString("commissionPercentage");
        JSONArray vendorsArray = jo.optJSONArray("vendors");
        // The list is created only for a non-empty array. For example, "vendors":[] leaves
        // vendorsList null.
        if(vendorsArray!=null && vendorsArray.length()>0){
            vendorsList = new ArrayList<>();
            for(int i=0;i<vendorsArray.length();i++){
                JSONObject vendorJo = vendorsArray.optJSONObject(i);
                // Elements that are not JSON objects, such as numbers or nulls, are skipped, so
                // the list can be shorter than the array.
                if(vendorJo!=null){
                    WithdrawVendorsInfo withdrawVendorsInfo = new WithdrawVendorsInfo(vendorJo);
                    vendorsList.add(withdrawVendorsInfo);
                }
            }
        }
        JSONArray feeArray = jo.optJSONArray("fee");
        if(feeArray!=null && feeArray.length()>0){
            feeList = new ArrayList<>();
            for(int i=0;i<feeArray.length();i++){
                JSONObject vendorJo = feeArray.optJSONObject(i);
                if(vendorJo!=null){
                    WithdrawCountryInfo withdrawCountryInfo = new WithdrawCountryInfo(vendorJo);
                    feeList.add(withdrawCountryInfo);
                }
            }
        }

    }

    /**
     * Reads in exactly the order writeToParcel writes: commission, availableCommission,
     * percentage, vendors, fee. A null list written by writeTypedList comes back as null here.
     */
    protected WithdrawInfo(Parcel in) {
        commission = in.readLong();
        availableCommission = in.readLong();
        commissionPercentage = in.readString();
        vendorsList = in.createTypedArrayList(WithdrawVendorsInfo.CREATOR);
        feeList = in.createTypedArrayList(WithdrawCountryInfo.CREATOR);
    }

    public long getCommission() {
        return commission;
    }

    public long getAvailableCommission() {
        return availableCommission;
    }

    public String getCommissionPercentage() {
        return commissionPercentage;
    }

    public List<WithdrawVendorsInfo> getVendorsList() {
        return vendorsList;
    }

    public List<WithdrawCountryInfo> getFeeList() {
        return feeList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(commission);
        parcel.writeLong(availableCommission);
        parcel.writeString(commissionPercentage);
        parcel.writeTypedList(vendorsList);
        parcel.writeTypedList(feeList);
    }

    public static final Creator<WithdrawInfo> CREATOR = new Creator<WithdrawInfo>() {
        @Override
        public WithdrawInfo createFromParcel(Parcel in) {
            return new WithdrawInfo(in);
        }

        @Override
        public WithdrawInfo[] newArray(int size) {
            return new WithdrawInfo[size];
        }
    };

}
