/*
 * Lists event attendees in rows from user_list_item, each with a name, a round profile picture, a
 * status line and an optional section header. The status line shows the check-in time for
 * checked-in attendees and the join answer for everyone else. Binding and counting both read
 * listFiltered, which starts as the very list passed in, and the header logic expects every
 * checked-in attendee to come before the rest. Pictures load through Glide, and rows without a
 * picture clear any pending load, so a recycled row cannot receive another attendee's picture.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.graphics.Bitmap
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.model.Attendee

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.ArrayList

class EventCheckInAdapter (
    var list: ArrayList<Attendee>,
    val context: Context
):RecyclerView.Adapter<EventCheckInAdapter.ViewHolder>(){
    /**
     * Starts as the same ArrayList object as list, not a copy. Reassigning list later leaves this
     * pointing at the old one, so a new set of rows must be assigned here.
     */
    var listFiltered = list

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.user_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listFiltered[position]
        holder.name.text = item.m_AGNET_NAME
        holder.right.setImageResource(R.drawable.icon_side_next)

        // Only the exact empty string skips loading, so a blank or whitespace URL still goes to
        // Glide.
        if (item.m_PROFILE_PIC != "") {
            // DATA keeps the downloaded original on disk, so showing the picture again needs no
            // new download even if the crop or size changes.
            GlideApp.with(context)
                .asBitmap()
                .load(item.m_PROFILE_PIC)
                .placeholder(R.drawable.user_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .centerCrop()
                .into(object : BitmapImageViewTarget(holder.icon) {
                    // Sets the decoded bitmap on the CircleImageView directly, then lets the base
                    // target apply it as well.
                    override fun setResource(resource: Bitmap?) {
                        holder.icon.setImageBitmap(resource)
                        super.setResource(resource)
                    }
                }
                )
        } else {
            // Cancels any load still running for this recycled view before the placeholder is
            // shown, so a late result for an earlier attendee cannot overwrite it.
            GlideApp.with(context).clear(holder.icon)
            holder.icon.setImageResource(R.drawable.user_placeholder)
        }

        // A check-in takes precedence over the join answer. Otherwise "A" shows attend, "R" shows
        // reject and any other value shows maybe.
        if (item.m_CHECK_IN == "Y") {
            // Both formatters are built on each bind with the default locale, so the AM/PM marker
            // follows the device language.
            val f = SimpleDateFormat("h:mm a")
            // Turns the stored 24-hour "yyyy-MM-dd HH:mm:ss" into "h:mm a", for example "… 09:05:00"
            // shows "9:05 AM" and "… 12:30:00" "12:30 PM". A time in another format throws
            // ParseException.
            holder.code.text = f.format(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(item.M_CHECK_IN_TIME))
        } else if (item.m_JOIN_STATUS == "A")
            holder.code.text = context.resources.getText(R.string.attend)
        else if (item.m_JOIN_STATUS == "R")
            holder.code.text = context.resources.getText(R.string.reject)
        else
            holder.code.text = context.resources.getText(R.string.maybe)

        // Section header shown on the first item of the checked-in and not-checked-in groups
        if (item.m_CHECK_IN == "Y"){
            // Only position 0 gets the checked-in header, so it sits above the checked-in
            // attendees only when they come first.
            if (position == 0) {
                holder.section.text = context.resources.getString(R.string.checked_in)
                holder.section.visibility = View.VISIBLE
            } else {
                holder.section.visibility = View.GONE
            }
        }
        else{
            holder.section.text = context.resources.getString(R.string.user)
            if (position == 0){
                holder.section.text = context.resources.getString(R.string.not_checked_in)
                holder.section.visibility = View.VISIBLE
            }
            else if (listFiltered[position-1].m_CHECK_IN == "Y"){
                holder.section.text = context.resources.getString(R.string.not_checked_in)
                holder.section.visibility = View.VISIBLE
            }else{
                holder.section.visibility = View.GONE
            }
        }
    }

    override fun getItemCount(): Int {
        return listFiltered.size
    }

    /**
     * Finds the row's views once at inflation. Because section is reused across rows, every bind
     * sets its visibility explicitly.
     */
    class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        var name: TextView = itemView.findViewById(R.id.name)
        var code: TextView = itemView.findViewById(R.id.code)
        var icon: CircleImageView = itemView.findViewById(R.id.icon)
        var section: TextView = itemView.findViewById(R.id.section)
        var view: ConstraintLayout = itemView.findViewById(R.id.container)
        var right: ImageView = itemView.findViewById(R.id.right)
    }
}
