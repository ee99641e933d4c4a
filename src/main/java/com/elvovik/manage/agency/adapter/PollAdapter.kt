/*
 * Shows polls as rows, each with a title, a date range and a status badge, and opens a detail
 * screen when a row is tapped. onCreateViewHolder inflates a row and ViewHolder looks up its views
 * once. onBindViewHolder then fills those views from the Poll at that position. The adapter reads
 * list on every count and bind, so a changed list shows only after the adapter is notified.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.elvovik.manage.agency.PollDetailActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.model.Poll

import java.sql.Timestamp
import java.util.ArrayList

/**
 * context supplies strings and colours and launches the detail screen, so it must be an
 * AppCompatActivity.
 */
class PollAdapter(var list : ArrayList<Poll>, val context : Context) : RecyclerView.Adapter<PollAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.poll_event_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = list[position]
        holder.topic.text = item.M_POLL_TITLE
        // Keeps the first ten characters of each date; for a value laid out like
        // Timestamp.toString, that is its yyyy-mm-dd part. A date shorter than ten characters
        // makes substring throw.
        holder.date.text = "${item.m_POLL_START_DATE.substring(0, 10)} - ${item.M_POLL_END_DATE.substring(0, 10)}"
        holder.go.visibility = View.GONE
        // Both sides are strings, so this test is lexicographic. It matches time order only when
        // the start date uses the same zero-padded, year-first layout as Timestamp.toString. A
        // start date equal to now counts as not started.
        val now = Timestamp(System.currentTimeMillis()).toString()
        if (now > item.m_POLL_START_DATE) {
            // Null and empty both mean no selection. The badge has three states: voted is white on
            // blue, not voted is blue on light grey, and not started is the text colour on light
            // grey.
            if (item.m_POLL_SELECTED != "" && item.m_POLL_SELECTED != null) {
                holder.voted.text = context.resources.getString(R.string.voted)
                // The getColorStateList overload that takes a theme exists from API 23; older
                // devices use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.voted.backgroundTintList = context.resources.getColorStateList(R.color.colorBlue, null)
                    holder.voted.setTextColor(context.resources.getColorStateList(R.color.colorWhite, null))
                } else {
                    holder.voted.backgroundTintList = context.resources.getColorStateList(R.color.colorBlue)
                    holder.voted.setTextColor(context.resources.getColorStateList(R.color.colorWhite))
                }
            } else {
                holder.voted.text = context.resources.getString(R.string.not_voted)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.voted.backgroundTintList = context.resources.getColorStateList(R.color.colorLightGrey, null)
                    holder.voted.setTextColor(context.resources.getColorStateList(R.color.colorBlue, null))
                } else {
                    holder.voted.backgroundTintList = context.resources.getColorStateList(R.color.colorLightGrey)
                    holder.voted.setTextColor(context.resources.getColorStateList(R.color.colorBlue))
                }
            }
        } else {
            holder.voted.text = context.resources.getString(R.string.not_started)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.voted.backgroundTintList = context.resources.getColorStateList(R.color.colorLightGrey, null)
                holder.voted.setTextColor(context.resources.getColorStateList(R.color.colorText, null))
            } else {
                holder.voted.backgroundTintList = context.resources.getColorStateList(R.color.colorLightGrey)
                holder.voted.setTextColor(context.resources.getColorStateList(R.color.colorText))
            }
        }

        // The listener captures this row's item, so a tap opens the poll the row was last bound
        // to. That poll goes to the detail screen under the key "poll".
        holder.view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                val intent = Intent(context, PollDetailActivity::class.java)
                intent.putExtra("poll", item)
                (context as AppCompatActivity).startActivity(intent)

            }
        })
    }

    class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        var topic : TextView = itemView.findViewById(R.id.topic)
        var date : TextView = itemView.findViewById(R.id.date)
        var go : ImageView = itemView.findViewById(R.id.go)
        var voted : TextView = itemView.findViewById(R.id.voted)
        var view : ConstraintLayout = itemView.findViewById(R.id.container)
    }

}
