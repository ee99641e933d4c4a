/*
 * Shows the agency landing dashboard: target and submitted totals, the top three ranked agents,
 * and lists of chat, polls, events, rankings and sub-member production, all filtered by year,
 * month, production type, self or team, and yearly or monthly period. onCreateView builds one
 * adapter per list over lists this fragment owns and hands those same lists to a
 * LandingPresenterImpl. Spinners, toggles and a local broadcast each send the current filter
 * fields back to the presenter. The presenter reports back through the BaseView callbacks
 * startLoading and loadComplete, and loadComplete refreshes every adapter and summary label.
 * onResume restores the toggle labels and selects the current year and month, so the first data
 * request follows view creation.
 */
package com.elvovik.manage.agency.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import com.eyalbira.loadingdots.LoadingDots
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.ChatAdapter
import com.elvovik.manage.agency.adapter.EventAdapter
import com.elvovik.manage.agency.adapter.PollAdapter
import com.elvovik.manage.agency.adapter.ProductionBreakdownAdapter
import com.elvovik.manage.agency.adapter.RankAdapter
import com.elvovik.manage.agency.impl.LandingPresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.LandingPresenter
import com.elvovik.manage.agency.model.Chat
import com.elvovik.manage.agency.model.ChatMessage
import com.elvovik.manage.agency.model.Event
import com.elvovik.manage.agency.model.Poll
import com.elvovik.manage.agency.model.ProductionBreakdown
import com.elvovik.manage.agency.model.Ranking
import com.elvovik.manage.agency.model.User

import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Calendar

/**
 * Acts as the BaseView for its presenter: startLoading shows the activity's progress dots, and
 * loadComplete redraws the screen from the shared lists and the companion totals.
 */
class LandingFragment : Fragment(), BaseView {
    companion object {
        fun newInstance(): LandingFragment {
            return LandingFragment()
        }

        var target = "0"
        var submit = "0"
    }

    private lateinit var monthSpinner: Spinner
    private lateinit var yearSpinner: Spinner
    private lateinit var typeSpinner: Spinner
    private lateinit var wholeTeam: TextView
    private lateinit var byMonth: TextView
    private lateinit var hyphen: TextView
    private var count = 0
    /**
     * Filter state sent with every presenter request. These defaults apply until the spinners or
     * toggles overwrite them.
     */
    private var year = "2016"
    private var month = "1"
    private var prodType = "AFYP"
    /**
     * groupType is "A" while the self label shows and "G" while the whole-team label shows.
     * yearlyMonthlyType is "Y" for yearly and "M" for monthly, and the month spinner is visible
     * only for "M".
     */
    private var groupType = "A"
    private var yearlyMonthlyType = "Y"
    private lateinit var pollAdapter: PollAdapter
    private lateinit var eventAdapter: EventAdapter
    private lateinit var breakdownAdapter: ProductionBreakdownAdapter
    private lateinit var chatAdapter: ChatAdapter
    private lateinit var rankAdapter: RankAdapter
    /**
     * Each list is passed both to the presenter and to its adapter in onCreateView. The presenter
     * fills the lists, and the adapters display them after loadComplete notifies them.
     */
    private val chatList = ArrayList<Chat>()
    private val eventList = ArrayList<Event>()
    private val pollList = ArrayList<Poll>()
    private val rankingList = ArrayList<Ranking>()
    private val breakdownList = ArrayList<ProductionBreakdown>()
    private lateinit var presenter: LandingPresenter
    private lateinit var prefs: SharedPreferences
    /**
     * Assigned in onCreateOptionsMenu to the action view of the log menu item; its txtCount child
     * is the unread badge.
     */
    private lateinit var notification: View


