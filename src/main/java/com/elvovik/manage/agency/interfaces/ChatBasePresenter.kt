/*
 * Declares sendChatMessage, which ChatroomPresenter and LandingPresenter both inherit by extending
 * this interface.
 */
package com.elvovik.manage.agency.interfaces

interface ChatBasePresenter {
    fun sendChatMessage(text: String, msgTo: String, fileUrl: String, fileType: String, isGroupChat: Boolean)
}
