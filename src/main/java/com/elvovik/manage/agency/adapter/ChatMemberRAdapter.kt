/*
 * Lists agents as "@name" rows with a round profile picture. Tapping a row inserts that agent as a
 * mention into the MentionsEditText given to the constructor. Pictures load through Glide as
 * bitmaps when the agent's picture string is non-empty; otherwise the row shows a placeholder.
 * Rows read list directly by position, so the list and the shown rows stay in step only as long as
 * the list is not swapped without rebinding.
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
import com.linkedin.android.spyglass.ui.MentionsEditText
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.model.Agent

import de.hdodenhof.circleimageview.CircleImageView

class ChatMemberRAdapter(var list: List<Agent>, val context: Context, val editText: MentionsEditText):
    RecyclerView.Adapter<ChatMemberRAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var name = itemView.findViewById<View>(R.id.agent_name) as TextView
        var icon: CircleImageView
        var view: ConstraintLayout
        init {
            icon = itemView.findViewById<View>(R.id.service_icon) as CircleImageView
            view = itemView.findViewById<View>(R.id.container) as ConstraintLayout
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.chat_member_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]

        holder.name.text = "@${item.USERDESC}"

        // Only an empty string takes the placeholder branch, and that branch never calls Glide to
        // load anything.
        if(item.m_PROFILE_PIC != ""){
            // DiskCacheStrategy.DATA keeps the downloaded source data on disk rather than the
            // decoded bitmap.
            GlideApp.with(context).asBitmap().load(item.m_PROFILE_PIC)
                .placeholder(R.drawable.user_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(R.drawable.user_placeholder)
                .into(object : BitmapImageViewTarget(holder.icon){
                    // Sets the bitmap on the view directly and then lets the base target set it as
                    // well.
                    override fun setResource(resource: Bitmap?) {
                        holder.icon.setImageBitmap(resource)
                        super.setResource(resource)
                    }
                })
        }else{
            // Clearing cancels any load still pending on this recycled view, so an earlier agent's
            // picture cannot arrive after the placeholder is shown.
            GlideApp.with(context).clear(holder.icon)
            holder.icon.setImageResource(R.drawable.user_placeholder)
        }

        holder.view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // item is the agent bound to this row, captured by the listener when the row was
                // bound.
                editText.insertMention(item)
            }

        })

    }

    override fun getItemCount(): Int {
        return list.size
    }
}
