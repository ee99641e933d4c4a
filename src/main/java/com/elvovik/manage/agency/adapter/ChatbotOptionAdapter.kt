/*
 * Shows chatbot choices as a numbered list. When one is tapped, its description, the fixed type
 * "chatbot" and its TID go to the presenter's sendChatbotMessage.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.interfaces.ChatPresenter
import com.elvovik.manage.agency.model.ChatOption

class ChatbotOptionAdapter(val list: List<ChatOption>, val context: Context, val presenter: ChatPresenter):
    RecyclerView.Adapter<ChatbotOptionAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var option = itemView.findViewById<View>(R.id.options) as TextView
        var view: ConstraintLayout

        init {
            view = itemView.findViewById<View>(R.id.container) as ConstraintLayout
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.chat_options_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Numbering is one-based, so position 0 with description "Yes" shows "1. Yes".
        holder.option.text = "${position + 1}. ${list[position].M_CHAT_DESC}"

        holder.view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Reads the description and TID through the position captured at bind time, so
                // both values come from the same entry.
                presenter.sendChatbotMessage(list[position].M_CHAT_DESC, "chatbot", list[position].TID)
            }

        })
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
