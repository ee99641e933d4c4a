/*
 * Holds one news item that is parsed from a JSON array response and carried between Android
 * components as a Parcelable. The Deserializer builds an array from the response text with Gson.
 * The Parcel constructor reads the six strings in exactly the order writeToParcel writes them.
 */
package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class News(
        var TID: String = "",
        var M_TITLE: String = "",
        var M_DESC: String = "",
        var M_LINK: String = "",
        var M_SUBMIT_MONTH: String = "",
        var M_PERIOD: String = "") : Parcelable {
    /**
     * Starts from the all-default constructor, then overwrites each field; moving any read here
     * without moving the matching write shifts every later value.
     */
    constructor(parcel: Parcel) : this() {
        TID = parcel.readString()
        M_TITLE = parcel.readString()
        M_DESC = parcel.readString()
        M_LINK = parcel.readString()
        M_SUBMIT_MONTH = parcel.readString()
        M_PERIOD = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(TID)
        dest.writeString(M_TITLE)
        dest.writeString(M_DESC)
        dest.writeString(M_LINK)
        dest.writeString(M_SUBMIT_MONTH)
        dest.writeString(M_PERIOD)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<News> = object : Parcelable.Creator<News> {
            override fun createFromParcel(source: Parcel): News {
                return News(source)
            }

            override fun newArray(size: Int): Array<News?> {
                return arrayOfNulls(size)
            }
        }
    }

    class Deserializer : ResponseDeserializable<Array<News>> {
        /**
         * With no SerializedName annotations, the JSON keys must equal the property names, such as
         * M_TITLE.
         */
        override fun deserialize(content: String): Array<News>? = Gson().fromJson(content, Array<News>::class.java)
    }
}
