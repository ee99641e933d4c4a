/*
 * Holds one award row that Gson builds from a JSON array response through the nested Fuel
 * deserializer. It also travels between Android components as a Parcelable. The Parcel constructor
 * must read the five fields in the same order that writeToParcel writes them.
 */
package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class SubAward(
    var M_PERIOD: String = "",
    @SerializedName("M_AWARD_TITLE") var m_AWARD_TITLE: String = "",
    @SerializedName("M_AMOUNT") var m_AMOUNT: String = "",
    var TID: String = "",
    @SerializedName("M_CAL_TYPE") var m_CAL_TYPE: String = ""
) : Parcelable {

    /**
     * Swapping any read here against the writes below would put values into the wrong properties.
     */
    constructor(parcel: Parcel) : this() {
        M_PERIOD = parcel.readString()
        m_AWARD_TITLE = parcel.readString()
        m_AMOUNT = parcel.readString()
        TID = parcel.readString()
        m_CAL_TYPE = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(M_PERIOD)
        dest.writeString(m_AWARD_TITLE)
        dest.writeString(m_AMOUNT)
        dest.writeString(TID)
        dest.writeString(m_CAL_TYPE)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Deserializer : ResponseDeserializable<Array<SubAward>> {
        override fun deserialize(content: String): Array<SubAward>? {
            // The body must be a top-level JSON array, and each element becomes one SubAward.
            return Gson().fromJson(content, Array<SubAward>::class.java)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SubAward> = object : Parcelable.Creator<SubAward> {
            override fun createFromParcel(source: Parcel): SubAward {
                return SubAward(source)
            }

            override fun newArray(size: Int): Array<SubAward?> {
                return arrayOfNulls(size)
            }
        }
    }
}
