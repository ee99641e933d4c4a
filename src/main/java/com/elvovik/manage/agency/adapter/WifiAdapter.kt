/*
 * Lists scan results by SSID. A tap hands the choice over through the static
 * AddEventFragment.selectedWifi field rather than a callback, so the event form gets the network
 * only by reading that field once it is shown again.
 */
package com.elvovik.manage.agency.adapter

import android.app.Activity
import android.content.Context
import android.net.wifi.ScanResult
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.fragment.AddEventFragment

/**
 * Scanned networks for SelectWifiFragment; a tap chooses the network's SSID for the event and goes
 * back.
 */
class WifiAdapter(var list: ArrayList<ScanResult>, val context: Context) : RecyclerView.Adapter<WifiAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.wifi_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.wifi_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.name.text = item.SSID
        holder.itemView.setOnClickListener {
            // Set before the back press, so the field already holds the SSID when the previous
            // screen returns.
            AddEventFragment.selectedWifi = item.SSID
            (context as Activity).onBackPressed()
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
