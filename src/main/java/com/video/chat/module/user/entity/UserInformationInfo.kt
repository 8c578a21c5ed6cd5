/*
 * Holds a user's profile and account figures read from a JSON object and carries them between
 * Android components as a Parcelable. The JSON constructor fills every field through
 * initJsonObject, which also builds the photo list, the UserTagInfo list and the nested
 * BaseUserEntity. The Parcel constructor first runs the JSON constructor with null, which keeps
 * the declared defaults, and then overwrites each field in the exact order writeToParcel wrote
 * them. The small is… helpers turn integer flag codes into booleans.
 */
package com.video.chat.module.user.entity

import android.os.Parcel
import android.os.Parcelable
import com.video.chat.data.entity.BaseUserEntity
import org.json.JSONArray
import org.json.JSONObject

class UserInformationInfo : Parcelable {

    var diamond = 0L

    var likeMe = 0L

    var gold = 0L

    var videoSalary = 0L

    var videoSalaryUnit: String? = null

    var chatSalary = 0L

    var chatSalaryUnit: String? = null

    var isOnline = 0

    var workStartTime = 0L

    var photos: ArrayList<String>? = null

    var tags: ArrayList<UserTagInfo>? = null

    var user: BaseUserEntity? = null

    var signature: String? = null

    var isLike = 0

    var anchorAuditStatus = 0

    var status: String? = null

    var isEdit = 0

    var desktopPush = 0

    var greet: String? = null

    var freeMessageTotal = 0

    var freeMessage = 0


    /**
     * With null, initJsonObject does nothing, so every field keeps its declared default and
     * photos, tags and user stay null.
     */
    constructor(jsonObject: JSONObject?) {
        initJsonObject(jsonObject)
    }

    /**
     * A missing key falls back to the default given in each opt call, so a partial object still
     * yields a fully set instance.
     */
    private fun initJsonObject(jsonObject: JSONObject?) {
        jsonObject?.let {

            diamond = jsonObject.optLong("diamond", 0)

            likeMe = jsonObject.optLong("likeMe", 0)

            gold = jsonObject.optLong("gold", 0)

            videoSalary = jsonObject.optLong("videoSalary", 0)

            videoSalaryUnit = jsonObject.optString("videoSalaryUnit", "")

            chatSalary = jsonObject.optLong("chatSalary", 0)

            chatSalaryUnit = jsonObject.optString("chatSalaryUnit", "")

            isOnline = jsonObject.optInt("isOnline", 0)
            workStartTime = jsonObject.optLong("workStartTime", 0)

            // A fresh empty list is set on every non-null parse, so a missing or empty "photos"
            // array gives an empty list rather than null.
            photos = ArrayList()
            val photoJsonArray: JSONArray? = jsonObject.optJSONArray("photos")
            // The length check only skips the loop: a missing key and an empty array both leave
            // photos empty.
            if (photoJsonArray != null && photoJsonArray.length() > 0) {
                val photoJsonArrayLength = photoJsonArray.length()
                for (i in 0 until photoJsonArrayLength) {
                    photoJsonArray.optString(i)?.let {
                        photos?.add(it)
                    }
                }
            }

            // Entries that are not JSON objects make optJSONObject return null and are skipped, so
            // tags can be shorter than the array; for example, [{…}, "x", {…}] yields two tags.
            tags = ArrayList()
            val tagsJsonArray: JSONArray? = jsonObject.optJSONArray("tags")
            if (tagsJsonArray != null && tagsJsonArray.length() > 0) {
                val tagsJsonArrayLength = tagsJsonArray.length()
                for (i in 0 until tagsJsonArrayLength) {
                    val tagJsonObject = tagsJsonArray.optJSONObject(i)
                    if (tagJsonObject != null) {
                        tags?.add(UserTagInfo(tagJsonObject))
                    }
                }
            }

            // optJSONObject returns null when "user" is absent or not an object, but
            // BaseUserEntity is still built from that value, so user is set whenever the outer
            // JSON is non-null.
            val userJsonObject: JSONObject? = jsonObject.optJSONObject("user")
            user = BaseUserEntity(userJsonObject)

            signature = jsonObject.optString("signature", "")

            isLike = jsonObject.optInt("isLike", 0)

            anchorAuditStatus = jsonObject.optInt("anchorAuditStatus", 0)

            status = jsonObject.optString("status", "")

            isEdit = jsonObject.optInt("isEdit", 0)

            // The default here is 1, unlike the field's declared 0, so a parsed profile without
            // "desktopPush" makes isShowNotification return false.
            desktopPush = jsonObject.optInt("desktopPush", 1)

            greet = jsonObject.optString("greet", "")

            freeMessageTotal = jsonObject.optInt("freeMessageTotal", 0)

            freeMessage = jsonObject.optInt("freeMessage", 0)

        }
    }

