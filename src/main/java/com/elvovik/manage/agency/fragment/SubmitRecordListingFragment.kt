/*
 * Lists the submit records for one year and month taken from the fragment arguments, with
 * pull-to-refresh. The record list is shared by the presenter and the adapter, and loadComplete
 * redraws it when the presenter reports back through BaseView. The arguments must hold "year" as a
 * String and "month" as an Int from 1 to 12. onCreateView sets the year and month fields from
 * them, and onResume and refresh use both. With no arguments those lateinit fields stay unset, and
 * onResume throws.
 */
package com.elvovik.manage.agency.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.eyalbira.loadingdots.LoadingDots
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.elvovik.manage.agency.CreateSubmitActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.SubmitRecordAdapter
import com.elvovik.manage.agency.impl.SubmitPresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.SubmitPresenter
import com.elvovik.manage.agency.model.SubmitRecord

class SubmitRecordListingFragment : BaseFragment(), BaseView {

    private lateinit var presenter: SubmitPresenter

    private var list = ArrayList<SubmitRecord>()
    private lateinit var adapter: SubmitRecordAdapter

    private lateinit var rView: XRecyclerView

    /**
     * Both are passed to getSubmitList as strings. The month is the plain decimal form of the Int
     * argument, so 3 becomes "3" with no zero padding.
     */
    private lateinit var year: String
    private lateinit var month: String

    companion object {
        fun newInstance() = SubmitRecordListingFragment()
    }

    /**
     * Hides the dots, redraws the rows and ends the refresh spinner. Unlike the overview screen,
     * it has no empty-state switch, and exceptions are swallowed.
     */
    override fun loadComplete() {
        try {
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
            adapter.notifyDataSetChanged()
            rView.refreshComplete()
        } catch (e: Exception) {
        }
    }

    override fun startLoading() {
        // No try surrounds this call, so a null activity throws here.
        activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // Reloads the records each time the screen resumes, so a submit created in
        // CreateSubmitActivity shows up on return.
        presenter.getSubmitList(year, month)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.fragment_submit_record_listing, container, false)
        arguments?.let { bundle ->
            year = bundle.getString("year")!!
            month = bundle.getInt("month").toString()
            // The title is the year string, a space, then the short month name at index month
            // minus one. For example, month 3 reads entry 2 of month_abv, and a month outside 1 to
            // 12 throws.
            activity!!.findViewById<TextView>(R.id.toolbar_title).text =
                bundle.getString("year") + " " + resources.getStringArray(R.array.month_abv)[bundle.getInt("month") - 1]
        }
        // The record list goes in the second slot and null in the third, the reverse of
        // SubmitListingFragment's call.
        presenter = SubmitPresenterImpl(this, list, null)
        adapter = SubmitRecordAdapter(list, context!!)
        val mLayoutManager = LinearLayoutManager(context)
        rView = v.findViewById(R.id.submit_recycler_view)
        rView.adapter = adapter
        rView.layoutManager = mLayoutManager
        rView.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                presenter.getSubmitList(year, month)
            }

            // No paging: end the load-more state right away
            override fun onLoadMore() {
                rView.loadMoreComplete()
            }
        })

        // Both buttons open the same creation screen. The cast of context to Activity needs the
        // fragment to be attached.
        v.findViewById<ImageView>(R.id.create_btn).setOnClickListener {
            val intent = Intent(context, CreateSubmitActivity::class.java)
            (context as Activity).startActivity(intent)
        }
        v.findViewById<Button>(R.id.submit_now).setOnClickListener {
            val intent = Intent(context, CreateSubmitActivity::class.java)
            (context as Activity).startActivity(intent)
        }
        return v
    }
}
