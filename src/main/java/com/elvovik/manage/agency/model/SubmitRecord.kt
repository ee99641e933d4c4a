/*
 * Holds one submitted record of twelve string fields and moves it two ways: the nested
 * Deserializer uses Gson to turn Fuel responses into arrays of records, and Parcelable passes
 * records between Android components. The Parcel constructor and writeToParcel must keep the same
 * field order, because a parcel carries values by position, not by name.
 */
package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class SubmitRecord(
    var TID: String = "",
    var M_AGENT: String = "",
    @SerializedName("M_FYP") var m_FYP: String = "",
    var M_YEAR: String = "",
    var M_MONTH: String = "",
    @SerializedName("M_AFYP") var m_AFYP: String = "",
    @SerializedName("M_HNP") var m_HNP: String = "",
    @SerializedName("M_RECRUIT") var m_RECRUIT: String = "",
    @SerializedName("M_FYC") var m_FYC: String = "",
    @SerializedName("M_CASE") var m_CASE: String = "",
    @SerializedName("M_AFYC") var m_AFYC: String = "",
    @SerializedName("M_REMARKS") var m_REMARKS: String = ""
) : Parcelable {
    /**
     * Rebuilds a record by reading strings back in the exact order writeToParcel wrote them;
     * reordering either side would shift values into the wrong fields.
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

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(TID)
        dest.writeString(M_AGENT)
        dest.writeString(m_FYP)
        dest.writeString(M_YEAR)
        dest.writeString(M_MONTH)
        dest.writeString(m_AFYP)
        dest.writeString(m_HNP)
        dest.writeString(m_RECRUIT)
        dest.writeString(m_FYC)
        dest.writeString(m_CASE)
        dest.writeString(m_AFYC)
        dest.writeString(m_REMARKS)
    }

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
        override fun deserialize(content: String): Array<SubmitRecord>? = Gson().fromJson(
            content,
            Array<SubmitRecord>::class.java
        )
    }
}
