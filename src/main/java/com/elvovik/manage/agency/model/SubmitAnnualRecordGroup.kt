/*
 * Groups submit records under one year string. Gson builds the groups from a JSON array, and each
 * group travels as a Parcelable that writes the year first and then the records through
 * SubmitRecord's own Parcelable support.
 */
package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class SubmitAnnualRecordGroup(
    var year: String = "",
    var list: ArrayList<SubmitRecord> = ArrayList()
) : Parcelable {

    constructor(parcel: Parcel) : this() {
        year = parcel.readString()
        // readTypedList fills the empty list made by the default constructor using
        // SubmitRecord.CREATOR, and it must follow the year read to match the write order.
        parcel.readTypedList(list, SubmitRecord.CREATOR)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(year)
        // Writes the record count and then each record, which is the layout readTypedList expects.
        dest.writeTypedList(list)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Deserializer : ResponseDeserializable<Array<SubmitAnnualRecordGroup>> {
        override fun deserialize(content: String): Array<SubmitAnnualRecordGroup>? {
            return Gson().fromJson(content, Array<SubmitAnnualRecordGroup>::class.java)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SubmitAnnualRecordGroup> = object : Parcelable.Creator<SubmitAnnualRecordGroup> {
            override fun createFromParcel(source: Parcel): SubmitAnnualRecordGroup {
                return SubmitAnnualRecordGroup(source)
            }

            override fun newArray(size: Int): Array<SubmitAnnualRecordGroup?> {
                return arrayOfNulls(size)
            }
        }
    }
}
