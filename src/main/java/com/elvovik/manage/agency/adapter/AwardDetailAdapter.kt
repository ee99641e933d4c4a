/*
 * Shows a list of awards, each row with a title, a fixed achievement icon and a nested vertical
 * list of that award's entries. Each time a row is bound, onBindViewHolder gives the inner
 * RecyclerView a new AwardSubDetailAdapter and LinearLayoutManager, so a recycled row never keeps
 * the entries of the award it showed before. listFiltered starts as the same object as list.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.model.Award

class AwardDetailAdapter(var list: ArrayList<Award>, val context: Context) : RecyclerView.Adapter<AwardDetailAdapter.ViewHolder>() {
    var listFiltered: ArrayList<Award> = list

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): AwardDetailAdapter.ViewHolder {
        val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.award_detail_list_item, parent, false)
        return ViewHolder(itemView)
    }
    override fun onBindViewHolder(holder: AwardDetailAdapter.ViewHolder, position: Int) {
        val listItem: Award = listFiltered.get(position)
        holder.title.text = listItem.title
        // The inner list shows only this award's awardList, built afresh on every bind.
        holder.rView.adapter = AwardSubDetailAdapter(listItem.awardList, context)
        holder.rView.layoutManager = LinearLayoutManager(context)
        // Every award gets the same drawable, whatever its data.
        holder.icon.setImageResource(R.drawable.award_achived)
    }

    override fun getItemCount(): Int {
        // Counts listFiltered so positions match onBindViewHolder.
        return listFiltered.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.award_title)
        var percentage: TextView = itemView.findViewById(R.id.percentage)
        var rView: RecyclerView = itemView.findViewById(R.id.award_sub_recycler_view)
        var icon: ImageView = itemView.findViewById(android.support.v4.R.id.icon)
    }
}
