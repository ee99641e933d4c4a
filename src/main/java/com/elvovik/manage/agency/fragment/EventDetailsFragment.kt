/*
 * Shows one event's details and lets the user answer, check in to and manage that event.
 * onCreateView builds the screen, reads the event from the fragment arguments into currentEvent,
 * and fills the views through fillinEventInfo. The attendance and check-in buttons change
 * currentEvent's fields and send the whole object through the presenter. The presenter reports
 * back through loadComplete and loadMemberListComplete. attendeeList is the one list handed to
 * both the presenter and the grid adapter, and the attendee counts on screen are recomputed from
 * it after every member-list load.
 */
package com.elvovik.manage.agency.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v4.widget.NestedScrollView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.elvovik.manage.agency.EventAttendanceActivity
import com.elvovik.manage.agency.ListFileActivity
import com.elvovik.manage.agency.MainApplication
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.AttendeeAdapter
import com.elvovik.manage.agency.backend.FileHelper
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.impl.EventPresenterImpl
import com.elvovik.manage.agency.interfaces.EventCRUDView
import com.elvovik.manage.agency.interfaces.EventPresenter
import com.elvovik.manage.agency.model.Attendee
import com.elvovik.manage.agency.model.Directory
import com.elvovik.manage.agency.model.Event

import java.sql.Timestamp

class EventDetailsFragment : Fragment(), OnMapReadyCallback, EventCRUDView {

    /**
     * Set in onCreateView from the "event" argument, or replaced by an empty Event when reading or
     * filling fails; every listener, the map callback and the options menu read it afterwards.
     */
    lateinit var  currentEvent: Event
    /**
     * Built in onCreateView before currentEvent is read, so it exists by the time onResume asks
     * for the member list.
     */
    private lateinit var presenter : EventPresenter
    lateinit var adapter : AttendeeAdapter
    private lateinit var mMap: GoogleMap

    /**
     * The same instance is passed to the adapter and to EventPresenterImpl, so reading it in
     * loadMemberListComplete sees what the presenter holds.
     */
    val attendeeList = ArrayList<Attendee>()

