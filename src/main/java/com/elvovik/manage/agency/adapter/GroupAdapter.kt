/*
 * A RecyclerView adapter that shows a list of groups. The constructor value invokeFrom chooses
 * both the row layout and what a tap does. Modes 0, 1 and 4 toggle each group in a shared
 * selectedGroupList held by AddPollFragment, AddEventFragment or NewFileFragment, and tint the row
 * button to show whether the group is selected. Mode 3 opens a group chat, and every other value
 * opens the group in CreateGroupActivity. Every mode fills in the title and member count, loads
 * the icon through GlideApp, and falls back to a placeholder when there is no icon URL.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.elvovik.manage.agency.ChattingActivity
import com.elvovik.manage.agency.CreateGroupActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.fragment.AddEventFragment
import com.elvovik.manage.agency.fragment.AddPollFragment
import com.elvovik.manage.agency.fragment.NewFileFragment
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.model.Group

import de.hdodenhof.circleimageview.CircleImageView

/**
 * list supplies both the rows and the item count, so it must be updated together with a notify
 * call. invokeFrom stays fixed for the adapter's lifetime and has to agree between
 * onCreateViewHolder and onBindViewHolder. scheduleUrl is read only in mode 3.
 */
class GroupAdapter(var list: ArrayList<Group>, val context: Context, val invokeFrom: Int, val scheduleUrl: String?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        // Only mode 3 uses the transparent layout, which has no add button. Every other mode casts
        // the holder to ViewHolder when binding, so it must get the group_list_item layout.
        return if (invokeFrom == 3) {
            // Passing false leaves attaching the row to RecyclerView, while parent still supplies
            // the layout params.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.group_transparent_list_item, parent, false)
            TransparentViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.group_list_item, parent, false)
            ViewHolder(view)
        }
    }

    // invokeFrom 0, 1 and 4 toggle the group in a selection list, 3 opens the group chat,
    // anything else opens the group for editing
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // position indexes straight into list, so a list changed without notifying the adapter can
        // throw IndexOutOfBoundsException here.
        val item = list[position]
        when (invokeFrom) {
            // Event mode. Selection is stored in AddEventFragment.selectedGroupList, which
            // outlives this adapter, so earlier choices show up again when rows are rebound.
            1 -> {
                (holder as ViewHolder).name.text = item.m_GROUP_TITLE
                holder.count.text = item.MEMBER_COUNT

                // A null or empty URL counts as no icon.
                if (item.m_GROUP_ICON == null || item.m_GROUP_ICON == "") {
                    // Clearing cancels any Glide load still pending for this recycled view, so an
                    // older group's icon cannot land on top of the placeholder later.
                    GlideApp.with(context).clear(holder.icon)
                    holder.icon.setImageResource(R.drawable.user_placeholder)
                } else {
                    // DATA caches the original downloaded bytes on disk, and centerCrop fills the
                    // circular view. The placeholder shows while the request is running.
                    GlideApp.with(context)
                            .asBitmap()
                            .load(item.m_GROUP_ICON)
                            .placeholder(R.drawable.user_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .centerCrop()
                            .into(object : BitmapImageViewTarget(holder.icon) {
                                // The bitmap is set on the view directly and then handed to the
                                // base target's own setResource.
                                override fun setResource(resource: Bitmap?) {
                                    holder.icon.setImageBitmap(resource)
                                    super.setResource(resource)
                                }
                            })
                }

                // The tint is set again on every bind because holders are reused. Otherwise a row
                // recycled from a selected group would keep the accent colour. contains, like the
                // later remove, compares groups by Group's equals.
                if (!AddEventFragment.selectedGroupList.contains(item)) {
                    // The getColorStateList overload that takes a theme exists from API 23 (M).
                    // Older devices use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.button.imageTintList = context.resources.getColorStateList(R.color.colorText, null)
                    } else {
                        holder.button.imageTintList = context.resources.getColorStateList(R.color.colorText)
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.button.imageTintList = context.resources.getColorStateList(R.color.colorAccent, null)
                    } else {
                        holder.button.imageTintList = context.resources.getColorStateList(R.color.colorAccent)
                    }
                }

                // The listener captures the item for this bind and is replaced on the next bind.
                // It flips membership and updates the tint in place without rebinding the row, so
                // a group is added at most once.
                holder.button.setOnClickListener {
                    if (!AddEventFragment.selectedGroupList.contains(item)) {
                        AddEventFragment.selectedGroupList.add(item)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            holder.button.imageTintList = context.resources.getColorStateList(R.color.colorAccent, null)
                        } else {
                            holder.button.imageTintList = context.resources.getColorStateList(R.color.colorAccent)
                        }
                    } else {
                        AddEventFragment.selectedGroupList.remove(item)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            holder.button.imageTintList = context.resources.getColorStateList(R.color.colorText, null)
                        } else {
                            holder.button.imageTintList = context.resources.getColorStateList(R.color.colorText)
                        }
                    }
                }

            }
            // Poll mode. It works like event mode, except the selection lives in
            // AddPollFragment.selectedGroupList and the placeholder case is checked second.
            0 -> {
                // The cast fails with ClassCastException if this mode is ever given a
                // TransparentViewHolder, which happens only if invokeFrom is 3.
                val temp_holder = (holder as ViewHolder)
                temp_holder.name.text = item.m_GROUP_TITLE
                temp_holder.count.text = item.MEMBER_COUNT

                if (item.m_GROUP_ICON != null && item.m_GROUP_ICON != "") {
                    GlideApp.with(context)
                            .asBitmap()
                            .load(item.m_GROUP_ICON)
                            .placeholder(R.drawable.user_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .centerCrop()
                            .into(object : BitmapImageViewTarget(temp_holder.icon) {
                                override fun setResource(resource: Bitmap?) {
                                    holder.icon.setImageBitmap(resource)
                                    super.setResource(resource)
                                }
                            })
                } else {
                    GlideApp.with(context).clear(temp_holder.icon)
                    temp_holder.icon.setImageResource(R.drawable.user_placeholder)
                }

                // Selected groups are tinted colorAccent and unselected ones colorText. For
                // example, a group already in the poll list binds with the accent tint, and one
                // tap removes it and turns the button back to colorText.
                if (!AddPollFragment.selectedGroupList.contains(item)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        temp_holder.button.imageTintList = context.resources.getColorStateList(R.color.colorText, null)
                    } else {
                        temp_holder.button.imageTintList = context.resources.getColorStateList(R.color.colorText)
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        temp_holder.button.imageTintList = context.resources.getColorStateList(R.color.colorAccent, null)
                    } else {
                        temp_holder.button.imageTintList = context.resources.getColorStateList(R.color.colorAccent)
                    }
                }

                temp_holder.button.setOnClickListener {
                    if (!AddPollFragment.selectedGroupList.contains(item)) {
                        AddPollFragment.selectedGroupList.add(item)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            holder.button.imageTintList = context.resources.getColorStateList(R.color.colorAccent, null)
                        } else {
                            holder.button.imageTintList = context.resources.getColorStateList(R.color.colorAccent)
                        }
                    } else {
                        AddPollFragment.selectedGroupList.remove(item)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            holder.button.imageTintList = context.resources.getColorStateList(R.color.colorText, null)
                        } else {
                            holder.button.imageTintList = context.resources.getColorStateList(R.color.colorText)
                        }
                    }
                }
            }
            // Chat mode. The row has no button, so the whole container view acts as the tap
            // target.
            3 -> {
                val temp_holder = (holder as TransparentViewHolder)
                temp_holder.name.text = item.m_GROUP_TITLE
                temp_holder.count.text = item.MEMBER_COUNT

                if (item.m_GROUP_ICON == null || item.m_GROUP_ICON == "") {
                    GlideApp.with(context).clear(holder.icon)
                    holder.icon.setImageResource(R.drawable.user_placeholder)
                } else {
                    GlideApp.with(context)
                            .asBitmap()
                            .load(item.m_GROUP_ICON)
                            .placeholder(R.drawable.user_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .centerCrop()
                            .into(object : BitmapImageViewTarget(holder.icon) {
                                override fun setResource(resource: Bitmap?) {
                                    holder.icon.setImageBitmap(resource)
                                    super.setResource(resource)
                                }
                            })
                }

                // A tap sends the Group object itself as the "group" extra, so Group has to be
                // something an Intent extra can carry.
                holder.view.setOnClickListener {
                    val intent = Intent(context, ChattingActivity::class.java)
                    // The schedule extra is added only when the adapter was built with a non-null
                    // scheduleUrl. Otherwise ChattingActivity gets only the group and the
                    // group-chat flag.
                    if (scheduleUrl != null)
                        intent.putExtra("send_schedule_screen", scheduleUrl)
                    intent.putExtra("isGroupChat", true)
                    intent.putExtra("group", item)
                    // context starts the activity directly, so it is expected to be an Activity or
                    // to tolerate starting one.
                    context.startActivity(intent)
                }
            }
            // File mode. It works like event mode, with the selection kept in
            // NewFileFragment.selectedGroupList.
            4 -> {
                val myHolder = holder as ViewHolder
                myHolder.name.text = item.m_GROUP_TITLE
                myHolder.count.text = item.MEMBER_COUNT

                if (item.m_GROUP_ICON == null || item.m_GROUP_ICON == "") {
                    GlideApp.with(context).clear(holder.icon)
                    holder.icon.setImageResource(R.drawable.user_placeholder)
                } else {
                    GlideApp.with(context)
                            .asBitmap()
                            .load(item.m_GROUP_ICON)
                            .placeholder(R.drawable.user_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .centerCrop()
                            .into(object : BitmapImageViewTarget(myHolder.icon) {
                                override fun setResource(resource: Bitmap?) {
                                    holder.icon.setImageBitmap(resource)
                                    super.setResource(resource)
                                }
                            })
                }
                // Membership in the shared list decides the starting tint of this row, just as it
                // does in the other selection modes.
                if (!NewFileFragment.selectedGroupList.contains(item)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        myHolder.button.imageTintList = context.resources.getColorStateList(R.color.colorText, null)
                    } else {
                        myHolder.button.imageTintList = context.resources.getColorStateList(R.color.colorText)
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        myHolder.button.imageTintList = context.resources.getColorStateList(R.color.colorAccent, null)
                    } else {
                        myHolder.button.imageTintList = context.resources.getColorStateList(R.color.colorAccent)
                    }
                }
                // Each tap flips the group in and out of NewFileFragment.selectedGroupList, so two
                // taps leave the list as it was.
                myHolder.button.setOnClickListener {

                    if (!NewFileFragment.selectedGroupList.contains(item)) {
                        NewFileFragment.selectedGroupList.add(item)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            holder.button.imageTintList = context.resources.getColorStateList(R.color.colorAccent, null)
                        } else {
                            holder.button.imageTintList = context.resources.getColorStateList(R.color.colorAccent)
                        }
                    } else {
                        NewFileFragment.selectedGroupList.remove(item)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            holder.button.imageTintList = context.resources.getColorStateList(R.color.colorText, null)
                        } else {
                            holder.button.imageTintList = context.resources.getColorStateList(R.color.colorText)
                        }
                    }

                }

            }
            else -> {
                (holder as ViewHolder).name.text = item.m_GROUP_TITLE
                holder.count.text = item.MEMBER_COUNT
                if (item.m_GROUP_ICON == null || item.m_GROUP_ICON == "") {
                    GlideApp.with(context).clear(holder.icon)
                    // The placeholder is set as a drawable resolved without a theme. The other
                    // modes set the resource id instead.
                    holder.icon.setImageDrawable(context.resources.getDrawable(R.drawable.user_placeholder, null))
                } else {
                    GlideApp.with(context)
                            .asBitmap()
                            .load(item.m_GROUP_ICON)
                            .placeholder(R.drawable.user_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .centerCrop()
                            .into(object : BitmapImageViewTarget(holder.icon) {
                                override fun setResource(resource: Bitmap?) {
                                    holder.icon.setImageBitmap(resource)
                                    super.setResource(resource)
                                }
                            })
                }
                // This mode changes the add button's image to the right drawable with a dark blue
                // tint, so it works as an arrow hint rather than a toggle. Taps are handled on the
                // container.
                holder.button.setImageDrawable(context.resources.getDrawable(R.drawable.right, null))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.button.imageTintList = context.resources.getColorStateList(R.color.colorDarkBlue, null)
                } else {
                    holder.button.imageTintList = context.resources.getColorStateList(R.color.colorDarkBlue)
                }
                holder.view.setOnClickListener {
                    // The Group goes to CreateGroupActivity under the same "group" key that the
                    // chat mode uses.
                    val intent = Intent(context, CreateGroupActivity::class.java)
                    intent.putExtra("group", item)
                    context.startActivity(intent)
                }
            }
        }
    }

    /**
     * The count always follows list's current size, and an empty list shows no rows.
     */
    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Looks up the row views once per inflation, so binding does not repeat findViewById. All five
     * ids must be in group_list_item.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.group_name)
        var icon: CircleImageView = itemView.findViewById(R.id.group_icon)
        var count: TextView = itemView.findViewById(R.id.no_of_pp)
        /**
         * In selection modes this button is the toggle. In edit mode it only shows an arrow.
         */
        var button: ImageView = itemView.findViewById(R.id.add_btn)
        /**
         * container is the row's root layout and takes whole-row taps in edit mode.
         */
        var view: ConstraintLayout = itemView.findViewById(R.id.container)
    }

    /**
     * Same lookups as ViewHolder but without the add button, because the transparent layout is
     * used only for chat mode and has no selection toggle.
     */
    class TransparentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.group_name)
        var icon: CircleImageView = itemView.findViewById(R.id.group_icon)
        var count: TextView = itemView.findViewById(R.id.no_of_pp)
        /**
         * Chat mode attaches its click listener to this container.
         */
        var view: ConstraintLayout = itemView.findViewById(R.id.container)
    }

}
