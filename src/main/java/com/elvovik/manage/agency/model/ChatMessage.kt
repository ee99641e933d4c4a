/*
 * Models one chat message as a set of string fields read from JSON, with a nested deserializer for
 * Fuel responses. Fields annotated with SerializedName take their upper-case JSON keys, while the
 * others are matched by their Kotlin property names exactly as written.
 */
package com.elvovik.manage.agency.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, which lets
 * Gson build an instance and leave any key absent from the JSON as an empty string.
 */
data class ChatMessage (@SerializedName("M_FILE_URL") var m_FILE_URL : String = "",
                        @SerializedName("M_MESSAGE_DTL") var m_MESSAGE_DTL : String = "",
                        @SerializedName("M_GROUP_DIRECT_FLAG") var m_GROUP_DIRECT_FLAG : String = "",
                        @SerializedName("M_MESSAGE_TO") var m_MESSAGE_TO : String = "",
                        var M_FILE_FLAG : String = "",
                        @SerializedName("M_SENT_TIME") var m_SENT_TIME : String = "",
                        @SerializedName("M_FILE_TYPE") var m_FILE_TYPE : String = "",
                        var MESSAGE_TID : String = "",
                        @SerializedName("M_MESSAGE_FROM") var m_MESSAGE_FROM : String = "",
                        @SerializedName("M_GROUP_ID") var m_GROUP_ID : String = "",
                        @SerializedName("M_MESSAGE_GROUP_SEQ") var m_MESSAGE_GROUP_SEQ : String = "",
                        @SerializedName("M_MESSAGE_FROM_DESC") var m_MESSAGE_FROM_DESC : String = "",
                        @SerializedName("M_TYPE_TID") var m_TYPE_TID : String = "",
                        @SerializedName("M_PROFILE_PIC") var m_PROFILE_PIC : String = "",
                        var M_DELETE_FLAG : String = "",
                        var company_id : String = "",
                        var userkey: String = "",
                        var M_FILE_DESC : String = "",
                        @SerializedName("M_LIKECOUNT") var m_LIKECOUNT : String = "",
                        var WASLIKE : String = "" ) {
    // Fuel passes the response body text here, so the body must be a JSON array of message objects
    // rather than a single object.
    class Deserializer: ResponseDeserializable<Array<ChatMessage>> {
        /**
         * A body that is not a JSON array makes Gson throw, and Fuel then reports the request as
         * failed.
         */
        override fun deserialize(content: String): Array<ChatMessage>? = Gson().fromJson(content, Array<ChatMessage>::class.java)
    }
}
