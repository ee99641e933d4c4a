/*
 * Shows each TargetYear as one clickable row, labelled and dated from its year, and opens
 * CreateTargetActivity for the tapped year. Rows are drawn from listFiltered, which starts as the
 * same object as list. The filter builds a new list holding only years that have at least one
 * target and swaps it in, so empty years stay hidden until listFiltered is set again.
 */
package com.elvovik.manage.agency.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import com.elvovik.manage.agency.CreateTargetActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.model.TargetYear

@Suppress("PrivatePropertyName")
class TargetAdapter(
    var list: ArrayList<TargetYear>,
    val context: Context
) : RecyclerView.Adapter<TargetAdapter.ViewHolder>(), Filterable {
    /**
     * Holds the four row views, looked up once per inflated row so that binding does not search
     * the layout again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var topic: TextView = itemView.findViewById(R.id.topic)
        var date: TextView = itemView.findViewById(R.id.date)
        var voted: TextView = itemView.findViewById(R.id.voted)
        var view: ConstraintLayout = itemView.findViewById(R.id.container)
    }

    /**
     * Holds the rows on screen; binding and the item count read this field, not list, so both
     * change together when publishResults replaces it.
     */
    var listFiltered: ArrayList<TargetYear> = list

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.poll_event_list_item, parent, false
            )
        )
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listFiltered[position]
        holder.topic.text = item.M_YEAR
        // Builds a whole-year range from the year string, so a year of 2020 shows 2020/1/1 -
        // 2020/12/31.
        holder.date.text = "${item.M_YEAR}/1/1 - ${item.M_YEAR}/12/31"
        holder.voted.visibility = View.GONE
        holder.view.setOnClickListener {
            val intent = Intent(
                context,
                CreateTargetActivity::class.java
            )
            // Passes the year and the whole TargetYear as a Parcelable extra; the cast throws if
            // TargetYear does not implement Parcelable.
            intent.putExtra("year", item.M_YEAR)
            intent.putExtra("item", item as Parcelable)
            context.startActivity(intent)
        }
    }

    override fun getItemCount() = listFiltered.size

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                // The key is ignored; only years that have targets are kept
                val filteredList = ArrayList<TargetYear>()
                list.forEach { if (it.targetList.size > 0) filteredList.add(it) }

                // The shown list changes only in publishResults, on the main thread.
                val result = FilterResults()
                result.values = filteredList
                return result
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                listFiltered = filterResults.values as ArrayList<TargetYear>
                this@TargetAdapter.notifyDataSetChanged()
            }

        }
    }

}
