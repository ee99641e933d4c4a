/*
 * Holds one log record read from JSON whose keys are upper-case M_ names. Fuel passes the response
 * body to the nested Deserializer, which uses Gson to build an array of records.
 */
package com.elvovik.manage.agency.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class Log(
    var M_LOG_TID: String = "",
    @SerializedName("M_REFERENCE_ID") var m_REFERENCE_ID: String = "",
    @SerializedName("M_LOG_SENT_TIME") var m_LOG_SENT_TIME: String = "",
    var M_LOG_GROUP_ID: String = "",
    var M_LOG_RECEIVER: String = "",
    @SerializedName("M_LOG_TITLE") var m_LOG_TITLE: String = "",
    @SerializedName("M_LOG_TYPE") var m_LOG_TYPE: String = "",
    var M_LOG_SENDER: String = "",
    @SerializedName("M_LOG_ACTION") var m_LOG_ACTION: String = "",
    var M_LOG_MESSAGE: String = "",
    @SerializedName("M_REFERENCE_START_TIME") var m_REFERENCE_START_TIME: String = "",
    @SerializedName("M_REFERENCE_END_TIME") var m_REFERENCE_END_TIME: String = ""
) {
    class Deserializer : ResponseDeserializable<Array<Log>> {
        override fun deserialize(content: String): Array<Log>? =
            Gson().fromJson<Array<Log>>(content, Array<Log>::class.java)
    }
}
