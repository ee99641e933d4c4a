/*
 * Links an M_REPO_ID to an M_GROUP_ID, and its nested Deserializer reads a JSON array of these
 * pairs.
 */
package com.elvovik.manage.agency.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class FileGroupPair(
    var M_REPO_ID: String = "",
    @SerializedName("M_GROUP_ID") var m_GROUP_ID: String = ""
) {
    /**
     * Let Gson do the dirty work
     */
    class Deserializer : ResponseDeserializable<Array<FileGroupPair>> {
        /**
         * M_GROUP_ID matches through SerializedName, while M_REPO_ID matches by the property name.
         */
        override fun deserialize(content: String): Array<FileGroupPair>? = Gson().fromJson(content, Array<FileGroupPair>::class.java)
    }
}
