/*
 * Shows poll results as groups, each with a heading and a three-column grid of the attendees in
 * that group. onBindViewHolder builds a PollAttendeeAdapter over the group's own list, so the
 * inner grid reads that list directly.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.model.PollGroup

import java.util.ArrayList

class PollMemberOuterAdapter(var list : ArrayList<PollGroup>, val context : Context) : RecyclerView.Adapter<PollMemberOuterAdapter.ViewHolder>() {

    override fun getItemCount(): Int {

        return list.size

    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.poll_result_outer_list_item, parent, false)
        return ViewHolder(view)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val group = list[position]
        // A group with an empty title is headed with the not-voted string.
        holder.index.text = if (group.poll_title == "") context.resources.getString(R.string.not_voted) else group.poll_title
        // An empty group shows the empty-message view in place of the grid.
        if (group.list.isEmpty()) {
            holder.empty.visibility = View.VISIBLE
            holder.recyclerView.visibility = View.GONE
        } else {
            holder.empty.visibility = View.GONE
            holder.recyclerView.visibility = View.VISIBLE
        }
        // A new adapter and grid manager are made on every bind, so a recycled holder never keeps
        // the previous group's attendees.
        val attendeeAdapter = PollAttendeeAdapter(list[position].list, context)
        val manager = GridLayoutManager(context, 3)
        holder.recyclerView.adapter = attendeeAdapter
        holder.recyclerView.layoutManager = manager

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var index : TextView = itemView.findViewById(R.id.record_name)
        var recyclerView : RecyclerView = itemView.findViewById(R.id.inner_recycler_view)
        var empty : TextView = itemView.findViewById(R.id.chat_empty)
    }
}
