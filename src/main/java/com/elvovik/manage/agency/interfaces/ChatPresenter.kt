/*
 * Declares the chat presenter calls for sending text or attachments, paging history, latest
 * messages, search, chatbot options, group members, deletion and likes. It repeats sendChatMessage
 * with the same signature as ChatBasePresenter without extending it, so a class implementing both
 * needs only one override.
 */
package com.elvovik.manage.agency.interfaces

import com.elvovik.manage.agency.model.ChatMessage
import java.io.IOException

interface ChatPresenter {
    fun sendChatMessage(text: String, msgTo: String, fileUrl: String, fileType: String, isGroupChat: Boolean)
    /**
     * The IOException declaration binds Java callers only; file bytes and file names arrive as two
     * separate lists.
     */
    @Throws(IOException::class)
    fun uploadAttachment(text: String, byteArrayList: ArrayList<ByteArray>, fileNameList: ArrayList<String>, type: String, msgTo: String, isGroupChat: Boolean)
    fun getChatHistory(messageTo: String, fileType: String, startIndex: Int, pageSize: Int, isSearch: Boolean)
    fun getLatestChat(messageTo: String, fileType: String)
    fun getChatSearchList(messageTo: String, fileType: String, searchText: String)
    fun getChatbotOptionList()
    fun sendChatbotMessage(text: String, msgTo: String, optionId: String)
    fun getGroupMemberList(groupId: String)
    fun deleteChatMessage(chat: ChatMessage)
    fun likeSubmit(msgTID: String)
}
