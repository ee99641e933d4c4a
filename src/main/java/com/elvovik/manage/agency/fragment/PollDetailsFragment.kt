/*
 * Shows one poll's title, date range, description, voting options and member vote-status list,
 * plus an options panel for delete, edit and share. onCreateView reads the poll from the "poll"
 * argument, builds the presenter, and attaches the two lists to their RecyclerViews. onResume then
 * asks the presenter for the options. The presenter calls back loadGroupComplete, which may in
 * turn request the member list, answered through loadMemberListComplete. attendeeList is the one
 * collection shared by the presenter and the member adapter.
 */
package com.elvovik.manage.agency.fragment

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.PollMemberOuterAdapter
import com.elvovik.manage.agency.adapter.PollOptionAdapter
import com.elvovik.manage.agency.impl.PollPresenterImpl
import com.elvovik.manage.agency.interfaces.PollCRUDView
import com.elvovik.manage.agency.interfaces.PollPresenter
import com.elvovik.manage.agency.model.Poll
import com.elvovik.manage.agency.model.PollGroup

import java.sql.Timestamp

class PollDetailsFragment: Fragment(), PollCRUDView {

    companion object {
        fun newInstance(): PollDetailsFragment {
            return PollDetailsFragment()
        }
    }

    /**
     * These lateinit fields are set in onCreateView, so presenter callbacks arriving before then
     * would throw; the callbacks catch every exception to absorb that.
     */
    private lateinit var adapter: PollOptionAdapter
    private lateinit var memberAdapter: PollMemberOuterAdapter
    private lateinit var presenter: PollPresenter
    private lateinit var currentPoll: Poll
    /**
     * The same instance goes to both the presenter and memberAdapter, so the presenter fills it
     * and the adapter shows it; replacing the list would break that link.
     */
    private val attendeeList = ArrayList<PollGroup>()
    private lateinit var rView2: RecyclerView

    /**
     * Nothing happens when loading starts; no progress indicator is shown.
     */
    override fun startLoading() {

    }

    /**
     * Runs once the presenter has filled attendeeList; a failure, such as an uninitialized
     * adapter, is silently ignored.
     */
    override fun loadMemberListComplete() {
        try {
            memberAdapter.notifyDataSetChanged()
        } catch (ex: Exception) {}
    }

    /**
     * A poll counts as voted only if m_POLL_SELECTED is neither null nor empty. For a non-admin on
     * a poll with M_HIDE_MEMBER_VOTE_STATUS "Y", the member list is hidden and never requested;
     * otherwise it is fetched and shown.
     */
    override fun loadGroupComplete() {
        try {
            if (currentPoll.m_POLL_SELECTED != null) {
                if (currentPoll.m_POLL_SELECTED != "") {
                    adapter.isVoted = true
                }
            }
            adapter.notifyDataSetChanged()

            if (currentPoll.m_IS_ADMIN != "Y") {
                if (currentPoll.M_HIDE_MEMBER_VOTE_STATUS == "Y") {
                    rView2.visibility = View.GONE
                    return
                }
            }
            presenter.getPollMemberList(currentPoll)
            rView2.visibility = View.VISIBLE
        } catch (ex: Exception) {}
    }

    /**
     * Assumes the completed action was a vote or update: it marks the options as voted, confirms
     * with a toast and closes the options panel.
     */
    override fun loadComplete() {
        try {
            adapter.isVoted = true
            adapter.notifyDataSetChanged()
            Toast.makeText(context, resources.getString(R.string.update_complete), Toast.LENGTH_LONG).show()
            view!!.findViewById<FrameLayout>(R.id.more_frame).visibility = View.GONE
        } catch (ex: Exception) {}
    }

    /**
     * Always returns true, so no checks are made before a poll object is created.
     */
    override fun createPollObject(): Boolean {
        return true
    }

    override fun fillinPollInfo(view: View) {
        val title = view.findViewById<TextView>(R.id.poll_title)
        title.text = currentPoll.M_POLL_TITLE

        val timestamp = view.findViewById<TextView>(R.id.date)
        // Keeps the first 16 characters of each date string, which for a "yyyy-MM-dd HH:mm:ss"
        // value drops the seconds; a null or shorter string throws here.
        timestamp.text = "${currentPoll.m_POLL_START_DATE!!.substring(0, 16)} - ${currentPoll.M_POLL_END_DATE!!.substring(0, 16)}"

        val desc = view.findViewById<TextView>(R.id.description)
        desc.text = currentPoll.M_POLL_DESC
    }

