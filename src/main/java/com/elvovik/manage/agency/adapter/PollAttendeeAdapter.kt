/*
 * Shows poll attendees as rows, each with a name and a round profile picture loaded through Glide.
 * onCreateViewHolder inflates each row and ViewHolder looks up its views. onBindViewHolder then
 * fills those views from the PollAttendee at that position.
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
import com.elvovik.manage.agency.model.PollAttendee

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

class PollAttendeeAdapter(var list : ArrayList<PollAttendee>, val context : Context) : RecyclerView.Adapter<PollAttendeeAdapter.ViewHolder>() {

    override fun getItemCount(): Int {

        return list.size

    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.attendees_list_item, parent, false)
        return ViewHolder(view)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val attendee = list[position]
        holder.name.text = attendee.m_AGNET_NAME
        holder.status.visibility = View.GONE
        // Only an empty string takes the else branch; any other value, null included, is handed to
        // Glide to load.
        if (attendee.m_PROFILE_PIC != "") {
            GlideApp
                .with(context)
                .asBitmap()
                .load(attendee.m_PROFILE_PIC)
                .placeholder(R.drawable.user_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(R.drawable.user_placeholder)
                .into(object : BitmapImageViewTarget(holder.icon) {
                    override fun setResource(resource: Bitmap?) {
                        holder.icon.setImageBitmap(resource)
                        super.setResource(resource)
                    }
                })
        } else {
            // Clearing cancels any load still pending for this recycled view, so a late picture
            // from an earlier row cannot replace the placeholder.
            GlideApp.with(context).clear(holder.icon)
            holder.icon.setImageResource(R.drawable.user_placeholder)
        }

    }

    class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        /**
         * image and icon look up the same view id, so both refer to the one picture view.
         */
        var image : ImageView = itemView.findViewById(R.id.icon)
        var name : TextView = itemView.findViewById(R.id.name)
        var status : ImageView = itemView.findViewById(R.id.status)
        var icon : CircleImageView = itemView.findViewById(R.id.icon)
    }

}
