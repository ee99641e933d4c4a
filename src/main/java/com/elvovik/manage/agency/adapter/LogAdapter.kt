/*
 * Shows log entries as rows built from log_list_item. Each bind stripes the row background by
 * position, tints the icon a random opaque color, picks a message from the entry's type and
 * action, and shows the entry's title and send time. Tapping a row routes on the same type: "T",
 * "P" and "E" open the referenced task, poll or event through FileHelper, and any other type swaps
 * a ScheduleFragment into inner_layout on the back stack.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.backend.FileHelper
import com.elvovik.manage.agency.fragment.ScheduleFragment
import com.elvovik.manage.agency.helper.DateStringHelper
import com.elvovik.manage.agency.model.Log
import java.text.SimpleDateFormat
import java.util.Random

class LogAdapter : RecyclerView.Adapter<LogAdapter.ViewHolder>
{
    val context: Context
    var list: ArrayList<Log>
    /**
     * A single generator is shared by all binds. A new color is drawn every time a row is bound,
     * so an icon changes color when its row scrolls back into view.
     */
    val rnd = Random()

    constructor(list: ArrayList<Log>, context: Context) : super()
    {
        this.list = list
        this.context = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        val view: View = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.log_list_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        val item: Log = list.get(position)

        // Context.getColor(int) exists only from API 23. On older versions the background is not
        // set here, so the row keeps whatever the layout or a previous bind gave it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Positions are never negative, so the remainder is only 0 or 1. Even rows get white
            // and odd rows get the other color.
            when (position % 2)
            {
                0 -> holder.container.setBackgroundColor(context.getColor(R.color.colorWhite))
                1 -> holder.container.setBackgroundColor(context.getColor(R.color.color))
            }
        }
        val color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256))
        holder.icon.backgroundTintList = ColorStateList.valueOf(color)

        holder.msg.text = when (item.m_LOG_TYPE)
        {
            "T" -> context.resources.getString(R.string.task_invitation)
            "E" ->
            {
                when (item.m_LOG_ACTION)
                {
                    "C" -> context.resources.getString(R.string.new_event_is_created)
                    else -> context.resources.getString(R.string.event_will_start_in) + " " + DateStringHelper.convertDateString(item.m_REFERENCE_START_TIME, item.m_LOG_SENT_TIME, context)
                }
            }
            "P" ->
            {
                // Here the send time is passed first and the reference end time second. The event
                // and schedule branches pass the reference start time first and the send time
                // second.
                when (item.m_LOG_ACTION)
                {
                    "C" -> context.resources.getString(R.string.new_poll_is_created)
                    else -> context.resources.getString(R.string.poll_will_end_in) + " " + DateStringHelper.convertDateString(item.m_LOG_SENT_TIME, item.m_REFERENCE_END_TIME, context)
                }
            }
            else -> context.resources.getString(R.string.schedule_will_start_in) + " " + DateStringHelper.convertDateString(item.m_REFERENCE_START_TIME, item.m_LOG_SENT_TIME, context)
        }
        holder.title.text = item.m_LOG_TITLE
        // Parsing and reformatting with the same pattern keeps only the minute-precision prefix,
        // so a value with trailing seconds is shown without them. Text that does not match the
        // pattern throws ParseException during the bind.
        holder.date.text = SimpleDateFormat("yyyy-MM-dd HH:mm").format(SimpleDateFormat("yyyy-MM-dd HH:mm").parse(item.m_LOG_SENT_TIME))

        holder.container.setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                when (item.m_LOG_TYPE)
                {
                    "T" -> FileHelper.openTask(context, item.m_REFERENCE_ID)
                    "P" -> FileHelper.openPoll(context, item.m_REFERENCE_ID)
                    "E" -> FileHelper.openEvent(context, item.m_REFERENCE_ID)
                    else ->
                    {
                        // This path needs the context to be an AppCompatActivity whose layout
                        // contains inner_layout. Because of addToBackStack(null), Back returns to
                        // the previous fragment, playing the last two animations.
                        val frag = ScheduleFragment.newInstance()
                        (context as AppCompatActivity).supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right).replace(R.id.inner_layout, frag).addToBackStack(null).commit()
                    }
                }
            }
        })
    }

    override fun getItemCount(): Int
    {
        return list.size
    }

    class ViewHolder : RecyclerView.ViewHolder
    {
        var icon: ImageView
        var msg: TextView
        var title: TextView
        var date: TextView
        var container: ConstraintLayout

        constructor(itemView: View) : super(itemView)
        {
            icon = itemView.findViewById(R.id.log_icon)
            msg = itemView.findViewById(R.id.log_type)
            date = itemView.findViewById(R.id.date)
            title = itemView.findViewById(R.id.log_title)
            container = itemView.findViewById(R.id.container)
        }
    }
}
