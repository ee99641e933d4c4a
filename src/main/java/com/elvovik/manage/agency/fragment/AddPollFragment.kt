/*
 * Builds and validates a poll-creation screen that also edits an existing poll when a "poll"
 * parcelable arrives in the fragment arguments. onCreateView sets up the date and time pickers,
 * picks create or edit mode, and wires the option list adapter and the presenter. Fields entered
 * by the user are written into currPoll, which the save menu item sends to the presenter as "add"
 * or "modify". The chosen groups live in the companion selectedGroupList, so they are shared
 * across instances and survive view recreation, and onDestroy clears them. apiCount keeps the
 * first-run setup from repeating when the view is rebuilt after returning from the back stack.
 */
package com.elvovik.manage.agency.fragment

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker

import com.eyalbira.loadingdots.LoadingDots
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.PollOptionCreateAdapter
import com.elvovik.manage.agency.backend.CustomOnTouchListener
import com.elvovik.manage.agency.impl.PollPresenterImpl
import com.elvovik.manage.agency.interfaces.PollCRUDView
import com.elvovik.manage.agency.interfaces.PollPresenter
import com.elvovik.manage.agency.model.Group
import com.elvovik.manage.agency.model.Poll
import com.elvovik.manage.agency.model.PollOption

import java.util.Calendar

/**
 * Acts as the PollCRUDView for PollPresenterImpl, which it creates and calls back into; instance
 * fields survive a back-stack round trip while the view is rebuilt.
 */
class AddPollFragment : Fragment(), PollCRUDView {
    /**
     * Set while a save request is in flight, and cleared only by loadFailed.
     */
    private var interrupt: Boolean = false
    lateinit var presenter: PollPresenter

    lateinit var adapter: PollOptionCreateAdapter
    /**
     * True only when onCreateView found a Poll in the arguments; it chooses "modify" over "add" on
     * save.
     */
    private var isEdit: Boolean = false


    /**
     * The adapter shows this same list, and createPollObject hands the same reference to currPoll,
     * so adding to it changes both.
     */
    val pollOptionList: ArrayList<PollOption> =
        arrayListOf<PollOption>()

    lateinit var currPoll: Poll

    /**
     * Counts fillinPollInfo calls; zero means the first setup, so options, groups and arguments
     * are loaded only once.
     */
    private var apiCount = 0
    companion object {


        /**
         * Lives in the companion object, so every instance of this fragment reads and writes one
         * list.
         */
        var selectedGroupList: ArrayList<Group> = arrayListOf()

        fun newInstance() =
            AddPollFragment()
    }

    /**
     * Checks every field before returning, so all errors show at once, then fills currPoll only if
     * all checks passed; returns false without touching currPoll on any failure.
     */
    override fun createPollObject(): Boolean {
        var title = view!!.findViewById<TextView>(R.id.poll_title_title)
        var option_title = view!!.findViewById<TextView>(R.id.option_title)
        var date_title = view!!.findViewById<TextView>(R.id.date_title)
        var result = true
        // Cleared first so an error from an earlier failed save does not remain once the options
        // are filled.
        option_title.error = null
        for (item in adapter.list) {
            if (item.M_CHOICE_DESC.isEmpty()) {
                result = false
                option_title.error = getString(R.string.field_cannot_be_empty)
            }
        }
        title.error = null
        if (view!!.findViewById<EditText>(R.id.poll_title).text.isEmpty()) {
            result = false
            title.error = getString(R.string.field_cannot_be_empty)
        }
        date_title.error = null
        val start_date = view!!.findViewById<TextView>(R.id.start_date)
        // An unset picker still shows its placeholder label, so equality with that string means no
        // date was chosen.
        if (start_date.text.toString() == getString(R.string.start_date)) {
            result = false
            date_title.error = getString(R.string.invalid_time_range)
        }
        val start_time = view!!.findViewById<TextView>(R.id.start_time)
        if (start_time.text.toString() == getString(R.string.start_time)) {
            result = false
            date_title.error = getString(R.string.invalid_time_range)
        }
        val end_date = view!!.findViewById<TextView>(R.id.end_date)
        if (end_date.text.toString() == getString(R.string.end_date)) {
            result = false
            date_title.error = getString(R.string.invalid_time_range)
        }
        val end_time = view!!.findViewById<TextView>(R.id.end_time)
        if (end_time.text.toString() == getString(R.string.end_time)) {
            result = false
            date_title.error = getString(R.string.invalid_time_range)
        }
        // Lexical order matches time order because the pickers zero-pad each part, for example
        // "09:30" sorts before "10:05"; unpadded, "9:30" would sort after "10:05". Equal start and
        // end pass.
        val start = start_date.text.toString() + " " + start_time.text.toString() + ":00.0"
        val end = end_date.text.toString() + " " + end_time.text.toString() + ":00.0"
        if (start.compareTo(end) > 0) {
            date_title.error = getString(R.string.invalid_time_range)
            result = false
        }
        if (!result) {
            return result
        }

        currPoll.M_POLL_TITLE = view!!.findViewById<EditText>(R.id.poll_title).text.toString()
        currPoll.M_POLL_DESC =
            view!!.findViewById<EditText>(R.id.poll_description).text.toString()
        currPoll.m_POLL_START_DATE = start_date.text.toString() + " " + start_time.text.toString() + ":00.0"
        currPoll.M_POLL_END_DATE = end_date.text.toString() + " " + end_time.text.toString() + ":00.0"
        // The poll keeps a reference to the live option list edited by the adapter, not a
        // snapshot.
        currPoll.optionList = pollOptionList
        currPoll.groupList = selectedGroupList
        currPoll.M_STATUS = "Y"
        currPoll.M_MULTIPLE_CHOICE = "N"
        // A switch maps to "Y" when checked and "N" otherwise.
        if (view!!.findViewById<Switch>(R.id.hide).isChecked) {
            currPoll.M_HIDE_VOTE = "Y"
        } else {
            currPoll.M_HIDE_VOTE = "N"
        }

        if (view!!.findViewById<Switch>(R.id.member_vote_status).isChecked) {
            currPoll.M_HIDE_MEMBER_VOTE_STATUS = "Y"
        } else {
            currPoll.M_HIDE_MEMBER_VOTE_STATUS = "N"
        }

        return result
    }

