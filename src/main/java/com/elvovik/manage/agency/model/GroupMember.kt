/*
 * Holds one group membership row parsed from JSON by Gson, and lets a Fuel request decode a
 * response body into an array of them.
 */
package com.elvovik.manage.agency.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class GroupMember(
    var M_UPDATE_USER: String = "",
    @SerializedName("M_AGENT_KEY") var m_AGENT_KEY: String = "",
    var M_UPDATE_DATE: String? = null,
    var M_CREATE_DATE: String? = null,
    var M_GROUP_KEY: String = "",
    var TID: String = "",
    @SerializedName("M_IS_ADMIN") var m_IS_ADMIN: String? = null
) {
    class Deserializer : ResponseDeserializable<Array<GroupMember>> {
        /**
         * The body must be a top-level JSON array.
         */
        override fun deserialize(content: String) =
                Gson().fromJson(content, Array<GroupMember>::class.java)
    }
}
