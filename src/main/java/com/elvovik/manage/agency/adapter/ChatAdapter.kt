/*
 * Renders a chat list where each row shows a conversation's title, its latest message, an unread
 * badge, a mute icon and an avatar, and drives a press-and-hold voice reply for that row. Rows are
 * drawn from listFiltered, which the Filter swaps for a case-insensitive title match on list.
 * Holding a row's mic button records the row in currentItem, shows the speechToTextView overlay
 * and runs a SpeechRecognizer. Each recognition result is appended to the overlay's text, and
 * listening restarts after results and most errors. Releasing inside the button sends the text
 * through the presenter, while releasing outside or a gesture cancel leaves the text in the
 * overlay for its confirm and cancel buttons.
 */
package com.elvovik.manage.agency.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.github.zagum.speechrecognitionview.RecognitionProgressView
import com.elvovik.manage.agency.ChattingActivity
import com.elvovik.manage.agency.MainActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.fragment.ChatFragment
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.helper.DateStringHelper
import com.elvovik.manage.agency.interfaces.ChatBasePresenter
import com.elvovik.manage.agency.model.Chat
import com.elvovik.manage.agency.model.Group
import com.elvovik.manage.agency.model.User
import com.elvovik.manage.agency.websocket.AgencyWebSocketService

/**
 * The fragment and the presenter may be null; calls on them are skipped when they are, so rows
 * still bind and clicks then do nothing on them.
 */
