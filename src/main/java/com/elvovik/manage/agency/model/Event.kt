package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * Wire record for an event; Parcelable so it can travel between components, and deserialized from
 * a JSON array by the nested Deserializer. Every field has a default so the no-argument
 * constructor exists for the Parcel constructor and for Gson.
 */
data class Event(
    var M_EVENT_TITLE: String = "",
    var M_EVENT_DESC: String = "",
    var M_EVENT_START_DATE: String = "",
    var M_EVENT_END_DATE: String = "",
    var M_ALLOW_CHECK_IN: String = "",
    var M_SHOW_ATTENDANCE: String = "",
    var M_EVENT_LOCATION: String = "",
    var M_GEO_LOCATION_LAT: Double = 22.3082868,
    var M_GEO_LOCATION_LONG: Double = 114.2255335,
    var M_STATUS: String = "",
    var M_LOCATION_FLAG: String? = null,
    var M_LOCATION_DISTANCE: Int = 0,
    var M_GROUP_COUNT: Int = 0,
    var M_CHECK_IN: String? = null,
    var M_ATTENDANCE: String? = null,
    var TID: String = "",
    var M_POSTER_URL: String? = null,
    var M_POSTER_FLAG: String = "N",
    var M_WIFI_NAME: String? = null,
    var M_WIFI_FLAG: String? = null,
    var M_IS_ADMIN: String? = null
): Parcelable {

    var groupList = ArrayList<Group>()

    /**
     * Reads must follow exactly the order and types that writeToParcel writes; adding, removing or
     * reordering a field on one side only shifts every later value and corrupts the result.
     */
    constructor(parcel: Parcel) : this() {
        // The non-null fields use !!, so a parcel holding null for any of them throws here rather
        // than yielding an empty string.
        M_EVENT_TITLE = parcel.readString()!!
        M_EVENT_DESC = parcel.readString()!!
        M_EVENT_START_DATE = parcel.readString()!!
        M_EVENT_END_DATE = parcel.readString()!!
        M_ALLOW_CHECK_IN = parcel.readString()!!
        M_SHOW_ATTENDANCE = parcel.readString()!!
        M_EVENT_LOCATION = parcel.readString()!!
        M_GEO_LOCATION_LAT = parcel.readDouble()
        M_GEO_LOCATION_LONG = parcel.readDouble()
        M_STATUS = parcel.readString()!!
        M_LOCATION_FLAG = parcel.readString()
        M_LOCATION_DISTANCE = parcel.readInt()
        M_GROUP_COUNT = parcel.readInt()
        M_CHECK_IN = parcel.readString()
        M_ATTENDANCE = parcel.readString()
        TID = parcel.readString()!!
        M_POSTER_URL = parcel.readString()
        M_POSTER_FLAG = parcel.readString()!!
        M_WIFI_NAME = parcel.readString()
        M_WIFI_FLAG = parcel.readString()
        M_IS_ADMIN = parcel.readString()
        // groupList is declared in the body, not the constructor, so it rides along in the parcel
        // but is left out of equals, hashCode, toString and copy.
        parcel.readTypedList(groupList, Group.CREATOR)
    }

    /**
     * Write order is the contract read back by the Parcel constructor; keep both lists in step.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeString(this.M_EVENT_TITLE)
        dest?.writeString(this.M_EVENT_DESC)
        dest?.writeString(this.M_EVENT_START_DATE)
        dest?.writeString(this.M_EVENT_END_DATE)
        dest?.writeString(this.M_ALLOW_CHECK_IN)
        dest?.writeString(this.M_SHOW_ATTENDANCE)
        dest?.writeString(this.M_EVENT_LOCATION)
        dest?.writeDouble(this.M_GEO_LOCATION_LAT)
        dest?.writeDouble(this.M_GEO_LOCATION_LONG)
        dest?.writeString(this.M_STATUS)
        dest?.writeString(this.M_LOCATION_FLAG)
        dest?.writeInt(this.M_LOCATION_DISTANCE)
        dest?.writeInt(this.M_GROUP_COUNT)
        dest?.writeString(this.M_CHECK_IN)
        dest?.writeString(this.M_ATTENDANCE)
        dest?.writeString(this.TID)
        dest?.writeString(this.M_POSTER_URL)
        dest?.writeString(this.M_POSTER_FLAG)
        dest?.writeString(this.M_WIFI_NAME)
        dest?.writeString(this.M_WIFI_FLAG)
        dest?.writeString(this.M_IS_ADMIN)
        dest?.writeTypedList(this.groupList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Event> = object : Parcelable.Creator<Event> {
            override fun createFromParcel(source: Parcel): Event {
                return Event(source)
            }

            override fun newArray(size: Int): Array<Event?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Compares every constructor field but not groupList, so two events with different groups can
     * still be equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Event) return false

        if (M_EVENT_TITLE != other.M_EVENT_TITLE) return false
        if (M_EVENT_DESC != other.M_EVENT_DESC) return false
        if (M_EVENT_START_DATE != other.M_EVENT_START_DATE) return false
        if (M_EVENT_END_DATE != other.M_EVENT_END_DATE) return false
        if (M_ALLOW_CHECK_IN != other.M_ALLOW_CHECK_IN) return false
        if (M_SHOW_ATTENDANCE != other.M_SHOW_ATTENDANCE) return false
        if (M_EVENT_LOCATION != other.M_EVENT_LOCATION) return false
        // Doubles are compared with compareTo, so NaN equals NaN and 0.0 differs from -0.0,
        // matching the bit-based hash below.
        if (M_GEO_LOCATION_LAT.compareTo(other.M_GEO_LOCATION_LAT) != 0) return false
        if (M_GEO_LOCATION_LONG.compareTo(other.M_GEO_LOCATION_LONG) != 0) return false
        if (M_STATUS != other.M_STATUS) return false
        if (M_LOCATION_FLAG != other.M_LOCATION_FLAG) return false
        if (M_LOCATION_DISTANCE != other.M_LOCATION_DISTANCE) return false
        if (M_GROUP_COUNT != other.M_GROUP_COUNT) return false
        if (M_CHECK_IN != other.M_CHECK_IN) return false
        if (M_ATTENDANCE != other.M_ATTENDANCE) return false
        if (TID != other.TID) return false
        if (M_POSTER_URL != other.M_POSTER_URL) return false
        if (M_POSTER_FLAG != other.M_POSTER_FLAG) return false
        if (M_WIFI_NAME != other.M_WIFI_NAME) return false
        if (M_WIFI_FLAG != other.M_WIFI_FLAG) return false
        if (M_IS_ADMIN != other.M_IS_ADMIN) return false

        return true
    }

    /**
     * Must cover the same fields as equals; a field added to one and not the other breaks
     * hash-based collections.
     */
    override fun hashCode(): Int {
        var result = M_EVENT_TITLE.hashCode()
        result = 31 * result + M_EVENT_DESC.hashCode()
        result = 31 * result + M_EVENT_START_DATE.hashCode()
        result = 31 * result + M_EVENT_END_DATE.hashCode()
        result = 31 * result + M_ALLOW_CHECK_IN.hashCode()
        result = 31 * result + M_SHOW_ATTENDANCE.hashCode()
        result = 31 * result + M_EVENT_LOCATION.hashCode()
        // Folds the 64 bits of the double into an int by XOR of the high and low halves, the same
        // as java.lang.Double.hashCode.
        var temp = M_GEO_LOCATION_LAT.toBits()
        result = 31 * result + (temp xor (temp.ushr(32))).toInt()
        temp = M_GEO_LOCATION_LONG.toBits()
        result = 31 * result + (temp xor (temp.ushr(32))).toInt()
        result = 31 * result + M_STATUS.hashCode()
        result = 31 * result + (M_LOCATION_FLAG?.hashCode() ?: 0)
        result = 31 * result + M_LOCATION_DISTANCE
        result = 31 * result + M_GROUP_COUNT
        result = 31 * result + (M_CHECK_IN?.hashCode() ?: 0)
        result = 31 * result + (M_ATTENDANCE?.hashCode() ?: 0)
        result = 31 * result + TID.hashCode()
        result = 31 * result + (M_POSTER_URL?.hashCode() ?: 0)
        result = 31 * result + M_POSTER_FLAG.hashCode()
        result = 31 * result + (M_WIFI_NAME?.hashCode() ?: 0)
        result = 31 * result + (M_WIFI_FLAG?.hashCode() ?: 0)
        result = 31 * result + (M_IS_ADMIN?.hashCode() ?: 0)
        return result
    }

    class Deserializer : ResponseDeserializable<Array<Event>> {
        /**
         * Expects a top-level JSON array; keys must match the property names exactly. Gson may set
         * a non-null property to null when the JSON holds an explicit null.
         */
        override fun deserialize(content: String): Array<Event>? = Gson().fromJson(content, Array<Event>::class.java)
    }

}
