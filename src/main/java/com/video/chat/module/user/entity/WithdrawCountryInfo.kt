/*
 * Describes one withdrawal country option, with its minimum amount, its handling fee and whether
 * it is the default choice. It is parsed from JSON and passed through a Parcel. The Parcel
 * constructor starts from the null-JSON defaults and then reads fields in the order writeToParcel
 * writes them.
 */
package com.video.chat.module.user.entity

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class WithdrawCountryInfo : Parcelable {

    var country: String? = null

    var isDefault = false

    var minAmount = 0L

    var handlingFee = 0L


    constructor(jsonObject: JSONObject?) {
        initJsonObject(jsonObject)
    }

    private fun initJsonObject(jsonObject: JSONObject?) {
        jsonObject?.let {

            country = jsonObject.optString("country", "")

            // optBoolean also accepts the strings "true" and "false"; any other value, or a
            // missing key, gives false.
            isDefault = jsonObject.optBoolean("isDefault", false)

            minAmount = jsonObject.optLong("minAmount", 0)

            handlingFee = jsonObject.optLong("handlingFee", 0)
        }
    }

    constructor(parcel: Parcel) : this(null as JSONObject?) {
        country = parcel.readString()
        // The flag travels as a byte, 1 for true and 0 for false, and any nonzero byte reads back
        // as true.
        isDefault = parcel.readByte() != 0.toByte()
        minAmount = parcel.readLong()
        handlingFee = parcel.readLong()
    }

    /**
     * The order country, isDefault, minAmount, handlingFee must match the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(country)
        parcel.writeByte(if (isDefault) 1 else 0)
        parcel.writeLong(minAmount)
        parcel.writeLong(handlingFee)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WithdrawCountryInfo> {
        override fun createFromParcel(parcel: Parcel): WithdrawCountryInfo {
            return WithdrawCountryInfo(parcel)
        }

        override fun newArray(size: Int): Array<WithdrawCountryInfo?> {
            return arrayOfNulls(size)
        }
    }


}
