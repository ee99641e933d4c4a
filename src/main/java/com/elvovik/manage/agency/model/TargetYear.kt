/*
 * Groups one year with two lists of TargetDetail rows, one for targets and one for submissions. It
 * is parceled as the year string followed by both lists, and the parcel constructor reads them
 * back in that same order. Gson can also build arrays of it from a JSON response.
 */
package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class TargetYear(var M_YEAR: String = "") : Parcelable {
    /**
     * These lists are declared in the class body, so the data class's equals, hashCode, toString
     * and copy use only M_YEAR.
     */
    var targetList = ArrayList<TargetDetail>()
    var submitList = ArrayList<TargetDetail>()

    /**
     * readTypedList fills the empty lists that the property initializers have already created, so
     * the list objects stay the same and only their contents come from the parcel.
     */
    constructor(parcel: Parcel) : this() {
        M_YEAR = parcel.readString()
        parcel.readTypedList(targetList, TargetDetail.CREATOR)
        parcel.readTypedList(submitList, TargetDetail.CREATOR)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(M_YEAR)
        dest.writeTypedList(targetList)
        dest.writeTypedList(submitList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TargetYear> = object : Parcelable.Creator<TargetYear> {
            override fun createFromParcel(source: Parcel): TargetYear {
                return TargetYear(source)
            }

            override fun newArray(size: Int): Array<TargetYear?> {
                return arrayOfNulls(size)
            }
        }
    }

    class Deserializer : ResponseDeserializable<Array<TargetYear>> {
        override fun deserialize(content: String): Array<TargetYear>? = Gson().fromJson(content, Array<TargetYear>::class.java)
    }

}
