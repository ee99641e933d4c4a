/*
 * Exercises the event screens against the in-process server stub. It covers the current and past
 * lists, the detail screen's counts, map and poster, RSVP and check-in, creating, editing,
 * re-broadcasting and deleting events, and the attendance report. Tests change stub records under
 * agencyserver.Server.lock before or while screens load, and name requests in Server.failing to
 * make them fail. openEvent is the common entry point: it finds a title in either tab, opens it
 * and waits for the detail counts. Step functions such as tap, tapMenu and tapRowOnScreen come
 * from the package's steps and run the host after each action.
 */
package com.elvovik.manage.agency.event

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.elvovik.manage.agency.AppTest
import com.elvovik.manage.agency.ChattingActivity
import com.elvovik.manage.agency.EventAttendanceActivity
import com.elvovik.manage.agency.EventDetailActivity
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.MainActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.fragment.EventFragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File

class EventTest : AppTest() {

    /** The list of a tab of the event screen: "N" current, "O" past. */
    private fun eventList(category: String): RecyclerView = tabList(category)

    /** The map of the current screen's first fragment. */
    private fun mapOnScreen(): GoogleMap {
        // map is set inside the getMapAsync callback. Host.run(100) gives that callback a chance
        // to run before map!! is read, and the read throws if it has not.
        var map: GoogleMap? = null
        // Takes the last fragment that is visible, so a fragment that is attached but hidden is
        // never searched for the map.
        val fragment = (Host.current as FragmentActivity).supportFragmentManager.fragments.last { it.isVisible }
        (fragment.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        Host.run(100)
        return map!!
    }

    /** Signs [user] in on a phone whose location provider is at [lat],[lng]. */
    private fun signInAt(user: String, password: String, lat: Double, lng: Double) {
        // The GPS last-known fix is set before signIn, with its time set to now, so it is already
        // in place when the app asks after sign-in.
        shadowOf(Host.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })
        signIn(user, password)
    }

