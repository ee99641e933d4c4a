/*
 * Pairs a poll title with its attendees, though the nested Deserializer yields a PollAttendee
 * array rather than a PollGroup.
 */
package com.elvovik.manage.agency.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

class PollGroup(
        var poll_title: String = "",
        var list: ArrayList<PollAttendee> = ArrayList()
) {
  class Deserializer : ResponseDeserializable<Array<PollAttendee>> {
    override fun deserialize(content: String): Array<PollAttendee>? = Gson().fromJson(content, Array<PollAttendee>::class.java)
  }
}