@SuppressLint("ClickableViewAccessibility")
class ChatAdapter(val fragment: ChatFragment?, var list: ArrayList<Chat>, val context: Context, val prefs: SharedPreferences, val presenter: ChatBasePresenter?, val speechToTextView: FrameLayout) :
    RecyclerView.Adapter<ChatAdapter.ViewHolder>(), Filterable, RecognitionListener {
    /**
     * The row whose mic button was last pressed; it is set on ACTION_DOWN and read by the confirm
     * handler, so confirm needs a press to have happened first.
     */
    private lateinit var currentItem: Chat
    /**
     * The mic button's bounds in its parent's coordinates, captured on ACTION_DOWN and tested on
     * each ACTION_MOVE.
     */
    private lateinit var rect: Rect
    /**
     * Assigned in onAttachedToRecyclerView and used to stop the list from taking over a mic
     * gesture as a scroll.
     */
    private lateinit var mRecyclerView: RecyclerView

    /**
     * A fresh recognizer is created by each startRecording and destroyed and set to null by
     * cancelRecording.
     */
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Starts as the same object as list, so both change together until the filter publishes a new
     * list.
     */
    var listFiltered: ArrayList<Chat> = list
    /**
     * Text gathered across several back-to-back recognition sessions; it is cleared only when a
     * new mic press starts.
     */
    private var resultText = ""

    /**
     * Views inside the shared overlay; there is one overlay for the whole adapter, not one per
     * row.
     */
    private val text = speechToTextView.findViewById<EditText>(R.id.speech_to_text)
    private val messageTo = speechToTextView.findViewById<TextView>(R.id.message_to)
    private val hint = speechToTextView.findViewById<TextView>(R.id.hint)
    private val progress = speechToTextView.findViewById<RecognitionProgressView>(R.id.recognition_view)
    private val confirm = speechToTextView.findViewById<LinearLayout>(R.id.confirm)
    private val cancel = speechToTextView.findViewById<LinearLayout>(R.id.cancel)

    /**
     * True while the finger stays inside the mic button, and it decides whether releasing sends at
     * once.
     */
    private var immedSend = true

    var colors: IntArray

    init {
        // Five bar colours for the recognition animation, one for each entry of heights.
        colors = intArrayOf(ContextCompat.getColor(context, R.color.colorRed), ContextCompat.getColor(context, R.color.colorBlue), ContextCompat.getColor(context, R.color.colorYellow), ContextCompat.getColor(context, R.color.colorPurple), ContextCompat.getColor(context, R.color.colorPink))
    }

    /**
     * Maximum bar heights in dp, passed to the progress view together with colors.
     */
    var heights = intArrayOf(20, 24, 18, 23, 16)


    init {
        // Hides the overlay, sends any non-empty text to currentItem's target as a group message
        // when GROUP_TYPE is "G", and stops listening. If the send throws, the service connection
        // is unbound and bound again and the send is tried once more.
        confirm.setOnClickListener {
            speechToTextView.visibility = FrameLayout.GONE
            val an = AnimationUtils.loadAnimation(context, R.anim.slide_in_up)
            an.duration = 400
            speechToTextView.startAnimation(an)
            if (text.text.isNotEmpty()) {
                try {
                    presenter?.sendChatMessage(text.text.toString(), currentItem.MESSAGE_TO, "", "", currentItem.GROUP_TYPE == "G")
                } catch (e: Exception) {
                    context.unbindService(MainActivity.mConnection)
                    context.bindService(Intent(context, AgencyWebSocketService::class.java), MainActivity.mConnection, Context.BIND_AUTO_CREATE)
                    presenter?.sendChatMessage(text.text.toString(), currentItem.MESSAGE_TO, "", "", currentItem.GROUP_TYPE == "G")
                }
            }
            cancelRecording()
        }

        // Only hides the overlay; the typed or recognised text stays in it.
        cancel.setOnClickListener {
            speechToTextView.visibility = FrameLayout.GONE
            val an = AnimationUtils.loadAnimation(context, R.anim.slide_in_up)
            an.duration = 400
            speechToTextView.startAnimation(an)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    /**
     * Every row uses the same layout, so the view type is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ChatAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.chat_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Rows come from the filtered list, so positions match what getItemCount reports.
        val item = listFiltered[position]

        holder.name.text = item.MESSAGE_DESC
        // A per-conversation mute flag is read from prefs under the key "mute_" followed by the
        // conversation id.
        if (prefs.getBoolean("mute_${item.MESSAGE_TO}", false)) {
            holder.mute.visibility = ImageView.VISIBLE
        } else holder.mute.visibility = ImageView.GONE
        // If the title mentions the current user's display name after an "@", a red "[Someone @
        // you]" marker is put before it.
        if (item.MESSAGE_DESC.contains("@" + User.getInstance().userDesc)) {
            val string = SpannableString("[Someone @ you]")
            string.setSpan(ForegroundColorSpan(Color.RED), 0, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            holder.name.text = string
            holder.name.append(item.MESSAGE_DESC)
        } else holder.name.text = item.MESSAGE_DESC
        // A deleted message shows the deletion text whatever its file type is.
        if (item.M_DELETE_FLAG == "Y") {
            holder.msg.text = context.resources.getText(R.string.msg_delete)
        } else {
            // Each file-type code maps to a localised label behind a prefix symbol. "N" shows the
            // creation text followed by the title. Any other code shows the message text, with a
            // red mention marker placed before it when it contains "@" and the user's name.
            when (item.m_FILE_TYPE) {
                "E" -> {
                    val desc = context.resources.getString(R.string.event)
                    holder.msg.text = "\uD83D\uDCE2 $desc"
                }
                "P" -> {
                    val desc = context.resources.getString(R.string.photo)
                    holder.msg.text = "\uD83D\uDCF7 $desc"
                }
                "A" -> {
                    val desc = context.resources.getString(R.string.voice_msg)
                    holder.msg.text = "\uD83C\uDFA4 $desc"
                }
                "D" -> {
                    val desc = context.resources.getString(R.string.document)
                    holder.msg.text = "\uD83D\uDCC4 $desc"
                }
                "V" -> {
                    val desc = context.resources.getString(R.string.poll)
                    holder.msg.text = "\uD83D\uDCE2 $desc"
                }
                "S" -> {
                    val desc = context.resources.getString(R.string.submit)
                    holder.msg.text = "\uD83D\uDCC8 $desc"
                }
                "N" -> {
                    val desc = context.resources.getString(R.string.has_created)
                    holder.msg.text = "$desc ${item.MESSAGE_DESC}"
                }
                else -> if (item.MESSAGE_DTL.contains("@" + User.getInstance().userDesc)) {
                    val string = SpannableString(context.resources.getString(R.string.someone_mention_u))
                    string.setSpan(ForegroundColorSpan(Color.RED), 0, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    holder.msg.text = string
                    holder.msg.append(item.MESSAGE_DTL)
                } else holder.msg.text = item.MESSAGE_DTL
            }
        }
        // With no picture URL, the image request is cleared so a recycled row cannot later receive
        // the previous row's avatar, and the placeholder is shown.
        if (item.PROFILE_PIC != "")
            GlideApp.with(context)
                .asBitmap()
                .placeholder(R.drawable.user_placeholder)
                .load(item.PROFILE_PIC)
                .into(object : BitmapImageViewTarget(holder.image) {
                    override fun setResource(resource: Bitmap?) {
                        holder.image.setImageBitmap(resource)
                        super.setResource(resource)
                    }
                })
        else {
            GlideApp.with(context).clear(holder.image)
            holder.image.setImageResource(R.drawable.user_placeholder)
        }

        // Unread equals the conversation's latest sequence minus the last sequence stored for this
        // user and conversation (default 0). For example, sequence 42 with 39 stored shows "3";
        // with nothing stored, the badge shows 42.
        val unread = item.m_MESSAGE_GROUP_SEQ - prefs.getLong("${User.getInstance().username}-${item.MESSAGE_TO}", 0)
        if (unread > 0) {
            holder.count.visibility = TextView.VISIBLE
            holder.count.text = "$unread"
        } else {
            holder.count.visibility = TextView.GONE
        }

        // Opens the chat screen only when the group (matched by TID) or the agent (matched by
        // USERKEY, ignoring case) is found in the user's cached lists. Otherwise it asks the
        // fragment to reload that list and does not navigate.
        holder.view.setOnClickListener {
            val intent = Intent(context, ChattingActivity::class.java)
            if (item.GROUP_TYPE == "G") {
                var group: Group? = null
                for (g in User.getInstance().groupList) {
                    if (g.TID == item.MESSAGE_TO) {
                        group = g
                        break
                    }
                }
                if (group == null) fragment?.reloadGroup()
                else {
                    intent.putExtra("isGroupChat", true)
                    intent.putExtra("group", group)
                    context.startActivity(intent)
                }
            } else {
                val agent = User.getInstance().agentList.find { a -> a.USERKEY.equals(item.MESSAGE_TO, true) }
                if (agent == null) fragment?.reloadAgent()
                else {
                    intent.putExtra("isGroupChat", false)
                    intent.putExtra("agent", agent)
                    context.startActivity(intent)
                }
            }
        }

        // A long press restarts speech recognition from scratch and slides the overlay into view.
        holder.voice.setOnLongClickListener {
            cancelRecording()
            startRecording()
            speechToTextView.visibility = FrameLayout.VISIBLE
            val an = AnimationUtils.loadAnimation(context, R.anim.slide_out_down)
            an.duration = 400
            speechToTextView.startAnimation(an)
            true
        }
        // ACTION_DOWN prepares the overlay and records the row. ACTION_MOVE tracks whether the
        // finger is still inside the button. ACTION_UP sends or stops, and ACTION_CANCEL always
        // stops without sending.
        holder.voice.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Keeps the RecyclerView from intercepting the gesture, so a slight drag does not
                // scroll the list and cancel the hold.
                mRecyclerView.requestDisallowInterceptTouchEvent(true)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) holder.voice.backgroundTintList = context.resources.getColorStateList(R.color.colorMainBlue, null)
                else holder.voice.backgroundTintList = context.resources.getColorStateList(R.color.colorMainBlue)
                // The bounds use the view's position within its parent, so event coordinates are
                // offset by v.left and v.top before the containment test.
                rect = Rect(v.left, v.top, v.right, v.bottom)
                messageTo.text = item.MESSAGE_DESC
                hint.text = context.resources.getString(R.string.release_to_send)
                progress.setColors(colors)
                progress.setBarMaxHeightsInDp(heights)
                progress.setCircleRadiusInDp(2)
                progress.setSpacingInDp(2)
                progress.setIdleStateAmplitudeInDp(2)
                progress.setRotationRadiusInDp(10)
                progress.play()
                // Each new press resets the accumulated text and the overlay field, so earlier
                // dictation never carries over to another row.
                currentItem = item
                resultText = ""
                text.setText("")
            }
            if (event.action == MotionEvent.ACTION_MOVE) {
                mRecyclerView.requestDisallowInterceptTouchEvent(true)
                // The event's x and y are relative to the button. For a button at left 600 and top
                // 40, a touch at x 10 and y 5 is tested as the point (610, 45).
                if (!rect.contains(v.left + event.x.toInt(), v.top + event.y.toInt()))
                    immedSend = false
                else
                    immedSend = true
            }
            if (event.action == MotionEvent.ACTION_UP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) holder.voice.backgroundTintList = context.resources.getColorStateList(R.color.colorLightGrey, null)
                else holder.voice.backgroundTintList = context.resources.getColorStateList(R.color.colorLightGrey)
                mRecyclerView.requestDisallowInterceptTouchEvent(false)
                hint.text = context.resources.getString(R.string.edit_to_send)
                // Text is sent only when the finger ends inside the button and recognition has
                // produced text; otherwise listening stops and the text stays for editing.
                if (immedSend)
                    if (text.text.isNotEmpty()) {
                        confirm.performClick()
                    } else {
                        cancelRecording()
                    }
                else cancelRecording()
            }
            if (event.action == MotionEvent.ACTION_CANCEL) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) holder.voice.backgroundTintList = context.resources.getColorStateList(R.color.colorLightGrey, null)
                else holder.voice.backgroundTintList = context.resources.getColorStateList(R.color.colorLightGrey)
                mRecyclerView.requestDisallowInterceptTouchEvent(false)
                hint.text = context.resources.getString(R.string.edit_to_send)
                immedSend = false
                cancelRecording()
            }
            // Returning false leaves the touch unconsumed, so the view's own long-click detection
            // still runs and fires the long-press handler.
            false
        }

        // The date and the time are formatted separately from the same sent timestamp.
        holder.date.text = DateStringHelper.formatDate(item.SENT_TIME, context)
        holder.time.text = DateStringHelper.formatTime(item.SENT_TIME)
    }

    override fun getItemCount(): Int {
        return listFiltered.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Matching is a case-insensitive substring test on the conversation title.
             */
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val charString = charSequence.toString()
                // Computed here off the main thread; the shown list changes only in publishResults.
                val filtered: ArrayList<Chat>
                // An empty query hands back list itself rather than a copy.
                if (charString.isEmpty())
                    filtered = list
                else {
                    val filteredList = ArrayList<Chat>()
                    for (row in list) {
                        if (row.MESSAGE_DESC.toLowerCase().contains(charString.toLowerCase()))
                            filteredList.add(row)
                    }
                    filtered = filteredList
                }

                val filterResults = Filter.FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                // Runs on the main thread after filtering, and it is the only place the displayed
                // list is replaced.
                listFiltered = filterResults.values as ArrayList<Chat>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Looks up each row's child views once, when the holder is created, so binding can reuse them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: ImageView = itemView.findViewById(R.id.service_icon)
        var voice: ImageView = itemView.findViewById(R.id.voice)
        var date: TextView = itemView.findViewById(R.id.send_date)
        var time: TextView = itemView.findViewById(R.id.send_time)
        var name: TextView = itemView.findViewById(R.id.sender_name)
        var msg: TextView = itemView.findViewById(R.id.latest_msg)
        var count: TextView = itemView.findViewById(R.id.count)
        var view: ConstraintLayout = itemView.findViewById(R.id.container)
        var mute: ImageView = itemView.findViewById(R.id.mute)
    }

    //-------------------------------------------------------------------------------------------------------------
    //---------------------------------------------- SpeechToText ------------------------------------------------
    //-------------------------------------------------------------------------------------------------------------
    override fun onReadyForSpeech(p0: Bundle?) {
    }

    /**
     * The hint returns to "release to send" once speech begins, replacing any retry message.
     */
    override fun onBeginningOfSpeech() {
        hint.text = context.resources.getString(R.string.release_to_send)
    }

    override fun onRmsChanged(p0: Float) {
    }

    override fun onBufferReceived(p0: ByteArray?) {
    }

    override fun onEndOfSpeech() {
    }

    override fun onError(error: Int) {
        hint.text = context.resources.getString(R.string.please_try_again)
        // Listening restarts after every error except a client error or missing permission, which
        // end it. For example, a no-match error shows the retry hint and starts a new session.
        val isCancel = (error != SpeechRecognizer.ERROR_CLIENT && error != SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
        cancelRecording()
        if (isCancel) startRecording()
    }

    override fun onResults(results: Bundle?) {
        if (results != null) {
            // Only the top hypothesis is used, and it is appended to the earlier text rather than
            // replacing it.
            resultText += results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)!![0]
            text.setText(resultText)
        }
        // The recognizer stops after each result, so it is destroyed and recreated to keep
        // dictation going while the overlay is open.
        cancelRecording()
        startRecording()
    }

    override fun onPartialResults(p0: Bundle?) {
    }

    override fun onEvent(p0: Int, p1: Bundle?) {
    }

    /**
     * Partial results are turned off, so text arrives only through onResults once each utterance
     * ends.
     */
    private fun startRecording() {
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
        speechRecognizer?.setRecognitionListener(this)
        val recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)

        speechRecognizer?.startListening(recognizerIntent)
    }

    /**
     * Destroy errors are swallowed, so cancelRecording can be called whether or not a recognizer
     * is running.
     */
    private fun cancelRecording() {
        try {
            speechRecognizer?.destroy()
            speechRecognizer = null
        } catch (e: Exception) {
        }
    }

    /**
     * Declares the same two reload calls that a row click makes on the fragment when a group or
     * agent is missing.
     */
    interface callback {
        fun reloadGroup()
        fun reloadAgent()
    }
}
