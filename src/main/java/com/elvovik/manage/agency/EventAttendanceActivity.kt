/*
 * Shows the attendees of one event as a check-in list, with checked-in people first. The activity,
 * the EventCheckInAdapter and the EventPresenterImpl all share one list instance, which onCreate
 * hands to both. The presenter loads members for the event_id extra and calls back through
 * startLoading and loadMemberListComplete. Those callbacks show the progress dots, then hide them,
 * sort the list and refresh the adapter.
 */
package com.elvovik.manage.agency

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View

import com.eyalbira.loadingdots.LoadingDots
import com.elvovik.manage.agency.adapter.EventCheckInAdapter
import com.elvovik.manage.agency.impl.EventPresenterImpl
import com.elvovik.manage.agency.interfaces.EventCRUDView
import com.elvovik.manage.agency.interfaces.EventPresenter
import com.elvovik.manage.agency.model.Attendee

import java.util.Comparator

class EventAttendanceActivity : BaseActivity(), EventCRUDView {
    private lateinit var adapter: EventCheckInAdapter
    private lateinit var presenter: EventPresenter

    /**
     * The adapter and presenter hold this same instance, so it has to be changed in place;
     * assigning a new list would hide later changes from them.
     */
    var list: ArrayList<Attendee> = ArrayList()


    class CompareObjects {
        // Orders checked-in attendees ("Y") before the others.
        companion object : Comparator<Attendee> {
            /**
             * Only "Y" counts as checked in, and any two non-"Y" values tie. For example, N, Y, X
             * sorts to Y, N, X, because sortWith is stable and keeps tied items in their original
             * order.
             */
            override fun compare(a: Attendee, b: Attendee): Int = when {
                a.m_CHECK_IN.compareTo(b.m_CHECK_IN) == 0 -> 0
                a.m_CHECK_IN == "Y" -> -1
                b.m_CHECK_IN == "Y" -> 1
                else -> 0
            }
        }
    }
    override fun loadMemberListComplete() {
        try {
            val mProgressBar = findViewById<LoadingDots>(R.id.progress_bar)
            mProgressBar.visibility = View.GONE
            // Sorting happens only after loading finishes, and notifyDataSetChanged is what makes
            // the RecyclerView show the reordered rows.
            list.sortWith(CompareObjects)
            adapter.notifyDataSetChanged()
        } catch (ex: Exception) {}
    }

    override fun startLoading() {
        try {
            val mProgressBar = findViewById<LoadingDots>(R.id.progress_bar)
            mProgressBar.visibility = View.VISIBLE
        } catch (ex: Exception) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_event_report)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(false)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        adapter = EventCheckInAdapter(list, this)
        presenter = EventPresenterImpl(this, list, this)

        val recyclerView = findViewById(R.id.attend_recycler_view) as RecyclerView
        recyclerView.adapter = adapter

        val layoutRecycler = findViewById<RecyclerView>(R.id.attend_recycler_view)
        layoutRecycler.layoutManager = LinearLayoutManager(this)


        try {
            val event_id = intent.getStringExtra("event_id")
            presenter.getEventMemberList(event_id)
        } catch (ex: Exception){

        }

    }


    /**
     * Any menu item, including the home/up arrow, closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        this.finish()
        return super.onOptionsItemSelected(item)
    }

    override fun loadComplete() {

    }

    override fun createEventObject() : Boolean{
        return true
    }

    override fun fillinEventInfo(aview: View) {

    }
}
