package com.elvovik.manage.agency.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * Field names match the JSON keys exactly, including M_AGNET_NAME, since Gson maps by name.
 */
data class Attendee (
        var M_AGENT_KEY: String = "",
        var M_AGNET_NAME: String = "",
        var M_JOIN_STATUS: String = "",
        var M_PROFILE_PIC: String = "",
        var M_COMPLETE_STATUS: String = "",
        var M_CHECK_IN_TIME: String = "",
        var M_CHECK_IN: String = ""
) {

    /**
     * Parses a JSON array of attendees; a literal "null" body yields null.
     */
    class Deserializer : ResponseDeserializable<Array<Attendee>> {
        override fun deserialize(content: String): Array<Attendee>? = Gson().fromJson(content, Array<Attendee>::class.java)
    }
}
