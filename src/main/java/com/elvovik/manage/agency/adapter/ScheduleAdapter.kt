/*
 * Shows schedule entries as RecyclerView rows, each with an optional date header, a time label, an
 * event tag and colors that depend on how the start time compares with now. Each bind reads the
 * row and its previous row from list, and derives everything from the start and end time strings
 * plus the flags. Tapping a row either opens CreateScheduleActivity with the matching entry from
 * originalList or hands the id to FileHelper.openEvent. No state is kept between binds apart from
 * the list passed in.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.elvovik.manage.agency.CreateScheduleActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.backend.FileHelper
import com.elvovik.manage.agency.helper.DateStringHelper
import com.elvovik.manage.agency.model.Schedule

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * list supplies the rows in display order, and the date header only groups correctly when entries
 * sharing a day are adjacent; originalList is used only to look up the entry passed on tap.
 */
class ScheduleAdapter(
    var list: ArrayList<Schedule>,
    val context: Context,
    val originalList: ArrayList<Schedule>
) : RecyclerView.Adapter<ScheduleAdapter.ViewHolder>() {
    
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ScheduleAdapter.ViewHolder{
        val v = LayoutInflater.from(parent.context).inflate(R.layout.schedule_list_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ScheduleAdapter.ViewHolder, position: Int) {
        val item = list[position]
        var sameDate = false

        // The first row has no predecessor, so sameDate stays false and its date header always
        // shows.
        if (position > 0){
            val lastItem = list[position - 1]
            sameDate = DateStringHelper.compareDates(lastItem.m_START_TIME!!, item.m_START_TIME!!)
        }

        val yearFormat = SimpleDateFormat("yyyy-MM-dd")
        val dateFormat = SimpleDateFormat("yyyy MMM d, EEE")
        // The first 11 characters of a "yyyy-MM-dd HH:mm:ss" start time are the date plus the
        // separating space; parse(String) stops once the pattern is matched, so the trailing space
        // is ignored.
        val itemYear = item.m_START_TIME!!.substring(0, 11)
        val date = yearFormat.parse(itemYear)
        
        holder.title.text = item.M_TITLE
        // The current time is formatted and given to compareDates with the start time; when that
        // returns true the localized "today" string replaces the formatted date.
        holder.date.text = (
            if(DateStringHelper.compareDates(
                SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(Calendar.getInstance().time),
                item.m_START_TIME!!
            )) context.resources.getString(R.string.today)
            else dateFormat.format(date)
        )

        // Rows after the first in a run of matching dates hide the header, so one header stands
        // above the whole group.
        if (sameDate){
            holder.date.visibility = View.GONE
        }else{
            holder.date.visibility = View.VISIBLE
        }

        if (item.M_EVENT_SCH_FLAG == "E"){
            holder.isEvent.visibility = View.VISIBLE
        }else{
            holder.isEvent.visibility = View.GONE
        }
        
        // Characters 11 to 15 of a "yyyy-MM-dd HH:mm:ss" string are "HH:mm", so every branch that
        // reads a time needs a string of at least 16 characters or substring throws.
        holder.time.text = when(item.m_FULL_DATE_FLAG){
            "H" -> "${context.resources.getString(R.string.start)} ${item.m_START_TIME!!.substring(11, 16)}"
            "T" -> "${context.resources.getString(R.string.end)} ${item.m_END_TIME!!.substring(11, 16)}"
            "Y" -> "${context.resources.getString(R.string.full_day)}"
            else -> "${item.m_START_TIME!!.substring(11, 16)} - ${item.m_END_TIME!!.substring(11, 16)}"
        }

        val timeChecking = item.m_START_TIME!!
        val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        // Timestamp.toString uses the same leading yyyy-mm-dd hh:mm:ss layout, so the string
        // comparison below orders by time; a start time later than now compares greater.
        val currentTimestamp = Timestamp(System.currentTimeMillis()).toString()

        // Entries already started on an earlier day are dimmed
        if (DateStringHelper.compareDates(timeChecking, currentTime)
            || currentTimestamp < item.m_START_TIME!!){
            // Normal styling: the dot takes the entry's own color code and the text uses the
            // regular colors.
            holder.spot.setColorFilter(item.M_COLOR_CODE)
            // getColorStateList with a Theme argument exists from API 23; older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.background.backgroundTintList = context.resources.getColorStateList(R.color.colorWhite, null)
                holder.title.setTextColor(context.resources.getColorStateList(R.color.colorText, null))
                holder.time.setTextColor(context.resources.getColorStateList(R.color.colorText, null))
            }else{
                holder.background.backgroundTintList = context.resources.getColorStateList(R.color.colorWhite)
                holder.title.setTextColor(context.resources.getColorStateList(R.color.colorText))
                holder.time.setTextColor(context.resources.getColorStateList(R.color.colorText))
            }
        }else{
            // Dimmed styling applies when neither check above holds, replacing the entry color
            // with the dim color.
            holder.spot.setColorFilter(ContextCompat.getColor(context, R.color.colorDim))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.background.backgroundTintList = context.resources.getColorStateList(R.color.colorPlaceholder, null)
                holder.title.setTextColor(context.resources.getColorStateList(R.color.colorDim, null))
                holder.time.setTextColor(context.resources.getColorStateList(R.color.colorDim, null))
            }else{
                holder.background.backgroundTintList = context.resources.getColorStateList(R.color.colorPlaceholder)
                holder.title.setTextColor(context.resources.getColorStateList(R.color.colorDim))
                holder.time.setTextColor(context.resources.getColorStateList(R.color.colorDim))
            }
        }

        // Schedules and events open different screens; the flag is read when the row is tapped.
        holder.view.setOnClickListener{
            if (item.M_EVENT_SCH_FLAG != "E"){
                val intent = Intent(context, CreateScheduleActivity::class.java)
                // firstOrNull takes the first entry with the same MESSAGE_TID, and yields null if
                // originalList has none.
                val remindData = originalList.firstOrNull{ it.MESSAGE_TID == item.MESSAGE_TID }
                intent.putExtra("schedule", remindData)
                (context as AppCompatActivity).startActivity(intent)
            }else {
                FileHelper.openEvent(context, item.MESSAGE_TID)
            }
        }
    }

    override fun getItemCount() = list.size

    /**
     * Looks up each row's views once per inflated layout so rebinding does not search the
     * hierarchy again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        var title: TextView = itemView.findViewById(R.id.title)
        var date: TextView = itemView.findViewById(R.id.date)
        var time: TextView = itemView.findViewById(R.id.time)
        var spot: ImageView = itemView.findViewById(R.id.count)
        var view: ConstraintLayout = itemView.findViewById(R.id.container)
        var background: RelativeLayout = itemView.findViewById(R.id.upper)
        var isEvent: TextView = itemView.findViewById(R.id.is_event)
    }
}
