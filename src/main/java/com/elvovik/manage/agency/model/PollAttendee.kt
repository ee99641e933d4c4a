/*
 * Holds one poll attendee read by Gson from a JSON array response, with the upper-case JSON keys
 * mapped onto these fields.
 */
package com.elvovik.manage.agency.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class PollAttendee(
        @SerializedName("M_AGENT_KEY") var m_AGENT_KEY: String = "",
        @SerializedName("M_AGNET_NAME") var m_AGNET_NAME: String = "",
        var M_SELECTED_POLL: String = "",
        @SerializedName("M_PROFILE_PIC") var m_PROFILE_PIC: String = ""
) {

  class Deserializer : ResponseDeserializable<Array<PollAttendee>> {
    /**
     * Gson returns null for an empty body.
     */
    override fun deserialize(content: String): Array<PollAttendee>? = Gson().fromJson(content, Array<PollAttendee>::class.java)
  }

}
