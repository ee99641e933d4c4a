/*
 * Binds each Event in list to a row from poll_event_list_item, showing its title, a start to end
 * date range and a colored badge for the attendance answer. RecyclerView calls onCreateViewHolder
 * to inflate a row only when none can be recycled, onBindViewHolder to fill a row for a position,
 * and getItemCount to size the list from list. Tapping a row starts EventDetailActivity with that
 * row's Event as the "event" extra. When list is replaced or changed, the owner must notify the
 * adapter before the rows refresh.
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

import com.elvovik.manage.agency.EventDetailActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.model.Event

import java.util.ArrayList

class EventAdapter (
    var list: ArrayList<Event>,
    val context: Context
): RecyclerView.Adapter<EventAdapter.ViewHolder>() {

    /**
     * attachToRoot is false because RecyclerView adds the row itself, while parent still supplies
     * the layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.poll_event_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]

        holder.topic.text = item.m_EVENT_TITLE
        // Keeps the first ten characters of each date, so a value shorter than ten characters
        // throws StringIndexOutOfBoundsException.
        holder.date.text = "${item.m_EVENT_START_DATE.substring(0,10)} - ${item.m_EVENT_END_DATE.substring(0,10)}"
        // Hidden on every bind, so no recycled row shows this arrow.
        holder.go.visibility = View.GONE

        // The badge has three states: "A" gives green attend, "R" gives red reject, and any other
        // value gives yellow maybe.
        when(item.m_ATTENDANCE){
            "A" -> {
                holder.voted.text = context.resources.getString(R.string.attend)
                // The two-argument getColorStateList exists from API 23, so older devices use the
                // deprecated one-argument form; passing a null theme resolves the colors without a
                // theme in both branches.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.voted.setBackgroundTintList(context.resources.getColorStateList(R.color.navGreen, null))
                    holder.voted.setTextColor(context.resources.getColorStateList(R.color.colorWhite, null))
                } else {
                    holder.voted.setBackgroundTintList(context.resources.getColorStateList(R.color.navGreen))
                    holder.voted.setTextColor(context.resources.getColorStateList(R.color.colorWhite))
                }
            }
            "R" -> {
                holder.voted.text = context.resources.getString(R.string.reject)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.voted.setBackgroundTintList(context.resources.getColorStateList(R.color.colorRed, null))
                    holder.voted.setTextColor(context.resources.getColorStateList(R.color.colorWhite, null))
                } else {
                    holder.voted.setBackgroundTintList(context.resources.getColorStateList(R.color.colorRed))
                    holder.voted.setTextColor(context.resources.getColorStateList(R.color.colorWhite))
                }
            }
            else -> {
                holder.voted.text = context.resources.getString(R.string.maybe)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.voted.setBackgroundTintList(context.resources.getColorStateList(R.color.colorYellow, null))
                    holder.voted.setTextColor(context.resources.getColorStateList(R.color.colorWhite, null))
                } else {
                    holder.voted.setBackgroundTintList(context.resources.getColorStateList(R.color.colorYellow))
                    holder.voted.setTextColor(context.resources.getColorStateList(R.color.colorWhite))
                }
            }
        }

        // The listener is replaced on every bind, so it captures this position's Event rather than
        // one from an earlier use of the recycled row.
        holder.view.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Casting context to AppCompatActivity means the adapter must be built with an
                // activity; any other Context throws ClassCastException when a row is tapped.
                val intent = Intent(context, EventDetailActivity::class.java)
                // putExtra has no overload for arbitrary objects, so Event has to be Serializable
                // or Parcelable for this call to compile.
                intent.putExtra("event",item)
                (context as AppCompatActivity).startActivity(intent)
            }

        })
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Looks up the row's views once at inflation, so each bind reuses these references instead of
     * searching the layout again.
     */
    class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        var topic: TextView = itemView.findViewById(R.id.topic)
        var date: TextView = itemView.findViewById(R.id.date)
        var go: ImageView = itemView.findViewById(R.id.go)
        var view: ConstraintLayout = itemView.findViewById(R.id.container)
        var voted: TextView = itemView.findViewById(R.id.voted)
    }
}
