/*
 * Extends BaseView with callbacks for chat paging, latest messages, search, sending, chatbot
 * options, group members and likes.
 */
package com.elvovik.manage.agency.interfaces

interface ChatView: BaseView {
    fun loadComplete(pageSize: Int, isSearch: Boolean)
    fun loadLatestChatComplete()
    fun loadSearchComplete(searchIndex: Int)
    fun sendMsgComplete()
    fun loadChatOptonComplete()
    fun loadGroupMemberComplete()
    /**
     * Redeclared without a body, so implementers must override it instead of inheriting BaseView's
     * empty default.
     */
    override fun loadFailed()
    fun likeSuccess(msgTID: String)
}
