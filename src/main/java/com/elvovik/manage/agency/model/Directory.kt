/*
 * Holds one directory entry with a title, TID and type. Entries arrive as a JSON array parsed by
 * Gson through Fuel, and travel between Android components as a Parcel using the three-string
 * write and read pair below.
 */
package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Directory constructor(
    var M_TITLE: String = "",
    var TID: String = "",
    var M_TYPE: String = ""
) : Parcelable {
    /**
     * Reads title, TID, then type, matching the write order in writeToParcel.
     */
    constructor(parcel: Parcel) : this() {
        this.M_TITLE = parcel.readString()
        this.TID = parcel.readString()
        this.M_TYPE = parcel.readString()
    }

    class Deserializer : ResponseDeserializable<Array<Directory>> {
        override fun deserialize(content: String): Array<Directory>? {
            // JSON keys must equal the property names, including case, for Gson to fill them.
            return Gson().fromJson(content, Array<Directory>::class.java)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(M_TITLE)
        dest.writeString(TID)
        dest.writeString(M_TYPE)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Static field required by Android to recreate Directory objects from a parcel.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<Directory> {
            override fun createFromParcel(source: Parcel): Directory {
                return Directory(source)
            }

            override fun newArray(size: Int): Array<Directory?> {
                return arrayOfNulls(size)
            }
        }
    }
}
