/*
 * Wraps a liked user's entity with an online flag, loaded from JSON or a Parcel; isOnLine is true
 * only when the flag is exactly 1.
 */
package com.video.chat.module.user.entity

import android.os.Parcel
import android.os.Parcelable
import com.video.chat.data.entity.BaseUserEntity
import org.json.JSONObject

class UseLikeInfo : Parcelable {
    var isOnline = 0
    var user: BaseUserEntity? = null

    constructor(jsonObject: JSONObject?) {
        initJsonObject(jsonObject)
    }

    private fun initJsonObject(jsonObject: JSONObject?) {
        if (null == jsonObject) {
            return
        }
        // optInt without a fallback yields 0 for a missing or non-numeric value, the same as the
        // field's default.
        isOnline = jsonObject.optInt("isOnline")
        user = BaseUserEntity(jsonObject.optJSONObject("user"))
    }

    /**
     * Reads the int and then the user in the order writeToParcel writes them; a mismatch would
     * shift every field.
     */
    constructor(parcel: Parcel) : this(null) {
        isOnline = parcel.readInt()
        user = parcel.readParcelable(BaseUserEntity::class.java.classLoader)
    }

    fun isOnLine(): Boolean {
        return isOnline == 1
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(isOnline)
        parcel.writeParcelable(user, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UseLikeInfo> {
        override fun createFromParcel(parcel: Parcel): UseLikeInfo {
            return UseLikeInfo(parcel)
        }

        override fun newArray(size: Int): Array<UseLikeInfo?> {
            return arrayOfNulls(size)
        }
    }

}
