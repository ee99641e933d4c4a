/*
 * Shows one row per Ranking in a RecyclerView: the user name, an amount whose format depends on
 * TYPE, a round profile picture and an ordinal rank label. onCreateViewHolder inflates
 * rank_list_item, and the ViewHolder caches its child views. onBindViewHolder fills them from
 * list[position].
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.model.Ranking
import de.hdodenhof.circleimageview.CircleImageView
import java.text.DecimalFormat

class RankAdapter(var list: ArrayList<Ranking>, val context: Context) : RecyclerView.Adapter<RankAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(com.elvovik.manage.agency.R.layout.rank_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ranking = list[position]
        holder.name.text = ranking.USERDESC
        // CASE and RECRUIT amounts are whole counts shown without a dollar sign. DecimalFormat
        // rounds half-even, so "1234.7" shows as "1,235". Every other type is shown as dollars
        // with up to two decimals.
        if (ranking.TYPE == "CASE" || ranking.TYPE == "RECRUIT") {
            holder.amount.text = "${DecimalFormat("#,###").format(ranking.m_AMOUNT.toDouble())}"
        } else {
            holder.amount.text = "$${DecimalFormat("#,###.##").format(ranking.m_AMOUNT.toDouble())}"
        }
        // Only the empty string falls back to the placeholder. In that case clearing cancels any
        // load still pending for the recycled view's previous row, so it cannot overwrite the
        // placeholder.
        if (ranking.m_PROFILE_PIC != "") {
            GlideApp.with(context)
                    .asBitmap()
                    .placeholder(com.elvovik.manage.agency.R.drawable.user_placeholder)
                    .load(ranking.m_PROFILE_PIC)
                    .into(object : BitmapImageViewTarget(holder.icon) {
                        override fun setResource(resource: Bitmap?) {
                            holder.icon.setImageBitmap(resource)
                            super.setResource(resource)
                        }
                    })
        } else {
            GlideApp.with(context).clear(holder.icon)
            holder.icon.setImageResource(com.elvovik.manage.agency.R.drawable.user_placeholder)
        }

        // RANK is compared as a string. "1", "2" and "3" get their own suffixes, and any other
        // value has "th" appended, so "4" becomes "4th".
        when (ranking.RANK) {
            "1" ->
                holder.rank.text = "1st"
            "2" ->
                holder.rank.text = "2nd"
            "3" ->
                holder.rank.text = "3rd"
            else ->
                holder.rank.text = "${ranking.RANK}th"
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(com.elvovik.manage.agency.R.id.agent_name)
        var amount: TextView = itemView.findViewById(com.elvovik.manage.agency.R.id.agent_amount)
        /**
         * The icon id is taken from the support library's R class rather than the app's R, so the
         * layout must use that same id.
         */
        var icon: CircleImageView = itemView.findViewById(android.support.v4.R.id.icon)
        var rank: TextView = itemView.findViewById(com.elvovik.manage.agency.R.id.agent_rank)
    }
}