    /**
     * Notifies every adapter, then updates the empty labels, totals and podium, and hides the
     * progress dots last. Any exception, such as a detached view or a non-numeric amount, is
     * caught and ends the update at that point, so the remaining labels keep their old text and
     * the dots stay visible.
     */
    override fun loadComplete() {
        try {
            breakdownAdapter.notifyDataSetChanged()
            chatAdapter.notifyDataSetChanged()
            pollAdapter.notifyDataSetChanged()
            eventAdapter.notifyDataSetChanged()
            rankAdapter.notifyDataSetChanged()

            // Each "empty" label is shown only when its adapter's list has no items and is hidden
            // otherwise.
            view!!.findViewById<TextView>(R.id.chat_empty).visibility = if (chatAdapter.list.size > 0) View.GONE else View.VISIBLE
            view!!.findViewById<TextView>(R.id.poll_empty).visibility = if (pollAdapter.list.size > 0) View.GONE else View.VISIBLE
            view!!.findViewById<TextView>(R.id.event_empty).visibility = if (eventAdapter.list.size > 0) View.GONE else View.VISIBLE
            view!!.findViewById<TextView>(R.id.breakdown_empty).visibility = if (breakdownAdapter.list.size > 0) View.GONE else View.VISIBLE
            view!!.findViewById<TextView>(R.id.rank_empty).visibility = if (rankAdapter.list.size > 0) View.GONE else View.VISIBLE

            // Groups thousands and keeps at most two decimals, with no trailing zeros: "12345.678"
            // becomes "$12,345.68", "1000" becomes "$1,000" and "0" becomes "$0".
            val df = DecimalFormat("#,###.##")
            view!!.findViewById<TextView>(R.id.target).text = "$" + df.format(target.toDouble())
            view!!.findViewById<TextView>(R.id.submit).text = "$" + df.format(submit.toDouble())

            // Only RANK values "1", "2" and "3" reach the gold, silver and bronze slots; other
            // ranks appear only in the rank list. If two entries share a rank, the later one in
            // the list wins the slot.
            for (ranking in rankingList) {
                when (ranking.RANK) {
                    "1" -> {
                        view!!.findViewById<TextView>(R.id.gold_agent_name).text = ranking.USERDESC
                        view!!.findViewById<TextView>(R.id.gold_agent_amount).text = "$" + df.format(ranking.m_AMOUNT.toDouble())
                    }
                    "2" -> {
                        view!!.findViewById<TextView>(R.id.silver_agent_name).text = ranking.USERDESC
                        view!!.findViewById<TextView>(R.id.silver_agent_amount).text = "$" + df.format(ranking.m_AMOUNT.toDouble())
                    }
                    "3" -> {
                        view!!.findViewById<TextView>(R.id.bronze_agent_name).text = ranking.USERDESC
                        view!!.findViewById<TextView>(R.id.bronze_agent_amount).text = "$" + df.format(ranking.m_AMOUNT.toDouble())
                    }
                }
            }

            // The progress dots belong to the activity layout, not to this fragment's view.
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
        } catch (e: Exception) {

        }

    }

    /**
     * Any failure to find the dots, for example with no attached activity, is swallowed.
     */
    override fun startLoading() {
        try {
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.VISIBLE
        } catch (e: Exception) {

        }

    }

    /**
     * Listens for local "LANDING_REQUEST_ONLINE" broadcasts. A "msg" extra is parsed from JSON
     * into a ChatMessage and triggers a landing reload. A true "new_log" extra shows the
     * unread-log badge.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra("msg") != null) {
                val type = object : TypeToken<ChatMessage>() {

                }.type
                val chatMessage = Gson().fromJson<ChatMessage>(intent.getStringExtra("msg"), type)
                // For messages sent by the current user, stores the message's group sequence under
                // the key "<username>-<recipient>". For example, user "amy" writing to "team1"
                // with sequence "42" stores 42L under "amy-team1".
                if (chatMessage.m_MESSAGE_FROM == User.getInstance().username)
                    prefs.edit().putLong(User.getInstance().username + "-" + chatMessage.m_MESSAGE_TO, chatMessage.m_MESSAGE_GROUP_SEQ.toLong()).apply()
                // Only the landing info is reloaded here; the sub-member production list is not
                // requested.
                presenter.getLandingInfo(year, month, prodType, groupType, yearlyMonthlyType)
            }
            // Uses the notification view, which exists only after onCreateOptionsMenu has run.
            if (intent.getBooleanExtra("new_log", false))
                notification.findViewById<TextView>(R.id.txtCount).visibility = View.VISIBLE

        }
    }

    /**
     * Restores the toggle labels from the saved filter fields, because the view may have been
     * rebuilt with default text, and then selects the current date in the spinners.
     */
    override fun onResume() {
        super.onResume()
        count = 0

        if (groupType == "A")
            showSelf()
        else
            showTeam()

        if (yearlyMonthlyType == "M")
            showByMonth()
        else
            showByYear()
        initSpinner()
    }

