/*
 * Pairs an index string with a list of Agent values.
 */
package com.elvovik.manage.agency.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

class NameGroup(
    var index: String = "",
    var list: ArrayList<Agent> = ArrayList()
) {
    /**
     * Parses a JSON array into Agent objects, not NameGroup, so callers must place them into
     * groups themselves.
     */
    class Deserializer : ResponseDeserializable<Array<Agent>> {
        override fun deserialize(content: String): Array<Agent>? =
            Gson().fromJson<Array<Agent>>(content, Array<Agent>::class.java)
    }
}
