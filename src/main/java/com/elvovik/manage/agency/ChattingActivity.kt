/*
 * The chat room of one group (extras isGroupChat=true, group) or one agent (extra agent, with an
 * optional name); the agent "chatbot" also gets the chatbot's option buttons. History comes newest
 * first and is shown bottom-up; scrolling to the top loads the next older page. Sending and
 * deleting go over the websocket through ChatPresenterImpl, and each REQUEST_ACCEPT broadcast of
 * this conversation adds or marks deleted its message. The websocket service is bound while the
 * screen is resumed. A send_schedule_screen extra (a screenshot file path) is sent as a photo once
 * the chat connection is open.
 */
package com.elvovik.manage.agency

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.preference.PreferenceManager
import android.provider.OpenableColumns
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.linkedin.android.spyglass.ui.MentionsEditText
import com.plattysoft.leonids.ParticleSystem
import com.elvovik.manage.agency.adapter.ChatMemberRAdapter
import com.elvovik.manage.agency.adapter.ChatMessageAdapter
import com.elvovik.manage.agency.adapter.ChatbotOptionAdapter
import com.elvovik.manage.agency.impl.ChatPresenterImpl
import com.elvovik.manage.agency.interfaces.ChatPresenter
import com.elvovik.manage.agency.interfaces.ChatView
import com.elvovik.manage.agency.model.Agent
import com.elvovik.manage.agency.model.ChatMessage
import com.elvovik.manage.agency.model.ChatOption
import com.elvovik.manage.agency.model.Directory
import com.elvovik.manage.agency.model.Group
import com.elvovik.manage.agency.model.User
import com.elvovik.manage.agency.websocket.AgencyWebSocketService

import java.io.File

class ChattingActivity : BaseActivity(), ChatView, ChatMessageAdapter.callback {
    companion object {
        const val PAGE_SIZE = 20
        const val PHOTO_SELECT = 1
        const val DOCUMENT_SELECT = 2
    }

    var intentService: AgencyWebSocketService? = null
    lateinit var presenter: ChatPresenter
    lateinit var adapter: ChatMessageAdapter
    private lateinit var optionAdapter: ChatbotOptionAdapter
    private lateinit var memberAdapter: ChatMemberRAdapter
    private lateinit var rView: RecyclerView
    private lateinit var input: MentionsEditText

    private val msgList = ArrayList<ChatMessage>()
    private val groupMemberList = ArrayList<Agent>()
    private val chatbotOptionList = ArrayList<ChatOption>()
    private val searchResultList = ArrayList<Int>()

    private var isGroupChat = false
    private var group: Group? = null
    private var agent: Agent? = null
    /**
     * The group TID or the agent's USERKEY, with GDFlag "G" or "D" to match.
     */
    private lateinit var msgTo: String
    private lateinit var GDFlag: String
    /**
     * True while a history page is on its way; it stays true after an empty or rejected page, so
     * load-more stops at the oldest message.
     */
    private var loading = true
    /**
     * The schedule screenshot still to send: the upload's answer is sent over the websocket, which
     * the service (re)opens in the background after binding.
     */
    private var scheduleScreen: String? = null

