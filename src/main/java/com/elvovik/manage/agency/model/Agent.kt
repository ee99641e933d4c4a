/*
 * Holds one agent record that is read from a server's JSON, passed between Android components as a
 * Parcelable and shown as an @-mention through the Mentionable interface. The nested Deserializer
 * lets a Fuel response body be turned into an array of agents with Gson. Parcelling packs the 14
 * fields into one string array, and the parcel constructor unpacks the same positions. All mention
 * text and the mention id come from USERDESC.
 */
package com.elvovik.manage.agency.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.linkedin.android.spyglass.mentions.Mentionable
import kotlin.jvm.JvmField

data class Agent(
        var USERKEY:String = "",
        var USERDESC:String = "",
        var SECURITYKEY:String = "",
        var USER_EMAIL:String = "",
        var COMPANY_ID:String = "",
        var ACTIVE:String = "",
        @SerializedName("M_PROFILE_PIC") var m_PROFILE_PIC:String = "",
        var M_REGION_KEY:String = "",
        var M_DIVISION_CODE:String = "",
        var M_TITLE_KEY:String = "",
        var M_RECRUITED_BY:String = "",
        var M_IS_PENDING:String = "N",
        var M_CONTRACT_MONTH:String = "",
        var M_CLIENT_COMPANY:String = ""
) : Parcelable, Mentionable {
    class Deserializer : ResponseDeserializable<Array<Agent>> {
        /**
         * Gson matches JSON keys to property names, except M_PROFILE_PIC, which the SerializedName
         * annotation maps to m_PROFILE_PIC.
         */
        override fun deserialize(content: String) = Gson().fromJson(content,Array<Agent>::class.java)
    }
    constructor(parcel: Parcel) : this() {
        // readStringArray fills an existing array and needs its length to equal the written
        // length, so this must stay 14 and match writeToParcel.
        var s = Array<String>(14,init = {""})
        parcel.readStringArray(s)
        USERKEY = s[0]
        USERDESC = s[1]
        USER_EMAIL = s[2]
        COMPANY_ID = s[3]
        ACTIVE = s[4]
        SECURITYKEY = s[5]
        m_PROFILE_PIC = s[6]
        M_REGION_KEY = s[7]
        M_DIVISION_CODE = s[8]
        M_TITLE_KEY = s[9]
        M_RECRUITED_BY = s[10]
        M_IS_PENDING = s[11]
        M_CONTRACT_MONTH = s[12]
        M_CLIENT_COMPANY = s[13]
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Field order here must match the parcel constructor, not the primary constructor
        dest.writeStringArray(arrayOf(USERKEY,USERDESC,USER_EMAIL,COMPANY_ID,ACTIVE,SECURITYKEY,
                m_PROFILE_PIC,M_REGION_KEY,M_DIVISION_CODE,M_TITLE_KEY,
                M_RECRUITED_BY,M_IS_PENDING,M_CONTRACT_MONTH,M_CLIENT_COMPANY))
    }

    override fun toString(): String {
        return USERDESC
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun getDeleteStyle(): Mentionable.MentionDeleteStyle {
        return Mentionable.MentionDeleteStyle.PARTIAL_NAME_DELETE
    }

    override fun getSuggestiblePrimaryText(): String {
        return this.USERDESC
    }

    override fun getSuggestibleId(): Int {
        // The id is the hash of the name, so two agents with the same USERDESC get the same id.
        return this.USERDESC.hashCode()
    }

    override fun getTextForDisplayMode(mode: Mentionable.MentionDisplayMode?): String {
        when (mode) {
            // With USERDESC "Ann Lee" this gives "@Ann Lee ".
            Mentionable.MentionDisplayMode.FULL -> return "@" + USERDESC + " "
            Mentionable.MentionDisplayMode.PARTIAL -> {
                val arr = USERDESC.split(" ")
                // "Ann Lee" gives "Ann", but a one-word name such as "Ann" gives "".
                return if (arr.size > 1) arr[0] else ""
            }
            Mentionable.MentionDisplayMode.NONE -> return ""
            else -> return ""
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is the form Android looks up when it
         * rebuilds a Parcelable.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Agent> = object : Parcelable.Creator<Agent> {
            override fun createFromParcel(source: Parcel): Agent {
                return Agent(source)
            }
            override fun newArray(size: Int): Array<Agent?> {
                return arrayOfNulls(size)
            }
        }
    }
}
