/*
 * Names the AnchorSeen table and its column keys. FIELDS_ANCHOR pairs each column name with its
 * SQL type string, in declaration order, for the code that builds the table.
 */
package com.video.chat.core.database.anchor

object AnchorTables {

    fun getTableNameOfAnchorSeen(): String = "AnchorSeen"
    const val anchorStatus = "status"
    const val anchorUid = "uid"
    const val anchorRole = "role"
    const val anchorNickname = "nickname"
    const val anchorAvatar = "avatar"
    const val anchorGender = "gender"
    const val anchorCountry = "country"
    const val anchorAge = "age"
    const val anchorTime = "time"

    /**
     * Built on first access. Each inner array is a [name, type] pair. gender and age are INTEGER,
     * time is LONG, and the rest are TEXT.
     */
    val FIELDS_ANCHOR by lazy {
        arrayOf(
                arrayOf(anchorStatus, "TEXT"),
                arrayOf(anchorUid, "TEXT"),
                arrayOf(anchorRole, "TEXT"),
                arrayOf(anchorNickname, "TEXT"),
                arrayOf(anchorAvatar, "TEXT"),
                arrayOf(anchorGender, "INTEGER"),
                arrayOf(anchorCountry, "TEXT"),
                arrayOf(anchorAge, "INTEGER"),
                arrayOf(anchorTime, "LONG"))
    }
}
