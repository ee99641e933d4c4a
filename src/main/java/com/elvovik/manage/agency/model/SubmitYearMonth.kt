/*
 * Pairs a year with its list of months, and parses a JSON array of these pairs from a Fuel
 * response through Gson.
 */
package com.elvovik.manage.agency.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class SubmitYearMonth(
    var year: String = "",
    var monthList: ArrayList<String> = arrayListOf()
) {
    class Deserializer : ResponseDeserializable<Array<SubmitYearMonth>> {
        override fun deserialize(content: String): Array<SubmitYearMonth>? = Gson().fromJson(
            content,
            Array<SubmitYearMonth>::class.java
        )
    }
}
