/*
 * Lets the user create or edit a schedule entry with a title, a date and time range, a full-day
 * switch, an alert choice, notes and a map location, and sends it to the presenter as "add",
 * "modify" or "delete". onCreate picks the mode from the intent, fills the form, and wires the
 * pickers, the map and the address field. The map and the address text stay in step in both
 * directions: a typed address is geocoded to move the camera, and an idle camera is
 * reverse-geocoded back into the text. createScheduleObject checks the form and copies it into
 * currentSchedule before any save.
 */
package com.elvovik.manage.agency

import android.Manifest
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.elvovik.manage.agency.impl.SchedulePresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.SchedulePresenter
import com.elvovik.manage.agency.model.Schedule
import com.elvovik.manage.agency.model.User

import java.net.URLEncoder
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_add_schedule.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * The screen acts as its own map callback, its own my-location listener and its presenter's
 * BaseView.
 */
class CreateScheduleActivity :BaseActivity(),BaseView, OnMapReadyCallback,
		GoogleMap.OnMyLocationButtonClickListener  {
	
	/**
	 * Assigned only in onMapReady, so getGeoLocation and the camera listener depend on the map
	 * having loaded first.
	 */
	private lateinit var mMap: GoogleMap
	lateinit var presenter :SchedulePresenter
	lateinit var currentSchedule :Schedule
	/**
	 * True only when a schedule came in through the intent; this decides between "modify" and
	 * "add" and whether deleting is offered.
	 */
	private var isEdit :Boolean = false
	/**
	 * Starts true so the first camera idle, caused by the initial centering, does not overwrite
	 * the stored location text. It is set back to true after a typed address is submitted, so the
	 * camera move that follows does not reverse-geocode over the user's text.
	 */
	private var fromEdit:Boolean = true
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_add_schedule)
		
		setSupportActionBar(toolbar)
		presenter = SchedulePresenterImpl(this,null,null)
		
		// Edit mode is used only if reading the "schedule" extra does not throw; otherwise a new
		// schedule is built with default coordinates and a default location description.
		try {
			currentSchedule = intent.getParcelableExtra("schedule")
			isEdit = true
			toolbar_title.text = resources.getString(R.string.edit_schedule)
		}catch (e:Exception){
			currentSchedule = Schedule()
			currentSchedule.m_GEO_LOCATION_LAT="22.3082868"
			currentSchedule.m_GEO_LOCATION_LONG = "114.2255335"
			currentSchedule.m_LOCATION_DESC = resources.getString(R.string.default_location)
		}
		
		// Runs before the listeners are attached, so setting full_day here does not trigger the
		// full-day handler.
		fillInForm()
		
		supportActionBar?.setDisplayShowTitleEnabled(false)
		supportActionBar?.setDisplayShowCustomEnabled(false)
		supportActionBar!!.setHomeButtonEnabled(true)
		supportActionBar!!.setDisplayHomeAsUpEnabled(true)
		//full-day toggle fixes the times and locks the time fields
		full_day.setOnCheckedChangeListener { _, isChecked->
			if (isChecked){
				currentSchedule.m_FULL_DATE_FLAG="Y"
				// Resetting the date labels to their placeholder text makes validation reject the
				// form until both dates are picked again.
				end_date.text = resources.getString(R.string.end_date)
				start_date.text = resources.getString(R.string.start_date)
				bot_right.isEnabled = false
				end_time.text ="23:59"
				top_right.isEnabled = false
				start_time.text= "00:00"
			}else{
				currentSchedule.m_FULL_DATE_FLAG="N"
				// Unchecking keeps "00:00" and "23:59" in the time fields until new times are
				// picked.
				bot_right.isEnabled = true
				top_right.isEnabled = true
			}
		}
		pointer.setOnClickListener {
			getGeoLocation(location.text.toString())
		}
		setDatePickers()
		val mapFragment = supportFragmentManager
				.findFragmentById(R.id.map) as SupportMapFragment
		mapFragment.getMapAsync(this)
		setupMapScroll()
		// The delete button is shown only in edit mode; confirming sends the unchanged
		// currentSchedule as "delete".
		if (isEdit){
			remove_schedule.setOnClickListener {
				MaterialStyledDialog.Builder(this)
						.setTitle(resources.getString(R.string.remove_schedule))
						.setHeaderColor(R.color.colorDarkBlue)
						.setIcon(R.drawable.alert)
						.setPositiveText(resources.getString(R.string.confirm))
						.setNegativeText(resources.getString(R.string.cancel))
						.withDialogAnimation(true)
						.withDivider(true)
						.withDarkerOverlay(true)
						.onPositive {_, _ ->
							presenter.CRUDScheduleToServer(currentSchedule,
								"delete")
						}.show()
			}
		}else{
			remove_schedule.visibility = View.GONE
		}
		location.imeOptions = EditorInfo.IME_ACTION_DONE
		location.setRawInputType(InputType.TYPE_CLASS_TEXT)
		location.setOnEditorActionListener { _, actionId, _ ->
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				fromEdit = true
				getGeoLocation(location.text.toString())
			}
			true
		}
	}
	
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.event_detail_menu, menu)
		return true
	}
	
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.action_save ->{
				// A save is sent only after validation passes and the form has been copied into
				// currentSchedule.
				if (createScheduleObject()){
					if (isEdit){
						presenter.CRUDScheduleToServer(currentSchedule,
								"modify")
					}else{
						presenter.CRUDScheduleToServer(currentSchedule,
								"add")
					}
					
				}
			}else ->{
			onBackPressed()
		}
		}
		return  true
	}
	
	override fun onMapReady(googleMap: GoogleMap) {
		mMap = googleMap
		try {
			// The map is centered only when both coordinates are neither null nor the text "null".
			// A value that fails to parse is caught, and the map keeps its default view.
			if (currentSchedule.m_GEO_LOCATION_LAT != "null" ){
				if (currentSchedule.m_GEO_LOCATION_LONG != "null" ){
					if (currentSchedule.m_GEO_LOCATION_LAT != null){
						if (currentSchedule.m_GEO_LOCATION_LONG != null){
							val scheduleLocation = LatLng(
									currentSchedule.m_GEO_LOCATION_LAT!!.toDouble(),
									currentSchedule.m_GEO_LOCATION_LONG!!.toDouble())
							mMap.moveCamera(
									CameraUpdateFactory.newLatLngZoom(scheduleLocation, 15.0f))
						}
					}
				}
			}
		}catch (e:Exception){
		
		}
		
		mMap.setOnCameraIdleListener (object : GoogleMap.OnCameraIdleListener {
			override fun onCameraIdle() {
				// When the user pans, the camera target becomes the new coordinates and its
				// address is fetched; moves caused by the code are skipped once through fromEdit.
				if (!fromEdit){
					currentSchedule.m_GEO_LOCATION_LAT = mMap.cameraPosition.target.latitude.toString()
					currentSchedule.m_GEO_LOCATION_LONG = mMap.cameraPosition.target.longitude.toString()
					getLocationText(mMap.cameraPosition.target.latitude,
							mMap.cameraPosition.target.longitude
						)
				}
				fromEdit = false
			}
		})
		mMap.setOnMyLocationButtonClickListener(this)
		// The my-location layer turns on only if fine location is already granted; no permission
		// is requested here.
		if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_FINE_LOCATION
				) != PackageManager.PERMISSION_GRANTED) {
			return
		}
		mMap.isMyLocationEnabled = true
	}
	/**
	 * Returning false keeps the map's default my-location behaviour.
	 */
	override fun onMyLocationButtonClick(): Boolean = false
	/**
	 * Times are expected as "yyyy-MM-dd HH:mm:00.0", the format createScheduleObject writes:
	 * characters 0–10 give the date and 11–16 give "HH:mm". If a time is missing, the !! throws
	 * and the later fields (url, notes, alert) keep their layout defaults.
	 */
	private fun fillInForm(){
		try {
			location.setText(currentSchedule.m_LOCATION_DESC)
			schedule_title.setText( currentSchedule.M_TITLE)
			full_day.isChecked = currentSchedule.m_FULL_DATE_FLAG == "Y"
			start_date.text = currentSchedule.m_START_TIME!!.substring(0,10)
			start_time.text = currentSchedule.m_START_TIME!!.substring(11,16)
			end_date.text = currentSchedule.m_END_TIME!!.substring(0,10)
			end_time.text = currentSchedule.m_END_TIME!!.substring(11,16)
			url.setText(currentSchedule.M_URL)
			notes.setText(currentSchedule.M_MEMO)
			// The spinner positions 0–4 match minute values "0", "15", "30", "60" and "1440", the
			// same table createScheduleObject uses; both must change together with the spinner's
			// entries.
			when (currentSchedule.m_ALERT_BEFORE){
				"15" -> alert.setSelection(1)
				"30" -> alert.setSelection(2)
				"60" -> alert.setSelection(3)
				"1440" -> alert.setSelection(4)
				else -> alert.setSelection(0)
			}
		}catch (e:Exception){
		
		}
		
	}
	
	override fun startLoading() {
		try {
			progress_bar.visibility = View.VISIBLE
		}catch (e:Exception){
		
		}
		
	}
	
	/**
	 * Hiding the progress bar also closes the screen, so any call to this ends the activity.
	 */
	override fun loadComplete() {
		try {
			progress_bar.visibility = View.GONE
			finish()
		}catch (e:Exception){
			
		}
		
	}
	
	override fun loadFailed() {
		try {
			progress_bar.visibility = View.GONE
		}catch (e:Exception){
		
		}
	}
	private fun setDatePickers(){
		//date picker init
		
		val calendar: Calendar = Calendar.getInstance()
		// Hours and minutes are zero-padded so the text stays fixed width. For example, 7 and 5
		// become "07:05", which keeps the string comparison in createScheduleObject valid.
		val tpdStart = TimePickerDialog(
				this, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
			var converted_hour = if (hourOfDay < 10) {
				"0$hourOfDay"
			} else {
				hourOfDay.toString()
			}
			val converted_minute = if (minute < 10) {
				"0$minute"
			} else {
				minute.toString()
			}
			start_time.text=  "$converted_hour:$converted_minute"
		},
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				true
		)
		val tpdEnd = TimePickerDialog(
				this, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
			var converted_hour = if (hourOfDay < 10) {
				"0$hourOfDay"
			} else {
				hourOfDay.toString()
			}
			val converted_minute = if (minute < 10) {
				"0$minute"
			} else {
				minute.toString()
			}
			end_time.text=  "$converted_hour:$converted_minute"
		},
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				true
		)
		
		val dpdStart = DatePickerDialog(
				this,DatePickerDialog.OnDateSetListener {
					_,year,month,day_of_month ->
				val month_of_year = month+1
				val converted_month :String = if (month_of_year < 10 ){
					"0$month_of_year"
				}else{
					month_of_year.toString()
				}
				val converted_day :String = if (day_of_month < 10 ){
					"0$day_of_month"
				}else{
					day_of_month.toString()
				}
				start_date.text= "$year-$converted_month-$converted_day"
				// In full-day mode the end date follows the start date, so the entry covers a
				// single day. Otherwise the start time picker opens next.
				if (full_day.isChecked){
					end_date.text = "$year-$converted_month-$converted_day"
				}else{
					tpdStart.show()
				}
			},
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)
		)
		// Dates before now cannot be picked; the one-second margin keeps today itself selectable.
		dpdStart.datePicker.minDate = System.currentTimeMillis() -1000
		top_left.setOnClickListener {
			dpdStart.show()
		}
		top_right.setOnClickListener {
			tpdStart.show()
		}
		val dpdEnd = DatePickerDialog(
				this,DatePickerDialog.OnDateSetListener {
					_,year,month,day_of_month ->
				val month_of_year = month+1
				val converted_month :String = if (month_of_year < 10 ){
					"0$month_of_year"
				}else{
					month_of_year.toString()
				}
				val converted_day :String = if (day_of_month < 10 ){
					"0$day_of_month"
				}else{
					day_of_month.toString()
				}
				end_date.text= "$year-$converted_month-$converted_day"
				// The same mirroring applies in the other direction: choosing an end date in
				// full-day mode also sets the start date.
				if (full_day.isChecked){
					start_date.text = "$year-$converted_month-$converted_day"
				}else{
					tpdEnd.show()
				}
			},
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)
		)
		dpdEnd.datePicker.minDate = System.currentTimeMillis() -1000
		bot_left.setOnClickListener {
			dpdEnd.show()
		}
		bot_right.setOnClickListener {
			tpdEnd.show()
		}
	}
	private fun setupMapScroll(){
		// A transparent view lies over the map inside the scroll view. On touch down and move, the
		// scroll view is told not to intercept, so drags pan the map instead of scrolling the
		// page. Returning false passes the event on to the map underneath.
		transparent_image.setOnTouchListener(object:View.OnTouchListener{
			@SuppressLint("ClickableViewAccessibility")
			override fun onTouch(v: View?, event: MotionEvent?): Boolean {
				when (event!!.action) {
					MotionEvent.ACTION_DOWN -> {
						// Disallow NestedScrollView to intercept touch events.
						scroll_view.requestDisallowInterceptTouchEvent(true)
						return false
					}
					
					// Releasing the finger gives the scroll view back its right to intercept, so
					// the page scrolls again.
					MotionEvent.ACTION_UP -> {
						// Allow NestedScrollView to intercept touch events.
						scroll_view.requestDisallowInterceptTouchEvent(false)
						return true
					}
					
					MotionEvent.ACTION_MOVE -> {
						scroll_view.requestDisallowInterceptTouchEvent(true)
						return false
					}
					
				}
				return true
			}
		})
	}
	/**
	 * Geocodes free text, URL-encoded into the query string. The language comes from
	 * the first configured locale on API 24 and above, and from the older single locale below
	 * that.
	 */
	fun getGeoLocation(address :String){
		
		var api :String = ""
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			api = "https://maps.google.cn/maps/api/geocode/json?address=${URLEncoder.encode(address, "UTF-8")}" +
					"&key=YOUR_API_KEY&language=${resources.configuration.locales[0]}"
		}else{
			api = "https://maps.google.cn/maps/api/geocode/json?address=${URLEncoder.encode(address, "UTF-8")}" +
					"&key=YOUR_API_KEY&language=${
			resources.configuration.locale}"
		
		}
		api.httpGet()
				.responseString { _, _, result ->
			when(result){
				is Result.Failure -> {
				}
				is Result.Success -> {
					// The reply is read as results[0].geometry.location, and lat and lng are cast
					// to Double. The coordinates are stored before the camera moves, and failed
					// requests are ignored; an address that is not found is reported.
					val data = result.get()
					val result_array = JSONObject(data).get("results").toString()
					if (JSONArray(result_array).length() == 0) {
						User.showRequestFailed(this)
						return@responseString
					}
					val result_object = JSONArray(result_array).get(0).toString()
					val geometry_object = JSONObject(result_object).get("geometry").toString()
					val location_object = JSONObject(geometry_object).get("location")
					val lat = JSONObject(location_object.toString()).get("lat")
					val lng = JSONObject(location_object.toString()).get("lng")
					mMap.clear()
					val location = LatLng(lat as Double ,lng as Double)
					currentSchedule.m_GEO_LOCATION_LAT= lat.toString()
					currentSchedule.m_GEO_LOCATION_LONG= lng.toString()
					mMap.moveCamera(
							CameraUpdateFactory.newLatLngZoom(location, 15.0f))
					// currentFocus is expected to be the address field, whose keyboard is closed
					// once the map moves.
					val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
					//Hide the keyboard from the currently focused view
					val view = this.currentFocus!!
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
				}
			}
		}
	}
	/**
	 * Reverse-geocodes the camera target and writes the first result's formatted_address into the
	 * address field; failures leave the text unchanged, and a spot without an address is reported.
	 */
	fun getLocationText(lat: Double, lng:Double){
		var api :String = ""
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			api = "https://maps.google.cn/maps/api/geocode/json?latlng=$lat,$lng" +
					"&key=YOUR_API_KEY&language=${resources.configuration.locales[0]}"
		}else{
			api = "https://maps.google.cn/maps/api/geocode/json?latlng=$lat,$lng" +
					"&key=YOUR_API_KEY&language=${resources
					.configuration.locale}"
		}
		api.httpGet()
				.responseString { _, _, result ->
					when(result){
						is Result.Failure -> {
						}
						is Result.Success -> {
							val data = result.get()
							val result_array = JSONObject(data).get("results").toString()
							if (JSONArray(result_array).length() == 0) {
								User.showRequestFailed(this)
								return@responseString
							}
							val result_object = JSONArray(result_array).get(0).toString()
							val formatted_address =
									JSONObject(result_object).get("formatted_address")
							location.setText(formatted_address.toString())
						}
					}
				}
	}
	private fun createScheduleObject() :Boolean{
		var allValid = true
		// Old errors are cleared first, and every check then runs without stopping early so all
		// messages show at once. The four date and time checks share date_title and a single
		// message.
		schedule_title_title.error = null
		date_title.error = null
		if (schedule_title.text.isEmpty()){
			schedule_title_title.error = resources.getString(R.string.field_cannot_be_empty)
			allValid = false
		}
		// A field that still shows its placeholder resource text has never been picked.
		if (start_date.text.toString() ==
				resources.getString(R.string.start_date)){
			date_title.error = resources.getString(R.string.invalid_time_range)
			allValid = false
		}
		if (start_time.text.toString() ==
				resources.getString(R.string.start_time)){
			date_title.error = resources.getString(R.string.invalid_time_range)
			allValid = false
		}
		if (end_date.text.toString() ==
				resources.getString(R.string.end_date)){
			date_title.error = resources.getString(R.string.invalid_time_range)
			allValid = false
		}
		if (end_time.text.toString() ==
				resources.getString(R.string.end_time)){
			date_title.error = resources.getString(R.string.invalid_time_range)
			allValid = false
		}
		val currentDate = start_date.text.toString()+" "+start_time.text.toString()+":00.0"
		val endDate = end_date.text.toString() + " "+end_time.text.toString()+":00.0"
		// Plain string comparison orders the times because every part is zero-padded and fixed
		// width. For example, "… 10:00:00.0" compares greater than "… 09:30:00.0" on the same day,
		// so the range is rejected. Equal start and end times are allowed.
		if ( currentDate.compareTo(endDate) > 0 ){
			date_title.error = resources.getString(R.string.invalid_time_range)
			allValid = false
		}
		// currentSchedule changes only when every check passes, so a rejected form leaves the
		// loaded entry as it was.
		if (allValid){
			currentSchedule.M_TITLE = schedule_title.text.toString()
			if (full_day.isChecked){
				currentSchedule.m_FULL_DATE_FLAG ="Y"
			}else{
				currentSchedule.m_FULL_DATE_FLAG ="N"
				
			}
			currentSchedule.m_START_TIME = start_date.text.toString()+" "+start_time.text.toString()+":00.0"
			currentSchedule.m_END_TIME = end_date.text.toString() + " "+end_time.text.toString()+":00.0"
			currentSchedule.m_LOCATION_DESC = location.text.toString()
			currentSchedule.M_URL = url.text.toString()
			currentSchedule.M_MEMO = notes.text.toString()
			// The same position-to-minutes table as fillInForm; position 0 turns the alert off and
			// stores "0".
			when(alert.selectedItemPosition){
				0 -> {
					currentSchedule.m_ALERT_FLAG = "N"
					currentSchedule.m_ALERT_BEFORE = "0"
				}
				1 -> {
					currentSchedule.m_ALERT_FLAG = "Y"
					currentSchedule.m_ALERT_BEFORE = "15"
					
				}
				2 -> {
					currentSchedule.m_ALERT_FLAG = "Y"
					currentSchedule.m_ALERT_BEFORE = "30"
				}
				3 -> {
					currentSchedule.m_ALERT_FLAG = "Y"
					currentSchedule.m_ALERT_BEFORE = "60"
				}
				4  -> {
					currentSchedule.m_ALERT_FLAG = "Y"
					currentSchedule.m_ALERT_BEFORE = "1440"
				}
			}
		}
		return allValid
	}
	/**
	 * Back and the toolbar's other items both ask for confirmation before discarding edits;
	 * cancelling keeps the screen open.
	 */
	override fun onBackPressed() {
		MaterialStyledDialog.Builder(this)
				.setTitle(resources.getString(R.string.schedule_cancel_edit_title))
				.setDescription("\n"+resources.getString(R.string.cancel_msg))
				.setHeaderColor(R.color.colorDarkBlue)
				.setIcon(R.drawable.alert)
				.setPositiveText(resources.getString(R.string.confirm))
				.setNegativeText(resources.getString(R.string.cancel))
				.withDialogAnimation(true)
				.withDivider(true)
				.withDarkerOverlay(true)
				.onPositive {_, _ ->
					this.finish()
				}.show()
	}
}
