/*
 * Lists Task rows with a title, a shortened timestamp and a completion icon, and opens
 * TaskDetailActivity with the tapped task. Rows come from listFiltered, which starts as the same
 * object as list. The filter returns list itself for an empty key, or else a new list of tasks not
 * flagged complete. publishResults then swaps that result in and redraws the whole list.
 */
package com.elvovik.manage.agency.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.TaskDetailActivity
import com.elvovik.manage.agency.model.Task

@Suppress("PrivatePropertyName")
class TaskAdapter(
    var list: ArrayList<Task>,
    val context: Context
) : RecyclerView.Adapter<TaskAdapter.ViewHolder>(), Filterable {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var topic: TextView = itemView.findViewById(R.id.topic)
        var date: TextView = itemView.findViewById(R.id.date)
        var view: ConstraintLayout = itemView.findViewById(R.id.container)
        var accept: ImageView = itemView.findViewById(R.id.accept)
    }

    var listFiltered: ArrayList<Task> = list

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.task_list_item, parent, false
            )
        )
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listFiltered[position]
        holder.topic.text = item.m_TASK_TITLE
        // Keeps only the first 16 characters of the moment string; a value shorter than 16
        // characters throws StringIndexOutOfBoundsException here.
        holder.date.text = item.m_TASK_MOMENT.substring(0, 16)
        // Only the exact flag Y counts as complete; any other value, including lowercase or blank,
        // shows the question icon.
        if (item.m_TASK_COMPLETE_FLAG == "Y")
            holder.accept.setImageResource(R.drawable.tick_blue)
        else
            holder.accept.setImageResource(R.drawable.question)


        // The listener captures the item from this bind, and a recycled holder gets a new listener
        // on its next bind, so a click always opens the row currently shown.
        holder.view.setOnClickListener {
            val intent = Intent(
                context,
                TaskDetailActivity::class.java
            )
            // The start goes through a cast of context to AppCompatActivity, so the adapter must
            // be built with an activity context or a click throws ClassCastException.
            intent.putExtra("task", item as Parcelable)
            (context as AppCompatActivity).startActivity(intent)
        }
    }

    override fun getItemCount() = listFiltered.size

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val key = charSequence.toString()
                // Any non-empty key, whatever its text, shows incomplete tasks; the key is never
                // matched against task fields. The shown list changes only in publishResults.
                val filtered = if (key.isEmpty()) {
                    // 沒關鍵字，顯式全部 list
                    list
                } else {
                    val filteredList = ArrayList<Task>()
                    list.forEach { if (it.m_TASK_COMPLETE_FLAG != "Y") filteredList.add(it) }
                    filteredList
                }

                val result = FilterResults()
                result.values = filtered
                return result
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // The cast is unchecked; values always holds an ArrayList<Task> here, because
                // performFiltering above only ever stores list or a new ArrayList<Task>.
                listFiltered = filterResults.values as ArrayList<Task>
                this@TaskAdapter.notifyDataSetChanged()
            }

        }
    }

}
