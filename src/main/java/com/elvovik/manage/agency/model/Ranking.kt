/*
 * Holds one ranking row parsed from a JSON array. The nested Deserializer lets Fuel hand the
 * response text to Gson, which maps it into an array of these objects.
 */
package com.elvovik.manage.agency.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Most property names match the JSON keys exactly; the two lowercase-prefixed fields get their
 * uppercase keys from SerializedName.
 */
data class Ranking(
    var RANK: String = "",
    var M_MONTH: String = "",
    var USERDESC: String = "--",
    var USERKEY: String = "--",
    var M_YEAR: String = "",
    var TYPE: String = "",
    @SerializedName("M_AMOUNT") var m_AMOUNT: String = "0.0",
    @SerializedName("M_PROFILE_PIC") var m_PROFILE_PIC: String = ""
) {

    class Deserializer : ResponseDeserializable<Array<Ranking>> {
        override fun deserialize(content: String) =
            Gson().fromJson(content, Array<Ranking>::class.java)
    }
}
