/*
 * Models one chat message record, parsed by Gson from a JSON array response; property names match
 * the upper-case JSON keys, and @SerializedName binds the two whose Kotlin names differ. Every
 * parameter has a default, so keys missing from the JSON stay empty or zero.
 */
package com.elvovik.manage.agency.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class Chat(
    var GROUP_TYPE: String = "",
    var SENT_TIME: String = "",
    var MESSAGE_TO: String = "",
    var MESSAGE_DTL: String = "",
    var PROFILE_PIC: String = "",
    var MESSAGE_DESC: String = "",
    @SerializedName("M_FILE_TYPE") var m_FILE_TYPE : String = "",
    var M_FILE_FLAG : String = "",
    @SerializedName("M_MESSAGE_GROUP_SEQ") var m_MESSAGE_GROUP_SEQ : Long = 0L,
    var M_DELETE_FLAG : String = "",
) {
    class Deserializer : ResponseDeserializable<Array<Chat>> {
        override fun deserialize(content: String) = Gson().fromJson(content, Array<Chat>::class.java)
    }
}
