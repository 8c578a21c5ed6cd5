/*
 * Holds two nullable strings, localUrl and onLineUrl, for one user photo and moves them through a
 * Parcel; the no-argument constructor leaves both null.
 */
package com.video.chat.module.user.entity

import android.os.Parcel
import android.os.Parcelable

class UserPhotoEntity() : Parcelable {

    var localUrl: String? = null

    var onLineUrl: String? = null

    /**
     * Reads localUrl first and then onLineUrl, matching writeToParcel; swapping the order on one
     * side would swap the two values.
     */
    constructor(parcel: Parcel) : this() {
        localUrl = parcel.readString()
        onLineUrl = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(localUrl)
        parcel.writeString(onLineUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserPhotoEntity> {
        override fun createFromParcel(parcel: Parcel): UserPhotoEntity {
            return UserPhotoEntity(parcel)
        }

        override fun newArray(size: Int): Array<UserPhotoEntity?> {
            return arrayOfNulls(size)
        }
    }
}
