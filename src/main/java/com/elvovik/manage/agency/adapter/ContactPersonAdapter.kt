/*
 * Binds a list of Agent records into a RecyclerView in one of several modes fixed at construction.
 * When isCircle is set, it shows a compact attendee row with an avatar loaded through Glide.
 * Otherwise it shows a contact row, and what a click does depends on isMultiple, isTask and
 * isUser, checked in that order. In multiple-selection mode, clicks toggle the agent in static
 * selection collections on CreateGroupActivity or CreateTaskActivity, and
 * ContactActivity.isSelectedAdmin decides whether admins or members are being picked. Each bind
 * reads those collections again, so the tick on a recycled row stays in step with them.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.elvovik.manage.agency.ChattingActivity
import com.elvovik.manage.agency.ContactActivity
import com.elvovik.manage.agency.CreateGroupActivity
import com.elvovik.manage.agency.CreateTaskActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.model.Agent

/**
 * isCircle must mean the same thing in onCreateViewHolder and onBindViewHolder, because binding
 * casts the holder to the type chosen at creation; all flags are vals, so each adapter instance
 * keeps one mode for its whole life.
 */
class ContactPersonAdapter(

    var list: ArrayList<Agent>,
    val context: Context,
    val isCircle: Boolean,
    val isMultiple: Boolean,
    val schedulePath: String?,
    val isTask: Boolean,
    val isUser: Boolean

): RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * The view type argument is ignored, so every row of one adapter uses the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {

        if (isCircle) {
            val v =
                LayoutInflater.from(parent.context).inflate(R.layout.attendees_list_item, parent, false)

            return CirclularViewHolder(v)
        }

        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.contact_list_inner_item, parent, false)

        return ViewHolder(v)
    }

    override fun onBindViewHolder(hol: RecyclerView.ViewHolder, position: Int) {

        // Rows are read from list by position, and list is a var, so replacing or changing it must
        // be followed by a notify call before the next bind.
        val item = list[position]

        if (isCircle) {

            val holder = hol as CirclularViewHolder

            holder.status.visibility = View.GONE

            holder.name.text = item.USERDESC

            // An empty m_PROFILE_PIC means there is no picture to fetch; any other value goes to
            // Glide, which shows user_placeholder until the bitmap arrives.
            if (item.m_PROFILE_PIC != "") {

                GlideApp.with(context)
                    .asBitmap()
                    .load(item.m_PROFILE_PIC)
                    .placeholder(R.drawable.user_placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(object : BitmapImageViewTarget(holder.image) {
                        override fun setResource(resource: Bitmap?) {
                            holder.image.setImageBitmap(resource)
                            super.setResource(resource)
                        }
                    })

            } else {
                // Clearing cancels any load still pending for this reused ImageView, so a picture
                // requested for an earlier row cannot later replace the placeholder set next.
                GlideApp.with(context).clear(holder.image)
                holder.image.setImageResource(R.drawable.user_placeholder)
            }

        } else {

            val holder = hol as ViewHolder

            holder.name.text = item.USERDESC

            // isMultiple is tested before isUser, so an adapter with both set behaves as a
            // selection list.
            if (isMultiple) {

                if (!isTask) {

                    // Picking group admins; a person already chosen as member cannot be an admin
                    if (ContactActivity.isSelectedAdmin) {

                        // The tick is set on every bind because holders are reused; without this,
                        // a row would keep the tick of the agent it showed before. The contains
                        // check relies on Agent's equality.
                        if (!CreateGroupActivity.selectedAdmin.contains(item))
                            holder.tick.visibility = View.GONE
                        else
                            holder.tick.visibility = View.VISIBLE

                        // The listener is replaced on every bind so that it captures this row's
                        // item. Each permitted click toggles the agent in selectedAdmin, so two
                        // clicks leave the collection as it was.
                        holder.view.setOnClickListener {

                            if (!CreateGroupActivity.selectedPeople.contains(item)) {

                                if (!CreateGroupActivity.selectedAdmin.contains(item)) {

                                    CreateGroupActivity.selectedAdmin.add(item)
                                    holder.tick.visibility = View.VISIBLE
                                }
                                else {

                                    CreateGroupActivity.selectedAdmin.remove(item)
                                    holder.tick.visibility = View.GONE
                                }
                            }
                            else
                                Toast.makeText(context, context.resources.getString(R.string.selected_as_member), Toast.LENGTH_LONG).show()

                        }
                    }
                    else {

                        if (!CreateGroupActivity.selectedPeople.contains(item)) {

                            holder.tick.visibility = View.GONE
                        }
                        else
                            holder.tick.visibility = View.VISIBLE

                        holder.view.setOnClickListener {

                            // This mirrors the admin branch: an agent already in selectedAdmin is
                            // refused with a toast, so this adapter never puts one agent into both
                            // collections.
                            if (!CreateGroupActivity.selectedAdmin.contains(item)) {

                                if (!CreateGroupActivity.selectedPeople.contains(item)) {

                                    CreateGroupActivity.selectedPeople.add(item)
                                    holder.tick.visibility = View.VISIBLE
                                } else {

                                    CreateGroupActivity.selectedPeople.remove(item)
                                    holder.tick.visibility = View.GONE
                                }
                            }
                            else
                                Toast.makeText(context, context.resources.getString(R.string.selected_as_admin), Toast.LENGTH_LONG).show()
                        }
                    }

                }
                else {

                    // Task selection has no admin side, so clicks simply add the agent to
                    // CreateTaskActivity.selectedPeople or remove it.
                    if (!CreateTaskActivity.selectedPeople.contains(item)) {

                        holder.tick.visibility = View.GONE
                    }
                    else
                        holder.tick.visibility = View.VISIBLE

                    holder.view.setOnClickListener {

                        if (!CreateTaskActivity.selectedPeople.contains(item)) {

                            CreateTaskActivity.selectedPeople.add(item)
                            holder.tick.visibility = View.VISIBLE
                        } else {
                            CreateTaskActivity.selectedPeople.remove(item)
                            holder.tick.visibility = View.GONE
                        }
                    }

                }
            }
            else if (isUser) {

                holder.tick.visibility = View.GONE

                holder.view.setOnClickListener {


                }
            }
            else {

                // In a plain contact list there is no tick, and a click opens a chat with this
                // agent.
                holder.tick.visibility = View.GONE

                holder.view.setOnClickListener {
                    val intent = Intent( context, ChattingActivity::class.java)

                    // The schedule extra is added only when the adapter was given a path, so
                    // otherwise ChattingActivity receives no "send_schedule_screen" key.
                    if (schedulePath != null) intent.putExtra("send_schedule_screen", schedulePath)

                    // Passing the Agent through putExtra requires it to be Parcelable or
                    // Serializable.
                    intent.putExtra("agent", item)

                    intent.putExtra("name", item.USERDESC)

                    context.startActivity(intent)

                }
            }

        }

    }

    override fun getItemCount(): Int {

        return list.size
    }

    class CirclularViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * The !! makes holder creation throw at once if the inflated layout lacks one of these
         * ids, rather than failing later during binding.
         */
        var image = itemView.findViewById<ImageView>(R.id.icon)!!
        var name = itemView.findViewById<TextView>(R.id.name)!!
        var status = itemView.findViewById<ImageView>(R.id.status)!!

    }

    /**
     * This holder is used when isCircle is false; card_view is the click target and selected is
     * the tick icon.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        var name = itemView.findViewById<TextView>(R.id.name)!!
        var view = itemView.findViewById<ConstraintLayout>(R.id.card_view)!!
        var tick = itemView.findViewById<ImageView>(R.id.selected)!!

    }

}