    /** Puts the phone on the wifi [ssid]; Robolectric keeps a WifiManager per context, so the app's and the screen's. */
    private fun joinWifi(ssid: String) {
        // Host.current must be non-null, so call this only once a screen is up. The same WifiInfo,
        // carrying the SSID, is given to both managers.
        val info = ShadowWifiInfo.newInstance()
        Shadow.extract<ShadowWifiInfo>(info).setSSID(ssid)
        for (context in listOf(Host.app, Host.current!!))
            shadowOf(context.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
    }

    private fun openEvent(title: String) {
        // openFromDrawer looks up MainActivity's drawer, so when the event list is missing the
        // current screen must still be one that has that drawer.
        if (Host.current !is MainActivity || (Host.current as MainActivity).supportFragmentManager.fragments.none { it is EventFragment }) openFromDrawer("Event")
        // The title may be in the current ("N") or the past ("O") list. The wait ends when either
        // one shows it, and the past tab is selected only when the current list lacks it.
        assertTrue(Host.until { rowOf(eventList("N"), title) != null || rowOf(eventList("O"), title) != null })
        if (rowOf(eventList("N"), title) == null) selectTab(1)
        tapRowOnScreen(title)
        assertTrue(Host.current is EventDetailActivity)
        // This wait's result is not asserted. Reaching the detail screen is enough here, and tests
        // that need exact counts wait again for them.
        Host.until { text(R.id.attend_amt).isNotEmpty() }
    }

    @Test
    fun eventListsShowCurrentAndPastEventsAndRefreshOnPull() {
        signIn()
        openFromDrawer("Event")
        assertTrue(Host.until { rowOf(eventList("N"), "Quarterly Kick-off") != null })
        // rows yields each row's shown texts in layout order, so it[0] is the title: two titles in
        // the current tab in this order, and only Product Training in the past tab.
        assertEquals(listOf("Team Dinner", "Quarterly Kick-off"), rows(eventList("N")).map { it[0] })
        selectTab(1)
        assertEquals(listOf("Product Training"), rows(eventList("O")).map { it[0] })

        // meanwhile the event is renamed on the server
        synchronized(agencyserver.Server.lock) { agencyserver.Events.find("DEMO", "403")!!.M_EVENT_TITLE = "Team Dinner at the harbour" }
        selectTab(0)
        pullDown(eventList("N"))
        assertTrue(Host.until { rowOf(eventList("N"), "Team Dinner at the harbour") != null })
    }

    @Test
    fun noEventsShowsTheEmptyState() {
        // Every event is removed before signIn, so the first fetch is empty. The no-record text
        // shows, the tabs hide, and create_event is the way into the form.
        synchronized(agencyserver.Server.lock) { agencyserver.Events.events.clear() }
        signIn()
        openFromDrawer("Event")
        assertTrue(waitForText(string(R.string.no_record)))
        assertFalse(view(R.id.tabs).isShown)
        tap(R.id.create_event)
        assertTrue(view(R.id.event_title).isShown)
    }

    @Test
    fun detailShowsPosterMapAndAttendeesAndRsvpIsStored() {
        signIn()
        openEvent("Quarterly Kick-off")
        // openEvent only waits for some text, so this waits for the seeded attend count of 1
        // before the three counts are read as 1, 1 and 5.
        assertTrue(Host.until { text(R.id.attend_amt) == "1" })
        assertEquals("Central, Hong Kong", text(R.id.address))
        assertEquals(listOf("1", "1", "5"), listOf(text(R.id.attend_amt), text(R.id.reject_amt), text(R.id.maybe_amt)))
        // The assertion message lists the attendee rows, so a failure shows what was there
        // instead.
        assertTrue("attendees " + rows(view(R.id.attendees_recycler_view) as RecyclerView), Host.until { rowOf(view(R.id.attendees_recycler_view) as RecyclerView, "Ben Wong") != null })
        // The poster counts as loaded only once its drawable is a BitmapDrawable, hence the wait.
        assertTrue(Host.until { (view(R.id.poster) as ImageView).drawable is android.graphics.drawable.BitmapDrawable })
        // The map camera is centred on the event, at latitude 22.2819 to within 1e-6.
        assertEquals(22.2819, mapOnScreen().cameraPosition.target.latitude, 1e-6)

        // admin has not answered yet, so attending moves the attend count from 1 to 2. After going
        // back, the list row carries the Attend label.
        tap(R.id.attend_btn)
        assertTrue(Host.until { text(R.id.attend_amt) == "2" })
        assertEquals(string(R.string.update_complete), latestToast())
        Host.current!!.onBackPressed()
        assertTrue(Host.until { rows(eventList("N")).any { it.firstOrNull() == "Quarterly Kick-off" && "Attend" in it } })

        openEvent("Quarterly Kick-off")
        // Rejecting after attending moves the same answer rather than adding one: reject goes from
        // 1 to 2 and attend from 2 to 1.
        tap(R.id.reject_btn)
        assertTrue(Host.until { text(R.id.reject_amt) == "2" && text(R.id.attend_amt) == "1" })
        Host.current!!.onBackPressed()
        assertTrue(Host.until { rows(eventList("N")).any { it.firstOrNull() == "Quarterly Kick-off" && "Reject" in it } })
    }

    @Test
    fun checkInOnTheEventsWifiAndWithinItsDistanceIsStored() {
        // The phone stays at 22.2990, 114.1725 for both taps. The first check-in on GuestWifi
        // fails and the second on AgencyOffice passes, so the wifi alone decides between them.
        signInAt("dora", "dora123", 22.2990, 114.1725)
        openEvent("Roadshow Booth")
        joinWifi("GuestWifi")
        assertEquals(string(R.string.check_in), text(R.id.check_in_btn))
        tap(R.id.check_in_btn)
        // A wrong wifi gives the same location_error toast that a wrong place gives.
        assertEquals(string(R.string.location_error), latestToast())

        joinWifi("AgencyOffice")
        tap(R.id.check_in_btn)
        assertEquals(string(R.string.checked_in), text(R.id.check_in_btn))
        assertTrue(Host.until { latestToast() == string(R.string.update_complete) })
        Host.current!!.onBackPressed()
        openEvent("Roadshow Booth")
        // Reopening loads the event again, so the checked_in label shows that the check-in was
        // stored.
        assertEquals(string(R.string.checked_in), text(R.id.check_in_btn))
    }

    @Test
    fun checkInAwayFromTheEventShowsTheDistanceError() {
        // Same event and the right wifi, but the phone is at 22.2819, 114.1582, away from the
        // event. The result is the location_error toast, and the button keeps its check_in label.
        signInAt("dora", "dora123", 22.2819, 114.1582)
        openEvent("Roadshow Booth")
        joinWifi("AgencyOffice")
        tap(R.id.check_in_btn)
        assertEquals(string(R.string.location_error), latestToast())
        assertEquals(string(R.string.check_in), text(R.id.check_in_btn))
    }

    @Test
    fun checkInNeedsAttendanceAndAStartedEvent() {
        // admin has no attend answer on this event yet, so the first tap gives please_attend.
        // After attending, the event has not started, so the second tap gives event_not_start.
        signInAt("admin", "admin123", 22.2819, 114.1582)
        openEvent("Quarterly Kick-off")
        tap(R.id.check_in_btn)
        assertEquals(string(R.string.please_attend), latestToast())
        tap(R.id.attend_btn)
        tap(R.id.check_in_btn)
        assertEquals(string(R.string.event_not_start), latestToast())
        assertEquals(string(R.string.check_in), text(R.id.check_in_btn))
    }

    /** A picture file, as the photo picker hands it back. */
    private fun pickPoster() {
        // A 60×40 PNG is written to the cache and handed back through Host.answer as the picker's
        // RESULT_OK data. Host.run(300) lets the form take it in.
        val file = File(Host.app.cacheDir, "poster.png")
        file.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        Host.answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        Host.run(300)
    }

    private fun fillDates() {
        // Both pickers are set two days ahead, 10:00 to 12:00, so the end follows the start and
        // the event lies in the future.
        pickDateTime(view(R.id.startDateDialog), day(2, 10))
        pickDateTime(view(R.id.endDateDialog), day(2, 12))
    }

    @Test
    fun createAnEventWithPosterPlaceGroupAndCheckInRules() {
        signIn()
        // The two scan results give the wifi picker AgencyOffice and GuestWifi to list later in
        // the test.
        shadowOf(Host.current!!.getSystemService(Context.WIFI_SERVICE) as WifiManager).setScanResults(listOf(
            ShadowScanResult.newInstance("AgencyOffice", "00:11:22:33:44:55", "", -50, 2412),
            ShadowScanResult.newInstance("GuestWifi", "00:11:22:33:44:66", "", -60, 2437)))
        openFromDrawer("Event")
        tapMenu(R.id.action_add_item)
        (view(R.id.event_title) as EditText).setText("Client Seminar")
        (view(R.id.event_desc) as EditText).setText("Retirement planning for clients.")
        tap(R.id.add_image)
        pickPoster()
        assertTrue(view(R.id.image_large).isShown)
        // the picked picture is decoded at a third of its size
        assertEquals(20, ((view(R.id.image_large) as ImageView).drawable as BitmapDrawable).bitmap.width)

        // add_detail opens the group picker. The row's add_btn selects Sales Team, and going back
        // shows 1 in no_of_grp.
        tap(R.id.add_detail)
        tapRowOnScreen("Sales Team")
        (rowOnScreen("Sales Team")!!.findViewById<View>(R.id.add_btn)).performClick()
        Host.current!!.onBackPressed()
        Host.run(300)
        assertEquals("1", text(R.id.no_of_grp))

        (view(R.id.location) as EditText).apply { setText("Sha Tin"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        // Pressing Done on the location field looks the address up. The wait passes once the map's
        // camera reaches latitude 22.3771.
        assertTrue(Host.until { Math.abs(mapOnScreen().cameraPosition.target.latitude - 22.3771) < 1e-6 })
        fillDates()

        // Check-in is limited by both a 200 distance and a wifi. The wifi line lists the scan
        // results set above, and tapping AgencyOffice fills the wifi field.
        tap(R.id.allow_check_in)
        tap(R.id.distance_switch)
        (view(R.id.distance) as EditText).setText("200")
        tap(R.id.wifi_switch)
        tap(R.id.wifi_line)
        tapRowOnScreen("AgencyOffice")
        assertEquals("AgencyOffice", text(R.id.wifi))

        tapMenu(R.id.action_save)
        // Saving returns to a screen holding EventFragment. openEvent then finds the new title and
        // checks that the address, check-in button, map and poster were all stored.
        assertTrue(Host.until { (Host.current as FragmentActivity).supportFragmentManager.fragments.any { it is EventFragment } })
        openEvent("Client Seminar")
        assertEquals("Sha Tin", text(R.id.address))
        assertTrue(view(R.id.check_in_btn).isShown)
        assertEquals(22.3771, mapOnScreen().cameraPosition.target.latitude, 1e-6)
        assertTrue(Host.until { (view(R.id.poster) as ImageView).drawable is android.graphics.drawable.BitmapDrawable })

        Host.current!!.onBackPressed()
        openFromDrawer("Chat")
        // The new event's card shows in the chosen group's chat row as the event marker text.
        assertTrue(Host.until { rowOnScreen("Sales Team")?.let { "\uD83D\uDCE2 Event" in shownTexts(it) } == true })
    }

    @Test
    fun typedAddressIsLookedUpWholeAndASpotAtSeaIsReported() {
        signIn()
        openFromDrawer("Event")
        tapMenu(R.id.action_add_item)
        Host.run(1000)
        val location = view(R.id.location) as EditText
        // Text containing '#' and a comma still lands at 22.3771, the same place plain "Sha Tin"
        // gives.
        location.apply { setText("Ferry Pier #5, Sha Tin"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        assertTrue(Host.until { Math.abs(mapOnScreen().cameraPosition.target.latitude - 22.3771) < 1e-6 })
        Host.run(500)

        // the map dragged out to sea: there is no address there, and the typed one stays
        mapOnScreen().moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(21.5, 115.0), 15f))
        assertTrue(Host.until { latestToast() == string(R.string.please_try_again) })
        // When no address is found for the new spot, the field keeps the typed text.
        assertEquals("Ferry Pier #5, Sha Tin", location.text.toString())
    }

    @Test
    fun distanceCheckInWithoutADistanceIsRefused() {
        signIn()
        openFromDrawer("Event")
        tapMenu(R.id.action_add_item)
        (view(R.id.event_title) as EditText).setText("Client Seminar")
        (view(R.id.location) as EditText).setText("Sha Tin")
        fillDates()
        tap(R.id.allow_check_in)
        tap(R.id.distance_switch)
        tapMenu(R.id.action_save)
        // With distance_switch on and the distance left empty, saving puts the error on the
        // distance field and stays on the form.
        assertEquals(string(R.string.field_cannot_be_empty), (view(R.id.distance) as EditText).error)
        assertTrue(view(R.id.event_title).isShown)
    }

    @Test
    fun groupPickerShowsTheGroupsAsFetched() {
        signIn()
        openFromDrawer("Event")
        tapMenu(R.id.action_add_item)
        // meanwhile the group is renamed on the server
        synchronized(agencyserver.Server.lock) { agencyserver.Groups.find("DEMO", "101")!!.title = "Sales Team East" }
        tap(R.id.add_detail)
        assertTrue(Host.until { rowOnScreen("Sales Team East") != null })
    }

    @Test
    fun anEventNeedsATitleAndLocationAndBackAsksToDiscard() {
        signIn()
        openFromDrawer("Event")
        tapMenu(R.id.action_add_item)
        (view(R.id.location) as EditText).setText("")
        fillDates()
        tapMenu(R.id.action_save)
        assertEquals(string(R.string.field_cannot_be_empty), (view(R.id.event_title_title) as TextView).error)
        assertEquals(string(R.string.field_cannot_be_empty), (view(R.id.location_title) as TextView).error)
        assertTrue(view(R.id.event_title).isShown)

        Host.current!!.onBackPressed()
        assertTrue(string(R.string.event_cancel_edit_title) in dialogTexts())
        // Confirming the discard goes back to the event list.
        answerDialog(DialogAction.POSITIVE)
        assertTrue(Host.until { rowOnScreen("Quarterly Kick-off") != null })
    }

    @Test
    fun createAnEventFromAGroupChatSendsItsCard() {
        signIn()
        tapRowOnScreen("Sales Team")
        assertTrue(Host.current is ChattingActivity)
        // From a group chat, the form starts with that one group picked. Saving returns to the
        // chat, where the event's title shows.
        tapMenu(R.id.action_create_event)
        (view(R.id.event_title) as EditText).setText("Breakfast Briefing")
        assertEquals("1", text(R.id.no_of_grp))
        fillDates()
        tapMenu(R.id.action_save)
        assertTrue(Host.until { Host.current is ChattingActivity })
        assertTrue(Host.until { findText(Host.current!!.window.decorView, "Breakfast Briefing") })
    }

    @Test
    fun editReBroadcastAndDeleteAnEvent() {
        signIn()
        openEvent("Quarterly Kick-off")
        tapMenu(R.id.action_more)
        // In the more menu, stat_2 edits, stat_3 shares again, stat_1 deletes after a
        // confirmation, and stat_4 opens the attendance report.
        tap(R.id.stat_2_layout)
        assertEquals("Quarterly Kick-off", text(R.id.event_title))
        (view(R.id.event_title) as EditText).setText("Quarterly Kick-off and Awards")
        tapMenu(R.id.action_save)
        assertTrue(Host.until { view(R.id.attend_amt).isShown })
        assertEquals("Quarterly Kick-off and Awards", text(R.id.poll_title))

        tapMenu(R.id.action_more)
        tap(R.id.stat_3_layout)
        assertEquals(string(R.string.event_shared), latestToast())
        Host.current!!.onBackPressed()
        openEvent("Quarterly Kick-off and Awards")
        tapMenu(R.id.action_more)
        tap(R.id.stat_1_layout)
        answerDialog(DialogAction.POSITIVE)
        assertTrue(Host.until { Host.current is MainActivity })
        // Waiting for Team Dinner first makes sure the list has loaded, so the null check on the
        // deleted event means something.
        assertTrue(Host.until { rowOf(eventList("N"), "Team Dinner") != null })
        assertEquals(null, rowOf(eventList("N"), "Quarterly Kick-off and Awards"))

        openFromDrawer("Chat")
        // Sharing again posts the event marker to the All Staff chat row.
        assertTrue(Host.until { rowOnScreen("All Staff")?.let { "\uD83D\uDCE2 Event" in shownTexts(it) } == true })
    }

    @Test
    fun attendanceReportListsTheCheckedInFirst() {
        // Carl checked in just after noon
        synchronized(agencyserver.Server.lock) { agencyserver.Events.find("DEMO", "402")!!.answers["carl"]!!.apply { checkInTime = checkInTime.replace(" 14:05", " 12:05") } }
        signIn()
        openEvent("Product Training")
        tapMenu(R.id.action_more)
        tap(R.id.stat_4_layout)
        assertTrue(Host.current is EventAttendanceActivity)
        val list = view(R.id.attend_recycler_view) as RecyclerView
        // The report waits for all five rows. The checked-in row comes first, then ben, who
        // answered attend, and then the rest in the order listed below.
        assertTrue(Host.until { list.childCount == 5 })
        assertEquals(listOf(string(R.string.checked_in), "Carl Lee", "12:05 PM"), rows(list)[0].take(3))
        assertEquals(listOf(string(R.string.not_checked_in), "Ben Wong", string(R.string.attend)), rows(list)[1].take(3))
        assertEquals(listOf("Carl Lee", "Ben Wong", "Alice Admin", "Amy Chan", "Eric Lam"),
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() })
    }

    @Test
    fun eventListAndDetailsThatFailToLoadSayPleaseTryAgain() {
        signIn()
        // The failure is added after signIn, so the main screen's own loads pass and only the
        // event list fetch fails. The progress bar must be hidden afterwards.
        agencyserver.Server.failing += "AMS_GetEventList"
        openFromDrawer("Event")
        assertTrue(toldToTryAgain())
        assertFalse(view(R.id.progress_bar).isShown)

        agencyserver.Server.failing.clear()
        // The list now loads, and only the detail screen's member fetch fails.
        agencyserver.Server.failing += "AMS_GetEventMemberList"
        openFromDrawer("Event")
        openEvent("Quarterly Kick-off")
        assertTrue(toldToTryAgain())
    }

    @Test
    fun failedAnswerShareAndGroupLoadOfAnEventSayPleaseTryAgain() {
        signIn()
        openEvent("Quarterly Kick-off")
        assertTrue(Host.until { text(R.id.attend_amt) == "1" })
        // Two requests fail together: the RSVP submit and the event group fetch. The attend count
        // staying at 1 shows that a failed answer changes nothing on screen. Share and edit then
        // each report the failure.
        agencyserver.Server.failing += listOf("AMS_Submit_EventSelected", "AMS_GetEventGroupSelectedList")
        tap(R.id.attend_btn)
        assertTrue(toldToTryAgain())
        assertEquals("1", text(R.id.attend_amt))

        tapMenu(R.id.action_more)
        tap(R.id.stat_3_layout)
        assertTrue(toldToTryAgain())

        tapMenu(R.id.action_more)
        tap(R.id.stat_2_layout)
        assertTrue(toldToTryAgain())
    }

    @Test
    fun aFailedEventSaveKeepsTheFormToSaveAgain() {
        signIn()
        openEvent("Quarterly Kick-off")
        tapMenu(R.id.action_more)
        tap(R.id.stat_2_layout)
        (view(R.id.event_title) as EditText).setText("Quarterly Kick-off and Awards")
        // The save request fails and the form stays with the edited title, so the second save,
        // with failing cleared, sends it without retyping.
        agencyserver.Server.failing += "AMS_EventHandler"
        tapMenu(R.id.action_save)
        assertTrue(toldToTryAgain())
        assertTrue(view(R.id.event_title).isShown)

        agencyserver.Server.failing.clear()
        tapMenu(R.id.action_save)
        assertTrue(Host.until { view(R.id.attend_amt).isShown })
        assertEquals("Quarterly Kick-off and Awards", text(R.id.poll_title))
    }
}
