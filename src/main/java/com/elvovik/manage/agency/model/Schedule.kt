package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * Every field has a default so the no-arg constructor exists for the Parcel constructor to fill
 * in; Gson also leaves a default in place when a JSON key is absent.
 */
data class Schedule(
    var M_USER_KEY: String = "",
    var M_TITLE: String = "",
    var M_GEO_LOCATION_LAT: String? = null,
    var M_GEO_LOCATION_LONG: String? = null,
    var M_FULL_DATE_FLAG: String? = null,
    var M_START_TIME: String? = null,
    var M_END_TIME: String? = null,
    var MESSAGE_TID: String = "",
    var M_ALERT_FLAG: String = "",
    var M_ALERT_BEFORE: String = "",
    var M_URL: String? = null,
    var M_MEMO: String = "",
    var M_LOCATION_DESC: String = "",
    var M_COLOR_CODE: Int = 0,
    var M_EVENT_SCH_FLAG: String = ""): Parcelable {

    /**
     * Reads must follow the exact order and types of writeToParcel; moving, adding or removing one
     * field on only one side shifts every later value.
     */
    constructor(parcel: Parcel): this() {
        M_USER_KEY = parcel.readString()
        M_TITLE = parcel.readString()
        M_GEO_LOCATION_LAT = parcel.readString()
        M_GEO_LOCATION_LONG = parcel.readString()
        M_FULL_DATE_FLAG = parcel.readString()
        M_START_TIME = parcel.readString()
        M_END_TIME = parcel.readString()
        MESSAGE_TID = parcel.readString()
        M_ALERT_FLAG = parcel.readString()
        M_ALERT_BEFORE = parcel.readString()
        M_URL = parcel.readString()
        M_MEMO = parcel.readString()
        M_LOCATION_DESC = parcel.readString()
        // The color code is the only Int in the sequence, so it must be read with readInt at this
        // same position.
        M_COLOR_CODE = parcel.readInt()
        M_EVENT_SCH_FLAG = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(M_USER_KEY)
        dest.writeString(M_TITLE)
        dest.writeString(M_GEO_LOCATION_LAT)
        dest.writeString(M_GEO_LOCATION_LONG)
        dest.writeString(M_FULL_DATE_FLAG)
        dest.writeString(M_START_TIME)
        dest.writeString(M_END_TIME)
        dest.writeString(MESSAGE_TID)
        dest.writeString(M_ALERT_FLAG)
        dest.writeString(M_ALERT_BEFORE)
        dest.writeString(M_URL)
        dest.writeString(M_MEMO)
        dest.writeString(M_LOCATION_DESC)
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
         * Expects a JSON array of schedule objects at the top level; JSON keys must match the
         * property names exactly.
         */
        override fun deserialize(content: String) = Gson().fromJson(content, Array<Schedule>::class.java)
    }

}