    override fun loadMemberListComplete() {
    }

    override fun loadGroupComplete() {
        try {
            // The catch swallows the case where the callback arrives after the view is gone and
            // view!! throws.
            view!!.findViewById<TextView>(R.id.no_of_grp).text = selectedGroupList.size.toString()
        }catch (e:Exception){

        }
    }

    override fun fillinPollInfo(view: View) {
        if (isEdit) {
            // Only the first call loads the poll's groups and copies its options; later calls
            // would otherwise duplicate them in pollOptionList.
            if(apiCount==0) {
                presenter.getPollGroupList(currPoll.TID)
                pollOptionList.clear()
                for (item in currPoll.optionList) {
                    pollOptionList.add(item)
                }
                adapter.notifyDataSetChanged()
            }

            view.findViewById<EditText>(R.id.poll_title).setText(currPoll.M_POLL_TITLE)
            view.findViewById<EditText>(R.id.poll_description).setText(currPoll.M_POLL_DESC)
            // A switch is only ever set to checked here, never unchecked, so a "N" value leaves
            // the switch as the layout or the user left it.
            if (currPoll.M_HIDE_VOTE == "Y")
                view.findViewById<Switch>(R.id.hide).isChecked = true

            if (currPoll.M_HIDE_MEMBER_VOTE_STATUS == "Y")
                view.findViewById<Switch>(R.id.member_vote_status).isChecked = true

        } else {
            if(apiCount==0) {
                // A new poll starts with two blank option rows.
                pollOptionList.add(PollOption());
                pollOptionList.add(PollOption());
            }
        }
        // Splits a "date time:00.0" string: characters 0 to 10 give the date part and 11 to 16 the
        // hours and minutes; if a string is shorter than 16 characters, substring throws and the
        // catch leaves the placeholder labels showing.
        try{
            var startdate=view.findViewById<TextView>(R.id.start_date)
            startdate.text=currPoll.m_POLL_START_DATE.substring(0,10)
            var starttime=view.findViewById<TextView>(R.id.start_time)
            starttime.text=currPoll.m_POLL_START_DATE.substring(11,16)
            var enddate=view.findViewById<TextView>(R.id.end_date)
            enddate.text=currPoll.M_POLL_END_DATE.substring(0,10)
            var endtime=view.findViewById<TextView>(R.id.end_time)
            endtime.text=currPoll.M_POLL_END_DATE.substring(11,16)
        }catch (e:Exception){

        }
        apiCount++

    }

    override fun loadComplete() {
        // FLAG_NOT_TOUCHABLE, set by startLoading, is removed here to accept touches again; the
        // catch covers a detached fragment, where the context cast or view!! fails.
        try {
            (context as Activity).window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            view!!.findViewById<NestedScrollView>(R.id.scroll).visibility = View.VISIBLE
            view!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
        } catch (e: Exception) {

        }

    }

