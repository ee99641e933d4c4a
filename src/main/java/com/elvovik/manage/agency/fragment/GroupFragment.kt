/*
 * Shows the group list in a pull-to-refresh recycler. onCreateView wires a GroupPresenterImpl to
 * this fragment as its BaseView, and wires a GroupAdapter to the singleton's group list. Android
 * runs onCreateView before onResume, so the lateinit presenter exists when onResume asks for a
 * reload. The BaseView callbacks startLoading and loadComplete show and hide the host activity's
 * loading dots. loadComplete also switches between the empty and non-empty layouts and ends the
 * refresh indicator. The same role check on the security key runs in onCreateView for the button
 * and in onCreateOptionsMenu for the menu item.
 */
package com.elvovik.manage.agency.fragment

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.eyalbira.loadingdots.LoadingDots
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.elvovik.manage.agency.CreateGroupActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.GroupAdapter
import com.elvovik.manage.agency.impl.GroupPresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.GroupPresenter
import com.elvovik.manage.agency.model.User

/**
 * Lists groups held in User.getInstance().groupList, refreshing on every resume and on pull-to-refresh;
 * creation is offered only to admin and sec security keys.
 */
class GroupFragment : BaseFragment(), BaseView {
    private lateinit var adapter: GroupAdapter
    private lateinit var presenter: GroupPresenter
    /**
     * Kept as a field so loadComplete and the refresh listener can reach the recycler after
     * onCreateView has returned.
     */
    private lateinit var rView: XRecyclerView

    override fun loadComplete() {
        try {
            // The loading dots are in the activity's layout rather than this fragment's view, so
            // the lookup goes through the activity. If the fragment is detached or the view is
            // gone, the exception is caught and the whole update is skipped.
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
            // The adapter shares User.getInstance().groupList, so the empty check and
            // notifyDataSetChanged both read the list the presenter filled.
            if (User.getInstance().groupList.size > 0) {
                view!!.findViewById<ConstraintLayout>(R.id.empty_layout).visibility = View.GONE
                view!!.findViewById<ConstraintLayout>(R.id.non_empty_group_layout).visibility = View.VISIBLE
            } else {
                view!!.findViewById<ConstraintLayout>(R.id.empty_layout).visibility = View.VISIBLE
                view!!.findViewById<ConstraintLayout>(R.id.non_empty_group_layout).visibility = View.GONE
            }

            adapter.notifyDataSetChanged()
            // Called after every load, including those started by onResume, so a pull-to-refresh
            // spinner is always stopped once data arrives.
            rView.refreshComplete()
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
        // Reloading on each resume means a group added in CreateGroupActivity appears when the
        // user returns here.
        presenter.getGroupList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_group, container, false)
        // Without this flag Android never calls onCreateOptionsMenu, so the add item would not
        // appear.
        setHasOptionsMenu(true)
        setUpToolbar(resources.getString(R.string.group))
        presenter = GroupPresenterImpl(this)

        val addGroupBtn = view.findViewById<Button>(R.id.create_group)
        // Only the admin and sec keys get a working button; for any other key it is hidden. Keep
        // this check in step with the one in onCreateOptionsMenu.
        if (User.getInstance().securityKey == (User.getInstance().type_admin) || User.getInstance().securityKey == (User.getInstance().type_sec)) {
            addGroupBtn.setOnClickListener {
                val addGroup = Intent(context, CreateGroupActivity::class.java)
                context!!.startActivity(addGroup)
            }
        } else addGroupBtn.visibility = View.GONE

        adapter = GroupAdapter(User.getInstance().groupList, context!!, 2, null)
        val lm = LinearLayoutManager(context)
        rView = view.findViewById<XRecyclerView>(R.id.group_recycler_view)
        rView.adapter = adapter
        rView.layoutManager = lm
        rView.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                presenter.getGroupList()
            }
            // There is no paging, so load-more is ended at once, leaving the list as the last
            // refresh left it.
            override fun onLoadMore() {
                rView.loadMoreComplete()
            }
        })

        return view

    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Clearing first drops items inflated by the activity or an earlier fragment, so the add
        // item appears only for the allowed roles.
        menu?.clear()
        if (User.getInstance().securityKey == (User.getInstance().type_admin) || User.getInstance().securityKey == (User.getInstance().type_sec)) {
            if (inflater != null) {
                inflater.inflate(R.menu.add_item_menu, menu)
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item gives a null itemId, which never matches, so nothing starts.
        if (item?.itemId == R.id.action_add_item) {
            val addGroup = Intent(context, CreateGroupActivity::class.java)
            context!!.startActivity(addGroup)
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun newInstance() = GroupFragment()
    }
}
