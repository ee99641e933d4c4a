/*
 * Builds the screen for creating or editing an event: a form with title, description, location
 * text, start and end date-time pickers, check-in options (wifi and distance), an attendance
 * switch, a poster image and a map. onCreateView decides between edit and create by reading an
 * "event" parcelable argument, wires the pickers and listeners, and asks the presenter to fill the
 * form, while fillinEventInfo writes currentEvent into the views. The map and the location field
 * are kept in step through two geocoding calls, with the fromEdit flag stopping a camera move
 * caused by the code itself from overwriting the typed address. Chosen groups and wifi live in
 * companion fields that outlive view recreation while selection screens are on top; they are read
 * back in onResume and cleared in onDestroy. On save, createEventObject validates the fields and
 * copies them into currentEvent, and the presenter sends it with the compressed poster bytes as an
 * "add" or "modify" request.
 */
package com.elvovik.manage.agency.fragment

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AppCompatActivity
import android.text.InputType
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.eyalbira.loadingdots.LoadingDots
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.backend.CustomOnTouchListener
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.impl.EventPresenterImpl
import com.elvovik.manage.agency.interfaces.EventCRUDView
import com.elvovik.manage.agency.interfaces.EventPresenter
import com.elvovik.manage.agency.model.Event
import com.elvovik.manage.agency.model.Group
import com.elvovik.manage.agency.model.User

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as the presenter's EventCRUDView, the map's ready callback and the my-location button
 * handler, so the presenter and the map both call back into this instance.
 */