    override fun loadFailed() {
        // Lets the user tap save again after a failed request.
        interrupt = false
        loadComplete()
    }

    /**
     * Blocks all touches on the window and swaps the form for the loading dots until loadComplete
     * runs.
     */
    override fun startLoading() {
        try {
            (context as Activity).window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            view!!.findViewById<NestedScrollView>(R.id.scroll).visibility = View.GONE
            view!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.VISIBLE
        } catch (e: Exception) {

        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the count after returning from the group picker, which can change the shared
        // list.
        view!!.findViewById<TextView>(R.id.no_of_grp).text = selectedGroupList.size.toString()
    }
    private fun setDates(view: View){
        // The pickers open at the time this method ran, not at the moment a dialog is shown.
        val calendar=Calendar.getInstance()
        val startdate=view.findViewById<TextView>(R.id.start_date)
        val starttime=view.findViewById<TextView>(R.id.start_time)
        val enddate=view.findViewById<TextView>(R.id.end_date)
        val endtime=view.findViewById<TextView>(R.id.end_time)
        // The last argument true makes the picker a 24-hour clock, matching the HH:mm format used
        // in the stored strings.
        val starttimedialog=TimePickerDialog(context,
            TimePickerDialog.OnTimeSetListener(){picker: TimePicker, hourOfDay: Int, minute: Int ->
                var hour=""
                // Zero-padding keeps the "HH:mm" width that createPollObject's string comparison
                // and fillinPollInfo's substring offsets rely on; hour 7 becomes "07".
                if(hourOfDay<10){
                    hour=hour+"0"+hourOfDay
                } else {
                    hour=hourOfDay.toString()
                }
                var min=""
                if(minute<10) {
                    min=min+"0"+minute

                } else {
                    min=minute.toString()
                }

                starttime.setText("" + hour + ":" + min)
                // Only the time listener writes currPoll, rebuilding the full string from both
                // labels; picking a date alone leaves currPoll unchanged until a time is set.
                currPoll.m_POLL_START_DATE = view.findViewById<TextView>(R.id.start_date).text.toString() + " " + view.findViewById<TextView>(R.id.start_time).text.toString() + ":00.0"
            },calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),true)
        // DatePicker months count from zero, so monthOfYear 2 becomes m = 3, written "03"; day 7
        // becomes "07".
        val startdatedialog=DatePickerDialog(context,
            DatePickerDialog.OnDateSetListener(){picker: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int ->
                var m=monthOfYear+1;
                var month=""
                var date=""
                if(m<10){
                    month=month+"0"+m
                } else {
                    month=m.toString()
                }
                if(dayOfMonth<10){
                    date=date+"0"+dayOfMonth
                } else {
                    date=dayOfMonth.toString()
                }
                startdate.setText("" + year + "-" + month + "-" +date )
                // Choosing a date goes straight on to the matching time picker, so both parts are
                // normally set together.
                starttimedialog.show()
            },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH))
        // Days before today cannot be picked, while today stays selectable.
        startdatedialog.datePicker.minDate=System.currentTimeMillis()-1000

