/*
 * Lists submit records, each showing two amounts formatted as money and a remark, and opens
 * CreateSubmitActivity with the tapped record. Rows and the count come from listFiltered, which
 * starts as the same list object as list.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.content.Intent
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.elvovik.manage.agency.CreateSubmitActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.model.SubmitRecord

import java.text.DecimalFormat
import java.util.ArrayList

class SubmitRecordAdapter(
    var list : ArrayList<SubmitRecord>,
    val context: Context
) : RecyclerView.Adapter<SubmitRecordAdapter.ViewHolder>(){

    /**
     * Both binding and getItemCount read this field, so assigning a different list here changes
     * what is shown.
     */
    var listFiltered = list

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.submit_detail_list_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listFiltered[position]
        // "#,##0.00" groups thousands and fixes two decimals, so "1234.5" becomes "1,234.50" with
        // the default locale's separators.
        val decimal = DecimalFormat("#,##0.00")

        // An empty amount shows blank, not what a recycled row showed before.
        if (item.m_AFYP.isNotEmpty()){
            holder.afyp.text = decimal.format(item.m_AFYP.toDouble())
        }else{
            holder.afyp.text = ""
        }
        if (item.m_AFYC.isNotEmpty()){
            holder.afyc.text = decimal.format(item.m_AFYC.toDouble())
        }else{
            holder.afyc.text = ""
        }
        if (item.m_REMARKS.isNotEmpty()){
            holder.remark.text = item.m_REMARKS
        }else{
            // An empty remark falls back to the localized remarks label.
            holder.remark.text = context.resources.getString(R.string.remarks)
        }

        holder.view.setOnClickListener {
            val intent = Intent(context, CreateSubmitActivity::class.java)
            // The whole record travels to CreateSubmitActivity under the key "submit".
            intent.putExtra("submit", item)
            context.startActivity(intent)
        }
    }

    override fun getItemCount() = listFiltered.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        var afyp: TextView = itemView.findViewById(R.id.afyp)
        var afyc: TextView = itemView.findViewById(R.id.afyc)
        var remark: TextView = itemView.findViewById(R.id.remark)
        var view: ConstraintLayout = itemView.findViewById(R.id.container)
    }
}
