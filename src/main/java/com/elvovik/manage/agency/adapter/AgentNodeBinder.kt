/*
 * Gives the tree view library what it needs to draw one row of the tree: getLayoutId names the row
 * layout, provideViewHolder wraps an inflated row, and bindView fills that row from a node. Each
 * node's content is read as an AgentTreeNode and copied field by field into five TextViews.
 */
package com.elvovik.manage.agency.adapter

import android.view.View
import android.widget.TextView

import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.model.AgentTreeNode

import tellh.com.recyclertreeview_lib.TreeNode
import tellh.com.recyclertreeview_lib.TreeViewBinder

/**
 * Binds one agent of the profile's recruit tree to hierarchy_list_item.
 */
class AgentNodeBinder : TreeViewBinder<AgentNodeBinder.ViewHolder>() {

    override fun provideViewHolder(itemView: View): ViewHolder {
        return ViewHolder(itemView)
    }

    override fun bindView(holder: ViewHolder, position: Int, node: TreeNode<*>) {
        // The cast throws ClassCastException if a node with any other content type reaches this
        // binder.
        val item = node.content as AgentTreeNode
        holder.name.text = item.AGENT_NAME
        holder.title.text = item.TITLE_DESC
        holder.region.text = item.REGION_DESC
        holder.count.text = item.DIRECT_COUNT
        holder.level.text = item.TITLE_LEVEL
    }

    override fun getLayoutId(): Int {
        return R.layout.hierarchy_list_item
    }

    class ViewHolder(rootView: View) : TreeViewBinder.ViewHolder(rootView) {
        val name: TextView = findViewById(R.id.agent_name)
        val title: TextView = findViewById(R.id.title_desc)
        val region: TextView = findViewById(R.id.region_desc)
        val count: TextView = findViewById(R.id.direct_count)
        val level: TextView = findViewById(R.id.title_level)
    }
}
