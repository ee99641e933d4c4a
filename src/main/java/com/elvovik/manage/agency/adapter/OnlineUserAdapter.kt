/*
 * Shows a horizontal list of Agent entries, each with a name, a green status icon and a profile
 * picture loaded through Glide. Rows read list directly by position, with no filtering. Tapping a
 * picture opens ChattingActivity for a one-to-one chat, passing the tapped agent as a Parcelable
 * extra.
 */
package com.elvovik.manage.agency.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Parcelable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.elvovik.manage.agency.ChattingActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.model.Agent

class OnlineUserAdapter(var list: ArrayList<Agent>, val context: Context) : RecyclerView.Adapter<OnlineUserAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: ImageView
        var name: TextView
        var status: ImageView

        init {
            image = itemView.findViewById(R.id.icon) as ImageView
            name = itemView.findViewById(R.id.name) as TextView
            status = itemView.findViewById(R.id.status) as ImageView
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): OnlineUserAdapter.ViewHolder {
        val itemView: View = LayoutInflater.from(parent.getContext()).inflate(R.layout.attendees_list_item, parent, false)
        // The layout fills a grid cell elsewhere; in this horizontal list each row is as wide as its content.
        itemView.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        return ViewHolder(itemView)
    }

    @SuppressLint("CheckResult")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list.get(position)

        holder.name.text = item.USERDESC
        // Every row gets the same green status drawable; no field of Agent is read for it.
        holder.status.setImageDrawable(context.resources.getDrawable(R.drawable.icon_taskstatus_green_wbg, null))
        // Only a non-empty m_PROFILE_PIC is loaded. A null value is not equal to "" and so would
        // also reach the load.
        if (item.m_PROFILE_PIC != "") {
            GlideApp.with(context)
                    .asBitmap()
                    .load(item.m_PROFILE_PIC)
                    .placeholder(R.drawable.user_placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.drawable.user_placeholder)
                    .into(object : BitmapImageViewTarget(holder.image) {
                        override fun setResource(resource: Bitmap?) {
                            holder.image.setImageBitmap(resource)
                            super.setResource(resource)
                        }
                    })
        } else {
            // Clearing the view cancels any load still pending from the row's previous agent, so a
            // late image cannot replace the placeholder set next.
            GlideApp.with(context)
                    .clear(holder.image)
            holder.image.setImageResource(R.drawable.user_placeholder)
        }

        holder.image.setOnClickListener {
            val i = Intent(context, ChattingActivity::class.java)
            i.putExtra("isGroupChat", false)
            // The cast requires Agent to implement Parcelable; if it doesn't, the tap throws
            // ClassCastException.
            i.putExtra("agent", item as Parcelable)
            context.startActivity(i)
        }
    }

    /**
     * The count comes straight from list, so changes to it need a notify call from the owner
     * before the list view sees them.
     */
    override fun getItemCount(): Int {
        return list.count()
    }
}