    /**
     * Copies currentEvent into the views and reflects its flag fields ("Y"/"N" and the attendance
     * letters) in visibility, colours and button text. Any exception is printed and the rest of
     * the filling is skipped.
     */
    override fun fillinEventInfo(rootView: View){

        try {
            rootView.findViewById<TextView>(R.id.poll_title).text = currentEvent.m_EVENT_TITLE
            // Keeps the first 16 characters of each date; for text in Timestamp's form that is the
            // date plus hours and minutes, without seconds. A shorter string throws and ends the
            // filling early.
            rootView.findViewById<TextView>(R.id.date).text = currentEvent.m_EVENT_START_DATE.substring(0, 16) + " - " + currentEvent.m_EVENT_END_DATE.substring(0, 16)
            rootView.findViewById<TextView>(R.id.description).text = currentEvent.M_EVENT_DESC
            rootView.findViewById<TextView>(R.id.address).text = currentEvent.M_EVENT_LOCATION
            if(currentEvent.m_POSTER_FLAG== "Y") {
                // The shadow foreground is only set from API 23, where ImageView supports a
                // foreground drawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                } else {
                    rootView.findViewById<ImageView>(R.id.poster).foreground =
                        resources.getDrawable(R.drawable.shadow_foreground, null)
                }
                // DiskCacheStrategy.DATA caches the downloaded source bytes, so later loads of the
                // same URL can skip the network.
                GlideApp.with(context!!).asBitmap().load(currentEvent.M_POSTER_URL)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(object : BitmapImageViewTarget(rootView.findViewById<ImageView>(R.id.poster))  {
                            override fun setResource(resource: Bitmap?) {
                                rootView.findViewById<ImageView>(R.id.poster).setImageBitmap(resource)
                                super.setResource(resource)
                            }
                        })
                rootView.findViewById<ImageView>(R.id.poster).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // The file name is everything after the last '/', e.g. a URL ending in
                        // "/files/poster.jpg" gives "poster.jpg".
                        FileHelper.openFile(context!!, currentEvent.M_POSTER_URL!!, currentEvent.M_POSTER_URL!!.substring(currentEvent.M_POSTER_URL!!.lastIndexOf('/') + 1, currentEvent.M_POSTER_URL!!.length))
                    }

                })
            }
            else{
                // Events without a poster get the default header drawable stretched to fill the
                // header with FIT_XY.
                rootView.findViewById<ImageView>(R.id.poster).setImageResource(R.drawable.header_red_bottom)
                rootView.findViewById<ImageView>(R.id.poster).scaleType = ImageView.ScaleType.FIT_XY
            }
            // Highlights the stored answer only; the other two buttons keep their layout colours.
            // Below API 23 the one-argument getColorStateList is used because the themed overload
            // is not available there.
            if(currentEvent.m_ATTENDANCE!=null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    when (currentEvent.m_ATTENDANCE) {
                        "A" ->
                            rootView.findViewById<TextView>(R.id.attend_btn).backgroundTintList = context!!.resources.getColorStateList(R.color.navGreen)
                        "R" ->
                            rootView.findViewById<TextView>(R.id.reject_btn).backgroundTintList = context!!.resources.getColorStateList(R.color.colorRed)
                        "M" ->
                            rootView.findViewById<TextView>(R.id.maybe_btn).backgroundTintList = context!!.resources.getColorStateList(R.color.colorYellow)
                    }
                } else {
                    when (currentEvent.m_ATTENDANCE) {
                        "A" ->
                            rootView.findViewById<TextView>(R.id.attend_btn).backgroundTintList = context!!.resources.getColorStateList(R.color.navGreen, null)
                        "R" ->
                            rootView.findViewById<TextView>(R.id.reject_btn).backgroundTintList = context!!.resources.getColorStateList(R.color.colorRed, null)
                        "M" ->
                            rootView.findViewById<TextView>(R.id.maybe_btn).backgroundTintList = context!!.resources.getColorStateList(R.color.colorYellow, null)
                    }
                }
            }
            if (currentEvent.m_CHECK_IN != null) {
                when (currentEvent.m_CHECK_IN) {
                    "Y" -> {
                        rootView.findViewById<Button>(R.id.check_in_btn).text = resources.getString(R.string.checked_in)
                        rootView.findViewById<Button>(R.id.check_in_btn).background = resources.getDrawable(R.drawable.rounded_grad_background, null)
                    }
                    "N" -> {
                        rootView.findViewById<Button>(R.id.check_in_btn).text = resources.getString(R.string.check_in)
                        rootView.findViewById<Button>(R.id.check_in_btn).background = resources.getDrawable(R.drawable.rounded_background, null)
                    }
                }
            } else {
                // A missing check-in state is normalised to "N" so the check-in button's listener
                // treats the event as not yet checked in.
                currentEvent.m_CHECK_IN = "N"
                rootView.findViewById<Button>(R.id.check_in_btn).background = resources.getDrawable(R.drawable.rounded_background, null)
            }
            // Values other than "Y" or "N" leave the button's visibility as the layout set it; the
            // same holds for M_SHOW_ATTENDANCE below.
            when (currentEvent.M_ALLOW_CHECK_IN) {
                "Y" -> rootView.findViewById<Button>(R.id.check_in_btn).visibility = View.VISIBLE
                "N" -> rootView.findViewById<Button>(R.id.check_in_btn).visibility = View.GONE

            }
            when (currentEvent.M_SHOW_ATTENDANCE) {
                "Y" -> {
                    rootView.findViewById<TextView>(R.id.attendee_title).visibility = View.VISIBLE
                    rootView.findViewById<LinearLayout>(R.id.attendee_layout).visibility = View.VISIBLE
                    rootView.findViewById<RecyclerView>(R.id.attendees_recycler_view).visibility = View.VISIBLE
                }
                "N" -> {
                    rootView.findViewById<TextView>(R.id.attendee_title).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.attendee_layout).visibility = View.GONE
                    rootView.findViewById<RecyclerView>(R.id.attendees_recycler_view).visibility = View.GONE
                }
            }
        }
        catch (e: Exception){
            println("ex = ${e.printStackTrace()}")
        }

    }

    /**
     * Refreshes the attendee list each time the fragment comes back to the front, e.g. after
     * returning from EventAttendanceActivity.
     */
    override fun onResume() {
        super.onResume()
        presenter.getEventMemberList(currentEvent.TID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_event_details, container, false)
        // Needed for onCreateOptionsMenu to be called, which picks the admin or non-admin menu
        // from currentEvent.
        setHasOptionsMenu(true)
        val activity = activity!!
        // Writes into the host activity's toolbar, so the activity layout must contain
        // toolbar_title.
        activity.findViewById<TextView>(R.id.toolbar_title).text = resources.getString(R.string.event)

        val displayMetrics = DisplayMetrics()
        val windowManager = activity.windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val width = displayMetrics.widthPixels

        // Header height is 70% of the screen width, e.g. a 1080 px wide display gives a 756 px
        // header.
        rootView.findViewById<RelativeLayout>(R.id.header).layoutParams.height = (width * 0.7).toInt()
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady runs later on the main thread, after this method has assigned currentEvent.
        mapFragment.getMapAsync(this)

        // Listeners are attached here but read currentEvent only when clicked, so assigning it
        // further down is early enough.
        setupMapScroll(rootView)
        setAttendListeners(rootView)
        setMoreListeners(rootView)

        adapter = AttendeeAdapter(attendeeList, context!!, true)
        // Attendees are laid out three per row.
        val manager = GridLayoutManager(context, 3)
        val rView = rootView.findViewById<RecyclerView>(R.id.attendees_recycler_view)
        rView.adapter = adapter
        rView.layoutManager = manager

        presenter = EventPresenterImpl(this@EventDetailsFragment, this@EventDetailsFragment.attendeeList, this@EventDetailsFragment.activity as AppCompatActivity )

        try {
            // Throws when the arguments or the "event" parcelable are missing; the catch then
            // falls back to an empty Event so lateinit reads elsewhere do not fail.
            currentEvent = arguments!!.getParcelable<Event>("event")!!

        fillinEventInfo(rootView)}
        catch (e: Exception){
            System.out.println(e.printStackTrace())
            currentEvent = Event()
        }
        return rootView
    }

    /**
     * Wires the four entries of the "more" panel: delete after confirmation, edit, re-broadcast
     * and open attendance.
     */
    private fun setMoreListeners(rootView: View) {
        val  removeEvent = rootView.findViewById<LinearLayout>(R.id.stat_1_layout)
        val  editEvent = rootView.findViewById<LinearLayout>(R.id.stat_2_layout)
        val  broadcastEvent = rootView.findViewById<LinearLayout>(R.id.stat_3_layout)
        val  eventAttendance = rootView.findViewById<LinearLayout>(R.id.stat_4_layout)

        removeEvent.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                MaterialStyledDialog.Builder(context)
                        .setTitle(resources.getString(R.string.remove_event))
                        .setHeaderColor(R.color.colorDarkBlue)
                        .setIcon(R.drawable.alert)
                        .setPositiveText(resources.getString(R.string.confirm))
                        .setNegativeText(resources.getString(R.string.cancel))
                        .withDialogAnimation(true)
                        .withDivider(true)
                        .withDarkerOverlay(true)
                        .onPositive(object : MaterialDialog.SingleButtonCallback {
                            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                // Deletion sends the "delete" action with an empty byte array; the
                                // result comes back through loadComplete.
                                presenter.CRUDEventToServer(currentEvent, "delete", ByteArray(0))
                            }
                        })
                        .show()
            }

        })
        editEvent.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The edit screen receives the same currentEvent object under the "event" key and
                // is added to the back stack, so Back returns here.
                val displayFrag = AddEventFragment.newInstance()
                val arg = Bundle()
                arg.putParcelable("event", currentEvent)
                displayFrag.arguments = arg
                (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                        .replace(R.id.inner_layout, displayFrag, "add_event").addToBackStack(null).commit()

            }

        })

        broadcastEvent.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                presenter.rebroadcastEvent(currentEvent)
                // The panel is hidden and the toast shown right away, without waiting for the
                // presenter.
                rootView.findViewById<FrameLayout>(R.id.more_frame).visibility = View.GONE
                Toast.makeText(context, resources.getString(R.string.event_shared), Toast.LENGTH_LONG).show()
            }
        })

        eventAttendance.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                rootView.findViewById<FrameLayout>(R.id.more_frame).visibility = View.GONE
                val intent = Intent(context, EventAttendanceActivity::class.java)
                // Only the event id is passed; EventAttendanceActivity reads it under "event_id".
                intent.putExtra("event_id", currentEvent.TID)
                (context as Activity).startActivity(intent)
            }

        })

    }
    // return true if event location and rules are satisfied
    private fun isInLocation() : Boolean{
        // Starts true, so an event with neither the location nor the Wi-Fi flag always passes.
        var isInLocation = true
        if(currentEvent.m_LOCATION_FLAG == "Y"){
            val result = FloatArray(1)
            // Uses the app-wide last known location in MainApplication; distanceBetween writes the
            // distance in metres into result[0].
            Location.distanceBetween(MainApplication.mlocation.latitude,MainApplication.mlocation.longitude,
                    currentEvent.m_GEO_LOCATION_LAT, currentEvent.m_GEO_LOCATION_LONG, result)
            println(result[0])
            // Passes when the distance does not exceed m_LOCATION_DISTANCE, e.g. 120 m against a
            // limit of 100 gives false, while exactly 100 passes.
            isInLocation = if(result[0] > currentEvent.m_LOCATION_DISTANCE){
                false
            } else true
        }
        if(currentEvent.m_WIFI_FLAG == "Y"){
            val info = (context!!.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo
            // WifiManager reports a UTF-8 SSID wrapped in double quotes, so the first and last
            // characters are removed before comparing with m_WIFI_NAME. This check can only turn
            // the result false, never back to true.
            if(currentEvent.m_WIFI_NAME != info.ssid.substring(1, info.ssid.length-1)){
                isInLocation = false
            }
        }
        return (isInLocation)
    }

    /**
     * Compares Timestamp text with the event's date strings character by character, which orders
     * them correctly only when both use the same "yyyy-mm-dd hh:mm:ss" layout.
     */
    private fun isInTime() : Boolean{
        // Check-in opens 15 minutes early: if the event starts at 10:10, at 10:00 the shifted time
        // 10:15 is already later, so the first test passes.
        val sdf = Timestamp(System.currentTimeMillis()+15*60*1000).toString()
        if(sdf.compareTo(currentEvent.m_EVENT_START_DATE) > 0){
            val sdf_current = Timestamp(System.currentTimeMillis()).toString()
            // Check-in closes at the end time itself, with no grace period after it.
            if(sdf_current.compareTo(currentEvent.m_EVENT_END_DATE) < 0){
                return true
            }
        }
        return false
    }

    /**
     * Each answer button refuses once the current time is past the end date. Otherwise it
     * recolours all three buttons, stores "A", "R" or "M" in currentEvent and submits the whole
     * event.
     */
    private fun setAttendListeners(rootView: View) {
        val attendBtn = rootView.findViewById<TextView>(R.id.attend_btn)
        val rejectBtn = rootView.findViewById<TextView>(R.id.reject_btn)
        val maybeBtn = rootView.findViewById<TextView>(R.id.maybe_btn)
        val checkInBtn = rootView.findViewById<Button>(R.id.check_in_btn)
        attendBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if(Timestamp(System.currentTimeMillis()).toString().compareTo(currentEvent.m_EVENT_END_DATE) > 0){
                    Toast.makeText(context, resources.getString(R.string.event_finish), Toast.LENGTH_LONG).show()
                }
                else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        attendBtn.backgroundTintList = context!!.resources.getColorStateList(R.color.navGreen)
                        rejectBtn.backgroundTintList = context!!.resources.getColorStateList(R.color.colorCancel)
                        maybeBtn.backgroundTintList = context!!.resources.getColorStateList(R.color.colorCancel)
                    }
                    else {
                        attendBtn.backgroundTintList = context!!.resources.getColorStateList(R.color.navGreen, null)
                        rejectBtn.backgroundTintList = context!!.resources.getColorStateList(R.color.colorCancel, null)
                        maybeBtn.backgroundTintList = context!!.resources.getColorStateList(R.color.colorCancel, null)
                    }
                    // The field is changed before submitting because the presenter is given the
                    // whole event object, not just the answer.
                    currentEvent.m_ATTENDANCE = "A"
                    presenter.SubmitEventToServer(currentEvent)
                }
            }
        })
        rejectBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if(Timestamp(System.currentTimeMillis()).toString().compareTo(currentEvent.m_EVENT_END_DATE) > 0){
                    Toast.makeText(context, resources.getString(R.string.event_finish), Toast.LENGTH_LONG).show()
                }
                else{
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        attendBtn.backgroundTintList = context!!.resources.getColorStateList(R.color.colorCancel)
                        rejectBtn.backgroundTintList = context!!.resources.getColorStateList(R.color.colorRed)
                        maybeBtn.backgroundTintList = context!!.resources.getColorStateList(R.color.colorCancel)
                    }
                    else{
                        attendBtn.backgroundTintList = context!!.resources.getColorStateList(R.color.colorCancel, null)
                        rejectBtn.backgroundTintList = context!!.resources.getColorStateList(R.color.colorRed, null)
                        maybeBtn.backgroundTintList = context!!.resources.getColorStateList(R.color.colorCancel, null)
                    }
                    currentEvent.m_ATTENDANCE = "R"
                    presenter.SubmitEventToServer(currentEvent)
                }
            }

        })
        maybeBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if(Timestamp(System.currentTimeMillis()).toString().compareTo(currentEvent.m_EVENT_END_DATE) > 0){
                    Toast.makeText(context, resources.getString(R.string.event_finish), Toast.LENGTH_LONG).show()
                }
                else{
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        attendBtn.backgroundTintList = context!!.resources.getColorStateList(R.color.colorCancel)
                        rejectBtn.backgroundTintList = context!!.resources.getColorStateList(R.color.colorCancel)
                        maybeBtn.backgroundTintList = context!!.resources.getColorStateList(R.color.colorYellow)
                    }
                    else{
                        attendBtn.backgroundTintList = context!!.resources.getColorStateList(R.color.colorCancel, null)
                        rejectBtn.backgroundTintList = context!!.resources.getColorStateList(R.color.colorCancel, null)
                        maybeBtn.backgroundTintList = context!!.resources.getColorStateList(R.color.colorYellow, null)
                    }
                    currentEvent.m_ATTENDANCE = "M"
                    presenter.SubmitEventToServer(currentEvent)
                }
            }

        })

        // Check-in requires, in order: not already checked in, the answer "A", passing
        // isInLocation, then passing isInTime; only the first failing rule's message is shown.
        checkInBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Any value other than "N", null or empty counts as already checked in, and the
                // click does nothing.
                if(currentEvent.m_CHECK_IN != "N" && !currentEvent.m_CHECK_IN.isNullOrEmpty())
                    return

                if(currentEvent.m_ATTENDANCE != "A"){
                    Toast.makeText(context, resources.getString(R.string.please_attend), Toast.LENGTH_LONG).show()
                }
                else if(!isInLocation()){
                    Toast.makeText(context, resources.getString(R.string.location_error), Toast.LENGTH_LONG).show()
                }
                else if(!isInTime()){
                    Toast.makeText(context, resources.getString(R.string.event_not_start), Toast.LENGTH_LONG).show()
                }
                else {
                    // The button is restyled locally before the server call, matching how
                    // fillinEventInfo draws a "Y" state.
                    rootView.findViewById<Button>(R.id.check_in_btn).background = resources.getDrawable(R.drawable.rounded_grad_background, null)
                    currentEvent.m_CHECK_IN = "Y"
                    rootView.findViewById<Button>(R.id.check_in_btn).text = resources.getString(R.string.checked_in)
                    presenter.SubmitEventToServer(currentEvent)
                }
            }
        })
    }

    /**
     * A transparent image lies over the map; while a finger is on it, the scroll view is told not
     * to take the gesture, so drags move the map instead of the page.
     */
    private fun setupMapScroll(rootView: View) {
        rootView.findViewById<ImageView>(R.id.transparent_image).setOnTouchListener(object : View.OnTouchListener {

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val action = event.action
                val returnValue = when (action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Disallow ScrollView to intercept touch events.
                        rootView.findViewById<NestedScrollView>(R.id.scroll_view).requestDisallowInterceptTouchEvent(true)
                        // Returning false leaves DOWN and MOVE unconsumed by this listener.
                        false
                    }

                    MotionEvent.ACTION_UP -> {
                        // Allow ScrollView to intercept touch events.
                        rootView.findViewById<NestedScrollView>(R.id.scroll_view).requestDisallowInterceptTouchEvent(false)
                        true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        rootView.findViewById<NestedScrollView>(R.id.scroll_view).requestDisallowInterceptTouchEvent(true)
                        false
                    }

                    else -> true
                }
                return returnValue
            }
        })
    }

    /**
     * Called after setHasOptionsMenu(true); reads currentEvent, so it relies on onCreateView
     * having assigned it. The menu is cleared first so the activity's own items do not remain
     * alongside these.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        menu.clear()
        if(currentEvent.m_IS_ADMIN == "Y")
            inflater!!.inflate(R.menu.event_admin, menu)
        else inflater!!.inflate(R.menu.event_not_admin, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Every item, including the fallback that finishes the activity (e.g. the home button),
     * returns true as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_save -> {
                presenter.SubmitEventToServer(currentEvent)
            }
            R.id.action_file -> {
                val intent  = Intent(context, ListFileActivity::class.java)
                // The file list is scoped to this event through a Directory built from its title,
                // its TID and the type "EVENT".
                intent.putExtra("directory", Directory(currentEvent.m_EVENT_TITLE!!, currentEvent.TID, "EVENT"))
                (context as Activity).startActivity(intent)
            }
            R.id.action_more -> {
                // Toggles the panel that holds the entries wired in setMoreListeners.
                val moreframe = view!!.findViewById<FrameLayout>(R.id.more_frame)
                if(moreframe.visibility == View.GONE)
                    moreframe.visibility = View.VISIBLE
                else moreframe.visibility = View.GONE
            }
            else-> (context as Activity).finish()

        }
        return true
    }

    /**
     * Places a single marker at the event's coordinates and centres the camera there at zoom level
     * 15, close enough to show streets.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Clearing first keeps repeated callbacks from stacking markers.
        mMap.clear()
        val eventLocation = LatLng(currentEvent.m_GEO_LOCATION_LAT, currentEvent.m_GEO_LOCATION_LONG)
        mMap.addMarker(MarkerOptions().position(eventLocation))
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(eventLocation, 15f))
    }

    /**
     * Called by the presenter after a change has been sent; it confirms the change, closes the
     * "more" panel and reloads the attendees so the counts match. Exceptions, such as a missing
     * view after the fragment is detached, are ignored.
     */
    override fun loadComplete() {
        try {
            Toast.makeText(context, resources.getString(R.string.update_complete), Toast.LENGTH_LONG).show()
            view!!.findViewById<FrameLayout>(R.id.more_frame).visibility = View.GONE
            presenter.getEventMemberList(currentEvent.TID)
        }
        catch (e: Exception) {}
    }
    /**
     * Refreshes the grid from attendeeList and recounts the answers shown above it.
     */
    override fun loadMemberListComplete() {
        try {
            adapter.notifyDataSetChanged()
            var joining_count = 0
            var maybe_count = 0
            var reject_count = 0
            for (attendee in attendeeList
            ) {
                // Any status other than "A" or "R", including null, is counted as maybe, e.g.
                // statuses A, A, null, R give 2 attending, 1 maybe and 1 rejecting.
                when (attendee.m_JOIN_STATUS) {
                    "A" -> joining_count += 1
                    "M" -> maybe_count += 1
                    "R" -> reject_count += 1
                    else -> maybe_count += 1
                }
            }

            view!!.findViewById<TextView>(R.id.attend_amt).text = joining_count.toString()
            view!!.findViewById<TextView>(R.id.reject_amt).text = reject_count.toString()
            view!!.findViewById<TextView>(R.id.maybe_amt).text = maybe_count.toString()


        }
        catch (e: Exception){}
    }

    override fun startLoading() {
    }

    companion object {
        /**
         * Creates the fragment without arguments; callers must add an "event" parcelable to its
         * arguments, as the edit entry does for AddEventFragment, or onCreateView falls back to an
         * empty Event.
         */
        fun newInstance() =
                EventDetailsFragment()
    }

    /**
     * Reports true and does nothing else in this fragment.
     */
    override fun createEventObject(): Boolean {
        return true
    }
}