        view.findViewById<RelativeLayout>(R.id.start_date_layout).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                startdatedialog.show()
            }

        })
        view.findViewById<RelativeLayout>(R.id.start_time_layout).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                starttimedialog.show()
            }

        })

        // Same padding and chaining as the start pickers, but it writes the end fields.
        val endtimedialog=TimePickerDialog(context,
            TimePickerDialog.OnTimeSetListener(){picker: TimePicker, hourOfDay: Int, minute: Int ->
                var hour=""
                if(hourOfDay<10){
                    hour=hour+"0"+hourOfDay
                } else {
                    hour=hourOfDay.toString()
                }
                var min=""
                if(minute<10) {
                    min=min+"0"+minute
                } else {
                    min=minute.toString()
                }
                endtime.setText("" + hour + ":" + min)
                // Rebuilds M_POLL_END_DATE in the same "date time:00.0" form that createPollObject
                // produces.
                currPoll.M_POLL_END_DATE = view.findViewById<TextView>(R.id.end_date).text.toString() + " " + view.findViewById<TextView>(R.id.end_time).text.toString() + ":00.0"
            },calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),true)
        val enddatedialog=DatePickerDialog(context,
            DatePickerDialog.OnDateSetListener(){picker: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int ->
                var m=monthOfYear+1;
                var month=""
                var date=""
                if(m<10){
                    month=month+"0"+m
                } else {
                    month=m.toString()
                }
                if(dayOfMonth<10){
                    date=date+"0"+dayOfMonth
                } else {
                    date=dayOfMonth.toString()
                }
                enddate.setText("" + year + "-" + month + "-" +date )
                endtimedialog.show()
            },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH))

        // The end date has the same lower bound as the start date; order between the two is
        // checked only on save.
        enddatedialog.datePicker.minDate=System.currentTimeMillis()-1000
        view.findViewById<RelativeLayout>(R.id.end_date_layout).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                enddatedialog.show()
            }

        })
        view.findViewById<RelativeLayout>(R.id.end_time_layout).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                endtimedialog.show()
            }

        })

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_add_poll, container, false)

        // This fragment provides its own options menu
        setHasOptionsMenu(true)

        // The toolbar belongs to the host activity, so its title is changed through the activity,
        // not the fragment's own view.
        val mainactivity = activity!!
        // Change title
        val toolbar_title = mainactivity.findViewById<TextView>(R.id.toolbar_title)
        toolbar_title.text = getString(R.string.poll)

        // Runs before currPoll is assigned; this works because currPoll is only read inside the
        // dialog listeners, after the user acts.
        setDates(view)
        // On a view rebuilt from the back stack, currPoll already holds the user's edits, so the
        // arguments are not read again.
        if(apiCount==0) {
            try {
                // A missing "poll" argument makes arguments!! or the cast throw, and the catch
                // falls back to create mode with a fresh Poll.
                currPoll = arguments!!.getParcelable("poll") as Poll
                isEdit = true
            } catch (e: Exception) {
                currPoll = Poll()
            }
        }

        // A new adapter is made on every view creation, but it wraps the same surviving
        // pollOptionList.
        adapter = PollOptionCreateAdapter(pollOptionList, context!!)
        val layoutmanager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.poll_option_recycler_view).adapter = adapter
        view.findViewById<RecyclerView>(R.id.poll_option_recycler_view).layoutManager = layoutmanager
        presenter = PollPresenterImpl(this, null, mainactivity as AppCompatActivity)
        presenter.fillInForm(view)

         view.findViewById<EditText>(R.id.poll_description).setOnTouchListener(CustomOnTouchListener(view.findViewById<EditText>(R.id.poll_description), context!!))


        // Add button functionality
        val add_micro_button = view.findViewById<ImageView>(R.id.add_micro_vote)
        add_micro_button.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                // Appends a blank option row; createPollObject rejects the save until every row
                // has text.
                pollOptionList.add(PollOption(""))
                adapter.notifyDataSetChanged()
            }

        })

        // Set click listener to the add group layout
        val add_group_layout = view.findViewById<RelativeLayout>(R.id.add_poll_group)

        // When opened from a chat, the group is fixed: it is added from the arguments and the
        // early return skips wiring the group picker, so the group count cannot be changed here.
        if(arguments!=null){
            if(arguments!!.getBoolean("createFromChat",false)==true){
                selectedGroupList.add(arguments!!.getParcelable<Group>("selectedGroup"))
                return view
            }

        }

        // Replaces this fragment inside inner_layout and adds the swap to the back stack, so going
        // back restores this fragment and rebuilds its view.
        add_group_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val fragment = SelectGroupFragment.newInstance()
                val arg = Bundle()
                // invokeFrom 0 is passed through to SelectGroupFragment unchanged.
                arg.putInt("invokeFrom", 0)
                fragment.arguments = arg

                // Change to fragment
                (context as AppCompatActivity).supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(
                        R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right
                    )
                    .replace(R.id.inner_layout, fragment)
                    .addToBackStack(null)
                    .commit()
            }

        })

        return view
    }



    /**
     * Clearing first drops menu items added by the activity or other fragments before this
     * screen's own menu is inflated.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        // Clear the menu first
        menu.clear()

        // Override the top right menu
        inflater!!.inflate(R.menu.event_detail_menu, menu)
        return super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Save validates and sends once; any other item, such as the toolbar's up button, acts as a
     * back press. Returns true, so every item counts as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_save -> {
                // interrupt is set once and reset only when the save fails, so only the first valid
                // save sends a request; a second tap cannot send a duplicate.
                if (createPollObject()&&!interrupt) {
                    interrupt = true
                    if (isEdit)
                        presenter.CRUDPollToServer(currPoll, "modify")
                    else
                        presenter.CRUDPollToServer(currPoll, "add")
                }


            }
            else -> activity!!.onBackPressed()
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // The group list is shared through the companion object, so it is emptied here to avoid
        // carrying selections into the next poll screen.
        selectedGroupList.clear()
    }

}
