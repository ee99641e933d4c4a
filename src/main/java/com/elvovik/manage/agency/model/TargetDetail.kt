/*
 * Holds one target row of a product type, a year, twelve monthly Double amounts and a type string.
 * It travels between Android components as a Parcelable and is built from an HTTP response body
 * that Fuel hands to the nested Gson deserializer. The parcel constructor and writeToParcel must
 * use the same field order, or later values land in the wrong properties.
 */
package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Only the monthly values are renamed, so JSON keys "M1".."M12" fill m1..m12, while M_PROD_TYPE,
 * M_YEAR and M_TYPE must match their JSON keys exactly. Every parameter has a default, which gives
 * the no-argument constructor that the parcel constructor calls.
 */
data class TargetDetail(var M_PROD_TYPE: String = "",
                        var M_YEAR: String = "",
                        @SerializedName("M1") var m1: Double = 0.0,
                        @SerializedName("M2") var m2: Double = 0.0,
                        @SerializedName("M3") var m3: Double = 0.0,
                        @SerializedName("M4") var m4: Double = 0.0,
                        @SerializedName("M5") var m5: Double = 0.0,
                        @SerializedName("M6") var m6: Double = 0.0,
                        @SerializedName("M7") var m7: Double = 0.0,
                        @SerializedName("M8") var m8: Double = 0.0,
                        @SerializedName("M9") var m9: Double = 0.0,
                        @SerializedName("M10") var m10: Double = 0.0,
                        @SerializedName("M11") var m11: Double = 0.0,
                        @SerializedName("M12") var m12: Double = 0.0,
                        var M_TYPE: String = "") : Parcelable {
    /**
     * Reads two strings, twelve doubles and one string, in the same order writeToParcel writes
     * them.
     */
    constructor(parcel: Parcel) : this() {
        M_PROD_TYPE = parcel.readString()
        M_YEAR = parcel.readString()
        m1 = parcel.readDouble()
        m2 = parcel.readDouble()
        m3 = parcel.readDouble()
        m4 = parcel.readDouble()
        m5 = parcel.readDouble()
        m6 = parcel.readDouble()
        m7 = parcel.readDouble()
        m8 = parcel.readDouble()
        m9 = parcel.readDouble()
        m10 = parcel.readDouble()
        m11 = parcel.readDouble()
        m12 = parcel.readDouble()
        M_TYPE = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(M_PROD_TYPE)
        dest.writeString(M_YEAR)
        dest.writeDouble(m1)
        dest.writeDouble(m2)
        dest.writeDouble(m3)
        dest.writeDouble(m4)
        dest.writeDouble(m5)
        dest.writeDouble(m6)
        dest.writeDouble(m7)
        dest.writeDouble(m8)
        dest.writeDouble(m9)
        dest.writeDouble(m10)
        dest.writeDouble(m11)
        dest.writeDouble(m12)
        dest.writeString(M_TYPE)
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TargetDetail> = object : Parcelable.Creator<TargetDetail> {
            override fun createFromParcel(source: Parcel): TargetDetail {
                return TargetDetail(source)
            }

            override fun newArray(size: Int): Array<TargetDetail?> {
                return arrayOfNulls(size)
            }
        }
    }

    class Deserializer : ResponseDeserializable<Array<TargetDetail>> {
        /**
         * Expects the whole response body to be a JSON array of these objects.
         */
        override fun deserialize(content: String): Array<TargetDetail>? = Gson().fromJson(content, Array<TargetDetail>::class.java)
    }

}
