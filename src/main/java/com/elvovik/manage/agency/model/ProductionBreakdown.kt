/*
 * Holds one row of a JSON array response. Fuel passes the response body text to the nested
 * Deserializer, and Gson builds an array of these rows from it.
 */
package com.elvovik.manage.agency.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class ProductionBreakdown(
    var TARGET: String = "",
    @SerializedName("M_PROFILE_PIC") var m_PROFILE_PIC: String = "",
    var M_AGENT: String = "--",
    var USERDESC: String = "--",
    var SUBMIT: String = ""
) {

    class Deserializer : ResponseDeserializable<Array<ProductionBreakdown>> {
        /**
         * Keys missing from the JSON keep the constructor defaults, such as "--" for M_AGENT.
         */
        override fun deserialize(content: String) =
            Gson().fromJson(content, Array<ProductionBreakdown>::class.java)
    }
}
