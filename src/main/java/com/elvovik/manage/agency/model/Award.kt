/*
 * Holds an award title and its SubAward list, built from a JSON array response by Gson and passed
 * between Android components as a Parcelable. The parcel constructor must read fields in the order
 * writeToParcel writes them: title first, then the typed list.
 */
package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Award(var title: String = "") : Parcelable {
    /**
     * Declared outside the primary constructor, so the data-class equals, hashCode and copy ignore
     * it.
     */
    var awardList = ArrayList<SubAward>()

    class Deserializer : ResponseDeserializable<Array<Award>> {
        override fun deserialize(content: String) = Gson().fromJson(content, Array<Award>::class.java)
    }

    // Parcelable implementation
    constructor(parcel: Parcel) : this() {
        title = parcel.readString()
        parcel.readTypedList(awardList, SubAward.CREATOR)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeTypedList(awardList)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Award> = object : Parcelable.Creator<Award> {
            override fun createFromParcel(source: Parcel): Award = Award(source)
            override fun newArray(size: Int): Array<Award?> = arrayOfNulls(size)

        }
    }
}
