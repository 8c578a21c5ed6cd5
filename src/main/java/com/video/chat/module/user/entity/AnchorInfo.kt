/*
 * Holds an anchor's online status and user entity, filled from a JSON object or restored from a
 * Parcel in the same order writeToParcel writes them.
 */
package com.video.chat.module.user.entity

import android.os.Parcel
import android.os.Parcelable
import com.video.chat.data.entity.BaseUserEntity
import org.json.JSONObject

class AnchorInfo: Parcelable {
    var status: String? = null
    var user: BaseUserEntity? = null //用户信息

    /**
     * JvmOverloads also generates the no-argument constructor that the Parcel constructor chains
     * to; a null JSON object leaves both fields null.
     */
    @JvmOverloads
    constructor(jsonObject: JSONObject? = null) {
        initJsonObject(jsonObject)
    }

    private fun initJsonObject(jsonObject: JSONObject?) {
        if (null == jsonObject) {
            return
        }
        // A missing status becomes offline, and user is built even when the user key is absent,
        // from a null object.
        status = jsonObject.optString("status", "offline")
        user = BaseUserEntity(jsonObject.optJSONObject("user"))
    }

    constructor(parcel: Parcel) : this() {
        status = parcel.readString()
        user = parcel.readParcelable(BaseUserEntity::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(status)
        parcel.writeParcelable(user, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AnchorInfo> {
        override fun createFromParcel(parcel: Parcel): AnchorInfo {
            return AnchorInfo(parcel)
        }

        override fun newArray(size: Int): Array<AnchorInfo?> {
            return arrayOfNulls(size)
        }
    }
}