    /**
     * Selects the current year and month in the spinners and requests the landing info. The
     * request uses the fields as they are at that moment; the spinner selection listeners send
     * their own requests when they fire.
     */
    private fun initSpinner() {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val yearArray = resources.getStringArray(R.array.year)
        // indexOf returns -1 when the current year is not in the year array.
        yearSpinner.setSelection(yearArray.indexOf(currentYear.toString()))

        // Calendar.MONTH is zero-based, which matches the spinner positions: March gives 2,
        // selects the third entry, and the month listener turns it back into "3".
        val currentMonth = Calendar.getInstance().get(Calendar.MONTH)
        monthSpinner.setSelection(currentMonth)

        presenter.getLandingInfo(year, month, prodType, groupType, yearlyMonthlyType)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.content_main, container, false)
        (activity!!.findViewById<TextView>(R.id.toolbar_title)).text = User.getInstance().companyInfo
        val background = activity!!.findViewById<Toolbar>(R.id.toolbar).background
        // The toolbar background is made transparent while this screen is shown; onDestroyView
        // sets the alpha back.
        background.alpha = 0
        // Needed so that onCreateOptionsMenu is called and the log badge view gets created.
        setHasOptionsMenu(true)

        prefs = PreferenceManager.getDefaultSharedPreferences(context)

        // Registered here and unregistered in onDestroyView; the two must stay paired or the
        // receiver is registered twice, or unregistering fails.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(mMessageReceiver, IntentFilter("LANDING_REQUEST_ONLINE"))

        // The presenter receives this fragment as its view together with the five lists the
        // adapters below display.
        presenter = LandingPresenterImpl(this, pollList, eventList, rankingList, chatList, breakdownList)
        breakdownAdapter = ProductionBreakdownAdapter(breakdownList, context!!)
        val breakdownLayoutManager = LinearLayoutManager(context)
        val breakdownRecyclerView = view.findViewById<View>(R.id.sub_member_production_recycler_view) as RecyclerView
        breakdownRecyclerView.adapter = breakdownAdapter
        breakdownRecyclerView.layoutManager = breakdownLayoutManager

        rankAdapter = RankAdapter(rankingList, context!!)
        val rankLayoutManager = LinearLayoutManager(context)
        val rankRecyclerView = view.findViewById<View>(R.id.rank_recycler_view) as RecyclerView
        rankRecyclerView.adapter = rankAdapter
        rankRecyclerView.layoutManager = rankLayoutManager
        val chatRecyclerView = view.findViewById<View>(R.id.chat_recycler_view) as RecyclerView
        // This local prefs shadows the field but reads the same default shared preferences; it is
        // passed to ChatAdapter.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context!!)
        // The speech-to-text frame is taken from the activity layout.
        this.chatAdapter = ChatAdapter(
                null, this.chatList, context!!, prefs, this.presenter, activity!!.findViewById(R.id.speech_to_text_frame))

        val linearLayoutManager = LinearLayoutManager(context)
        chatRecyclerView.adapter = this.chatAdapter
        chatRecyclerView.layoutManager = linearLayoutManager

        eventAdapter = EventAdapter(eventList, context!!)
        val eventLayoutManager = LinearLayoutManager(context)
        val eventRecyclerView = view.findViewById<View>(R.id.event_recycler_view) as RecyclerView
        eventRecyclerView.adapter = eventAdapter
        eventRecyclerView.layoutManager = eventLayoutManager

        pollAdapter = PollAdapter(pollList, context!!)
        val pollLayoutManager = LinearLayoutManager(context)
        val pollRecyclerView = view.findViewById<View>(R.id.polls_recycler_view) as RecyclerView
        pollRecyclerView.adapter = pollAdapter
        pollRecyclerView.layoutManager = pollLayoutManager

        // Each stat tile and section heading below replaces the activity's inner_layout with a
        // detail fragment and adds the transaction to the back stack, so Back returns to this
        // screen. Replacing this fragment runs onDestroyView.
        view.findViewById<LinearLayout>(R.id.stat_1_layout).setOnClickListener {
            val targetListingFragment = TargetListingFragment.newInstance()
            (context as android.support.v7.app.AppCompatActivity).supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .replace(R.id.inner_layout, targetListingFragment).addToBackStack(null).commit()
        }

