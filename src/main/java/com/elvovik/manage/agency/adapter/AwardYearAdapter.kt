/*
 * Shows a list of year strings, each as a row with the year, a full-year date range and a hidden
 * vote label. Tapping a row opens an award detail fragment for that year. The fragment is swapped
 * in through the activity's fragment manager, so the context must be an AppCompatActivity. Rows
 * read from listFiltered, which starts as the same list object passed in.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.fragment.AwardDetailFragment

import java.util.ArrayList

class AwardYearAdapter(var list: ArrayList<String>, val context: Context):
    RecyclerView.Adapter<AwardYearAdapter.ViewHolder>() {
    /**
     * Set in init to the same ArrayList reference as list, so edits to that list's contents show
     * here. Reassigning list later does not change it.
     */
    var listFiltered:ArrayList<String>

    init {
        listFiltered = list
    }

    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var topic = itemView.findViewById<View>(R.id.topic) as TextView
        var voted = itemView.findViewById<View>(R.id.voted) as TextView
        var date = itemView.findViewById<View>(R.id.date) as TextView
        var view: ConstraintLayout

        init {
            view = itemView.findViewById<View>(R.id.container) as ConstraintLayout
        }
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.poll_event_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listFiltered[position]

        holder.topic.text = item
        // For item "2019" this shows "2019/1/1 - 2019/12/31".
        holder.date.text = "$item/1/1 - $item/12/31"
        holder.voted.visibility = View.GONE
        holder.view.setOnClickListener(object :View.OnClickListener {
            override fun onClick(v: View?) {
                // On click this cast throws ClassCastException if the adapter was built with a
                // context that is not an AppCompatActivity.
                val context = context as AppCompatActivity
                val fragment: AwardDetailFragment = AwardDetailFragment.newInstance()
                val bundle = Bundle()
                // The detail fragment receives the tapped year under the key "award_year".
                bundle.putString("award_year", item)
                fragment.setArguments(bundle)
                // Replaces whatever is in inner_layout and adds the change to the back stack, so
                // Back restores the previous fragment using the two pop animations.
                context.getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_left,
                        R.anim.slide_in_left,
                        R.anim.slide_out_right
                    )
                    .replace(R.id.inner_layout,fragment)
                    .addToBackStack(null)
                    .commit()

            }

        })
    }

    override fun getItemCount(): Int {
        return listFiltered.size
    }
}