class AddEventFragment : Fragment(), OnMapReadyCallback, EventCRUDView,
        GoogleMap.OnMyLocationButtonClickListener {

    companion object {
        /**
         * Wifi name chosen for check-in, shared across instances; onResume shows it in the wifi
         * label, and an edit preloads it from the event when its wifi flag is "Y".
         */
        var selectedWifi: String? = null
        /**
         * Groups picked for the event, shared across instances; its size is shown as the group
         * count, and on save it is assigned to currentEvent.groupList.
         */
        var selectedGroupList = ArrayList<Group>()
        fun newInstance(): AddEventFragment {
            return AddEventFragment()
        }
    }

    /**
     * Holds the event being built; it is either parsed from the arguments (edit) or a fresh Event
     * (create), and createEventObject and the time pickers write into it.
     */
    private lateinit var currentEvent: Event
    private lateinit var mMap: GoogleMap
    private lateinit var presenter: EventPresenter
    private lateinit var eventTitle: EditText
    private lateinit var eventDesc: EditText
    private lateinit var eventLocation: EditText
    private lateinit var checkInSwitch: Switch
    private lateinit var wifiSwitch: Switch
    private lateinit var distanceSwitch: Switch
    private lateinit var addImage: LinearLayout
    private lateinit var addImageSmall: ImageView
    private lateinit var imageLarge: ImageView
    /**
     * True only when an "event" argument was read successfully, and it picks the "modify" request
     * over "add" on save.
     */
    private var isEdit: Boolean = false
    /**
     * Counts fillinEventInfo calls; zero marks the first fill, so the one-time loading of
     * coordinates, groups and wifi, and the argument parsing in onCreateView, run once per
     * fragment instance even if its view is rebuilt.
     */
    private var apiCount:Int = 0
    /**
     * Poster picked in this session; while it is non-null it takes priority over the event's
     * stored poster URL.
     */
    private var bitmap: Bitmap? = null
    /**
     * When true, the next camera-idle event is skipped instead of being reverse geocoded, and the
     * idle listener then resets it to false, so only one camera move is ignored.
     */
    private var fromEdit:Boolean = true
    /**
     * Starting map centre for a new event; an edit replaces both coordinates with the event's
     * stored ones.
     */
    private var currentLat = 22.3082868
    private var currentLong = 114.2255335
    /**
     * JPEG bytes of the picked poster; it stays empty when no new image was chosen and is sent as
     * is with the save request.
     */
    private var imageInByte =ByteArray(0)
    /**
     * Set when a save request is sent and cleared in loadFailed, so createEventObject can still
     * run but no second request goes out while it is set.
     */
    private var interrupt: Boolean = false
    private lateinit var startDate: TextView
    private lateinit var endDate: TextView
    private lateinit var startTime: TextView
    private lateinit var endTime: TextView

    /**
     * Undoes startLoading by making the window touchable again and swapping the progress dots for
     * the form; any exception, such as view being null after the view is destroyed, is swallowed.
     */
    override fun loadComplete() {
        try {
            (context as Activity).window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            view!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
            view!!.findViewById<NestedScrollView>(R.id.scroll_view).visibility = View.VISIBLE
        } catch (ex: Exception) {

        }
    }

    /**
     * Frees the save guard so the user can try again after a failed request, then restores the
     * form like a normal completion.
     */
    override fun loadFailed() {
        interrupt = false
        loadComplete()
    }

    /**
     * Blocks all touch input on the activity window and hides the form behind the progress dots
     * until loadComplete or loadFailed runs.
     */
    override fun startLoading() {
        try {
            (context as Activity).window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            view!!.findViewById<NestedScrollView>(R.id.scroll_view).visibility = View.GONE
            view!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.VISIBLE
        } catch (ex: Exception) {

        }
    }

    /**
     * Checks every required field before returning, so all errors show at once; only when every
     * check passes does it copy the form into currentEvent and return true, otherwise currentEvent
     * is left untouched.
     */
    override fun createEventObject(): Boolean {
        val eventTitleTitle = view!!.findViewById<TextView>(R.id.event_title_title)
        val locationTitle = view!!.findViewById<TextView>(R.id.location_title)
        val startEndTitle = view!!.findViewById<TextView>(R.id.text_start_end)
        var isVilid = true
        // Clears errors from an earlier attempt so fixed fields lose their error marks.
        startEndTitle.error = null
        eventTitleTitle.error = null
        locationTitle.error = null
        if (eventTitle.text.isEmpty()) {
            eventTitleTitle.error = resources.getString(R.string.field_cannot_be_empty)
            isVilid = false
        }
        val location = view!!.findViewById<EditText>(R.id.location)
        if (location.text.isEmpty()) {
            locationTitle.error = resources.getString(R.string.field_cannot_be_empty)
            isVilid = false
        }
        val startDate = view!!.findViewById<TextView>(R.id.start_date)
        // A picker label that still shows its placeholder string means that date or time was never
        // chosen.
        if(startDate.text.toString() == resources.getString(R.string.start_date)){
            startEndTitle.error = resources.getString(R.string.invalid_time_range)
            isVilid = false
        }
        val startTime = view!!.findViewById<TextView>(R.id.start_time)
        if(startTime.text.toString() == resources.getString(R.string.start_time)){
            startEndTitle.error = resources.getString(R.string.invalid_time_range)
            isVilid = false
        }
        val endDate = view!!.findViewById<TextView>(R.id.end_date)
        if(endDate.text.toString() == resources.getString(R.string.end_date)){
            startEndTitle.error = resources.getString(R.string.invalid_time_range)
            isVilid = false
        }
        val endTime = view!!.findViewById<TextView>(R.id.end_time)
        if(endTime.text.toString() == resources.getString(R.string.end_time)){
            startEndTitle.error = resources.getString(R.string.invalid_time_range)
            isVilid = false
        }
        val distance = view!!.findViewById<EditText>(R.id.distance)
        // The distance is needed only when both check-in and distance are on; toIntOrNull rejects
        // empty text, non-digits and values beyond Int range.
        if (checkInSwitch.isChecked && distanceSwitch.isChecked && distance.text.toString().toIntOrNull() == null) {
            distance.error = resources.getString(R.string.field_cannot_be_empty)
            isVilid = false
        }
        // Builds strings like "yyyy-MM-dd HH:mm:00.0" with zero-padded parts, so comparing them as
        // text matches time order; "09:30" sorts before "10:05", where an unpadded "9:30" would
        // sort after it. Equal start and end pass.
        val startDateTime = startDate.text.toString()+" "+startTime.text.toString()+":00.0"
        val endDateTime = endDate.text.toString()+" "+endTime.text.toString()+":00.0"
        if(startDateTime > endDateTime){
            startEndTitle.error = resources.getString(R.string.invalid_time_range)
            isVilid = false
        }

        if (!isVilid) {
            return isVilid
        } else {
            currentEvent.m_EVENT_TITLE = eventTitle.text.toString()
            currentEvent.M_EVENT_DESC = eventDesc.text.toString()
            currentEvent.m_EVENT_START_DATE = startDate.text.toString()+" "+startTime.text.toString()+":00.0"
            currentEvent.m_EVENT_END_DATE = endDate.text.toString()+" "+endTime.text.toString()+":00.0"
            currentEvent.groupList = selectedGroupList
            // Every saved event gets status "Y", for both create and modify.
            currentEvent.M_STATUS = "Y"
            // Turning check-in off resets the wifi and distance settings whatever their own
            // switches show.
            if (checkInSwitch.isChecked) {
                currentEvent.M_ALLOW_CHECK_IN = "Y"
                if (distanceSwitch.isChecked) {
                    currentEvent.m_LOCATION_FLAG = "Y"
                    // The distance was checked above to be a number, so toInt does not throw.
                    currentEvent.m_LOCATION_DISTANCE = view!!.findViewById<EditText>(R.id.distance).text.toString().toInt()
                } else {
                    currentEvent.m_LOCATION_DISTANCE = 0
                    currentEvent.m_LOCATION_FLAG = "N"
                }
                if (wifiSwitch.isChecked) {
                    currentEvent.m_WIFI_FLAG = "Y"
                    // The name is read from the wifi label that onResume fills from selectedWifi,
                    // not from selectedWifi itself.
                    currentEvent.m_WIFI_NAME = view!!.findViewById<TextView>(R.id.wifi).text.toString()

                } else {
                    currentEvent.m_WIFI_FLAG = "N"
                    currentEvent.m_WIFI_NAME = null
                }
            } else {
                currentEvent.M_ALLOW_CHECK_IN = "N"
                currentEvent.m_WIFI_NAME = null
                currentEvent.m_WIFI_FLAG = "N"
                currentEvent.m_LOCATION_DISTANCE = 0
                currentEvent.m_LOCATION_FLAG = "N"
            }
            val showAtt = view!!.findViewById<Switch>(R.id.show_attendance)
            if(showAtt.isChecked){
                currentEvent.M_SHOW_ATTENDANCE = "Y"
            }else{
                currentEvent.M_SHOW_ATTENDANCE = "N"
            }
            currentEvent.M_EVENT_LOCATION = eventLocation.text.toString()
            // Coordinates come from the last forward geocode, the last user camera move, or the
            // edited event's stored values.
            currentEvent.m_GEO_LOCATION_LAT = currentLat
            currentEvent.m_GEO_LOCATION_LONG = currentLong
        }

        return isVilid
    }

    /**
     * Writes currentEvent into the form and counts itself in apiCount; the first call during an
     * edit also requests the event's groups and restores the wifi choice, and later calls skip
     * that so choices made on other screens are kept.
     */
    override fun fillinEventInfo(view: View) {

        try {
            if (isEdit) {
                if (apiCount == 0) {
                    currentLong = currentEvent.m_GEO_LOCATION_LAT
                    currentLong = currentEvent.m_GEO_LOCATION_LONG
                    presenter.getEventGroupList(currentEvent.TID)

                    if (currentEvent.m_WIFI_FLAG == "Y") {
                        selectedWifi = currentEvent.m_WIFI_NAME
                    }
                }
                // Loads the stored poster only when no new image was picked, so a fresh pick is
                // not replaced when the view is rebuilt.
                if (currentEvent.m_POSTER_FLAG == "Y" && bitmap == null) {

                    GlideApp.with(requireContext())
                            .asBitmap() // Try to force a Bitmap
                            .load(currentEvent.M_POSTER_URL)
                            .placeholder(R.drawable.add_photo)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .into(object : BitmapImageViewTarget(imageLarge) {
                                // Swaps the large "add image" area for the poster and the small
                                // change button once the image arrives.
                                override fun setResource(resource: Bitmap?) {
                                    imageLarge.setImageBitmap(resource)
                                    imageLarge.visibility = View.VISIBLE
                                    addImageSmall.visibility = View.VISIBLE
                                    addImage.visibility = View.GONE
                                    super.setResource(resource)
                                }
                            })
                }
                eventTitle.setText(currentEvent.m_EVENT_TITLE)
                eventDesc.setText(currentEvent.M_EVENT_DESC)
                eventLocation.setText(currentEvent.M_EVENT_LOCATION)
                // Switches are only turned on here, never off, and the check-in sub-options are
                // shown because the check-in listener may not be attached yet.
                if (currentEvent.M_ALLOW_CHECK_IN == "Y") {
                    checkInSwitch.isChecked = true
                    val allowCheckInSub = view.findViewById<LinearLayout>(R.id.allow_check_in_sub)
                    allowCheckInSub.visibility = View.VISIBLE
                    if (currentEvent.m_WIFI_FLAG == "Y") {
                        wifiSwitch.isChecked = true
                    }
                    if (currentEvent.m_LOCATION_FLAG == "Y") {
                        distanceSwitch.isChecked = true
                        view.findViewById<EditText>(R.id.distance).isEnabled = true
                        view.findViewById<EditText>(R.id.distance).setText(
                                currentEvent.m_LOCATION_DISTANCE.toString()
                        )
                    }
                }
                if(currentEvent.M_SHOW_ATTENDANCE =="Y"){
                    view.findViewById<Switch>(R.id.show_attendance).isChecked =true
                }
            } else {
                // A new event starts with the default location text.
                eventLocation.setText(resources.getString(R.string.default_location))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            println("ex = $ex")
        }
        // A separate try, so a failure in the edit block above still lets the poster and dates be
        // applied.
        try{
            if (bitmap != null) {
                // A picked image marks the event as having a poster.
                currentEvent.m_POSTER_FLAG = "Y"
                imageLarge.setImageBitmap(bitmap)
                imageLarge.visibility = View.VISIBLE
                addImage.visibility = View.GONE
                addImageSmall.visibility = View.VISIBLE
            }
            val startDate = view.findViewById<TextView>(R.id.start_date)
            // Cuts "yyyy-MM-dd HH:mm:00.0": indexes 0 to 9 hold the date, index 10 the space, 11
            // to 15 the HH:mm time. A null date, as in a new event, throws and the pickers keep
            // their placeholders.
            startDate.text = currentEvent.m_EVENT_START_DATE!!.substring(0,10)
            val startTime = view.findViewById<TextView>(R.id.start_time)
            startTime.text = currentEvent.m_EVENT_START_DATE!!.substring(11,16)
            val endDate = view.findViewById<TextView>(R.id.end_date)
            endDate.text = currentEvent.m_EVENT_END_DATE!!.substring(0,10)
            val endTime = view.findViewById<TextView>(R.id.end_time)
            endTime.text = currentEvent.m_EVENT_END_DATE!!.substring(11,16)
        }catch(ex:Exception){

        }
        apiCount++
    }

    /**
     * Refreshes the shown group count from selectedGroupList.
     */
    override fun loadMemberListComplete() {
        try {
            val noOfGrp = view!!.findViewById<TextView>(R.id.no_of_grp)
            noOfGrp.setText(selectedGroupList.size.toString())
        }catch(ex:Exception){

        }
    }

    /**
     * Sets fromEdit first so the camera idle that follows a rebuilt map does not overwrite the
     * location text, then shows the group count and wifi choice that may have changed on another
     * screen.
     */
    override fun onResume() {
        fromEdit = true
        super.onResume()
        val noOfGrp = view!!.findViewById<TextView>(R.id.no_of_grp)
        noOfGrp.setText(selectedGroupList.size.toString())
        if (selectedWifi != null) {
            view!!.findViewById<TextView>(R.id.wifi).setText(selectedWifi)
        } else {
            view!!.findViewById<TextView>(R.id.wifi).setText(resources.getString(R.string.no_wifi_selected))
        }
    }

    /**
     * Centres the map on currentLat/currentLong at zoom 15; that first move ends in a camera idle,
     * which fromEdit normally suppresses.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        println("onMap ready")
        mMap = googleMap
        val location = LatLng(currentLat, currentLong)
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15.0f))
        // After each camera move by the user, stores the map centre as the event location and
        // reverse geocodes it into the location field.
        mMap.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                if(!fromEdit) {
                    currentLat = mMap.cameraPosition.target.latitude
                    currentLong = mMap.cameraPosition.target.longitude
                    getLocationText(
                        mMap.cameraPosition.target.latitude,
                        mMap.cameraPosition.target.longitude
                    )
                }
                fromEdit = false
            }
        })
        mMap.setOnMyLocationButtonClickListener(this)
        // Without fine location permission the my-location layer stays off, since enabling it
        // without permission throws a SecurityException.
        if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        "android.permission.ACCESS_FINE_LOCATION"
                ) != PackageManager.PERMISSION_GRANTED
        )
            return

        mMap.isMyLocationEnabled = true
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_add_event, container, false)

        //Set appbar title
        val metrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(metrics)
        val width = metrics.widthPixels
        val params0 = view.findViewById<RelativeLayout>(R.id.top).layoutParams
        // Makes the top area 70% as tall as the screen is wide, for example 756 px on a 1080 px
        // wide display.
        params0.height = (width.times(0.7)).toInt()
        setHasOptionsMenu(true)
        requireActivity().findViewById<TextView>(R.id.toolbar_title).text =
                resources.getString(R.string.event)

        //Init view elements
        eventTitle = view.findViewById(R.id.event_title)
        eventDesc = view.findViewById(R.id.event_desc)
        eventLocation = view.findViewById(R.id.location)
        checkInSwitch = view.findViewById(R.id.allow_check_in)
        wifiSwitch = view.findViewById(R.id.wifi_switch)
        distanceSwitch = view.findViewById(R.id.distance_switch)
        addImage = view.findViewById(R.id.add_image)
        addImageSmall = view.findViewById(R.id.add_image_small)
        imageLarge = view.findViewById(R.id.image_large)

        //Add image logic
        addImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.type = "image/*"
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                try {
                    startActivityForResult(
                            Intent.createChooser(intent, "Select Picture"),
                            1
                    )
                } catch (ex: Exception) {
                }
            }
        })
        // Same picker as the large area, so the poster can be changed after one is shown.
        addImageSmall.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.type = "image/*"
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                try {
                    startActivityForResult(
                            Intent.createChooser(intent, "Select Picture"),
                            1
                    )
                } catch (ex: Exception) {
                }
            }
        })

        presenter = EventPresenterImpl(this, null, requireActivity() as AppCompatActivity)
        // Parses the arguments only on first creation; when the view is rebuilt after returning
        // from the back stack, the existing currentEvent and its edits are kept. A missing or
        // unreadable "event" argument throws and leads to a new Event.
        if (apiCount == 0) {
            try {
                currentEvent = arguments!!.getParcelable("event") as Event
                currentLat = currentEvent.m_GEO_LOCATION_LAT
                currentLong = currentEvent.m_GEO_LOCATION_LONG
                isEdit = true
            } catch (ex: Exception) {
                currentEvent = Event()
            }
        }
        presenter.fillInForm(view)

        //Google map
        val mapFragment = childFragmentManager
                .findFragmentById(R.id.map) as SupportMapFragment
        // The map arrives later through onMapReady.
        mapFragment.getMapAsync(this)

        setupMapScroll(view)

        //Start/end time date picker
        val c = Calendar.getInstance()
        startDate = view.findViewById(R.id.start_date)
        startTime = view.findViewById(R.id.start_time)
        endDate = view.findViewById(R.id.end_date)
        endTime = view.findViewById(R.id.end_time)

        // Zero-pads the picked time, so 9 and 5 become "09:05", and updates the start date string
        // right away; createEventObject rebuilds it on save anyway.
        val startTimePickerListener = object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int){
                val hourOfDay_:String
                val minute_:String
                if(hourOfDay<10){
                    hourOfDay_ = "0"+hourOfDay
                }else{
                    hourOfDay_ = hourOfDay.toString()
                }
                if(minute<10){
                    minute_ = "0"+minute
                }else{
                    minute_ = minute.toString()
                }
                startTime.text = "" + hourOfDay_ + ":" + minute_
                currentEvent.m_EVENT_START_DATE =
                    startDate.text.toString()+" "+startTime.text.toString()+":00.0"
            }
        }
        val startHour = c.get(Calendar.HOUR_OF_DAY)
        val startMinute = c.get(Calendar.MINUTE)
        // The last argument selects the 24-hour clock, matching the HH:mm format used elsewhere.
        val startTimePicker: TimePickerDialog = TimePickerDialog(requireContext(),startTimePickerListener, startHour, startMinute, true)

        val endTimePickerListener = object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int){
                val hourOfDay_:String
                val minute_:String
                if(hourOfDay<10){
                    hourOfDay_ = "0"+hourOfDay
                }else{
                    hourOfDay_ = hourOfDay.toString()
                }
                if(minute<10){
                    minute_ = "0"+minute
                }else{
                    minute_ = minute.toString()
                }
                endTime.text = "" + hourOfDay_ + ":" + minute_
                currentEvent.m_EVENT_END_DATE =
                        endDate.text.toString()+" "+endTime.text.toString()+":00.0"
            }
        }
        val endHour = c.get(Calendar.HOUR_OF_DAY)
        val endMinute = c.get(Calendar.MINUTE)
        val endTimePicker: TimePickerDialog = TimePickerDialog(requireContext(),endTimePickerListener, endHour, endMinute, true)

        // monthOfYear is zero-based, so values 0 to 8 become "01" to "09" and 9 becomes "10";
        // after setting the date it opens the start time picker, chaining date and time.
        val startDatePickerListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            var month:String
            var day:String
            if(monthOfYear<9){
                month = "0"+(monthOfYear+1)
            }else{
                month = (monthOfYear+1).toString()
            }
            if(dayOfMonth<10){
                day = "0"+dayOfMonth
            }else{
                day = dayOfMonth.toString()
            }
            startDate.text = ""+year+"-"+month+"-"+day
            startTimePicker.show()
        }
        val startYear = c.get(Calendar.YEAR)
        val startMonth = c.get(Calendar.MONTH)
        val startDay = c.get(Calendar.DAY_OF_MONTH)

        val startDatePicker = DatePickerDialog(requireContext(), startDatePickerListener, startYear, startMonth, startDay)
        // The minimum is one second before now, so today stays selectable and earlier days are
        // disabled.
        startDatePicker.datePicker.minDate = System.currentTimeMillis()-1000

        val startDatePickerDialog = view.findViewById<RelativeLayout>(R.id.startDateDialog)
        startDatePickerDialog.setOnClickListener { startDatePicker.show() }
        val startTimePickerDialog = view.findViewById<RelativeLayout>(R.id.startTimeDialog)
        startTimePickerDialog.setOnClickListener { startTimePicker.show() }

        // Mirrors the start date listener for the end date, then opens the end time picker.
        val endDatePickerListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            var month:String
            var day:String
            if(monthOfYear<9){
                month = "0"+(monthOfYear+1)
            }else{
                month = (monthOfYear+1).toString()
            }
            if(dayOfMonth<10){
                day = "0"+dayOfMonth
            }else{
                day = dayOfMonth.toString()
            }
            endDate.text = ""+year+"-"+month+"-"+day
            endTimePicker.show()
        }
        val endYear = c.get(Calendar.YEAR)
        val endMonth = c.get(Calendar.MONTH)
        val endDay = c.get(Calendar.DAY_OF_MONTH)

        val endDatePicker = DatePickerDialog(requireContext(), endDatePickerListener, endYear, endMonth, endDay)
        // Same lower bound as the start date; nothing here stops an end date before the start
        // date, which createEventObject checks.
        endDatePicker.datePicker.minDate = System.currentTimeMillis()-1000

        val endDatePickerDialog = view.findViewById<RelativeLayout>(R.id.endDateDialog)
        endDatePickerDialog.setOnClickListener { endDatePicker.show() }
        val endTimePickerDialog = view.findViewById<RelativeLayout>(R.id.endTimeDialog)
        endTimePickerDialog.setOnClickListener { endTimePicker.show() }

        //Add participant logic
        val addDetailLayout = view.findViewById<RelativeLayout>(R.id.add_detail)
        // An event started from a chat gets that chat's group preset, and the group row gets no
        // click handler, so the group cannot be changed; contains stops the group being added
        // twice.
        if (arguments != null && arguments!!.getBoolean("createFromChat", false)) {
            val group = arguments!!.getParcelable<Group>("selectedGroup")
            if (!selectedGroupList.contains(group)) selectedGroupList.add(group)
        } else {
            // Replaces the inner layout with the group picker and puts this screen on the back
            // stack, so returning runs onResume, which refreshes the count.
            addDetailLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val myFragment = SelectGroupFragment.newInstance()
                    val args = Bundle()
                    args.putInt("invokeFrom", 1)
                    myFragment.arguments = args
                    (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                            .setCustomAnimations(
                                    R.anim.slide_in_right,
                                    R.anim.slide_out_left,
                                    R.anim.slide_in_left,
                                    R.anim.slide_out_right
                            )
                            .replace(R.id.inner_layout, myFragment)
                            .addToBackStack(null)
                            .commit()
                }
            })
        }

        //set location
        eventLocation.setImeOptions(EditorInfo.IME_ACTION_DONE);
        eventLocation.setRawInputType(InputType.TYPE_CLASS_TEXT);
        eventLocation.setOnEditorActionListener(object:TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Pressing Done geocodes the typed address; fromEdit keeps the resulting camera
                // move from being reverse geocoded back over the typed text.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    fromEdit = true
                    getGeoLocation(eventLocation.text.toString())
                }
                // Returning true consumes every editor action, not only Done.
                return true
            }
        })

        //Add scrolling ability to long desc
        eventDesc.setOnTouchListener(
                CustomOnTouchListener(
                        eventDesc,
                        requireContext()
                )
        )

        //Allow check in checkbox click logic
        checkInSwitch.setOnCheckedChangeListener { _, isChecked ->
            view.findViewById<LinearLayout>(R.id.allow_check_in_sub).visibility =
                    if (isChecked) View.VISIBLE else View.GONE
        }

        //Add wifi
        if (wifiSwitch.isChecked) {
            // Covers a wifi switch that is already checked before the listener below is attached,
            // because setting it earlier fires no listener; afterwards the listener keeps the
            // row's click handler in step with the switch.
            view.findViewById<RelativeLayout>(R.id.wifi_line)
                    .setOnClickListener(
                            object : View.OnClickListener {
                                override fun onClick(p0: View?) {
                                    (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                                            .setCustomAnimations(
                                                    R.anim.slide_in_right,
                                                    R.anim.slide_out_left,
                                                    R.anim.slide_in_left,
                                                    R.anim.slide_out_right
                                            )
                                            .replace(R.id.inner_layout, SelectWifiFragment.newInstance())
                                            .addToBackStack(null)
                                            .commit()
                                }
                            }
                    )
        } else {
            view.findViewById<RelativeLayout>(R.id.wifi_line)
                    .setOnClickListener(null)
        }
        // The wifi row opens the wifi picker only while the switch is on.
        wifiSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                view.findViewById<RelativeLayout>(R.id.wifi_line).setOnClickListener {
                    (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                            .setCustomAnimations(
                                    R.anim.slide_in_right,
                                    R.anim.slide_out_left,
                                    R.anim.slide_in_left,
                                    R.anim.slide_out_right
                            )
                            .replace(R.id.inner_layout, SelectWifiFragment.newInstance())
                            .addToBackStack(null)
                            .commit()
                }
            } else {
                view.findViewById<RelativeLayout>(R.id.wifi_line).setOnClickListener(null)
            }
        }

        //Distance checked logic
        distanceSwitch.setOnCheckedChangeListener { _, isChecked ->
            view.findViewById<EditText>(R.id.distance).isEnabled = isChecked
        }

        return view
    }

    // Keeps the scroll view from taking touches meant for the map
    private fun setupMapScroll(v: View) {

        // The "toucher" view lies over the map; on down and move it stops the scroll view from
        // taking the gesture and returns false so the map still gets it, and on up it lets the
        // scroll view intercept again.
        v.findViewById<ImageView>(R.id.toucher).setOnTouchListener { _, event ->
            val scrollView = v.findViewById<NestedScrollView>(R.id.scroll_view)
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    scrollView.requestDisallowInterceptTouchEvent(true)
                    false
                }
                MotionEvent.ACTION_UP -> {
                    scrollView.requestDisallowInterceptTouchEvent(false)
                    true
                }
                else -> true
            }
        }
    }

    /**
     * Drops menu items added elsewhere and shows only this screen's menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        menu.clear()
        inflater!!.inflate(R.menu.event_detail_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Any item other than save, such as the up arrow, acts as back; true is returned for all
     * items.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_save) {

            if (createEventObject()) {
                // interrupt is reset only when the save fails, so one save request is sent at a
                // time, even if the user taps save many times.
                if (!interrupt) {
                    interrupt = true
                    if (isEdit) { //call modify API
                        // Sends the poster bytes even when empty, meaning no new image was picked.
                        presenter.CRUDEventToServer(currentEvent, "modify", imageInByte)
                    } else { //call create API
                        presenter.CRUDEventToServer(currentEvent, "add", imageInByte)
                    }
                }
            }
        } else {
            requireActivity().onBackPressed()
        }
        return true
    }

    /**
     * Forward geocodes the typed address and moves the map to the first result. The address is
     * URL-encoded into the query. A failed request, an empty result array, or coordinates
     * that are not Double are ignored without a message.
     */
    fun getGeoLocation(address: String) {
        // The locale's text form, such as "en_US", is appended as the language parameter, so
        // results come back in the device language.
        var locale:Locale? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context?.resources?.configuration?.locales?.get(0)
        } else {
            locale = context?.resources?.configuration?.locale
        }
        ("https://maps.google.cn/maps/api/geocode/json?address=" + URLEncoder.encode(address, "UTF-8") + "&key=" + "YOUR_GOOGLE_MAPS_API_KEY&language="+locale)
            .httpGet()
            .responseString { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                    }
                    is Result.Success -> {
                        // Takes the first result's geometry.location; an empty results array
                        // throws at get(0) and the whole update is skipped.
                        try {
                            val data = result.get()
                            val jsonObject = JSONObject(data)
                            val results = jsonObject["results"].toString()
                            val jsonArray = JSONArray(results)
                            val loc = jsonArray.get(0).toString()
                            val geo = JSONObject(loc)["geometry"].toString()
                            val geo2 = JSONObject(geo)["location"]
                            val y = JSONObject(geo2.toString())["lat"]
                            val x = JSONObject(geo2.toString())["lng"]
                            // Removes any markers or shapes before moving the camera.
                            mMap.clear()
                            val location = LatLng(y as Double, x as Double)
                            // Saves the geocoded point so the next save uses it even if the camera
                            // never becomes idle.
                            currentLat = y
                            currentLong = x
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15.0f))
                            val imm =
                                    context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            // Hides the keyboard after a successful lookup.
                            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
                        } catch (ex: Exception) {

                        }
                    }
                }
            }

    }

    /**
     * Reverse geocodes the map centre and puts the first formatted address in the location field.
     * A spot without an address (an empty result array) is reported and leaves the field as it is.
     */
    fun getLocationText(lat: Double, lng: Double) {
        // Builds the locale the same way as getGeoLocation.
        var locale:Locale? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context?.resources?.configuration?.locales?.get(0)
        } else {
            locale = context?.resources?.configuration?.locale
        }

        ("https://maps.google.cn/maps/api/geocode/json?latlng=" + lat + "," + lng + "&key=" + "YOUR_GOOGLE_MAPS_API_KEY"+"&language="+locale)
            .httpGet()
            .responseString { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                    }
                    is Result.Success -> {
                        // This branch has no try block, unlike getGeoLocation.
                        val data = result.get()
                        //Get formatted address
                        val jsonObject = JSONObject(data)
                        if (JSONArray(jsonObject["results"].toString()).length() == 0) {
                            User.showRequestFailed(this)
                            return@responseString
                        }
                        // Uses only the first, most specific result.
                        val firstResult =
                                JSONArray(jsonObject["results"].toString()).get(0).toString()
                        val address = JSONObject(firstResult)["formatted_address"].toString()
                        // The coordinates were already stored by the camera-idle listener before
                        // this call, so only the text is updated here.
                        this.eventLocation.setText(address)

                    }
                }
            }

    }

    /**
     * Returning false keeps the default behaviour, which moves the camera to the user, and the
     * following camera idle reverse geocodes that spot.
     */
    override fun onMyLocationButtonClick(): Boolean {

        return false
    }

    /**
     * Clears the shared selections in onDestroy, not onDestroyView, so they survive while this
     * fragment waits on the back stack and are empty for the next new instance.
     */
    override fun onDestroy() {
        super.onDestroy()

        AddEventFragment.selectedWifi = null
        AddEventFragment.selectedGroupList.clear()
    }

    //Poster methods
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handles only the poster picker, and only a successful pick with data.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // Get the Image from data

                    val imageUri = data.data!!
                    try {
                        // Decodes a downscaled copy, then turns it upright from its EXIF
                        // orientation before compressing.
                        bitmap = getBitmap(imageUri).apply {

                        }
                        bitmap = modifyOrientation(bitmap!!, imageUri, requireContext())


                        val baos = ByteArrayOutputStream()
                        // JPEG quality 50 is used for the upload bytes, while the uncompressed
                        // bitmap is what gets displayed.
                        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 50, baos)
                        imageInByte = baos.toByteArray()
                        baos.close()

                        imageLarge.setImageBitmap(bitmap)
                        imageLarge.visibility = View.VISIBLE
                        addImage.visibility = View.GONE
                        addImageSmall.visibility = View.VISIBLE
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Decodes through a file descriptor with inSampleSize 3; the decoder rounds that down to a
     * power of two, so a 4000x3000 image decodes to 2000x1500.
     */
    private fun getBitmap(selectedimg:Uri):Bitmap{
        var options = BitmapFactory.Options()
        options.inSampleSize = 3
        val far = requireActivity().contentResolver.openAssetFileDescriptor(selectedimg, "r")
        return BitmapFactory.decodeFileDescriptor(far!!.getFileDescriptor(), null, options)
    }

    /**
     * Reads the EXIF orientation from a fresh stream of the same URI, only above API 23, where
     * ExifInterface accepts an InputStream; older devices and unmatched tags such as transpose get
     * the bitmap unchanged.
     */
    @Throws(IOException::class)
    fun modifyOrientation(bitmap: Bitmap, uri: Uri, context: Context): Bitmap {
        val input = context.contentResolver.openInputStream(uri)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            val ei = ExifInterface(input)

            return when (ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotate(
                    bitmap,
                    90f
                )
                ExifInterface.ORIENTATION_ROTATE_180 -> rotate(
                    bitmap,
                    180f
                )
                ExifInterface.ORIENTATION_ROTATE_270 -> rotate(
                    bitmap,
                    270f
                )
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> flip(
                    bitmap,
                    true,
                    false
                )
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> flip(
                    bitmap,
                    false,
                    true
                )
                else -> bitmap
            }
        }
        return bitmap
    }

    /**
     * Builds a rotated copy with filtering on; a 90 or 270 degree turn swaps width and height.
     */
    fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(degrees) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * A scale of -1 on an axis mirrors the image across that axis; the result is a new filtered
     * bitmap of the same size.
     */
    fun flip(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap {
        val matrix = Matrix().apply { preScale(if (horizontal) -1f else 1f, if (vertical) -1f else 1f) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }


}
