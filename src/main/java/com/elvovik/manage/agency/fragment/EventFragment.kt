/*
 * Shows the event screen: a tab bar over a ViewPager of listing pages, or an empty-state layout
 * when no events are held. onResume asks the presenter for the event list, and the presenter
 * reports back through the BaseView callbacks startLoading and loadComplete. loadComplete hides
 * the activity's progress bar, calls swapView to choose between the pages and the empty layout,
 * and resumes each child fragment so it redraws. The two event lists live in the companion object,
 * so EventListingFragment pages read the same lists. Admin users get both a create button and a
 * toolbar menu item, and each opens AddEventFragment.
 */
package com.elvovik.manage.agency.fragment

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TabLayout
import android.support.v7.app.AppCompatActivity
import android.support.v4.view.ViewPager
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
import com.elvovik.manage.agency.impl.EventPresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.EventPresenter
import com.elvovik.manage.agency.model.Event
import com.elvovik.manage.agency.model.User

class EventFragment : BaseFragment(), BaseView {
    companion object {
        /**
         * These lists belong to the companion object, so they outlive any single fragment instance
         * and are the same lists the listing pages wrap in their adapters; swapView decides what
         * to show from their sizes.
         */
        val pastEventList = ArrayList<Event>()
        val currentEventList = ArrayList<Event>()
        fun newInstance(): EventFragment {
            return EventFragment()
        }
    }


    /**
     * Built in onCreateView with this fragment passed as its BaseView, so onResume relies on
     * onCreateView having run first.
     */
    lateinit var presenter: EventPresenter

    override fun loadComplete() {
        try{
            // The progress bar is in the host activity's layout; if the fragment is detached,
            // activity!! throws and the empty catch swallows it, so a late callback does nothing.
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility=View.GONE

            swapView()

            // Calling onResume by hand on each child makes EventListingFragment rerun
            // notifyDataSetChanged and refreshComplete, so the pages show the current contents of
            // the shared lists.
            for (fragment in childFragmentManager.fragments)
                fragment.onResume()

        } catch (e: Exception) {}
    }

    override fun onResume() {
        super.onResume()
        presenter.getEventList()
    }

    private fun swapView() {
        try {
            // Example: with 0 past and 0 current events the empty layout is shown; with 3 past and
            // 0 current, the tabs and pager are shown, because one non-empty list is enough.
            if (pastEventList.size <= 0 && currentEventList.size <= 0) {
                view!!.findViewById<ConstraintLayout>(R.id.empty_layout).visibility = View.VISIBLE
                view!!.findViewById<TabLayout>(R.id.tabs).visibility = View.GONE
                view!!.findViewById<ViewPager>(R.id.view_pager).visibility = View.GONE
            } else {
                view!!.findViewById<ConstraintLayout>(R.id.empty_layout).visibility = View.GONE
                view!!.findViewById<TabLayout>(R.id.tabs).visibility = View.VISIBLE
                view!!.findViewById<ViewPager>(R.id.view_pager).visibility = View.VISIBLE
            }
        } catch (e: Exception) { }
    }

    override fun startLoading() {
        try{
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility=View.VISIBLE
        } catch (e: Exception) {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_event, container, false)

        setHasOptionsMenu(true)
        setUpToolbar(resources.getString(R.string.event))

        presenter = EventPresenterImpl(this, null, activity as AppCompatActivity)

        val viewPager = view.findViewById<ViewPager>(R.id.view_pager)
        // ViewPager keeps up to two pages on each side of the current one, so the listing pages
        // keep their views and adapters when the user swipes.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = ViewPagerAdapter(childFragmentManager, context!!, 1)

        val tabLayout = view.findViewById(R.id.tabs) as TabLayout
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        tabLayout.tabMode = TabLayout.MODE_FIXED
        tabLayout.setupWithViewPager(viewPager)

        val createEvent = view.findViewById<Button>(R.id.create_event)

        // The button is hidden only when the user has no admin groups and the security key is not
        // the admin type; either one is enough to show it.
        if (User.getInstance().adminGroupIdList.isEmpty() && User.getInstance().securityKey != User.getInstance().type_admin){
            createEvent.visibility = View.GONE
        } else {
            createEvent.setOnClickListener {
                (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, 0, 0)
                        .replace(R.id.inner_layout, AddEventFragment.newInstance(), "add_event")
                        .addToBackStack(null)
                        .commit()
            }
        }
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Clearing first means the menu shows only what this fragment adds.
        menu?.clear()
        // This is the same permission rule as the create button, inverted, so the button and the
        // menu item appear for the same users.
        if (!User.getInstance().adminGroupIdList.isEmpty() || User.getInstance().securityKey == User.getInstance().type_admin){
            inflater?.inflate(R.menu.add_item_menu, menu)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_add_item -> {

                (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, 0, 0)
                        .replace(R.id.inner_layout, AddEventFragment.newInstance(), "add_event")
                        .addToBackStack(null)
                        .commit()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
