package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class TargetDetail(var M_PROD_TYPE: String = "",
                        var M_YEAR: String = "",
                        var M1: Double = 0.0,
                        var M2: Double = 0.0,
                        var M3: Double = 0.0,
                        var M4: Double = 0.0,
                        var M5: Double = 0.0,
                        var M6: Double = 0.0,
                        var M7: Double = 0.0,
                        var M8: Double = 0.0,
                        var M9: Double = 0.0,
                        var M10: Double = 0.0,
                        var M11: Double = 0.0,
                        var M12: Double = 0.0,
                        var M_TYPE: String = "") : Parcelable {
    /**
     * Fields are read back in exactly the order writeToParcel writes them, two strings, twelve
     * doubles, then M_TYPE; any reordering or added field must change both sides together.
     */
    constructor(parcel: Parcel) : this() {
        M_PROD_TYPE = parcel.readString()
        M_YEAR = parcel.readString()
        M1 = parcel.readDouble()
        M2 = parcel.readDouble()
        M3 = parcel.readDouble()
        M4 = parcel.readDouble()
        M5 = parcel.readDouble()
        M6 = parcel.readDouble()
        M7 = parcel.readDouble()
        M8 = parcel.readDouble()
        M9 = parcel.readDouble()
        M10 = parcel.readDouble()
        M11 = parcel.readDouble()
        M12 = parcel.readDouble()
        M_TYPE = parcel.readString()
    }

    /**
     * The write order here is the wire format that the Parcel constructor expects; keep it in step
     * with that constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(M_PROD_TYPE)
        dest.writeString(M_YEAR)
        dest.writeDouble(M1)
        dest.writeDouble(M2)
        dest.writeDouble(M3)
        dest.writeDouble(M4)
        dest.writeDouble(M5)
        dest.writeDouble(M6)
        dest.writeDouble(M7)
        dest.writeDouble(M8)
        dest.writeDouble(M9)
        dest.writeDouble(M10)
        dest.writeDouble(M11)
        dest.writeDouble(M12)
        dest.writeString(M_TYPE)
    }

    /**
     * Returns 0 because no field carries a file descriptor.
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

    /**
     * Parses a JSON array of objects whose keys match the property names as written, such as
     * "M_PROD_TYPE" or "M1"; a key absent from the JSON is not guaranteed to take the Kotlin
     * default.
     */
    class Deserializer : ResponseDeserializable<Array<TargetDetail>> {
        override fun deserialize(content: String): Array<TargetDetail>? = Gson().fromJson(content, Array<TargetDetail>::class.java)
    }

}
