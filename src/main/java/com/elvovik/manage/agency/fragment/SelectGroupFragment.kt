/*
 * Lists only the groups that the current user administers, taken from the User singleton, so that
 * one can be picked. The recycler and adapter are set up only when the fragment has arguments,
 * whose invokeFrom value passes to GroupAdapter. On each resume the presenter is asked for the
 * group list, and loadComplete then refreshes the adapter. Any menu item leads back.
 */
package com.elvovik.manage.agency.fragment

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
import android.widget.TextView

import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.GroupAdapter
import com.elvovik.manage.agency.impl.GroupPresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.GroupPresenter
import com.elvovik.manage.agency.model.User

import java.util.ArrayList

class SelectGroupFragment : Fragment(), BaseView {

    companion object {
        fun newInstance(): SelectGroupFragment {
            return SelectGroupFragment()
        }
    }

    private lateinit var presenter: GroupPresenter
    private lateinit var adapter: GroupAdapter

    override fun loadComplete() {
        // If there were no arguments the lateinit adapter was never set, and the exception is
        // caught and ignored here. The adapter's list is rebuilt from the groups just loaded.
        try {
            adapter.list = ArrayList(User.getInstance().groupList.filter { it.m_IS_ADMIN == "Y" })
            adapter.notifyDataSetChanged()

        } catch (ex: Exception) {

        }
    }

    override fun startLoading() {

    }

    override fun onResume() {
        super.onResume()
        presenter.getGroupList()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_select, container, false)

        setHasOptionsMenu(true)

        presenter = GroupPresenterImpl(this)

        // Writes to a view of the host activity, so the host's layout must contain toolbar_title.
        activity!!.findViewById<TextView>(R.id.toolbar_title).text =
            resources.getString(R.string.select_group)

        if (arguments != null) {

            // only groups the user administers
            val list = ArrayList(User.getInstance().groupList.filter {
                // Admin status is the string flag "Y"; any other value excludes the group.
                it.m_IS_ADMIN == "Y"
            })

            // filter builds a new list at view creation; loadComplete builds it again once the
            // groups have been fetched.
            adapter = GroupAdapter(
                list,
                context!!,
                (arguments as Bundle).getInt("invokeFrom"),
                null
            )
            val manager = LinearLayoutManager(context)
            val selectRecycler = view.findViewById<RecyclerView>(R.id.select_recycler_view)
            selectRecycler.adapter = adapter
            selectRecycler.layoutManager = manager
        }

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        menu.clear()
        inflater!!.inflate(R.menu.add_group_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every item, including up navigation, returns to the previous screen.
        activity?.onBackPressed()
        return true
    }
}
