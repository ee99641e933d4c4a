/*
 * Holds one file record that arrives from a server as JSON and travels between Android components
 * as a Parcelable. Deserializer turns a JSON array into File objects. The Parcel constructor and
 * writeToParcel carry the eight constructor strings and must stay in the same order. groupList
 * sits outside the constructor, so it is not parcelled, compared by equals or printed by toString.
 */
package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class File(
        @SerializedName("M_FILE_LOCATION") var m_FILE_LOCATION: String = "",
        @SerializedName("M_FILE_TYPE") var m_FILE_TYPE: String = "",
        var M_FILE_DESC: String = "",
        @SerializedName("M_GROUP_ID") var m_GROUP_ID: String = "",
        var M_SENDER_ID: String = "",
        var M_SEND_TIME: String = "",
        var M_STATUS: String = "",
        var TID: String = ""
): Parcelable {
    /**
     * A File rebuilt from a Parcel always starts with this list empty, because writeToParcel does
     * not write it.
     */
    var groupList: ArrayList<Group> = ArrayList<Group>()

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<File> = object : Parcelable.Creator<File> {
            override fun createFromParcel(source: Parcel): File = File(source)
            override fun newArray(size: Int): Array<File?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads the eight strings in the exact order writeToParcel writes them; reordering either side
     * would put values into the wrong properties.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(m_FILE_LOCATION)
        dest.writeString(m_FILE_TYPE)
        dest.writeString(M_FILE_DESC)
        dest.writeString(m_GROUP_ID)
        dest.writeString(M_SENDER_ID)
        dest.writeString(M_SEND_TIME)
        dest.writeString(M_STATUS)
        dest.writeString(TID)
    }

    override fun toString(): String {
        return "File(M_FILE_LOCATION=$m_FILE_LOCATION, M_FILE_TYPE=$m_FILE_TYPE, M_FILE_DESC=$M_FILE_DESC, M_GROUP_ID=$m_GROUP_ID, M_SENDER_ID=$M_SENDER_ID, M_SEND_TIME=$M_SEND_TIME, M_STATUS=$M_STATUS, TID=$TID)"
    }

    /**
     * Let Gson do the dirty work
     */
    class Deserializer : ResponseDeserializable<Array<File>> {
        /**
         * Keys M_FILE_LOCATION, M_FILE_TYPE and M_GROUP_ID match through SerializedName; the other
         * keys must equal the property names exactly.
         */
        override fun deserialize(content: String): Array<File>? = Gson().fromJson(content, Array<File>::class.java)
    }
}
