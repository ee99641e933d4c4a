/*
 * Holds one agent's row in a hierarchy tree as string fields, all defaulting to empty. The tree
 * view calls getLayoutId to pick the row layout, and the nested Deserializer lets Fuel parse a
 * JSON array into these rows with Gson.
 */
package com.elvovik.manage.agency.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.elvovik.manage.agency.R
import tellh.com.recyclertreeview_lib.LayoutItemType

data class AgentTreeNode (
        var AGENT_KEY: String = "",
        var REGION_DESC: String = "",
        var AGENT_NAME: String = "",
        var TITLE_DESC: String = "",
        var DIRECT_COUNT: String = "",
        var M_RECRUITED_BY: String = "",
        var TITLE_LEVEL: String = ""
) : LayoutItemType {
    override fun getLayoutId(): Int {
        return R.layout.hierarchy_list_item
    }

    class Deserializer : ResponseDeserializable<Array<AgentTreeNode>> {
        /**
         * Gson matches JSON keys to these exact upper-case property names. Because every parameter
         * has a default, a JSON object missing a key leaves that field as an empty string.
         */
        override fun deserialize(content: String): Array<AgentTreeNode>? = Gson().fromJson(content, Array<AgentTreeNode>::class.java)
    }
}
