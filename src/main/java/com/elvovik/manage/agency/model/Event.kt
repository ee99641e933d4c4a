/*
 * Holds one event record as parsed from a JSON response and passes it between Android components
 * as a Parcelable. The nested Deserializer turns a response body holding a JSON array into events
 * through Gson. The Parcel constructor reads fields back in exactly the order writeToParcel writes
 * them, and the group list goes last. equals and hashCode cover every constructor field but leave
 * out groupList.
 */
package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class Event(
    @SerializedName("M_EVENT_TITLE") var m_EVENT_TITLE: String = "",
    var M_EVENT_DESC: String = "",
    @SerializedName("M_EVENT_START_DATE") var m_EVENT_START_DATE: String = "",
    @SerializedName("M_EVENT_END_DATE") var m_EVENT_END_DATE: String = "",
    var M_ALLOW_CHECK_IN: String = "",
    var M_SHOW_ATTENDANCE: String = "",
    var M_EVENT_LOCATION: String = "",
    @SerializedName("M_GEO_LOCATION_LAT") var m_GEO_LOCATION_LAT: Double = 22.3082868,
    @SerializedName("M_GEO_LOCATION_LONG") var m_GEO_LOCATION_LONG: Double = 114.2255335,
    var M_STATUS: String = "",
    @SerializedName("M_LOCATION_FLAG") var m_LOCATION_FLAG: String? = null,
    @SerializedName("M_LOCATION_DISTANCE") var m_LOCATION_DISTANCE: Int = 0,
    var M_GROUP_COUNT: Int = 0,
    @SerializedName("M_CHECK_IN") var m_CHECK_IN: String? = null,
    @SerializedName("M_ATTENDANCE") var m_ATTENDANCE: String? = null,
    var TID: String = "",
    var M_POSTER_URL: String? = null,
    @SerializedName("M_POSTER_FLAG") var m_POSTER_FLAG: String = "N",
    @SerializedName("M_WIFI_NAME") var m_WIFI_NAME: String? = null,
    @SerializedName("M_WIFI_FLAG") var m_WIFI_FLAG: String? = null,
    @SerializedName("M_IS_ADMIN") var m_IS_ADMIN: String? = null
): Parcelable {

    /**
     * Lives outside the primary constructor, so the generated copy, toString and componentN leave
     * it out, and the custom equals and hashCode do too.
     */
    var groupList = ArrayList<Group>()

    /**
     * Each read must mirror the matching write in writeToParcel by position and type. A reordered
     * or skipped field shifts every later read. The !! on non-null fields throws if the parcel
     * holds a null where a non-null string is expected.
     */
    constructor(parcel: Parcel) : this() {
        m_EVENT_TITLE = parcel.readString()!!
        M_EVENT_DESC = parcel.readString()!!
        m_EVENT_START_DATE = parcel.readString()!!
        m_EVENT_END_DATE = parcel.readString()!!
        M_ALLOW_CHECK_IN = parcel.readString()!!
        M_SHOW_ATTENDANCE = parcel.readString()!!
        M_EVENT_LOCATION = parcel.readString()!!
        m_GEO_LOCATION_LAT = parcel.readDouble()
        m_GEO_LOCATION_LONG = parcel.readDouble()
        M_STATUS = parcel.readString()!!
        m_LOCATION_FLAG = parcel.readString()
        m_LOCATION_DISTANCE = parcel.readInt()
        M_GROUP_COUNT = parcel.readInt()
        m_CHECK_IN = parcel.readString()
        m_ATTENDANCE = parcel.readString()
        TID = parcel.readString()!!
        M_POSTER_URL = parcel.readString()
        m_POSTER_FLAG = parcel.readString()!!
        m_WIFI_NAME = parcel.readString()
        m_WIFI_FLAG = parcel.readString()
        m_IS_ADMIN = parcel.readString()
        // Appends into the list created by the initializer, using Group.CREATOR to rebuild each
        // element.
        parcel.readTypedList(groupList, Group.CREATOR)
    }

    /**
     * Fields go out in the same order the Parcel constructor reads them, ending with groupList. A
     * field added here needs the same position added there.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeString(this.m_EVENT_TITLE)
        dest?.writeString(this.M_EVENT_DESC)
        dest?.writeString(this.m_EVENT_START_DATE)
        dest?.writeString(this.m_EVENT_END_DATE)
        dest?.writeString(this.M_ALLOW_CHECK_IN)
        dest?.writeString(this.M_SHOW_ATTENDANCE)
        dest?.writeString(this.M_EVENT_LOCATION)
        dest?.writeDouble(this.m_GEO_LOCATION_LAT)
        dest?.writeDouble(this.m_GEO_LOCATION_LONG)
        dest?.writeString(this.M_STATUS)
        dest?.writeString(this.m_LOCATION_FLAG)
        dest?.writeInt(this.m_LOCATION_DISTANCE)
        dest?.writeInt(this.M_GROUP_COUNT)
        dest?.writeString(this.m_CHECK_IN)
        dest?.writeString(this.m_ATTENDANCE)
        dest?.writeString(this.TID)
        dest?.writeString(this.M_POSTER_URL)
        dest?.writeString(this.m_POSTER_FLAG)
        dest?.writeString(this.m_WIFI_NAME)
        dest?.writeString(this.m_WIFI_FLAG)
        dest?.writeString(this.m_IS_ADMIN)
        dest?.writeTypedList(this.groupList)
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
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
     * Two events with the same scalar fields count as equal even when their groupList contents
     * differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Event) return false

        if (m_EVENT_TITLE != other.m_EVENT_TITLE) return false
        if (M_EVENT_DESC != other.M_EVENT_DESC) return false
        if (m_EVENT_START_DATE != other.m_EVENT_START_DATE) return false
        if (m_EVENT_END_DATE != other.m_EVENT_END_DATE) return false
        if (M_ALLOW_CHECK_IN != other.M_ALLOW_CHECK_IN) return false
        if (M_SHOW_ATTENDANCE != other.M_SHOW_ATTENDANCE) return false
        if (M_EVENT_LOCATION != other.M_EVENT_LOCATION) return false
        // compareTo is used instead of == so that NaN equals NaN and 0.0 differs from -0.0. This
        // matches the bit-based hashing in hashCode.
        if (m_GEO_LOCATION_LAT.compareTo(other.m_GEO_LOCATION_LAT) != 0) return false
        if (m_GEO_LOCATION_LONG.compareTo(other.m_GEO_LOCATION_LONG) != 0) return false
        if (M_STATUS != other.M_STATUS) return false
        if (m_LOCATION_FLAG != other.m_LOCATION_FLAG) return false
        if (m_LOCATION_DISTANCE != other.m_LOCATION_DISTANCE) return false
        if (M_GROUP_COUNT != other.M_GROUP_COUNT) return false
        if (m_CHECK_IN != other.m_CHECK_IN) return false
        if (m_ATTENDANCE != other.m_ATTENDANCE) return false
        if (TID != other.TID) return false
        if (M_POSTER_URL != other.M_POSTER_URL) return false
        if (m_POSTER_FLAG != other.m_POSTER_FLAG) return false
        if (m_WIFI_NAME != other.m_WIFI_NAME) return false
        if (m_WIFI_FLAG != other.m_WIFI_FLAG) return false
        if (m_IS_ADMIN != other.m_IS_ADMIN) return false

        return true
    }

    /**
     * Folds each field in as 31 * result + fieldHash, in the same field order that equals uses.
     * Null optional strings add 0.
     */
    override fun hashCode(): Int {
        var result = m_EVENT_TITLE.hashCode()
        result = 31 * result + M_EVENT_DESC.hashCode()
        result = 31 * result + m_EVENT_START_DATE.hashCode()
        result = 31 * result + m_EVENT_END_DATE.hashCode()
        result = 31 * result + M_ALLOW_CHECK_IN.hashCode()
        result = 31 * result + M_SHOW_ATTENDANCE.hashCode()
        result = 31 * result + M_EVENT_LOCATION.hashCode()
        // Takes the raw 64-bit pattern and XORs its high half into its low half before cutting it
        // to Int, so both halves affect the hash.
        var temp = m_GEO_LOCATION_LAT.toBits()
        result = 31 * result + (temp xor (temp.ushr(32))).toInt()
        temp = m_GEO_LOCATION_LONG.toBits()
        result = 31 * result + (temp xor (temp.ushr(32))).toInt()
        result = 31 * result + M_STATUS.hashCode()
        result = 31 * result + (m_LOCATION_FLAG?.hashCode() ?: 0)
        result = 31 * result + m_LOCATION_DISTANCE
        result = 31 * result + M_GROUP_COUNT
        result = 31 * result + (m_CHECK_IN?.hashCode() ?: 0)
        result = 31 * result + (m_ATTENDANCE?.hashCode() ?: 0)
        result = 31 * result + TID.hashCode()
        result = 31 * result + (M_POSTER_URL?.hashCode() ?: 0)
        result = 31 * result + m_POSTER_FLAG.hashCode()
        result = 31 * result + (m_WIFI_NAME?.hashCode() ?: 0)
        result = 31 * result + (m_WIFI_FLAG?.hashCode() ?: 0)
        result = 31 * result + (m_IS_ADMIN?.hashCode() ?: 0)
        return result
    }

    /**
     * Fuel calls deserialize with the response body as a string. The body must be a JSON array of
     * event objects, and Gson maps each element through the field names above.
     */
    class Deserializer : ResponseDeserializable<Array<Event>> {
        override fun deserialize(content: String): Array<Event>? = Gson().fromJson(content, Array<Event>::class.java)
    }

}
