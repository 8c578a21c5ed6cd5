/*
 * Carries a total count and a createTime number read from JSON, both 0 when missing, and passes
 * them through a Parcel.
 */
package com.video.chat.module.user.entity

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class UseLikeExtraInfo : Parcelable {
    var total = 0
    var createTime: Long = 0

    constructor(jsonObject: JSONObject?) {
        initJsonObject(jsonObject)
    }

    private fun initJsonObject(jsonObject: JSONObject?) {
        if (null == jsonObject) {
            return
        }
        total = jsonObject.optInt("total", 0)
        // optLong keeps 0 both for a missing key and for a value that can't be read as a number.
        createTime = jsonObject.optLong("createTime", 0)
    }

    /**
     * Starts from the null JSON path, which keeps the zeros, then reads the int before the long to
     * match writeToParcel.
     */
    constructor(parcel: Parcel) : this(null) {
        total = parcel.readInt()
        createTime = parcel.readLong()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(total)
        parcel.writeLong(createTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UseLikeExtraInfo> {
        override fun createFromParcel(parcel: Parcel): UseLikeExtraInfo {
            return UseLikeExtraInfo(parcel)
        }

        override fun newArray(size: Int): Array<UseLikeExtraInfo?> {
            return arrayOfNulls(size)
        }
    }


}
