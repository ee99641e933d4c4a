/*
 * Shows the poll screen: a tabbed ViewPager of child listing fragments, an empty-state layout, and
 * a create-poll button and menu item for admins. Each resume asks the presenter for the poll list.
 * The presenter is built with this fragment as its BaseView: startLoading shows the activity's
 * loading dots, and loadComplete hides them, picks the tabs or the empty layout, and resumes every
 * child. The two poll lists live in the companion object, so every instance and every child
 * listing shares them.
 */
package com.elvovik.manage.agency.fragment

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.eyalbira.loadingdots.LoadingDots
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.ViewPagerAdapter
import com.elvovik.manage.agency.impl.PollPresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.PollPresenter
import com.elvovik.manage.agency.model.Poll
import com.elvovik.manage.agency.model.User

class PollFragment : BaseFragment(), BaseView {

    override fun loadComplete() {
        try {
            // If the fragment is detached, activity!! throws and the catch ends the method
            // quietly, so the later steps are skipped too.
            val progressBar = activity!!.findViewById<LoadingDots>(R.id.progress_bar)
            progressBar.visibility = View.GONE
            swapView()
            // notify fragment resume
            for (fragment in childFragmentManager.fragments) {
                // Resuming each child makes every PollListingFragment call notifyDataSetChanged
                // and end its refresh animation, so the tabs redraw from the shared companion
                // lists.
                fragment.onResume()
            }
        } catch (e: Exception) {

        }
    }

    override fun startLoading() {
        try {
            val progressBar = activity!!.findViewById<LoadingDots>(R.id.progress_bar)
            progressBar.visibility = View.VISIBLE
        } catch (e: Exception) {

        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so each return to this screen asks for the list again.
        presenter.getPollList()
    }

    private fun swapView() {
        try {
            // The tabs and pager show if either list has at least one poll. For example, 0 past
            // and 3 current still shows the tabs; only 0 and 0 shows the empty layout.
            if (pastPollList.size > 0 || currentPollList.size > 0) {
                view!!.findViewById<ConstraintLayout>(R.id.empty_layout).visibility = View.GONE
                view!!.findViewById<TabLayout>(R.id.tabs).visibility = View.VISIBLE
                view!!.findViewById<ViewPager>(R.id.view_pager).visibility = View.VISIBLE
            } else {
                view!!.findViewById<ConstraintLayout>(R.id.empty_layout).visibility = View.VISIBLE
                view!!.findViewById<TabLayout>(R.id.tabs).visibility = View.GONE
                view!!.findViewById<ViewPager>(R.id.view_pager).visibility = View.GONE
            }
        } catch (e: Exception) {

        }
    }

    private lateinit var presenter: PollPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_poll, container, false)

        setHasOptionsMenu(true)

        setUpToolbar(resources.getString(R.string.poll))

        // Set here in onCreateView, which runs before onResume, so presenter is ready when
        // getPollList is first called.
        presenter = PollPresenterImpl(this, null, activity as AppCompatActivity)

        val pager = view.findViewById<ViewPager>(R.id.view_pager)
        // Keeps up to two pages on each side of the current one alive, so neighbouring child
        // fragments keep their views while swiping.
        pager.offscreenPageLimit = 2
        pager.adapter = ViewPagerAdapter(childFragmentManager, context!!, 0)
        view.findViewById<TabLayout>(R.id.tabs).run {
            this.tabGravity = TabLayout.GRAVITY_FILL
            this.tabMode = TabLayout.MODE_FIXED
            this.setupWithViewPager(pager)
        }


        // button
        val button = view.findViewById<Button>(R.id.create_poll)
        // check permission
        if(User.getInstance().adminGroupIdList.isEmpty() && User.getInstance().securityKey != User.getInstance().type_admin) {
            // Hidden only when the user has no admin group ids and a securityKey other than
            // type_admin. Either an admin group or the admin key shows the button.
            button.visibility = View.GONE
        }else{
            // button action
            button.setOnClickListener {
                (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, 0, 0)
                        .replace(R.id.inner_layout, AddPollFragment.newInstance(), "add_poll")
                        .addToBackStack(null).commit()
            }
        }

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Clearing drops items already in the menu. The add item is then inflated under the exact
        // negation of the button check, so the button and the menu item appear together.
        menu?.clear()
        // if is admin
        if (User.getInstance().adminGroupIdList.isNotEmpty() || User.getInstance().securityKey == User.getInstance().type_admin) {
            // add item menu
            inflater?.inflate(R.menu.add_item_menu, menu)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_add_item -> {
                // redirect page
                (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, 0, 0)
                        .replace(R.id.inner_layout, AddPollFragment.newInstance(), "add_poll")
                        .addToBackStack(null).commit()
            }
        }
        // Returns super's result even after action_add_item has been handled above.
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun newInstance(): PollFragment = PollFragment()

        /**
         * Static, so the child PollListingFragment adapters wrap the same list objects that
         * swapView checks.
         */
        val pastPollList: ArrayList<Poll> = ArrayList()
        val currentPollList: ArrayList<Poll> = ArrayList()
    }
}
