/*
 * Describes one call record: duration, online flag, status, who dialed and who hung up, plus the
 * other user, read from JSON or a Parcel. The helper methods turn the raw strings and int into
 * booleans by exact value comparison.
 */
package com.video.chat.module.user.entity

import android.os.Parcel
import android.os.Parcelable
import com.video.chat.data.entity.BaseUserEntity
import org.json.JSONObject

class ChatRecordsInfo : Parcelable {
    var duration: String? = null //通话时间
    var isOnline = -1 //是否在线：1是
    var status: String? = null //在线状态
    var callMethod: String? = null //主动打电话方（值为active时用户是主动拨打方）
    var hangUp: String? = null //挂断方（active、preActive）
    var user: BaseUserEntity? = null //用户信息

    constructor(jsonObject: JSONObject?) {
        initJsonObject(jsonObject)
    }


    /**
     * Chains to the JSON constructor with null, which keeps the defaults, then reads fields in
     * exactly the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(null) {
        duration = parcel.readString()
        isOnline = parcel.readInt()
        status = parcel.readString()
        callMethod = parcel.readString()
        hangUp = parcel.readString()
        user = parcel.readParcelable(BaseUserEntity::class.java.classLoader)
    }

    fun isCallMethod(): Boolean {
        return callMethod.equals("active")
    }

    fun isHangUp(): Boolean {
        // Null or any other value, including the empty default from JSON, gives false.
        return hangUp.equals("active") || hangUp.equals("preActive")
    }

    fun isPre(): Boolean {
        // Requires hangUp to be non-null; for example preActive gives true, while active and the
        // empty JSON default give false.
        return hangUp!!.startsWith("pre")
    }

    fun isOnLine(): Boolean {
        return isOnline == 1
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(duration)
        parcel.writeInt(isOnline)
        parcel.writeString(status)
        parcel.writeString(callMethod)
        parcel.writeString(hangUp)
        parcel.writeParcelable(user, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    private fun initJsonObject(jsonObject: JSONObject?) {
        if (jsonObject == null) {
            return
        }
        duration = jsonObject.optString("duration")
        // -1 is kept when the key is missing, so isOnLine is false unless the value is exactly 1.
        isOnline = jsonObject.optInt("isOnline", -1)
        status = jsonObject.optString("status", "offline")

        callMethod = jsonObject.optString("callMethod", "")
        hangUp = jsonObject.optString("hangUp", "")

        val userItem = jsonObject.optJSONObject("user")
        user = BaseUserEntity(userItem)

    }

    companion object CREATOR : Parcelable.Creator<ChatRecordsInfo> {
        override fun createFromParcel(parcel: Parcel): ChatRecordsInfo {
            return ChatRecordsInfo(parcel)
        }

        override fun newArray(size: Int): Array<ChatRecordsInfo?> {
            return arrayOfNulls(size)
        }
    }

}
