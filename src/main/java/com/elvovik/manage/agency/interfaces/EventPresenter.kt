/*
 * Declares event listing, member and group loading, form filling, submission and rebroadcast.
 * CRUDEventToServer takes a type string and image bytes with the Event, and getEventGroupList
 * declares JSONException for Java callers.
 */
package com.elvovik.manage.agency.interfaces

import android.view.View

import com.elvovik.manage.agency.model.Event
import org.json.JSONException

interface EventPresenter {
    fun getEventList()
    fun getEventMemberList(eventId: String)
    fun fillInForm(view: View)
    fun CRUDEventToServer(currentEvent: Event, type: String, imageInByte: ByteArray)
    fun SubmitEventToServer(currentEvent: Event)
    @Throws(JSONException::class)
    fun getEventGroupList(eventId: String)
    fun rebroadcastEvent(currentEvent: Event)
}
