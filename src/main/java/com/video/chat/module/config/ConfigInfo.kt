/*
 * Holds one selectable option with a type, a name, an icon and a chosen flag, and flattens it into
 * an Android Parcel so it can be passed between components.
 */
package com.video.chat.module.config

import android.os.Parcel
import android.os.Parcelable

/**
 * 性别等数据
 */
class ConfigInfo() : Parcelable {
    /**
     * 类型标识
     */
    var type: String? = ""

    /**
     * 标题
     */
    var name: String? = ""

    var icon: String? = ""

    var isChoose: Boolean = false

    /**
     * Reads the fields in the exact order writeToParcel wrote them; changing one order without the
     * other shifts every later field.
     */
    constructor(parcel: Parcel) : this() {
        type = parcel.readString()
        name = parcel.readString()
        icon = parcel.readString()
        // Any nonzero byte reads as true, while writeToParcel only ever writes 1 or 0.
        isChoose = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(name)
        parcel.writeString(icon)
        parcel.writeByte(if (isChoose) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ConfigInfo> {
        override fun createFromParcel(parcel: Parcel): ConfigInfo {
            return ConfigInfo(parcel)
        }

        override fun newArray(size: Int): Array<ConfigInfo?> {
            return arrayOfNulls(size)
        }
    }


}
