/*
 * Holds one profile tag parsed from JSON, made up of a name, a count, an id and an isComment flag,
 * and passes it through a Parcel. As in UserInformationInfo, the Parcel constructor starts from
 * the null-JSON defaults and then reads fields in write order.
 */
package com.video.chat.module.user.entity

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class UserTagInfo : Parcelable {

    var name: String? = null

    var count = 0L

    var isComment = 0

    var tagId = 0L


    constructor(jsonObject: JSONObject?) {
        initJsonObject(jsonObject)
    }

    /**
     * Missing keys give an empty name and zero numbers; a null object leaves name null.
     */
    private fun initJsonObject(jsonObject: JSONObject?) {
        jsonObject?.let {
            name = jsonObject.optString("name", "")
            count = jsonObject.optLong("count", 0)
            isComment = jsonObject.optInt("isComment", 0)
            tagId = jsonObject.optLong("tagId", 0)
        }
    }

    /**
     * True only when isComment is exactly 1.
     */
    fun isCommented(): Boolean {
        return isComment == 1
    }

    /**
     * The order name, count, isComment, tagId must match writeToParcel.
     */
    constructor(parcel: Parcel) : this(null as JSONObject?) {
        name = parcel.readString()
        count = parcel.readLong()
        isComment = parcel.readInt()
        tagId = parcel.readLong()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeLong(count)
        parcel.writeInt(isComment)
        parcel.writeLong(tagId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserTagInfo> {
        override fun createFromParcel(parcel: Parcel): UserTagInfo {
            return UserTagInfo(parcel)
        }

        override fun newArray(size: Int): Array<UserTagInfo?> {
            return arrayOfNulls(size)
        }
    }


}
