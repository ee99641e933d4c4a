/*
 * Holds one task as it moves through the app. Fuel's Deserializer has Gson fill tasks from the
 * server's JSON array, and SerializedName maps the upper-case keys to the fields. The Parcelable
 * part lets a task travel in Intents and Bundles. The Parcel constructor reads fields in the same
 * order that writeToParcel writes them, with memberList last.
 */
package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to an empty string, which gives the class the no-argument constructor that
 * this() in the Parcel constructor calls. TID has no SerializedName, so Gson matches it by its
 * field name. Because memberList is outside the primary constructor, equals, hashCode and copy
 * ignore it.
 */
data class Task(
    var TID: String = "",
    @SerializedName("M_TASK_TITLE") var m_TASK_TITLE: String = "",
    @SerializedName("M_TASK_DESC") var m_TASK_DESC: String = "",
    @SerializedName("M_TASK_MOMENT") var m_TASK_MOMENT: String = "",
    @SerializedName("M_TASK_JOIN_FLAG") var m_TASK_JOIN_FLAG: String = "",
    @SerializedName("M_TASK_COMPLETE_FLAG") var m_TASK_COMPLETE_FLAG: String = "",
    @SerializedName("M_CREATE_USER") var m_CREATE_USER: String = ""
) : Parcelable {

    /**
     * Filled on the client only (the members picked for the task), so it stays out of the primary
     * constructor, yet it is still parcelled.
     */
    var memberList: ArrayList<Agent> = arrayListOf()

    /**
     * Fields are read back in exactly the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this() {
        TID = parcel.readString()
        m_TASK_TITLE = parcel.readString()
        m_TASK_DESC = parcel.readString()
        m_TASK_MOMENT = parcel.readString()
        m_TASK_JOIN_FLAG = parcel.readString()
        m_TASK_COMPLETE_FLAG = parcel.readString()
        m_CREATE_USER = parcel.readString()
        // readTypedList replaces memberList's contents with Agents built by Agent.CREATOR. It
        // reads the count-prefixed layout that writeTypedList produces.
        parcel.readTypedList(memberList, Agent.CREATOR)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(TID)
        dest.writeString(m_TASK_TITLE)
        dest.writeString(m_TASK_DESC)
        dest.writeString(m_TASK_MOMENT)
        dest.writeString(m_TASK_JOIN_FLAG)
        dest.writeString(m_TASK_COMPLETE_FLAG)
        dest.writeString(m_CREATE_USER)
        dest.writeTypedList(memberList)
    }

    override fun describeContents(): Int {
        // 0 means none of the written values carries a file descriptor.
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Task> = object : Parcelable.Creator<Task> {
            override fun createFromParcel(source: Parcel): Task {
                return Task(source)
            }

            override fun newArray(size: Int): Array<Task?> {
                return arrayOfNulls(size)
            }
        }
    }

    class Deserializer : ResponseDeserializable<Array<Task>> {
        /**
         * Fuel calls this with the response body. The body must be a JSON array of task objects,
         * or Gson throws.
         */
        override fun deserialize(content: String): Array<Task>? = Gson().fromJson(content, Array<Task>::class.java)
    }
}
