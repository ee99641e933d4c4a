/*
 * Shows how far current totals have come toward each SubAward target, as a percentage label and a
 * progress bar. The total used for a row is picked by its m_CAL_TYPE from static fields on
 * AwardDetailFragment, so those fields must be set before binding. Rows and the item count both
 * read listFiltered, which starts as the same object as list.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.fragment.AwardDetailFragment
import com.elvovik.manage.agency.model.SubAward

import java.util.Locale

class AwardSubDetailAdapter(var list: ArrayList<SubAward>, val context: Context): RecyclerView.Adapter<AwardSubDetailAdapter.ViewHolder>() {

    /**
     * This is the same ArrayList as list, not a copy.
     */
    var listFiltered: ArrayList<SubAward> = list

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.award_detail_sub_list_item,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var item = listFiltered[position]

        holder.title.setText(item.m_CAL_TYPE)
        var percentage: Double = 0.0
        // Percentage is the matching total divided by the target, times 100. For example, fyp 2500
        // against m_AMOUNT "10000" gives 25.0. The label rounds to two places, so 33.333 shows as
        // "33.33%". Types not listed here keep 0.0.
        when(item.m_CAL_TYPE){
            "FYP" -> {
                percentage = AwardDetailFragment.fyp.toDouble() / item.m_AMOUNT.toDouble() * 100
            }
            "FYC" ->{
                percentage = AwardDetailFragment.fyc.toDouble() / item.m_AMOUNT.toDouble() * 100
            }
            "HNP" ->{
                percentage = AwardDetailFragment.hnp.toDouble() / item.m_AMOUNT.toDouble() * 100
            }
            "AFYC" ->{
                percentage = AwardDetailFragment.afyc.toDouble() / item.m_AMOUNT.toDouble() * 100
            }
            "AFYP" ->{
                percentage = AwardDetailFragment.afyp.toDouble() / item.m_AMOUNT.toDouble() * 100
            }
            "CASE" ->{
                percentage = AwardDetailFragment.case.toDouble() / item.m_AMOUNT.toDouble() * 100
            }
            "RECRUIT" ->{
                percentage = AwardDetailFragment.recruit.toDouble() / item.m_AMOUNT.toDouble() * 100
            }
        }

        // Locale.US keeps the decimal point parseable by toDouble()
        holder.percentage.setText(String.format(Locale.US, "%.2f", percentage).toDouble().toString() + "%")

        // The bar takes only the integer part, so 25.99 shows 25. ProgressBar clamps values above
        // its maximum.
        holder.progressBar.setProgress(percentage.toInt())
    }

    /**
     * The count comes from listFiltered, matching what onBindViewHolder indexes.
     */
    override fun getItemCount(): Int {
        return listFiltered.size
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.award_title)
        var percentage: TextView = itemView.findViewById(R.id.percentage)
        var progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
    }

}
