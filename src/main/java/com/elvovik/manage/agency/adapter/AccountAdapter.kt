/*
 * Builds the account switcher's rows. getItemCount reports one row more than the list, and
 * onBindViewHolder turns that last position into the add row. Every other position shows an
 * account's avatar, name, unread badge and delete button. Taps go to the callback, which decides
 * what switching, deleting or adding means; the adapter only reads the list and the preferences.
 */
package com.elvovik.manage.agency.adapter

import android.content.SharedPreferences
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.model.Account

import de.hdodenhof.circleimageview.CircleImageView

/**
 * The saved accounts of the drawer's switcher, each with its unread count, followed by one extra
 * row that adds an account.
 */
class AccountAdapter(val list: List<Account>, val listener: AccountAdapter.callback, val prefs: SharedPreferences) :
    RecyclerView.Adapter<AccountAdapter.ViewHolder>() {

    /**
     * Implemented by the switcher's owner. The click listeners set in onBindViewHolder are the
     * only callers.
     */
    interface callback {
        fun onSwitchAccount(account: Account)
        fun onDeleteAccount(account: Account)
        fun onAddAccount()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var icon: CircleImageView = itemView.findViewById(R.id.icon)
        var name: TextView = itemView.findViewById(R.id.name)
        var count: TextView = itemView.findViewById(R.id.count)
        var delete: ImageView = itemView.findViewById(R.id.delete)
        var view: ConstraintLayout = itemView.findViewById(R.id.container)
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.account_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The row after the last account adds a new one.
        if (position == list.size) {
            // Clearing the Glide request first stops a load started for an account earlier shown
            // in this recycled holder from later replacing the placeholder.
            GlideApp.with(holder.icon.context).clear(holder.icon)
            holder.icon.setImageResource(R.drawable.user_placeholder)
            holder.name.text = holder.name.context.resources.getString(R.string.add_account)
            holder.count.visibility = View.GONE
            holder.delete.visibility = View.GONE
            holder.view.setOnClickListener { listener.onAddAccount() }
            return
        }
        val item = list[position]
        // An empty URL skips loading, and the clear below does the same job as for the add row.
        if (item.profileImageUrl != "") {
            GlideApp.with(holder.icon.context).load(item.profileImageUrl)
                .placeholder(R.drawable.user_placeholder).into(holder.icon)
        } else {
            GlideApp.with(holder.icon.context).clear(holder.icon)
            holder.icon.setImageResource(R.drawable.user_placeholder)
        }
        holder.name.text = item.userDesc
        // The same key the chat list and the push service keep per company and user.
        val unread = prefs.getInt(item.companyCode + "_" + item.username + "_total_unread_count", 0)
        holder.count.text = "$unread"
        holder.count.visibility = if (unread > 0) View.VISIBLE else View.GONE
        holder.delete.visibility = View.VISIBLE
        holder.delete.setOnClickListener { listener.onDeleteAccount(item) }
        holder.view.setOnClickListener { listener.onSwitchAccount(item) }
    }

    /**
     * The extra row means an empty list still gives one row: the add row at position 0.
     */
    override fun getItemCount(): Int {
        return list.size + 1
    }
}