    override fun onResume() {
        super.onResume()
        // Options reload on every resume, so the screen refreshes after returning from the edit
        // screen.
        presenter.getPollOptionList(currentPoll)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_poll_details, container, false)
        setHasOptionsMenu(true)
                val titleText = activity!!.findViewById<TextView>(R.id.toolbar_title)
        titleText.text = resources.getString(R.string.poll)

        val dm = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        // The header is 70% of the screen width high, e.g. 1080 px wide gives (1080 * 0.7).toInt()
        // = 756 px.
        val titleHeight = (width * 0.7).toInt()
        val layout = view.findViewById<RelativeLayout>(R.id.header)
        layout.layoutParams.height = titleHeight

        // With no arguments, an empty Poll is used instead of a passed one.
        if (arguments != null)
            currentPoll = arguments!!.getParcelable("poll")!!
        else
            currentPoll = Poll()

        setMoreListeners(view)

        // The presenter has to exist before the option adapter is built, because the adapter
        // receives it.
        presenter = PollPresenterImpl(this, attendeeList, activity as AppCompatActivity)
        fillinPollInfo(view)

        adapter = PollOptionAdapter(
            currentPoll.optionList,
            currentPoll,
            context!!,
            presenter
        )
        val layoutManager = LinearLayoutManager(context)
        val rView = view.findViewById<RecyclerView>(R.id.poll_option_recycler_view)
        rView.adapter = adapter
        rView.layoutManager = layoutManager

        memberAdapter = PollMemberOuterAdapter(attendeeList, context!!)
        val layoutManager2 = LinearLayoutManager(context)
        rView2 = view.findViewById(R.id.poll_member_recycler_view)
        rView2.adapter = memberAdapter
        rView2.layoutManager = layoutManager2

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        // Clearing first removes items the host activity added; only admins get the "more" menu.
        menu.clear()

        if (currentPoll.m_IS_ADMIN == "Y") {
            inflater!!.inflate(R.menu.admin_more_menu, menu)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_more -> {
                // Each press toggles the options panel between shown and gone.
                if (view!!.findViewById<FrameLayout>(R.id.more_frame).visibility == View.GONE) {
                    view!!.findViewById<FrameLayout>(R.id.more_frame).visibility = View.VISIBLE
                }
                else {
                    view!!.findViewById<FrameLayout>(R.id.more_frame).visibility = View.GONE
                }
            }
            else -> {
                (context as Activity).finish()
            }
        }

        return true
    }

    private fun setMoreListeners(rootView: View) {
        val deleteLayout = rootView.findViewById<LinearLayout>(R.id.delete_layout)
        val editLayout = rootView.findViewById<LinearLayout>(R.id.edit_layout)
        val shareLayout = rootView.findViewById<LinearLayout>(R.id.share_layout)

        // Deletion needs confirmation; only the positive button sends the "delete" request to the
        // presenter.
        deleteLayout.setOnClickListener {
            MaterialStyledDialog.Builder(context)
                .setTitle(resources.getString(R.string.remove_poll))
                .setHeaderColor(R.color.colorDarkBlue)
                .setIcon(R.drawable.alert)
                .setPositiveText(resources.getString(R.string.confirm))
                .setNegativeText(resources.getString(R.string.cancel))
                .withDialogAnimation(true)
                .withDivider(true)
                .withDarkerOverlay(true)
                .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                    presenter.CRUDPollToServer(currentPoll, "delete")
                }).show()
        }

        editLayout.setOnClickListener {
            val currentTimeStamp = Timestamp(System.currentTimeMillis())
            // Timestamp.toString() gives "yyyy-mm-dd hh:mm:ss.f…". A string comparison is
            // chronological only if the start date has the same layout. Once the start has passed,
            // editing is refused.
            if (currentTimeStamp.toString().compareTo(currentPoll.m_POLL_START_DATE!!) > 0) {
                Toast.makeText(context, resources.getString(R.string.poll_cannot_edit), Toast.LENGTH_LONG).show()
            } else {
                // The edit screen gets the current poll under the same "poll" key and replaces
                // inner_layout. It is added to the back stack, so back returns here.
                val fragment = AddPollFragment()
                val bundle = Bundle()
                bundle.putParcelable("poll", currentPoll)
                fragment.arguments = bundle
                (context as AppCompatActivity).supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right).replace(R.id.inner_layout, fragment, "add_poll").addToBackStack(null).commit()
            }
        }

        // The toast is shown right after the rebroadcast request is made, without waiting for its
        // result.
        shareLayout.setOnClickListener {
            presenter.reBroadcastPoll(currentPoll)
            rootView.findViewById<FrameLayout>(R.id.more_frame).visibility = View.GONE
            Toast.makeText(context, resources.getString(R.string.poll_shared), Toast.LENGTH_LONG).show()
        }
    }

}