    /**
     * Only the exact value 1 counts as liked; 0, 2 or any other code returns false.
     */
    fun isLiked(): Boolean {
        return isLike == 1
    }

    fun isEdited(): Boolean {
        return isEdit == 1
    }

    /**
     * Returns true only for 2; for example, desktopPush 1 (the parse default) or 0 gives false.
     */
    fun isShowNotification(): Boolean {
        return desktopPush == 2
    }


    /**
     * Each read below must keep the same position and type as the matching write in writeToParcel,
     * or every later field receives shifted values.
     */
    constructor(parcel: Parcel) : this(null as JSONObject?) {
        diamond = parcel.readLong()
        likeMe = parcel.readLong()
        gold = parcel.readLong()
        videoSalary = parcel.readLong()
        videoSalaryUnit = parcel.readString()
        chatSalary = parcel.readLong()
        chatSalaryUnit = parcel.readString()
        isOnline = parcel.readInt()
        workStartTime = parcel.readLong()
        // Pairs with writeStringList; a list written as null comes back as null, not empty.
        photos = parcel.createStringArrayList()
        // UserTagInfo.CREATOR rebuilds each element that writeTypedList wrote.
        tags = parcel.createTypedArrayList(UserTagInfo.CREATOR)
        // The class loader of BaseUserEntity lets the parcel locate that class's creator.
        user = parcel.readParcelable(BaseUserEntity::class.java.classLoader)
        signature = parcel.readString()
        isLike = parcel.readInt()
        anchorAuditStatus = parcel.readInt()
        status = parcel.readString()
        isEdit = parcel.readInt()
        desktopPush = parcel.readInt()
        greet = parcel.readString()
        freeMessageTotal = parcel.readInt()
        freeMessage = parcel.readInt()
    }

    /**
     * This field order defines the parcel layout, so a new field must be added at the same
     * position here and in the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(diamond)
        parcel.writeLong(likeMe)
        parcel.writeLong(gold)
        parcel.writeLong(videoSalary)
        parcel.writeString(videoSalaryUnit)
        parcel.writeLong(chatSalary)
        parcel.writeString(chatSalaryUnit)
        parcel.writeInt(isOnline)
        parcel.writeLong(workStartTime)
        parcel.writeStringList(photos)
        parcel.writeTypedList(tags)
        parcel.writeParcelable(user, flags)
        parcel.writeString(signature)
        parcel.writeInt(isLike)
        parcel.writeInt(anchorAuditStatus)
        parcel.writeString(status)
        parcel.writeInt(isEdit)
        parcel.writeInt(desktopPush)
        parcel.writeString(greet)
        parcel.writeInt(freeMessageTotal)
        parcel.writeInt(freeMessage)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The name CREATOR is what Android's Parcelable machinery looks up to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<UserInformationInfo> {
        override fun createFromParcel(parcel: Parcel): UserInformationInfo {
            return UserInformationInfo(parcel)
        }

        override fun newArray(size: Int): Array<UserInformationInfo?> {
            return arrayOfNulls(size)
        }
    }

}
