/*
 * Holds one account's string fields and, for Fuel responses, parses a JSON array body into Account
 * objects using Gson.
 */
package com.elvovik.manage.agency.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Account(
        var username: String = "",
        var password: String = "",
        var companyCode: String = "",
        var userDesc: String = "",
        var profileImageUrl: String = "") {
    class Deserializer : ResponseDeserializable<Array<Account>> {
        override fun deserialize(content: String): Array<Account>? {
            // JSON keys map onto the property names; since every parameter has a default, keys
            // missing from the body leave empty strings.
            return Gson().fromJson(content, Array<Account>::class.java)
        }
    }
}
