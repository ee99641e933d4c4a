/*
 * Shows one merged, searchable list of pending and regular agents and lets the user open the
 * screen for creating a new user. On each resume the presenter is asked for both lists; the two
 * completion callbacks clear their own lock, and whichever runs second rebuilds the adapter's
 * backing list and re-applies the current search text. The search bar, the show switch and the
 * adapter's filter work together to decide which rows are visible.
 */
package com.elvovik.manage.agency.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Switch
import com.eyalbira.loadingdots.LoadingDots
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.elvovik.manage.agency.BaseActivity
import com.elvovik.manage.agency.CreateUserActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.UserManageAdapter
import com.elvovik.manage.agency.impl.PendingUserPresenterImpl
import com.elvovik.manage.agency.interfaces.PendingUserPresenter
import com.elvovik.manage.agency.interfaces.PendingUserView
import com.elvovik.manage.agency.model.Agent

class UserManageFragment : BaseFragment(), PendingUserView {

    private lateinit var presenter: PendingUserPresenter
    private lateinit var rView: XRecyclerView
    private lateinit var adapter: UserManageAdapter
    /**
     * Same instances are handed to the presenter in onCreateView, so loadAllComplete reads
     * whatever they hold when it runs.
     */
    private val pendinguUserList = ArrayList<Agent>()
    private val userList = ArrayList<Agent>()
    /**
     * Backing list owned by the adapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    private val list = ArrayList<Agent>()
    /**
     * lock1 tracks the pending-user request and lock2 the user request; each is true while its
     * request is outstanding.
     */
    private var lock1 = false
    private var lock2 = false

    companion object {
        fun newInstance(): UserManageFragment {
            return UserManageFragment()
        }
    }

    /**
     * Example: after onResume both locks are true, so if this runs first it only clears lock1. The
     * merge waits until loadUserComplete clears lock2 and sees lock1 already false.
     */
    override fun loadPendingUserComplete() {
        lock1 = false
        if (!lock2) {
            loadAllComplete()
        }
    }

    override fun loadUserComplete() {
        lock2 = false
        if (!lock1) {
            loadAllComplete()
        }
    }

    /**
     * Pending agents go first, then regular agents whose SECURITYKEY is not "CHATBOT". Any
     * exception, including the one from activity!! when the fragment is detached, is caught and
     * the method returns without finishing.
     */
    private fun loadAllComplete() {
        try {
            list.clear()
            for (pu in pendinguUserList) {
                list.add(pu)
            }
            for (ag in userList) {
                if (ag.SECURITYKEY != "CHATBOT") {
                    list.add(ag)
                }
            }

            // Re-running the filter with the current query keeps the visible rows in step with the
            // search text after the data changes.
            this.adapter.filter.filter(
                view?.findViewById<SearchView>(R.id.search_bar)?.query.toString()
            )
            (activity!!.findViewById(R.id.progress_bar) as LoadingDots).visibility = View.GONE
            this.adapter.notifyDataSetChanged()
        } catch (e: Exception) { }
    }

    override fun loadComplete() {
    }

    override fun startLoading() {
        try {
            (activity!!.findViewById(R.id.progress_bar) as LoadingDots).apply {
                visibility = View.VISIBLE
            }
        } catch (e: Exception) { }
    }

    override fun onResume() {
        super.onResume()
        // Both locks are set before either request starts, so a quick first callback cannot
        // trigger the merge alone.
        lock1 = true
        lock2 = true
        presenter.getPendingUserList()
        presenter.getUserList()
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(
            R.layout.fragment_user_management,
            container,
            false
        )

        setHasOptionsMenu(true)

        setUpToolbar(resources.getString(R.string.user_management))

        // The presenter is created here but only called in onResume, which runs after this method.
        presenter = PendingUserPresenterImpl(this, pendinguUserList, userList)

        val showSwitch = rootView!!.findViewById<Switch>(R.id.show_switch)

        // The adapter starts with the switch's current state; later changes reach it only through
        // the listener below.
        adapter = UserManageAdapter(
            list,
            context!!,
            showSwitch.isChecked,
            activity!!.findViewById(R.id.qrcode_frame),
            activity!!
        )

        rView = rootView.findViewById(R.id.user_recycler_view)
        rView.adapter = adapter
        rView.layoutManager = LinearLayoutManager(context)
        rootView.findViewById<SearchView>(R.id.search_bar).setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                adapter.filter.filter(newText)
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                adapter.filter.filter(query)
                val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(rootView.windowToken, 0)
                return false
            }

        })

        // showPending changes what the adapter shows, and filtering again with the current query
        // applies the change. When the switch is checked, the filter runs twice.
        showSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                adapter.showPending = true
                adapter.filter.filter(
                    rootView.findViewById<SearchView>(R.id.search_bar)
                        .query.toString()
                )
            } else {
                adapter.showPending = false

            }

            adapter.filter.filter(
                rootView.findViewById<SearchView>(R.id.search_bar).query.toString()
            )
        }

        // Pull-to-refresh and load-more end straight away without fetching anything, so new data
        // arrives only through onResume.
        rView.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {
                rView.refreshComplete()
            }

            override fun onLoadMore() {
                rView.loadMoreComplete()
            }

        })

        rootView.findViewById<Button>(R.id.create_btn)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val intent = Intent(context, CreateUserActivity::class.java)
                    (context as BaseActivity).startActivity(intent)
                }

            })

        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {

        // Clearing first leaves only the items from add_item_menu in the menu.
        menu?.clear()

        inflater?.inflate(R.menu.add_item_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle action bar item clicks here.
        val id = item?.itemId

        // This starts the same CreateUserActivity as the create button above.
        if (id == R.id.action_add_item) {
            val intent = Intent(context, CreateUserActivity::class.java)
            (context as BaseActivity).startActivity(intent)
        }

        return super.onOptionsItemSelected(item)
    }

}
