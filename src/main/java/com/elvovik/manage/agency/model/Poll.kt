/*
 * Holds one poll as a JSON-mapped model that can also travel between Android components as a
 * Parcelable. The Fuel deserializer turns a response body that is a JSON array into poll objects
 * through Gson. The parcel constructor must read fields in exactly the order writeToParcel writes
 * them: the twelve strings first, then the option list and the group list.
 */
package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.InputStream
import java.io.Reader

data class Poll(
        var M_POLL_TITLE: String = "",
        var M_POLL_DESC: String= "",
        @SerializedName("M_POLL_START_DATE") var m_POLL_START_DATE: String= "",
        var M_POLL_END_DATE: String= "",
        var TID: String= "",
        var M_GROUP_COUNT: String= "",
        var M_MULTIPLE_CHOICE: String= "",
        var M_HIDE_VOTE: String= "",
        @SerializedName("M_POLL_SELECTED") var m_POLL_SELECTED: String? = null,
        var M_STATUS: String= "",
        @SerializedName("M_IS_ADMIN") var m_IS_ADMIN: String= "",
        var M_HIDE_MEMBER_VOTE_STATUS: String? = null
): Parcelable {
    /**
     * Being declared in the body, these lists are left out of the data class's equals, hashCode,
     * copy and toString.
     */
    var optionList = arrayListOf<PollOption>()
    var groupList = arrayListOf<Group>()

    /**
     * Mirrors writeToParcel; reordering or adding a field on one side alone shifts every later
     * read.
     */
    constructor(parcel: Parcel) : this() {
        M_POLL_TITLE = parcel.readString()
        M_POLL_DESC = parcel.readString()
        m_POLL_START_DATE = parcel.readString()
        M_POLL_END_DATE = parcel.readString()
        TID = parcel.readString()
        M_GROUP_COUNT = parcel.readString()
        M_MULTIPLE_CHOICE = parcel.readString()
        M_HIDE_VOTE = parcel.readString()
        m_POLL_SELECTED = parcel.readString()
        M_STATUS = parcel.readString()
        m_IS_ADMIN = parcel.readString()
        M_HIDE_MEMBER_VOTE_STATUS = parcel.readString()
        // readTypedList fills the already created empty lists in place.
        parcel.readTypedList(optionList, PollOption.CREATOR)
        parcel.readTypedList(groupList, Group.CREATOR)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeString(M_POLL_TITLE)
        dest?.writeString(M_POLL_DESC)
        dest?.writeString(m_POLL_START_DATE)
        dest?.writeString(M_POLL_END_DATE)
        dest?.writeString(TID)
        dest?.writeString(M_GROUP_COUNT)
        dest?.writeString(M_MULTIPLE_CHOICE)
        dest?.writeString(M_HIDE_VOTE)
        dest?.writeString(m_POLL_SELECTED)
        dest?.writeString(M_STATUS)
        dest?.writeString(m_IS_ADMIN)
        dest?.writeString(M_HIDE_MEMBER_VOTE_STATUS)
        dest?.writeTypedList(optionList)
        dest?.writeTypedList(groupList)
    }

    /**
     * Zero signals that the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    class Deserializer : ResponseDeserializable<Array<Poll>> {
        /**
         * Expects a top-level JSON array.
         */
        override fun deserialize(content: String): Array<Poll>? {
            return Gson().fromJson(content, Array<Poll>::class.java)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Poll> = object : Parcelable.Creator<Poll> {
            override fun createFromParcel(source: Parcel): Poll {
                return Poll(source)
            }

            override fun newArray(size: Int): Array<Poll?> {
                return arrayOfNulls(size)
            }
        }
    }
}