    val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            intentService = (service as AgencyWebSocketService.WebSocketsBinder).service
            sendScheduleScreen()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            intentService = null
        }
    }

    /**
     * The websocket is bound only while resumed, so the newest message is fetched again on return.
     */
    override fun onResume() {
        super.onResume()
        bindService(Intent(applicationContext, AgencyWebSocketService::class.java), mConnection, Context.BIND_AUTO_CREATE)
        if (msgList.isNotEmpty()) presenter.getLatestChat(msgTo, GDFlag)
    }

    override fun onPause() {
        super.onPause()
        unbindService(mConnection)
    }

    /** REQUEST_ONLINE: the online users or a message came in (over the websocket or from Firebase), so the connection may be open now. */
    private val onlineReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            sendScheduleScreen()
        }
    }

    private fun sendScheduleScreen() {
        val path = scheduleScreen ?: return
        if (AgencyWebSocketService.mWebSocketClient?.isOpen != true) return
        scheduleScreen = null
        val file = File(path)
        presenter.uploadAttachment("", arrayListOf(file.readBytes()), arrayListOf(file.name), "P", msgTo, isGroupChat)
    }

    /**
     * REQUEST_ACCEPT from the websocket service: a new or deleted message and, for the chatbot,
     * its next options.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val msg = Gson().fromJson(intent.getStringExtra("msg"), ChatMessage::class.java)
            if (intent.getBooleanExtra("is_delete", false)) {
                msgList.find { it.MESSAGE_TID == msg.MESSAGE_TID }?.M_DELETE_FLAG = "Y"
                adapter.notifyDataSetChanged()
                return
            }
            val me = User.getInstance().username
            val ofThisChat = if (isGroupChat) msg.m_GROUP_ID == msgTo
            else msg.m_GROUP_DIRECT_FLAG == "D" && (msg.m_MESSAGE_FROM == msgTo && msg.m_MESSAGE_TO == me || msg.m_MESSAGE_FROM == me && msg.m_MESSAGE_TO == msgTo)
            if (!ofThisChat) return
            // Each broadcast carries the stored message, so it goes straight to the top when newer.
            if (msgList.isEmpty() || msgList[0].m_MESSAGE_GROUP_SEQ.toInt() < msg.m_MESSAGE_GROUP_SEQ.toInt())
                msgList.add(0, msg)
            loadLatestChatComplete()
            val options = intent.getSerializableExtra("option_list") as? ArrayList<ChatOption>
            if (options != null && options.isNotEmpty()) {
                chatbotOptionList.clear()
                chatbotOptionList.addAll(options)
                optionAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chatting)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        isGroupChat = intent.getBooleanExtra("isGroupChat", false)
        if (isGroupChat) {
            group = intent.getParcelableExtra("group")
            msgTo = group!!.TID
            GDFlag = "G"
            findViewById<TextView>(R.id.toolbar_title).text = group!!.m_GROUP_TITLE
        } else {
            agent = intent.getParcelableExtra("agent")
            msgTo = agent!!.USERKEY
            GDFlag = "D"
            findViewById<TextView>(R.id.toolbar_title).text = intent.getStringExtra("name") ?: agent!!.USERDESC
        }

        presenter = ChatPresenterImpl(this, msgList, PreferenceManager.getDefaultSharedPreferences(this),
                groupMemberList, chatbotOptionList, searchResultList)
        adapter = ChatMessageAdapter(msgList, this, presenter, this)
        rView = findViewById(R.id.chat_recycler_view)
        // Reversed, so position 0 (the newest message) sits at the bottom.
        rView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)
        rView.adapter = adapter
        rView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!loading && !recyclerView.canScrollVertically(-1)) {
                    loading = true
                    presenter.getChatHistory(msgTo, GDFlag, msgList.size, PAGE_SIZE, false)
                }
            }
        })

        input = findViewById(R.id.input)
        findViewById<ImageView>(R.id.send).setOnClickListener {
            if (input.text.toString().trim() != "")
                presenter.sendChatMessage(input.text.toString().trim(), msgTo, "", "", isGroupChat)
        }
        findViewById<ImageView>(R.id.photo).setOnClickListener {
            startActivityForResult(Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "Select Picture"), PHOTO_SELECT)
        }
        findViewById<ImageView>(R.id.document).setOnClickListener {
            startActivityForResult(Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).setType("application/*"), "Select Document"), DOCUMENT_SELECT)
        }

        val searchText = findViewById<EditText>(R.id.search_text)
        searchText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH && searchText.text.toString() != "")
                presenter.getChatSearchList(msgTo, GDFlag, searchText.text.toString())
            true
        }

        // In a group chat, typing "@" opens the member list; picking a member inserts the mention.
        memberAdapter = ChatMemberRAdapter(groupMemberList, this, input)
        findViewById<RecyclerView>(R.id.member_recycler_view).adapter = memberAdapter
        findViewById<RecyclerView>(R.id.member_recycler_view).layoutManager = LinearLayoutManager(this)
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                findViewById<RecyclerView>(R.id.member_recycler_view).visibility =
                        if (isGroupChat && s.endsWith("@")) View.VISIBLE else View.GONE
            }
        })

        optionAdapter = ChatbotOptionAdapter(chatbotOptionList, this, presenter)
        findViewById<RecyclerView>(R.id.option_recycler_view).adapter = optionAdapter
        findViewById<RecyclerView>(R.id.option_recycler_view).layoutManager = LinearLayoutManager(this)

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, IntentFilter("REQUEST_ACCEPT"))
        LocalBroadcastManager.getInstance(this).registerReceiver(onlineReceiver, IntentFilter("REQUEST_ONLINE"))

        presenter.getChatHistory(msgTo, GDFlag, 0, PAGE_SIZE, false)
        if (isGroupChat) presenter.getGroupMemberList(msgTo)
        if (msgTo.equals("chatbot", true)) {
            findViewById<RecyclerView>(R.id.option_recycler_view).visibility = View.VISIBLE
            presenter.getChatbotOptionList()
        }

        // A schedule screenshot picked for this chat is sent as a photo once the connection is open.
        scheduleScreen = intent.getStringExtra("send_schedule_screen")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the adapter recycles the rows, which stops and releases their voice players.
        rView.adapter = null
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onlineReceiver)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK || data?.data == null) return
        val uri: Uri = data.data!!
        val cursor = contentResolver.query(uri, null, null, null, null)!!
        cursor.moveToFirst()
        val fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
        cursor.close()
        val stream = contentResolver.openInputStream(uri)!!
        val bytes = stream.readBytes()
        stream.close()
        // The typed text goes along as the caption ("D" uses the file name when it is empty).
        presenter.uploadAttachment(input.text.toString().trim(), arrayListOf(bytes), arrayListOf(fileName),
                if (requestCode == DOCUMENT_SELECT) "D" else "P", msgTo, isGroupChat)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.chatting_menu, menu)
        // Events and polls are created for this group by its admins, as on the event and poll screens.
        val canCreate = isGroupChat && (User.getInstance().adminGroupIdList.contains(msgTo) ||
                User.getInstance().securityKey == User.getInstance().type_admin)
        menu.findItem(R.id.action_create_event).isVisible = canCreate
        menu.findItem(R.id.action_create_poll).isVisible = canCreate
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_search -> {
                val searchLayout = findViewById<LinearLayout>(R.id.search_layout)
                searchLayout.visibility = if (searchLayout.isShown) View.GONE else View.VISIBLE
            }
            R.id.action_file -> {
                val directory = if (isGroupChat) Directory(group!!.m_GROUP_TITLE ?: "", msgTo, "GROUP")
                else Directory(agent!!.USERDESC, msgTo, "DIRECT")
                startActivity(Intent(this, ListFileActivity::class.java)
                        .putExtra("directory", directory).putExtra("fromChat", true))
            }
            R.id.action_create_event -> startActivity(Intent(this, CreateEventActivity::class.java).putExtra("selectedGroup", group))
            R.id.action_create_poll -> startActivity(Intent(this, CreatePollActivity::class.java).putExtra("selectedGroup", group))
            else -> finish()
        }
        return true
    }

    // The history, search and option requests have their own completion callbacks below.
    override fun startLoading() {
    }

    override fun loadComplete() {
    }

    override fun loadComplete(pageSize: Int, isSearch: Boolean) {
        loading = false
        adapter.notifyDataSetChanged()
        if (isSearch) loadSearchComplete(searchResultList[0])
    }

    override fun loadLatestChatComplete() {
        adapter.notifyDataSetChanged()
        rView.scrollToPosition(0)
        // The conversation is open, so the newest message counts as read.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong(User.getInstance().username + "-" + msgTo, msgList[0].m_MESSAGE_GROUP_SEQ.toLong()).apply()
    }

    /**
     * searchIndex is the group sequence of the first hit; older pages are loaded until the hit is
     * among the loaded messages, which is then flashed.
     */
    override fun loadSearchComplete(searchIndex: Int) {
        val position = msgList.indexOfFirst { it.m_MESSAGE_GROUP_SEQ.toInt() == searchIndex }
        if (position < 0) {
            presenter.getChatHistory(msgTo, GDFlag, msgList.size, PAGE_SIZE, true)
            return
        }
        adapter.selectedItem = searchIndex
        adapter.notifyItemChanged(position)
        rView.scrollToPosition(position)
    }

    override fun sendMsgComplete() {
        input.setText("")
    }

    override fun loadChatOptonComplete() {
        optionAdapter.notifyDataSetChanged()
    }

    override fun loadGroupMemberComplete() {
        memberAdapter.notifyDataSetChanged()
    }

    override fun loadFailed() {
    }

    override fun likeSuccess(msgTID: String) {
        msgList.find { it.MESSAGE_TID == msgTID }?.let {
            it.WASLIKE = "Y"
            it.m_LIKECOUNT = ((it.m_LIKECOUNT.toIntOrNull() ?: 0) + 1).toString()
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Thumbs-up falling from the toolbar, for the user's own submissions that have likes.
     */
    override fun startLikeFall() {
        ParticleSystem(this, 10, R.drawable.thumbsup_blue, 2000)
                .setSpeedRange(0.1f, 0.25f)
                .setAcceleration(0.0001f, 90)
                .setFadeOut(200, AccelerateInterpolator())
                .oneShot(findViewById<Toolbar>(R.id.toolbar), 10)
    }
}
