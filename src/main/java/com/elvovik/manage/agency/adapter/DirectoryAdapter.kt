/*
 * Shows Directory titles in a RecyclerView and lets a filter narrow them by type. The adapter
 * keeps the full list together with listFiltered; binding and counting read only listFiltered,
 * which the filter replaces when it publishes its results. Tapping a row opens ListFileActivity
 * with the chosen Directory passed as an extra.
 */
package com.elvovik.manage.agency.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.elvovik.manage.agency.ListFileActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.model.Directory

class DirectoryAdapter(

    var list: ArrayList<Directory>,
    val context: Context

): RecyclerView.Adapter<DirectoryAdapter.ViewHolder>(), Filterable{

    /**
     * This starts as the same instance as list, not a copy, so until a filter runs, changes to
     * list appear after a notify call.
     */
    var listFiltered = list

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {

        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.directory_list_item, parent, false)

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Positions index listFiltered, so they refer to the rows currently shown, not to list.
        val item = listFiltered[position]

        holder.name.text = item.M_TITLE

        holder.view.setOnClickListener {

            // The cast to Activity below throws ClassCastException unless the adapter was built
            // with an Activity context.
            val intent = Intent(context, ListFileActivity::class.java)

            intent.putExtra("directory", item)

            (context as Activity).startActivity(intent)
        }
    }

    override fun getItemCount(): Int {

        return listFiltered.size
    }



    override fun getFilter(): Filter {

        return object : Filter() {

            // An empty query shows everything; otherwise keep directories whose type equals the query
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {

                // An empty query restores the full list instance. Any other query keeps only items
                // whose M_TYPE equals it exactly, including case. A query matching nothing gives
                // an empty list. The shown list changes only in publishResults, on the main thread.
                val filtered = if (charSequence.toString().isEmpty())
                                list
                            else {

                                val final = ArrayList<Directory>()

                                for (item in list) {

                                    // For example, with types "pdf", "PDF" and "doc" and the query
                                    // "pdf", only the first item is kept.
                                    if (item.M_TYPE == charSequence.toString()) final.add(item)
                                }

                                final
                            }

                val filterResults = Filter.FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                // The cast holds because performFiltering always stores an ArrayList<Directory>;
                // an empty query makes listFiltered the full list instance again.
                listFiltered = filterResults.values as ArrayList<Directory>
                notifyDataSetChanged()
            }
        }
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        var name = itemView.findViewById<TextView>(R.id.file_name)!!

        /**
         * container is the whole-row click target used in onBindViewHolder.
         */
        var view = itemView.findViewById<ConstraintLayout>(R.id.container)!!
    }
}