        view.findViewById<LinearLayout>(R.id.stat_4_layout).setOnClickListener {
            val fragment = SubmitListingFragment.newInstance()
            (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .replace(R.id.inner_layout, fragment).addToBackStack(null).commit()
        }

        view.findViewById<LinearLayout>(R.id.stat_2_layout).setOnClickListener {
            val fragment = AwardFragment.newInstance()
            (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .replace(R.id.inner_layout, fragment).addToBackStack(null).commit()
        }

        view.findViewById<LinearLayout>(R.id.stat_3_layout).setOnClickListener {
            val fragment = ScheduleFragment.newInstance()
            (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .replace(R.id.inner_layout, fragment).addToBackStack(null).commit()
        }

        // The chat screen is the only one added with a tag, "chat", so it can be found by that tag
        // later.
        view.findViewById<TextView>(R.id.chat).setOnClickListener {
            val fragment = ChatFragment.newInstance()
            (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .replace(R.id.inner_layout, fragment, "chat").addToBackStack(null).commit()
        }

        view.findViewById<TextView>(R.id.events).setOnClickListener {
            val fragment = EventFragment.newInstance()
            (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .replace(R.id.inner_layout, fragment).addToBackStack(null).commit()
        }


        view.findViewById<TextView>(R.id.polls).setOnClickListener {
            val fragment = PollFragment.newInstance()
            (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .replace(R.id.inner_layout, fragment).addToBackStack(null).commit()
        }

        byMonth = view.findViewById(R.id.by_month)
        wholeTeam = view.findViewById(R.id.whole_team)
        yearSpinner = view.findViewById(R.id.year)
        monthSpinner = view.findViewById(R.id.month)
        typeSpinner = view.findViewById(R.id.type)
        hyphen = view.findViewById(R.id.to)

        // Each selection stores the filter and requests both the landing info and the sub-member
        // production list. The same pattern applies to the month and type spinners.
        yearSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                year = yearSpinner.selectedItem.toString()
                presenter.getLandingInfo(year, month, prodType, groupType, yearlyMonthlyType)
                presenter.getSubMemberProductionList(year, month, prodType, groupType, yearlyMonthlyType)
                count++
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }
        monthSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                // Relies on the ArrayAdapter item id being equal to the position, so the first
                // entry gives month "1".
                month = (monthSpinner.selectedItemId + 1).toString()
                presenter.getLandingInfo(year, month, prodType, groupType, yearlyMonthlyType)
                presenter.getSubMemberProductionList(year, month, prodType, groupType, yearlyMonthlyType)
                count++
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }
        val monthArray = resources.getStringArray(R.array.month_abv)
        val monthAdapter = ArrayAdapter(context, R.layout.spinner_item, monthArray)
        monthSpinner.adapter = monthAdapter

        val yearArray = resources.getStringArray(R.array.year)
        val yearAdapter = ArrayAdapter(context, R.layout.spinner_item, yearArray)
        yearSpinner.adapter = yearAdapter

        val type = resources.getStringArray(R.array.type)
        // Draws the closed spinner's text in white; the drop-down rows use the default look.
        val typeAdapter = object : ArrayAdapter<String>(context, R.layout.spinner_item, type) {

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                (view as TextView)
                        .setTextColor(resources.getColorStateList(R.color.colorWhite))
                return view
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent)
                return view
            }
        }
        typeSpinner.adapter = typeAdapter
        typeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                try {
                    prodType = typeSpinner.selectedItem.toString()
                    presenter.getLandingInfo(year, month, prodType, groupType, yearlyMonthlyType)
                    presenter.getSubMemberProductionList(year, month, prodType, groupType, yearlyMonthlyType)
                    count++
                } catch (e: Exception) {
                    println(e.printStackTrace())
                }
            }

            // Keeps the shown text white when nothing is selected. The two-argument
            // getColorStateList exists only from API 23 (M), so older versions use the deprecated
            // overload.
            override fun onNothingSelected(parentView: AdapterView<*>?) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    (parentView?.getChildAt(0) as TextView)
                            .setTextColor(resources.getColorStateList(R.color.colorWhite, null))
                else
                    @Suppress("DEPRECATION")
                    ((parentView?.getChildAt(0) as TextView)
                            .setTextColor(resources.getColorStateList(R.color.colorWhite)))

            }
        }

        // Flips between yearly and monthly. The label and month spinner are updated, then the
        // field is flipped, and both datasets are re-requested with the new value.
        byMonth.setOnClickListener {
            if (yearlyMonthlyType == "M") {
                showByYear()
                yearlyMonthlyType = "Y"
            } else {
                showByMonth()
                yearlyMonthlyType = "M"
            }

            presenter.getLandingInfo(year, month, prodType, groupType, yearlyMonthlyType)
            presenter.getSubMemberProductionList(year, month, prodType, groupType, yearlyMonthlyType)
        }

        // Flips between self ("A") and whole team ("G"), then re-requests both datasets with the
        // new group type.
        wholeTeam.setOnClickListener {
            if (groupType == "A") {
                showTeam()
                groupType = "G"
            } else {
                showSelf()
                groupType = "A"
            }

            presenter.getLandingInfo(year, month, prodType, groupType, yearlyMonthlyType)
            presenter.getSubMemberProductionList(year, month, prodType, groupType, yearlyMonthlyType)
        }

        // Expands the sub-member bottom sheet. Each click installs a new, empty callback,
        // replacing the one set by an earlier click.
        view.findViewById<RelativeLayout>(R.id.left).setOnClickListener {
            val v = view.findViewById<ConstraintLayout>(R.id.sub_member_bottom_sheet)
            // consume touches so they do not reach the views behind the sheet
            v.setOnTouchListener { _, _ -> true }
            val bottomSheetBehavior = BottomSheetBehavior.from(v)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            // Moves the sheet down by one pixel after it is expanded; only this left-side handler
            // does this.
            v.offsetTopAndBottom(1)
            bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }
            })
        }

        // Expands the same sub-member sheet as the left handler, but without the one-pixel offset.
        view.findViewById<RelativeLayout>(R.id.right).setOnClickListener {
            val v = view.findViewById<ConstraintLayout>(R.id.sub_member_bottom_sheet)
            v.setOnTouchListener { _, _ -> true }
            val bottomSheetBehavior = BottomSheetBehavior.from(v)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }
            })
        }

        // Expands the ranking bottom sheet in the same way, also consuming touches on the sheet.
        view.findViewById<FrameLayout>(R.id.ranking).setOnClickListener {
            val v = view.findViewById<ConstraintLayout>(R.id.rank_bottom_sheet)
            v.setOnTouchListener { _, _ -> true }
            val bottomSheetBehavior = BottomSheetBehavior.from(v)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }
            })
        }
        return view
    }

    /**
     * Yearly mode hides and disables the month spinner together with its hyphen; showByMonth
     * reverses all three.
     */
    private fun showByYear() {
        byMonth.text = getString(R.string.by_year)
        monthSpinner.isEnabled = false
        monthSpinner.visibility = View.GONE
        hyphen.visibility = View.GONE
    }

    private fun showByMonth() {
        byMonth.text = getString(R.string.by_month)
        monthSpinner.isEnabled = true
        monthSpinner.visibility = View.VISIBLE
        hyphen.visibility = View.VISIBLE
    }

    /**
     * Only the label changes here; the groupType field is set by the callers.
     */
    private fun showSelf() {
        wholeTeam.text = getString(R.string.self)
    }

    private fun showTeam() {
        wholeTeam.text = getString(R.string.whole_team)
    }

    /**
     * Undoes the two setup steps of onCreateView: the toolbar background gets full alpha again and
     * the broadcast receiver is unregistered.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // activity!! and context!! are still set in onDestroyView, which runs whenever another
        // screen replaces this one. This restores the toolbar alpha changed in onCreateView.
        val background = activity!!.findViewById<Toolbar>(R.id.toolbar).background
        background.alpha = 255
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(mMessageReceiver)
    }

    /**
     * Clears any items inflated earlier before inflating the log menu, so the items are not
     * duplicated.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        menu.clear()
        inflater!!.inflate(R.menu.landing_log_menu, menu)
        val item = menu.findItem(R.id.action_log)
        notification = item.actionView

        notification.setOnClickListener {
            val fragment = LogFragment.newInstance()
            (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    .replace(R.id.inner_layout, fragment).addToBackStack(null).commit()
            // Opening the log resets the stored unread count to zero; the badge itself is not
            // hidden here.
            prefs.edit().putInt("unread_log", 0).apply()
        }
        // The badge shows whenever the stored "unread_log" count is positive, for example 3, and
        // is hidden at 0 or when the key is missing.
        if (prefs.getInt("unread_log", 0) > 0)
            notification.findViewById<TextView>(R.id.txtCount).visibility = View.VISIBLE
        else
            notification.findViewById<TextView>(R.id.txtCount).visibility = View.GONE
    }
}
