/*
 * Shows the yearly targets in a pull-to-refresh list and swaps to an empty-state layout when the
 * adapter's filtered list has nothing in it. The same ArrayList is handed to both the presenter
 * and the adapter, so the list the presenter is given is the list the adapter is built on. Loading
 * starts from onResume and from pull-to-refresh through getTargetList, and loadComplete re-runs
 * the adapter filter and then toggles the empty view. The create button and the add menu item both
 * open CreateTargetActivity, attaching the entry for the current year when one exists.
 */
package com.elvovik.manage.agency.fragment

import android.app.Activity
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

import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.elvovik.manage.agency.CreateTargetActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.TargetAdapter
import com.elvovik.manage.agency.impl.TargetPresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.TargetPresenter
import com.elvovik.manage.agency.model.TargetYear

import java.util.Calendar

class TargetListingFragment : BaseFragment(), BaseView {
    private lateinit var rView: XRecyclerView
    private lateinit var targetPresenter: TargetPresenter
    private lateinit var adapter: TargetAdapter
    /**
     * Compared by string equality with each item's M_YEAR, so an entry matches only if M_YEAR
     * holds exactly the text Calendar produces for the current year.
     */
    private val currenYear: String =
        Calendar.getInstance().get(Calendar.YEAR).toString()

    /**
     * Passed to both TargetPresenterImpl and TargetAdapter in onCreateView.
     */
    val list = ArrayList<TargetYear>()

    companion object {
        fun newInstance(): TargetListingFragment {
            return TargetListingFragment()
        }
    }

    /**
     * Nothing is shown while loading on this screen; only loadComplete updates the views.
     */
    override fun startLoading() {

    }

    override fun loadComplete() {
        try {
            // An empty filter string rebuilds listFiltered from the refreshed list. Filtering
            // runs in the background, so the empty-state check waits for its listener.
            adapter.filter.filter("") {
                try {
                    if (adapter.listFiltered.size > 0) {
                        // If the filter result arrives after the fragment's view is gone, view!!
                        // throws, and the surrounding catch absorbs it.
                        view!!.findViewById<ConstraintLayout>(R.id.empty_layout).visibility =
                            View.GONE
                        rView.visibility = View.VISIBLE
                    } else {
                        view!!.findViewById<ConstraintLayout>(R.id.empty_layout).visibility =
                            View.VISIBLE
                        rView.visibility = View.GONE
                    }
                } catch (e: Exception) {
                }
            }
            // This runs right after the filter is started, without waiting for the filter listener
            // above.
            adapter.notifyDataSetChanged()
            // Ends the XRecyclerView pull-to-refresh indicator.
            rView.refreshComplete()
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, including on return from CreateTargetActivity.
        targetPresenter.getTargetList()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_target_listing, container, false)
        setHasOptionsMenu(true)
        setUpToolbar(resources.getString(R.string.target))
        // The presenter is created here, so onResume can use it because onCreateView has already
        // run.
        targetPresenter = TargetPresenterImpl(this, list)
        adapter = TargetAdapter(list, context!!)
        val manager =
            LinearLayoutManager(context)
        rView = view.findViewById(R.id.target_recycler_view)
        rView.adapter = adapter
        rView.layoutManager = manager
        rView.setLoadingListener(object : XRecyclerView.LoadingListener {
            // Paging is not supported, so load-more is closed at once and only refresh fetches
            // data.
            override fun onLoadMore() {
                rView.loadMoreComplete()
            }

            override fun onRefresh() {
                targetPresenter.getTargetList()
            }

        })

        view.findViewById<Button>(R.id.create_target).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val intent = Intent(context, CreateTargetActivity::class.java)
                // The loop does not stop at the first match, so when several entries carry the
                // current year the last one's extras overwrite the earlier ones. When none match,
                // the activity starts with no extras.
                for(item:TargetYear in adapter.list){
                    if(item.M_YEAR == currenYear){
                        intent.putExtra("year", item.M_YEAR)
                        intent.putExtra("item", item)
                    }
                }
                (context as Activity).startActivity(intent)
            }
        })

        return view
    }
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Clearing first keeps the host's menu items from appearing next to this fragment's add
        // item.
        menu?.clear()
        inflater?.inflate(R.menu.add_item_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_add_item -> {
                val intent = Intent(context, CreateTargetActivity::class.java)
                // Inside this loop `item` is the TargetYear and shadows the MenuItem parameter.
                // The call to super below still receives the MenuItem.
                for(item:TargetYear in adapter.list){
                    if(item.M_YEAR == currenYear){
                        intent.putExtra("year", item.M_YEAR)
                        intent.putExtra("item", item)
                    }
                }
                (context as Activity).startActivity(intent)
            }
        }
        // The superclass result is returned even after the add action has been handled.
        return super.onOptionsItemSelected(item)
    }
}
