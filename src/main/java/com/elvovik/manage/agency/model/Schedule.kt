/*
 * Holds one schedule entry, a flat record of strings plus an integer color code, that travels two
 * ways: Gson decodes it from a JSON array in a Fuel response, and Android passes it between
 * components as a Parcelable. The parcel is written and read field by field in one fixed order, so
 * the parcel constructor must mirror writeToParcel exactly.
 */
package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class Schedule(
    var M_USER_KEY: String = "",
    var M_TITLE: String = "",
    @SerializedName("M_GEO_LOCATION_LAT") var m_GEO_LOCATION_LAT: String? = null,
    @SerializedName("M_GEO_LOCATION_LONG") var m_GEO_LOCATION_LONG: String? = null,
    @SerializedName("M_FULL_DATE_FLAG") var m_FULL_DATE_FLAG: String? = null,
    @SerializedName("M_START_TIME") var m_START_TIME: String? = null,
    @SerializedName("M_END_TIME") var m_END_TIME: String? = null,
    var MESSAGE_TID: String = "",
    @SerializedName("M_ALERT_FLAG") var m_ALERT_FLAG: String = "",
    @SerializedName("M_ALERT_BEFORE") var m_ALERT_BEFORE: String = "",
    var M_URL: String? = null,
    var M_MEMO: String = "",
    @SerializedName("M_LOCATION_DESC") var m_LOCATION_DESC: String = "",
    var M_COLOR_CODE: Int = 0,
    var M_EVENT_SCH_FLAG: String = ""): Parcelable {

    /**
     * Reads values in exactly the order writeToParcel wrote them, with the color code as the only
     * int. Changing the order on one side alone shifts every later value.
     */
    constructor(parcel: Parcel): this() {
        M_USER_KEY = parcel.readString()
        M_TITLE = parcel.readString()
        m_GEO_LOCATION_LAT = parcel.readString()
        m_GEO_LOCATION_LONG = parcel.readString()
        m_FULL_DATE_FLAG = parcel.readString()
        m_START_TIME = parcel.readString()
        m_END_TIME = parcel.readString()
        MESSAGE_TID = parcel.readString()
        m_ALERT_FLAG = parcel.readString()
        m_ALERT_BEFORE = parcel.readString()
        M_URL = parcel.readString()
        M_MEMO = parcel.readString()
        m_LOCATION_DESC = parcel.readString()
        M_COLOR_CODE = parcel.readInt()
        M_EVENT_SCH_FLAG = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(M_USER_KEY)
        dest.writeString(M_TITLE)
        dest.writeString(m_GEO_LOCATION_LAT)
        dest.writeString(m_GEO_LOCATION_LONG)
        dest.writeString(m_FULL_DATE_FLAG)
        dest.writeString(m_START_TIME)
        dest.writeString(m_END_TIME)
        dest.writeString(MESSAGE_TID)
        dest.writeString(m_ALERT_FLAG)
        dest.writeString(m_ALERT_BEFORE)
        dest.writeString(M_URL)
        dest.writeString(M_MEMO)
        dest.writeString(m_LOCATION_DESC)
        dest.writeInt(M_COLOR_CODE)
        dest.writeString(M_EVENT_SCH_FLAG)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Schedule> = object : Parcelable.Creator<Schedule> {
            override fun createFromParcel(source: Parcel): Schedule {
                return Schedule(source)
            }

            override fun newArray(size: Int): Array<Schedule?> {
                return arrayOfNulls(size)
            }
        }
    }

    class Deserializer : ResponseDeserializable<Array<Schedule>> {
        /**
         * Expects the whole response body to be a JSON array. A single JSON object fails to parse
         * in Gson.
         */
        override fun deserialize(content: String) = Gson().fromJson(content, Array<Schedule>::class.java)
    }

}
