/*
 * Shows the log entries in a pull-to-refresh recycler. The fragment owns logList and gives it to
 * both LogPresenterImpl and LogAdapter. loadComplete then redraws rows from that shared list, ends
 * the refresh indicator and hides the host activity's loading dots. Lists are requested on every
 * resume and on each pull-to-refresh.
 */
package com.elvovik.manage.agency.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.eyalbira.loadingdots.LoadingDots
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.LogAdapter
import com.elvovik.manage.agency.impl.LogPresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.LogPresenter
import com.elvovik.manage.agency.model.Log

import java.util.ArrayList

class LogFragment : BaseFragment(), BaseView {
    private lateinit var adapter: LogAdapter
    private lateinit var rView: XRecyclerView
    /**
     * Shared by presenter and adapter, and emptied in onDestroy.
     */
    private val logList = ArrayList<Log>()
    private lateinit var presenter: LogPresenter

    override fun loadComplete() {
        try {
            adapter.notifyDataSetChanged()
            // Ends the pull-to-refresh spinner; harmless when the load came from onResume.
            rView.refreshComplete()
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
        } catch (ex: Exception) {
        }
    }

    override fun startLoading() {
        try {
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.VISIBLE
        } catch (ex: Exception) {
        }

    }

    override fun onResume() {
        super.onResume()
        // Each resume fetches again, so the log is current whenever the screen returns.
        presenter.getLogList()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_log, container, false)
        setUpToolbar(resources.getString(R.string.log))
        presenter = LogPresenterImpl(this, logList)
        adapter = LogAdapter(logList, context!!)
        val lm = LinearLayoutManager(context)

        rView = view.findViewById<XRecyclerView>(R.id.log_recycler_view)
        rView.adapter = adapter
        rView.layoutManager = lm

        rView.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                presenter.getLogList()
            }

            override fun onLoadMore() {
                // Paging is not used, so the load-more footer is closed straight away.
                rView.loadMoreComplete()
            }
        })
        return view
    }


    override fun onDestroy() {
        super.onDestroy()
        // Empties the list when the fragment instance is destroyed, after its view is already
        // gone, so no adapter redraw follows.
        logList.clear()
    }

    companion object {
        fun newInstance() = LogFragment()
    }
}
