/*
 * Shows contacts grouped under index headers, and each group row holds its own nested RecyclerView
 * driven by a ContactPersonAdapter. The SectionIndexer methods let a fast-scroll widget jump by
 * letter. getSections builds the letter list and the matching start positions, and
 * getPositionForSection reads those positions, so getSections must run first. The constructor's
 * mode flags pass unchanged into every inner adapter.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SectionIndexer
import android.widget.TextView

import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.model.NameGroup

import java.util.ArrayList

class ContactListOuterAdapter(var list: ArrayList<NameGroup>, val context: Context, val isMutliple: Boolean, val schedulePath: String?, val isTask: Boolean, val isUser: Boolean):
    RecyclerView.Adapter<ContactListOuterAdapter.ViewHolder>(),SectionIndexer{
    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var index = itemView.findViewById<View>(R.id.index) as TextView
        var recyclerView : RecyclerView

        init {
            recyclerView = itemView.findViewById<View>(R.id.inner_recycler_view) as RecyclerView
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.contact_list_outer_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]

        holder.index.text = item.index

        // A new inner adapter and layout manager are created on every bind, so a recycled row
        // shows the current group. The third argument is always false here.
        val innerAdapter = ContactPersonAdapter(list[position].list, context, false, isMutliple, schedulePath, isTask, isUser)
        val manager = LinearLayoutManager(context)
        holder.recyclerView.adapter = innerAdapter
        holder.recyclerView.layoutManager = manager



    }

    override fun getItemCount(): Int {
        return list.size
    }


    /**
     * Filled only by getSections, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mSectionPositions: ArrayList<Int>

    // One section per distinct upper-cased first letter, remembering the first group position of each.
    override fun getSections(): Array<String> {
        val sections = ArrayList<String>(26)
        mSectionPositions = ArrayList<Int>(26)
        var i = 0
        val size = list.size
        while (i < size) {
            // Uses the first character of each group index, so an empty index throws. For example,
            // indexes "a", "A" and "b" give sections ["A", "B"] with positions [0, 2].
            val section = list.get(i).index.toCharArray()[0].toUpperCase().toString()
            if(!sections.contains(section)){
                sections.add(section)
                mSectionPositions.add(i)
            }

            i++
        }


        return sections.toTypedArray()
    }

    override fun getPositionForSection(sectionIndex: Int): Int {
        // With that example, section 1 maps to position 2. A section index past the end throws.
        return mSectionPositions.get(sectionIndex)
    }

    override fun getSectionForPosition(position: Int): Int {
        // Every position reports section 0.
        return 0
    }
}
