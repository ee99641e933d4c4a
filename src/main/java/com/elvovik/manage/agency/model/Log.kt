package com.elvovik.manage.agency.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * Field names match the JSON keys exactly, since Gson maps by field name. Defaults let a missing
 * key end up as an empty string.
 */
data class Log(
    var M_LOG_TID: String = "",
    var M_REFERENCE_ID: String = "",
    var M_LOG_SENT_TIME: String = "",
    var M_LOG_GROUP_ID: String = "",
    var M_LOG_RECEIVER: String = "",
    var M_LOG_TITLE: String = "",
    var M_LOG_TYPE: String = "",
    var M_LOG_SENDER: String = "",
    var M_LOG_ACTION: String = "",
    var M_LOG_MESSAGE: String = "",
    var M_REFERENCE_START_TIME: String = "",
    var M_REFERENCE_END_TIME: String = ""
) {
    class Deserializer : ResponseDeserializable<Array<Log>> {
        /**
         * Parses a top-level JSON array of log objects. A body that is not such an array makes
         * Gson throw instead of returning null.
         */
        override fun deserialize(content: String): Array<Log>? =
            Gson().fromJson<Array<Log>>(content, Array<Log>::class.java)
    }
}
