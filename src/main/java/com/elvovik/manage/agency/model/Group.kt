/*
 * Holds a group record that Gson builds from a JSON array and that Android passes between
 * components as a Parcel. The list fields sit outside the primary constructor, so data-class
 * equals, hashCode, copy and toString ignore them, yet they still travel through parcels. Reading
 * a parcel must follow the exact order used when writing it.
 */
package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class Group(
    var M_SHOW_FLAG: String = "",
    var M_UPDATE_USER: String? = null,
    var M_GROUP_DESCRIPTION: String = "",
    var M_UPDATE_DATE: String? = null,
    var M_CREATE_DATE: String? = null,
    @SerializedName("M_GROUP_TITLE") var m_GROUP_TITLE: String? = null,
    @SerializedName("M_GROUP_ICON") var m_GROUP_ICON: String? = null,
    var MEMBER_COUNT: String = "",
    var TID: String = "",
    @SerializedName("M_IS_ADMIN") var m_IS_ADMIN: String = "N"
) : Parcelable {

    /**
     * Declared in the class body rather than the constructor, so a copy() starts with an empty
     * list.
     */
    var memberList: ArrayList<Agent> = arrayListOf()
    var adminList: ArrayList<Agent> = arrayListOf()

    /**
     * Reads back the ten strings, then both lists, in the same order writeToParcel writes them;
     * the lists fill the empty ones created above.
     */
    constructor(parcel: Parcel) : this() {
        M_SHOW_FLAG = parcel.readString()
        M_UPDATE_USER = parcel.readString()
        M_GROUP_DESCRIPTION = parcel.readString()
        M_UPDATE_DATE = parcel.readString()
        M_CREATE_DATE = parcel.readString()
        m_GROUP_TITLE = parcel.readString()
        m_GROUP_ICON = parcel.readString()
        MEMBER_COUNT = parcel.readString()
        TID = parcel.readString()
        m_IS_ADMIN = parcel.readString()
        parcel.readTypedList(memberList, Agent.CREATOR)
        parcel.readTypedList(adminList, Agent.CREATOR)
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(M_SHOW_FLAG)
        writeString(M_UPDATE_USER)
        writeString(M_GROUP_DESCRIPTION)
        writeString(M_UPDATE_DATE)
        writeString(M_CREATE_DATE)
        writeString(m_GROUP_TITLE)
        writeString(m_GROUP_ICON)
        writeString(MEMBER_COUNT)
        writeString(TID)
        writeString(m_IS_ADMIN)
        // Lists go last, after all ten strings.
        writeTypedList(memberList)
        writeTypedList(adminList)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Group> = object : Parcelable.Creator<Group> {
            override fun createFromParcel(source: Parcel): Group = Group(source)
            override fun newArray(size: Int): Array<Group?> = arrayOfNulls(size)
        }
    }

    class Deserializer : ResponseDeserializable<Array<Group>> {
        /**
         * Parses the whole response body as a JSON array of groups.
         */
        override fun deserialize(content: String): Array<Group>? = Gson().fromJson(
            content,
            Array<Group>::class.java
        )
    }
}
