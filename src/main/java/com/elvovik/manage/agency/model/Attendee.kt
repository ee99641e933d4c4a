/*
 * Describes one attendee's join, completion and check-in fields as strings. The nested
 * Deserializer lets Fuel turn a JSON array of attendees into these objects with Gson.
 */
package com.elvovik.manage.agency.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class Attendee (
        @SerializedName("M_AGENT_KEY") var m_AGENT_KEY: String = "",
        @SerializedName("M_AGNET_NAME") var m_AGNET_NAME: String = "",
        @SerializedName("M_JOIN_STATUS") var m_JOIN_STATUS: String = "",
        @SerializedName("M_PROFILE_PIC") var m_PROFILE_PIC: String = "",
        var M_COMPLETE_STATUS: String = "",
        var M_CHECK_IN_TIME: String = "",
        @SerializedName("M_CHECK_IN") var m_CHECK_IN: String = ""
) {

    class Deserializer : ResponseDeserializable<Array<Attendee>> {
        override fun deserialize(content: String): Array<Attendee>? = Gson().fromJson(content, Array<Attendee>::class.java)
    }
}
