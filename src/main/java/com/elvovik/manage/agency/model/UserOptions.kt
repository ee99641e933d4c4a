/*
 * Pairs a display name with a key value, and turns a JSON array of such pairs into objects using
 * Gson.
 */
package com.elvovik.manage.agency.model

import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

class UserOptions(var name: String = "",var key_value: String ="") {

    /**
     * Returns only the name, so views that render items by toString show the label.
     */
    override fun toString(): String {
        return name
    }

    class Deserializer : ResponseDeserializable<Array<UserOptions>> {
        override fun deserialize(content: String): Array<UserOptions>? = Gson().fromJson(content, Array<UserOptions>::class.java)
    }
}
