/*
 * Shows a scrolling list of attendees, each row with a name, a round profile picture and, when
 * showStatus is true, a coloured join-status icon. Rows are read from listFiltered, which starts
 * out as the very same ArrayList object as list, so changes made through either name are seen by
 * the other. RecyclerView calls onCreateViewHolder to inflate a row, then onBindViewHolder for
 * each visible position to fill it, and getItemCount sets how many positions exist.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.graphics.Bitmap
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

class AttendeeAdapter(var list: ArrayList<Attendee>, val context: Context, val showStatus: Boolean) : RecyclerView.Adapter<AttendeeAdapter.ViewHolder>() {
    var listFiltered: ArrayList<Attendee>

    init {
        listFiltered = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): AttendeeAdapter.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.attendees_list_item, parent, false)
        return ViewHolder(itemView)
    }
    override fun onBindViewHolder(holder: AttendeeAdapter.ViewHolder, position: Int) {
        // Reads from listFiltered, not list, so positions match getItemCount.
        val listItem: Attendee = listFiltered.get(position)
        holder.name.text = listItem.m_AGNET_NAME
        // Views are recycled, so every branch must overwrite the picture left by the row this view
        // showed before.
        if (listItem.m_PROFILE_PIC != "") {
            GlideApp.with(context).asBitmap().load(listItem.m_PROFILE_PIC).placeholder(R.drawable.user_placeholder).diskCacheStrategy(
                    DiskCacheStrategy.DATA).placeholder(R.drawable.user_placeholder).into(object : BitmapImageViewTarget(holder.icon){
                // The bitmap is put on the circular view and then handed to the base target as
                // well.
                override fun setResource(resource: Bitmap?) {
                    holder.icon.setImageBitmap(resource)
                    super.setResource(resource)
                }
            })
        } else {
            // Cancelling this view's pending request first stops an earlier row's picture from
            // arriving after the placeholder is set.
            GlideApp.with(context).clear(holder.icon)
            holder.icon.setImageResource(R.drawable.user_placeholder)
        }
        if(showStatus) {
            holder.status.visibility = View.VISIBLE
            // "A" shows green, "R" shows red, and any other value shows orange.
            when(listItem.m_JOIN_STATUS){
                "A" -> holder.status.setImageDrawable(context.resources.getDrawable(R.drawable.icon_taskstatus_green_wbg, null))
                "R" -> holder.status.setImageDrawable(context.resources.getDrawable(R.drawable.icon_taskstatus_red_wbg, null))
                else -> holder.status.setImageDrawable(context.resources.getDrawable(R.drawable.icon_taskstatus_orange_wbg, null))
            }
        } else{
            // GONE hides the icon and also frees the space it would take in the row.
            holder.status.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {

        return listFiltered.size
    }

    /**
     * Holds each row's views, looked up once when the row is inflated; image and icon use the same
     * id, so both refer to one view.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: ImageView = itemView.findViewById(android.support.v4.R.id.icon)
        var name: TextView = itemView.findViewById(R.id.name)
        var status: ImageView = itemView.findViewById(R.id.status)
        var icon: CircleImageView = itemView.findViewById(android.support.v4.R.id.icon)
    }
}
