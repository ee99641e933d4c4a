package com.elvovik.manage.agency.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * Every field is a String, so counts and times arrive as text.
 */
data class ChatMessage (var M_FILE_URL : String = "",
                        var M_MESSAGE_DTL : String = "",
                        var M_GROUP_DIRECT_FLAG : String = "",
                        var M_MESSAGE_TO : String = "",
                        var M_FILE_FLAG : String = "",
                        var M_SENT_TIME : String = "",
                        var M_FILE_TYPE : String = "",
                        var MESSAGE_TID : String = "",
                        var M_MESSAGE_FROM : String = "",
                        var M_GROUP_ID : String = "",
                        var M_MESSAGE_GROUP_SEQ : String = "",
                        var M_MESSAGE_FROM_DESC : String = "",
                        var M_TYPE_TID : String = "",
                        var M_PROFILE_PIC : String = "",
                        var M_DELETE_FLAG : String = "",
                        var company_id : String = "",
                        var userkey: String = "",
                        var M_FILE_DESC : String = "",
                        var M_LIKECOUNT : String = "",
                        var WASLIKE : String = "" ) {
    /**
     * Fuel uses this to turn a response body holding a JSON array into ChatMessage objects.
     */
    class Deserializer: ResponseDeserializable<Array<ChatMessage>> {
        /**
         * Gson builds each element through reflection and may bypass the constructor, so a field
         * missing from the JSON can come back null despite the non-null String type and the ""
         * default. It returns null for empty input, and malformed JSON makes it throw.
         */
        override fun deserialize(content: String): Array<ChatMessage>? = Gson().fromJson(content, Array<ChatMessage>::class.java)
    }
}
