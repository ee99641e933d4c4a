/*
 * Lists award years in a pull-to-refresh list and lets admin or sec users open CreateAwardActivity
 * from an options menu. The yearList is shared by the adapter and the presenter, which gets it in
 * its second slot. A load starts on every resume and on every pull. When it ends, loadComplete
 * redraws the list and stops the refresh indicator.
 */
package com.elvovik.manage.agency.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.elvovik.manage.agency.CreateAwardActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.AwardYearAdapter
import com.elvovik.manage.agency.impl.AwardPresenterImpl
import com.elvovik.manage.agency.interfaces.AwardPresenter
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.model.User

class AwardFragment : BaseFragment(), BaseView {
    val yearList = ArrayList<String>()
    lateinit var adapter: AwardYearAdapter
    lateinit var presenter: AwardPresenter
    lateinit var rView: XRecyclerView

    companion object {

        fun newInstance(): AwardFragment =
                AwardFragment()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the years are fetched again after returning from
        // CreateAwardActivity.
        presenter.getAwardYearList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view = inflater.inflate(R.layout.fragment_award, container, false)
        var title = resources.getString(R.string.award)
        setUpToolbar(title)
        setHasOptionsMenu(true)

        adapter = AwardYearAdapter(yearList, context!!)
        var layoutManager = LinearLayoutManager(context)
        rView = view.findViewById<XRecyclerView>(R.id.award_recycler_view)
        rView.adapter = adapter
        rView.layoutManager = layoutManager

        // The presenter is created after rView and the adapter, so loadComplete finds both set.
        presenter = AwardPresenterImpl(this, null, yearList, null)

        rView.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                presenter.getAwardYearList()
            }

            // There is no paging: the indicator is ended at once, and the whole list comes from a
            // refresh.
            override fun onLoadMore() {
                rView.loadMoreComplete()
            }
        })

        return view
    }

    override fun loadComplete() {
        try {
            adapter.notifyDataSetChanged()
            // This stops the pull-to-refresh spinner that onRefresh started.
            rView.refreshComplete()
        } catch (e: Exception) {
        }
    }

    override fun startLoading() {
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Items added by the activity or other fragments are cleared first, so the menu shows only
        // this fragment's entries.
        menu?.clear()
        // The add item appears only when securityKey equals type_admin or type_sec; other users
        // get an empty menu.
        if (User.getInstance().securityKey == User.getInstance().type_admin ||
                User.getInstance().securityKey == User.getInstance().type_sec) {
            if (inflater != null) {
                inflater.inflate(R.menu.add_item_menu, menu)
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        var id = item?.itemId
        when (id) {
            R.id.action_add_item ->
                context!!.startActivity(Intent(context, CreateAwardActivity::class.java))
        }
        // The result of the super call is returned, so the tap is not reported as consumed here.
        return super.onOptionsItemSelected(item)
    }
}
