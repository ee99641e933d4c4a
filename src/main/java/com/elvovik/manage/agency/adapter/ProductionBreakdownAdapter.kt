/*
 * Shows one row per ProductionBreakdown in a RecyclerView: the user name with the agent code in
 * brackets, the target and submitted amounts as dollar figures, and a round profile picture.
 * onCreateViewHolder inflates report_list_item and wraps it in a ViewHolder, which looks up its
 * child views once. onBindViewHolder then fills those views from list[position]. Because list is a
 * public var, code that replaces or edits it must notify the adapter for the rows to update.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.graphics.Bitmap
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.model.ProductionBreakdown
import de.hdodenhof.circleimageview.CircleImageView
import java.text.DecimalFormat

class ProductionBreakdownAdapter(var list: ArrayList<ProductionBreakdown>, val context: Context) : RecyclerView.Adapter<ProductionBreakdownAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        val view:View = LayoutInflater.from(parent.context).inflate(com.elvovik.manage.agency.R.layout.report_list_item, parent, false)
        return ViewHolder(view)
    }
    override fun getItemCount(): Int {
        return list.size
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val breakdown = list[position]
        holder.name.text = "${breakdown.USERDESC}(${breakdown.M_AGENT})"
        holder.target.text = "$${DecimalFormat("#,###.##").format(breakdown.TARGET.toDouble())}"
        holder.submit.text = "$${DecimalFormat("#,###.##").format(breakdown.SUBMIT.toDouble())}"
        // Rows are recycled, so both branches must reset the icon. Clearing here cancels any
        // pending load meant for the view's previous row, so that image cannot arrive later and
        // replace the placeholder.
        if (breakdown.m_PROFILE_PIC != null && breakdown.m_PROFILE_PIC != "") {
            GlideApp.with(context)
                    .asBitmap()
                    .load(breakdown.m_PROFILE_PIC)
                    .placeholder(com.elvovik.manage.agency.R.drawable.user_placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .centerCrop()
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
    }
    /**
     * Holds the views found by id so that each bind avoids calling findViewById again.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(com.elvovik.manage.agency.R.id.name)
        var view: ConstraintLayout = itemView.findViewById(com.elvovik.manage.agency.R.id.container)
        var target: TextView = itemView.findViewById(com.elvovik.manage.agency.R.id.target)
        var submit: TextView = itemView.findViewById(com.elvovik.manage.agency.R.id.submit)
        var icon: CircleImageView = itemView.findViewById(com.elvovik.manage.agency.R.id.service_icon)
    }
}
