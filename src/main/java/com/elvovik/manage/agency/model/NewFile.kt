/*
 * Describes one file entry that arrives as a JSON array from a Fuel request and is passed between
 * Android components as a Parcelable. The Deserializer turns a response body into an array with
 * Gson. The Parcel constructor and writeToParcel move the same seven strings plus groupIdList, and
 * both must keep the same order.
 */
package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class NewFile(
        @SerializedName("M_TYPE_CATE") var m_TYPE_CATE: String = "",
        var M_SEQ: String = "",
        var M_PARENT_ID: String = "",
        var M_TYPE_DESC: String = "",
        var M_CREATE_DATE: String? = null,
        @SerializedName("M_TYPE_URL") var m_TYPE_URL: String = "",
        var TID: String = "") : Parcelable {
    /**
     * Declared in the body, so equals, hashCode, toString and copy ignore it, and copy() starts
     * with an empty list.
     */
    var groupIdList = arrayListOf<String>()
    constructor(parcel: Parcel) : this() {
        m_TYPE_CATE = parcel.readString()
        M_SEQ = parcel.readString()
        M_PARENT_ID = parcel.readString()
        M_TYPE_DESC = parcel.readString()
        M_CREATE_DATE = parcel.readString()
        m_TYPE_URL = parcel.readString()
        TID = parcel.readString()

        // Fills the existing list in place after the seven strings, matching the last write in
        // writeToParcel.
        parcel.readStringList(groupIdList)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(m_TYPE_CATE)
        dest.writeString(M_SEQ)
        dest.writeString(M_PARENT_ID)
        dest.writeString(M_TYPE_DESC)
        dest.writeString(M_CREATE_DATE)
        dest.writeString(m_TYPE_URL)
        dest.writeString(TID)
        dest.writeStringList(groupIdList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewFile> = object : Parcelable.Creator<NewFile> {
            override fun createFromParcel(source: Parcel): NewFile {
                return NewFile(source)
            }

            override fun newArray(size: Int): Array<NewFile?> {
                return arrayOfNulls(size)
            }
        }
    }

    class Deserializer : ResponseDeserializable<Array<NewFile>> {
        /**
         * The annotated JSON keys map to the lowercase-prefixed properties; every other JSON key
         * must match its property name exactly.
         */
        override fun deserialize(content: String): Array<NewFile>? = Gson().fromJson(content, Array<NewFile>::class.java)
    }
}
