package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class SubmitRecord(
    var TID: String = "",
    var M_AGENT: String = "",
    var M_FYP: String = "",
    var M_YEAR: String = "",
    var M_MONTH: String = "",
    var M_AFYP: String = "",
    var M_HNP: String = "",
    var M_RECRUIT: String = "",
    var M_FYC: String = "",
    var M_CASE: String = "",
    var M_AFYC: String = "",
    var M_REMARKS: String = ""
) : Parcelable {
    /**
     * Fields are read back in the exact order writeToParcel writes them; reordering either side
     * shifts every value. A null string throws here, so every field must be non-null when written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    /**
     * Writes all twelve fields as strings in constructor order, so a new field must be added at
     * the same position in both methods.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(TID)
        dest.writeString(M_AGENT)
        dest.writeString(M_FYP)
        dest.writeString(M_YEAR)
        dest.writeString(M_MONTH)
        dest.writeString(M_AFYP)
        dest.writeString(M_HNP)
        dest.writeString(M_RECRUIT)
        dest.writeString(M_FYC)
        dest.writeString(M_CASE)
        dest.writeString(M_AFYC)
        dest.writeString(M_REMARKS)
    }

    /**
     * No file descriptors are written, so no special contents are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SubmitRecord> = object : Parcelable.Creator<SubmitRecord> {
            override fun createFromParcel(source: Parcel): SubmitRecord {
                return SubmitRecord(source)
            }

            override fun newArray(size: Int): Array<SubmitRecord?> {
                return arrayOfNulls(size)
            }
        }
    }

    class Deserializer : ResponseDeserializable<Array<SubmitRecord>> {
        /**
         * Expects a JSON array of records; keys must match the property names exactly, including
         * case. Gson can leave fields absent from the JSON as null despite the non-null types.
         */
        override fun deserialize(content: String): Array<SubmitRecord>? = Gson().fromJson(
            content,
            Array<SubmitRecord>::class.java
        )
    }
}
