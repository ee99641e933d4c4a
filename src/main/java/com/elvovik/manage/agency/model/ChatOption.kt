/*
 * Holds one chat option record, built either from a JSON array response through the nested
 * Gson-based Fuel deserializer or from an Android Parcel. writeToParcel writes the four strings in
 * declaration order, and the Parcel constructor reads them back in that same order. CREATOR turns
 * a parcel back into an instance.
 */
package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class ChatOption constructor(
    var M_HAVE_NEXT: String = "",
    var M_PARENT_ID: String = "",
    var M_CHAT_DESC: String = "",
    var TID: String = ""
) : Parcelable {
    /**
     * Reads must stay in the exact order writeToParcel writes, or the values land in the wrong
     * fields.
     */
    constructor(parcel: Parcel) : this() {
        this.M_HAVE_NEXT = parcel.readString()
        this.M_PARENT_ID = parcel.readString()
        this.M_CHAT_DESC = parcel.readString()
        this.TID = parcel.readString()
    }

    class Deserializer : ResponseDeserializable<Array<ChatOption>> {
        override fun deserialize(content: String): Array<ChatOption>? {
            // Gson matches JSON keys to these property names exactly, so renaming a property
            // changes which key fills it.
            return Gson().fromJson(content, Array<ChatOption>::class.java)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(M_HAVE_NEXT)
        dest.writeString(M_PARENT_ID)
        dest.writeString(M_CHAT_DESC)
        dest.writeString(TID)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Exposed as a static field because Android looks up CREATOR by that name when
         * unparcelling.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<ChatOption> {
            override fun createFromParcel(source: Parcel): ChatOption {
                return ChatOption(source)
            }

            override fun newArray(size: Int): Array<ChatOption?> {
                return arrayOfNulls(size)
            }
        }
    }
}
