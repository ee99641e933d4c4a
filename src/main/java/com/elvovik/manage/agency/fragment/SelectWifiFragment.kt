/*
 * Starts a Wi-Fi scan and lists the named networks found, so that one can be chosen for
 * AddEventFragment. mWifiScanReceiver refills wifiList, the list the adapter reads, whenever scan
 * results arrive. It is registered in onCreateView and unregistered in onDestroy. Choosing the
 * no-select row sets AddEventFragment.selectedWifi to null and goes back.
 */
package com.elvovik.manage.agency.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.WifiAdapter

import java.util.ArrayList

import kotlin.text.equals

class SelectWifiFragment : Fragment() {

    /**
     * Owned by this fragment and shared with the adapter; only the receiver changes it.
     */
    private val wifiList = ArrayList<ScanResult>()
    companion object {
        fun newInstance(): SelectWifiFragment {
            return SelectWifiFragment()
        }
    }

    private lateinit var adapter: WifiAdapter
    private lateinit var mWifiManager: WifiManager

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_select_wifi, container, false)

        setHasOptionsMenu(true)

        mWifiManager = context?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The receiver is registered before the adapter is assigned. It is not called on that
        // path: broadcasts come on the main thread after onCreateView returns, and by then the
        // adapter is set.
        context?.registerReceiver(mWifiScanReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))

        // Results arrive later through the SCAN_RESULTS_AVAILABLE_ACTION broadcast, not from this
        // call.
        mWifiManager.startScan()

        activity!!.findViewById<TextView>(R.id.toolbar_title).text = "Select Wifi"

        adapter = WifiAdapter(
            wifiList,
            context!!
        )
        val manager = LinearLayoutManager(context)
        val selectRecycler = view.findViewById<RecyclerView>(R.id.select_recycler_view)
        selectRecycler.adapter = adapter
        selectRecycler.layoutManager = manager

        val noSelectWifi = view.findViewById<LinearLayout>(R.id.no_select)
        noSelectWifi.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // null marks that no network was chosen.
                AddEventFragment.selectedWifi = null
                activity!!.onBackPressed()
            }
        })
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        menu.clear()
        // Leaves the menu empty; up navigation still reaches onOptionsItemSelected.
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        activity?.onBackPressed()
        return true
    }

    private val mWifiScanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // If action is null, the nullable equals returns false and the broadcast is ignored.
            if (intent?.action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Clearing first keeps repeated scan broadcasts from adding the same networks
                // twice.
                wifiList.clear()
                // skip networks with a hidden SSID
                for (s in mWifiManager.scanResults) {

                    if (s.SSID != "") {
                        wifiList.add(s)
                    }
                }

                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registerReceiver call in onCreateView.
        context?.unregisterReceiver(mWifiScanReceiver)
    }
}
