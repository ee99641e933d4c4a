/*
 * Shows a pull-to-refresh list of year/month submit summaries. When there are no rows, it shows an
 * empty-state layout instead. The same submitYearMonthList is handed to both the presenter and the
 * adapter, so whatever the presenter puts in it is what the adapter draws once loadComplete is
 * called through BaseView. onCreateView must run before onResume, because onResume and
 * pull-to-refresh both ask the presenter for the overview using the fields set there.
 */
package com.elvovik.manage.agency.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.eyalbira.loadingdots.LoadingDots
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.elvovik.manage.agency.CreateSubmitActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.SubmitAnnualAdapter
import com.elvovik.manage.agency.impl.SubmitPresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.SubmitPresenter
import com.elvovik.manage.agency.model.SubmitYearMonth

class SubmitListingFragment : BaseFragment(), BaseView {

    private lateinit var presenter: SubmitPresenter

    /**
     * The presenter and the adapter share this one instance, so it must never be replaced by a new
     * list or the adapter would keep drawing the old one.
     */
    private val submitYearMonthList = ArrayList<SubmitYearMonth>()
    private lateinit var adapter: SubmitAnnualAdapter

    private lateinit var rView: XRecyclerView


    companion object {
        fun newInstance() = SubmitListingFragment()
    }

    /**
     * Hides the activity's loading dots, redraws the rows and ends the refresh spinner. It then
     * picks a view by row count: with 0 rows empty_layout is shown and the recycler hidden, with 1
     * or more the reverse. Any exception, such as a null activity or view, is swallowed.
     */
    override fun loadComplete() {
        try {
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
            adapter.notifyDataSetChanged()
            rView.refreshComplete()
            if (adapter.list.size > 0) {
                view!!.findViewById<ConstraintLayout>(R.id.empty_layout).visibility = View.GONE
                rView.visibility = View.VISIBLE
            } else {
                view!!.findViewById<ConstraintLayout>(R.id.empty_layout).visibility = View.VISIBLE
                rView.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
    }

    override fun startLoading() {
        try {
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.VISIBLE
        } catch (e: Exception) {
        }
    }

    /**
     * Hides any loading dots left from before and reloads the overview each time the screen comes
     * back, for example after CreateSubmitActivity closes, so new submits appear.
     */
    override fun onResume() {
        super.onResume()
        try {
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
            presenter.getSubmitMonthYearOverview()
        } catch (e: Exception) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.fragment_submit_listing, container, false)
        super.setUpToolbar(resources.getString(R.string.submit))

        // The record slot gets null and the year/month list goes third, the reverse of
        // SubmitRecordListingFragment's call.
        presenter = SubmitPresenterImpl(this, null, submitYearMonthList)
        adapter = SubmitAnnualAdapter(submitYearMonthList, context!!)
        val mLayoutManager = LinearLayoutManager(context)
        rView = v.findViewById(R.id.submit_recycler_view)
        rView.adapter = adapter
        rView.layoutManager = mLayoutManager
        rView.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                presenter.getSubmitMonthYearOverview()
            }

            // No paging: end the load-more state right away
            override fun onLoadMore() {
                rView.loadMoreComplete()
            }
        })
        // The toolbar create button and the empty-state submit button open the same creation
        // screen. The cast of context to Activity needs the fragment to be attached.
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
