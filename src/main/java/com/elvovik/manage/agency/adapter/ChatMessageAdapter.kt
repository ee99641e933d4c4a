/*
 * Turns the chat's ChatMessage list into RecyclerView rows of fifteen kinds. getItemViewType picks
 * a code from 0 to 14 from the sender, the delete flag and m_FILE_TYPE. onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder casts the holder back by that same
 * code and fills it. It sends file and poll taps to FileHelper, delete long presses and likes to
 * the presenter, and the like effect to the activity. All rows share the day-header rule (shown
 * unless compareDates matches the next message) and the selectedItem flash. Voice rows own a
 * MediaPlayer that onViewRecycled releases and replaces.
 */
package com.elvovik.manage.agency.adapter

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.luseen.autolinklibrary.AutoLinkTextView
import com.plattysoft.leonids.ParticleSystem
import com.elvovik.manage.agency.ChattingActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.backend.FileHelper
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.helper.DateStringHelper
import com.elvovik.manage.agency.interfaces.ChatPresenter
import com.elvovik.manage.agency.model.ChatMessage
import com.elvovik.manage.agency.model.SubmitRecord
import com.elvovik.manage.agency.model.User

import de.hdodenhof.circleimageview.CircleImageView

import java.lang.reflect.Type
import java.util.ArrayList

/**
 * Every callback reads list by position, so a caller that mutates the list or assigns a new one
 * must notify the adapter before the next layout pass. context serves resources, Glide and
 * FileHelper. presenter receives delete and like requests. activity hosts the particle bursts and
 * receives startLikeFall from submit rows.
 */
class ChatMessageAdapter(
    var list: ArrayList<ChatMessage>, val context: Context, val presenter: ChatPresenter, val activity: ChattingActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface callback {
        fun startLikeFall()
    }

    /**
     * Holder for code 0, a plain text message sent by the current user. Its bubble carries the
     * delete long press, date is the day header, and time is the sent time of this message.
     */
    class msgFromMeViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var msg: AutoLinkTextView = itemView.findViewById(R.id.textview_message)
        /**
         * Day header; onBindViewHolder fills it with formatDate or sets it GONE, so a reused
         * holder never keeps a stale header.
         */
        var date: TextView = itemView.findViewById(R.id.time)
        /**
         * Per-message clock text, filled from formatTime.
         */
        var time: TextView = itemView.findViewById(R.id.textview_time)
        var bubble: ConstraintLayout = itemView.findViewById(R.id.outgoing_layout_bubble)
    }

    /**
     * Holder for code 1, an incoming text message; it adds the sender name, which is hidden in
     * direct chats, and the round avatar.
     */
    class msgToMeViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var msg: TextView = itemView.findViewById(R.id.textview_message)
        var date: TextView = itemView.findViewById(R.id.time)
        var time: TextView = itemView.findViewById(R.id.textview_time)
        var sender: TextView = itemView.findViewById(R.id.sender_name)
        var icon: CircleImageView = itemView.findViewById(R.id.icon)
    }

    /**
     * Holder for code 4, a photo sent by the current user. msg holds an optional caption, and
     * photo is both the image and the tap target that opens the file.
     */
    class photoFromMeViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var msg: TextView = itemView.findViewById(R.id.textview_message)
        var photo: ImageView = itemView.findViewById(R.id.photo)
        var date: TextView = itemView.findViewById(R.id.time)
        var time: TextView = itemView.findViewById(R.id.textview_time)
        var bubble: ConstraintLayout = itemView.findViewById(R.id.outgoing_layout_bubble)
    }

    /**
     * Holder for code 5, an incoming photo, with the sender name and avatar added to the
     * photo-from-me layout.
     */
    class photoToMeViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var msg: TextView = itemView.findViewById(R.id.textview_message)
        var photo: ImageView = itemView.findViewById(R.id.photo)
        var date: TextView = itemView.findViewById(R.id.time)
        var time: TextView = itemView.findViewById(R.id.textview_time)
        var sender: TextView = itemView.findViewById(R.id.sender_name)
        var icon: CircleImageView = itemView.findViewById(R.id.icon)
    }

    /**
     * Holder for code 2, a poll or event sent by the current user. poll shows the kind label,
     * pollTitle shows the message text, poster shows the image, and more opens the item.
     */
    class pollEventFromMeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var poll: TextView = itemView.findViewById(R.id.poll)
        var more: TextView = itemView.findViewById(R.id.more)
        var poster: ImageView = itemView.findViewById(R.id.poster)
        var pollTitle: TextView = itemView.findViewById(R.id.textview_message)
        var date: TextView = itemView.findViewById(R.id.time)
        var time: TextView = itemView.findViewById(R.id.textview_time)
        val bubble: ConstraintLayout = itemView.findViewById(R.id.outgoing_layout_bubble)
    }

    /**
     * Holder for code 3, an incoming poll or event, with the same fields as code 2 plus the sender
     * and avatar.
     */
    class pollEventToMeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var poll: TextView = itemView.findViewById(R.id.poll)
        var more: TextView = itemView.findViewById(R.id.more)
        var poster: ImageView = itemView.findViewById(R.id.poster)
        var pollTitle: TextView = itemView.findViewById(R.id.textview_message)
        var date: TextView = itemView.findViewById(R.id.time)
        var time: TextView = itemView.findViewById(R.id.textview_time)
        var sender: TextView = itemView.findViewById(R.id.sender_name)
        var icon: CircleImageView = itemView.findViewById(R.id.icon)
    }

    /**
     * Holder for code 6, a file sent by the current user; msg shows the text and is the tap target
     * that opens m_FILE_URL.
     */
    class fileFromMeViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var msg: TextView = itemView.findViewById(R.id.textview_message)
        var date: TextView = itemView.findViewById(R.id.time)
        var time: TextView = itemView.findViewById(R.id.textview_time)
        val bubble: ConstraintLayout = itemView.findViewById(R.id.outgoing_layout_bubble)
    }

    /**
     * Holder for code 9, an incoming file, with the sender name and avatar added.
     */
    class fileToMeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var msg: TextView = itemView.findViewById(R.id.textview_message)
        var date: TextView = itemView.findViewById(R.id.time)
        var time: TextView = itemView.findViewById(R.id.textview_time)
        var sender: TextView = itemView.findViewById(R.id.sender_name)
        var icon: CircleImageView = itemView.findViewById(R.id.icon)
    }

    /**
     * Each voice holder owns its own MediaPlayer and seek-bar updater while it shows a message;
     * onViewRecycled stops and releases the player before the holder shows another one.
     */
    class voiceFromMeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var playPauseBtn: ImageView = itemView.findViewById(R.id.play_pause_button)
        var date: TextView = itemView.findViewById(R.id.time)
        var time: TextView = itemView.findViewById(R.id.textview_time)
        /**
         * Its max is set to the clip duration in milliseconds once the player is prepared, so
         * progress from currentPosition fills the bar exactly at the end of the clip.
         */
        val seekBar: SeekBar = itemView.findViewById(R.id.seek_bar)
        val bubble: ConstraintLayout = itemView.findViewById(R.id.outgoing_layout_bubble)

        /**
         * This is a var so onViewRecycled can swap in a fresh instance after release. Listeners
         * set during bind attach to whichever instance is current at that time, and the click
         * handler reads holder.mPlayer when it runs.
         */
        var mPlayer = MediaPlayer()
        /**
         * Set to true only inside the prepared callback. A second tap before preparation finishes
         * still sees false, so it resets the player and starts preparing again.
         */
        var isPlaying = false

        /**
         * The no-argument Handler binds to the looper of the thread that creates the holder.
         * Holders are built in onCreateViewHolder on the main thread, so the updater can touch the
         * SeekBar.
         */
        val mSeekbarUpdateHandler = Handler()

        /**
         * Reposts itself every 50 ms, so it keeps updating the bar until removeCallbacks is
         * called (pause, completion or recycling). Its progress is in the same milliseconds as
         * seekBar.max.
         */
        val mUpdateSeekbar = object : Runnable {
            override fun run() {
                seekBar.progress = mPlayer.currentPosition
                mSeekbarUpdateHandler.postDelayed(this, 50)
            }
        }
    }

    /**
     * Holder for code 8, an incoming voice message. It has the same playback fields and updater as
     * voiceFromMeViewHolder, plus the sender name and avatar, and no bubble for delete.
     */
    class voiceToMeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var sender: TextView = itemView.findViewById(R.id.sender_name)
        var playPauseBtn: ImageView = itemView.findViewById(R.id.play_pause_button)
        var date: TextView = itemView.findViewById(R.id.time)
        var time: TextView = itemView.findViewById(R.id.textview_time)
        val seekBar: SeekBar = itemView.findViewById(R.id.seek_bar)
        var icon: CircleImageView = itemView.findViewById(R.id.icon)

        /**
         * The player is released and replaced in onViewRecycled, exactly as in the sender's
         * holder.
         */
        var mPlayer = MediaPlayer()
        var isPlaying = false

        val mSeekbarUpdateHandler = Handler()

        /**
         * Self-repeating 50 ms update that runs until removed by pause, completion or recycling.
         */
        val mUpdateSeekbar = object : Runnable {
            override fun run() {
                seekBar.progress = mPlayer.currentPosition
                mSeekbarUpdateHandler.postDelayed(this, 50)
            }
        }
    }

    /**
     * Holder for code 10, a message the current user deleted; only the day header is bound.
     */
    class delFromMeViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var date: TextView = itemView.findViewById(R.id.time)
    }

    /**
     * Holder for code 11, an incoming deleted message; it binds the day header and the avatar.
     */
    class delToMeViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var date: TextView = itemView.findViewById(R.id.time)
        var icon: CircleImageView = itemView.findViewById(R.id.icon)
    }

    /**
     * Holder for code 12, a submit record sent by the current user. Here date maps R.id.time and
     * is the day header, while time maps R.id.times and gets the sent time. detail gets the
     * spanned figures, and like and count drive the like feature.
     */
    class submitFromMeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var date: TextView = itemView.findViewById(R.id.time)
        var icon: CircleImageView = itemView.findViewById(R.id.icon)
        var name: TextView = itemView.findViewById(R.id.name)
        var time: TextView = itemView.findViewById(R.id.times)
        var detail: TextView = itemView.findViewById(R.id.detail)
        var like: ImageView = itemView.findViewById(R.id.like)
        var count: TextView = itemView.findViewById(R.id.count)
    }

    /**
     * Holder for code 13, an incoming submit record, with the same fields as code 12.
     */
    class submitToMeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var date: TextView = itemView.findViewById(R.id.time)
        var icon: CircleImageView = itemView.findViewById(R.id.icon)
        var name: TextView = itemView.findViewById(R.id.name)
        var time: TextView = itemView.findViewById(R.id.times)
        var detail: TextView = itemView.findViewById(R.id.detail)
        var like: ImageView = itemView.findViewById(R.id.like)
        var count: TextView = itemView.findViewById(R.id.count)
    }

    /**
     * Holder for code 14 and for any other code that reaches the else branch of
     * onCreateViewHolder; alert shows a one-line notice.
     */
    class alertViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var date: TextView = itemView.findViewById(R.id.time)
        var alert: TextView = itemView.findViewById(R.id.alert)
    }

    /**
     * Compared in onBindViewHolder with each message's m_MESSAGE_GROUP_SEQ parsed by toInt, so
     * every bound row needs a numeric sequence. The default -1 highlights nothing unless some
     * sequence parses to -1. The flash restarts on every bind of the matching row, including when
     * it scrolls back into view.
     */
    var selectedItem = -1

    /**
     * Each code maps to one layout in onCreateViewHolder and one branch in onBindViewHolder, so
     * all three must change together. The delete flag is checked before the file type, which means
     * a deleted photo still gets code 10 or 11. For example, a voice note ("A") that is not
     * deleted gets code 7 when sent by the current user and 8 otherwise. Code 14 for "N" is the
     * same on both sides, because the alert row has no side.
     */
    override fun getItemViewType(position: Int): Int {
        // The row's side depends only on whether the sender equals the logged-in username from the
        // User singleton.
        if (list[position].m_MESSAGE_FROM == User.getInstance().username) {
            if (list[position].M_DELETE_FLAG == "Y") {
                return 10
            } else when (list[position].m_FILE_TYPE) {
                "P" -> return 4
                "D" -> return 6
                "A" -> return 7
                "S" -> return 12
                "N" -> return 14
                "" -> return 0
            }
            // Any own message whose type is not listed ends here as a poll or event row, including
            // "E", which onBindViewHolder then shows as an event.
            return 2
        } else {
            // The incoming side applies the same delete-first rule, with the codes shifted to
            // their incoming variants.
            if (list[position].M_DELETE_FLAG == "Y") {
                return 11
            } else when (list[position].m_FILE_TYPE) {
                "P" -> return 5
                "D" -> return 9
                "A" -> return 8
                "S" -> return 13
                "N" -> return 14
                "" -> return 1
            }

            // This is the incoming counterpart of code 2; unlisted types, "E" among them, are
            // shown as polls or events.
            return 3
        }
    }

    /**
     * Each layout is inflated against parent with attachToRoot false. The RecyclerView attaches
     * the row itself, while the parent still supplies the layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        when (type) {
            0 -> {
                val v: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.chat_message_from_me, parent, false)
                return msgFromMeViewHolder(v)
            }
            1 -> {
                val v: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.chat_message_to_me, parent, false)
                return msgToMeViewHolder(v)
            }
            8 -> {
                val v: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.voice_message_to_me, parent, false)
                return voiceToMeViewHolder(v)
            }
            2 -> {
                val v: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.poll_message_from_me, parent, false)
                return pollEventFromMeViewHolder(v)
            }
            3 -> {
                val v: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.poll_message_to_me, parent, false)
                return pollEventToMeViewHolder(v)
            }
            4 -> {
                val v: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.photo_message_from_me, parent, false)
                return photoFromMeViewHolder(v)
            }
            5 -> {
                val v: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.photo_message_to_me, parent, false)
                return photoToMeViewHolder(v)
            }
            6 -> {
                val v: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.file_message_from_me, parent, false)
                return fileFromMeViewHolder(v)
            }
            7 -> {
                val v: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.voice_message_from_me, parent, false)
                return voiceFromMeViewHolder(v)
            }
            9 -> {
                val v: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.file_message_to_me, parent, false)
                return fileToMeViewHolder(v)
            }
            10 -> {
                val v: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.delete_msg_from_me, parent, false)
                return delFromMeViewHolder(v)
            }
            11 -> {
                val v: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.delete_msg_to_me, parent, false)
                return delToMeViewHolder(v)
            }
            12 -> {
                val v: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.submit_message_from_me, parent, false)
                return submitFromMeViewHolder(v)
            }
            13 -> {
                val v: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.submit_message_to_me, parent, false)
                return submitToMeViewHolder(v)
            }
            else -> {
                // Code 14 and any value not matched above land here as an alert row.
                val v: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.alert_message_from_me, parent, false)
                return alertViewHolder(v)
            }
        }
    }

    /**
     * Flow for each row: it resets or animates the background, works out whether the day header
     * shows, then fills the holder that matches itemViewType. Every branch sets both states of
     * each toggled view, because holders are reused across positions.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Fade the selected message's background from the highlight colour back to white
        if (selectedItem == list[position].m_MESSAGE_GROUP_SEQ.toInt()) {
            val colorFrom = context.resources.getColor(R.color.colorHighlight)
            val colorTo = context.resources.getColor(R.color.colorWhite)
            // ArgbEvaluator blends each colour channel separately, so the row fades from the
            // highlight colour to white over the 500 ms set below.
            val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo)
            colorAnimation.duration = 500
            colorAnimation.addUpdateListener { animator ->
                holder.itemView.setBackgroundColor(animator.animatedValue as Int)
            }
            colorAnimation.start()
        } else {
            // An explicit white is set because a reused holder may carry a colour from an earlier
            // bind. An animator started for an earlier bind is not cancelled, but it also ends on
            // white within 500 ms.
            holder.itemView.setBackgroundColor(Color.parseColor("#FFFFFF"))
        }

        val currentItem: ChatMessage = list[position]
        // The date header is hidden when compareDates matches this message against the following one
        var dateInvisible = false
        // The check is true only when a next message exists. With 5 items, positions 0 to 3 are
        // compared with the one after them, and position 4, the last, always shows its header.
        if (position <= list.size - 2) {
            val nextItem: ChatMessage = list[position + 1]
            dateInvisible =
                DateStringHelper.compareDates(nextItem.m_SENT_TIME, currentItem.m_SENT_TIME)
        }
        // itemViewType is the code returned by getItemViewType, and the cast in each branch relies
        // on onCreateViewHolder having built the matching holder class.
        when (holder.itemViewType) {
            0 -> {
                holder as msgFromMeViewHolder
                // A long press on the user's own bubble passes the captured message to
                // presenter.deleteChatMessage. Returning true consumes the gesture.
                holder.bubble.setOnLongClickListener {
                    presenter.deleteChatMessage(currentItem)
                    true
                }
                holder.time.text = DateStringHelper.formatTime(currentItem.m_SENT_TIME)
                holder.msg.text = currentItem.m_MESSAGE_DTL
                if (dateInvisible == false) {
                    holder.date.text = DateStringHelper.formatDate(currentItem.m_SENT_TIME, context)
                    holder.date.visibility = View.VISIBLE
                } else
                    holder.date.visibility = View.GONE
            }
            1 -> {
                holder as msgToMeViewHolder
                holder.msg.text = currentItem.m_MESSAGE_DTL
                holder.time.text = DateStringHelper.formatTime(currentItem.m_SENT_TIME)
                // "D" marks a direct chat, where the single partner needs no name label. Group
                // messages show m_MESSAGE_FROM_DESC, and both visibilities are set so a reused
                // holder doesn't keep the wrong one.
                if (currentItem.m_GROUP_DIRECT_FLAG == "D") {
                    holder.sender.visibility = View.GONE
                } else {
                    holder.sender.text = currentItem.m_MESSAGE_FROM_DESC
                    holder.sender.visibility = View.VISIBLE
                }
                if (dateInvisible == false) {
                    holder.date.text = DateStringHelper.formatDate(currentItem.m_SENT_TIME, context)
                    holder.date.visibility = View.VISIBLE
                } else
                    holder.date.visibility = View.GONE

                // A non-empty URL loads the avatar through Glide with the placeholder shown
                // meanwhile. An empty one first clears any request still bound to this reused
                // view, so a late result from an earlier row cannot replace the placeholder.
                if (currentItem.m_PROFILE_PIC != "") {
                    GlideApp.with(context).asBitmap()
                        .placeholder(R.drawable.user_placeholder).load(currentItem.m_PROFILE_PIC)
                        .into(object : BitmapImageViewTarget(holder.icon) {
                            // The custom target writes the decoded bitmap straight into the avatar
                            // view; a null resource clears the image.
                            override fun setResource(resource: Bitmap?) {
                                holder.icon.setImageBitmap(resource)
                            }
                        })
                } else {
                    GlideApp.with(context).clear(holder.icon)
                    holder.icon.setImageResource(R.drawable.user_placeholder)
                }
            }
            // Code 2 covers every own message type not listed in getItemViewType, so the branch
            // chooses between event and poll from m_FILE_TYPE alone.
            2 -> {
                holder as pollEventFromMeViewHolder
                holder.poll.text = currentItem.m_MESSAGE_DTL
                holder.bubble.setOnLongClickListener {
                    presenter.deleteChatMessage(currentItem)
                    true
                }
                holder.time.text = DateStringHelper.formatTime(currentItem.m_SENT_TIME)
                // Only "E" is treated as an event; any other code here becomes a poll. Either way,
                // the more link opens the item by m_TYPE_TID through FileHelper, and each bind
                // replaces the listener.
                if (currentItem.m_FILE_TYPE == "E") {
                    holder.poll.text = context.resources.getText(R.string.new_event)
                    holder.more.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            FileHelper.openEvent(context, currentItem.m_TYPE_TID)
                        }
                    })
                } else {
                    holder.poll.text = context.resources.getText(R.string.new_poll)
                    holder.more.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            FileHelper.openPoll(context, currentItem.m_TYPE_TID)
                        }
                    })
                }
                holder.pollTitle.text = currentItem.m_MESSAGE_DTL

                // The poster comes from m_FILE_URL when one is set and shows colorCancel while
                // loading. Without a URL, a bundled background for the same event-or-poll choice
                // is used.
                if (currentItem.m_FILE_URL != "") {
                    GlideApp.with(context).asBitmap()
                        .placeholder(R.color.colorCancel).load(currentItem.m_FILE_URL)
                        .into(object : BitmapImageViewTarget(holder.poster) {
                            override fun setResource(resource: Bitmap?) {
                                holder.poster.setImageBitmap(resource)
                            }
                        })
                } else {
                    if (currentItem.m_FILE_TYPE == "E") {
                        holder.poster.setImageResource(R.drawable.event_background)
                    } else {
                        holder.poster.setImageResource(R.drawable.poll_background)
                    }
                }
                if (dateInvisible == false) {
                    holder.date.text = DateStringHelper.formatDate(currentItem.m_SENT_TIME, context)
                    holder.date.visibility = View.VISIBLE
                } else
                    holder.date.visibility = View.GONE
            }
            // This mirrors code 2 for incoming items: it adds the sender label and avatar and
            // drops the delete long press.
            3 -> {
                holder as pollEventToMeViewHolder
                holder.poll.text = currentItem.m_MESSAGE_DTL
                holder.time.text = DateStringHelper.formatTime(currentItem.m_SENT_TIME)
                if (currentItem.m_GROUP_DIRECT_FLAG == "D") {
                    holder.sender.visibility = View.GONE
                } else {
                    holder.sender.text = currentItem.m_MESSAGE_FROM_DESC
                    holder.sender.visibility = View.VISIBLE
                }
                if (currentItem.m_FILE_TYPE == "E") {
                    holder.poll.text = context.resources.getText(R.string.new_event)
                    holder.more.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            FileHelper.openEvent(context, currentItem.m_TYPE_TID)
                        }
                    })
                } else {
                    holder.poll.text = context.resources.getText(R.string.new_poll)
                    holder.more.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            FileHelper.openPoll(context, currentItem.m_TYPE_TID)
                        }
                    })
                }
                holder.pollTitle.text = currentItem.m_MESSAGE_DTL

                if (currentItem.m_FILE_URL != "") {
                    GlideApp.with(context).asBitmap()
                        .placeholder(R.color.colorCancel).load(currentItem.m_FILE_URL)
                        .into(object : BitmapImageViewTarget(holder.poster) {
                            override fun setResource(resource: Bitmap?) {
                                holder.poster.setImageBitmap(resource)
                            }
                        })
                } else {
                    if (currentItem.m_FILE_TYPE == "E") {
                        holder.poster.setImageResource(R.drawable.event_background)
                    } else {
                        holder.poster.setImageResource(R.drawable.poll_background)
                    }
                }

                if (dateInvisible == false) {
                    holder.date.text = DateStringHelper.formatDate(currentItem.m_SENT_TIME, context)
                    holder.date.visibility = View.VISIBLE
                } else
                    holder.date.visibility = View.GONE

                if (currentItem.m_PROFILE_PIC != "") {
                    GlideApp.with(context).asBitmap()
                        .placeholder(R.drawable.user_placeholder).load(currentItem.m_PROFILE_PIC)
                        .into(object : BitmapImageViewTarget(holder.icon) {
                            override fun setResource(resource: Bitmap?) {
                                holder.icon.setImageBitmap(resource)
                            }
                        })
                } else {
                    GlideApp.with(context).clear(holder.icon)
                    holder.icon.setImageResource(R.drawable.user_placeholder)
                }
            }
            // Own photo: it has the delete long press, an optional caption, the day header, the
            // image and a tap that opens the file.
            4 -> {
                holder as photoFromMeViewHolder
                holder.bubble.setOnLongClickListener {
                    presenter.deleteChatMessage(currentItem)
                    true
                }
                holder.time.text = DateStringHelper.formatTime(currentItem.m_SENT_TIME)
                // Any non-empty caption is shown, even one of only spaces; an empty caption
                // collapses the text view so the bubble holds just the photo.
                if (currentItem.m_MESSAGE_DTL.length > 0) {
                    holder.msg.text = currentItem.m_MESSAGE_DTL
                    holder.msg.visibility = View.VISIBLE
                } else {
                    holder.msg.visibility = View.GONE
                }
                if (dateInvisible == false) {
                    holder.date.text = DateStringHelper.formatDate(currentItem.m_SENT_TIME, context)
                    holder.date.visibility = View.VISIBLE
                } else
                    holder.date.visibility = View.GONE
                if (currentItem.m_FILE_URL != "") {
                    // DiskCacheStrategy.DATA keeps the fetched original bytes on disk rather than
                    // the resized result, so a later bind or a different size decodes from local
                    // data instead of fetching again.
                    GlideApp.with(context).asBitmap().load(currentItem.m_FILE_URL)
                        .placeholder(R.color.colorCancel)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(object : BitmapImageViewTarget(holder.photo) {
                            override fun setResource(resource: Bitmap?) {
                                holder.photo.setImageBitmap(resource)
                            }
                        })
                } else {
                    // Without a URL, the gallery drawable stands in; the tap listener below is
                    // still set and passes m_FILE_URL as it is.
                    holder.photo.setImageResource(R.drawable.gallery)
                }
                // The tap hands the photo URL to FileHelper.openFile with an empty third argument,
                // the same call the file rows use.
                holder.photo.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        FileHelper.openFile(context, currentItem.m_FILE_URL, "")
                    }
                })

            }
            // This mirrors code 4 for incoming photos: it adds the sender label and avatar and
            // drops the delete long press.
            5 -> {
                holder as photoToMeViewHolder
                holder.time.text = DateStringHelper.formatTime(currentItem.m_SENT_TIME)
                if (currentItem.m_MESSAGE_DTL.length > 0) {
                    holder.msg.text = currentItem.m_MESSAGE_DTL
                    holder.msg.visibility = View.VISIBLE
                } else {
                    holder.msg.visibility = View.GONE
                }
                if (currentItem.m_GROUP_DIRECT_FLAG == "D") {
                    holder.sender.visibility = View.GONE
                } else {
                    holder.sender.text = currentItem.m_MESSAGE_FROM_DESC
                    holder.sender.visibility = View.VISIBLE
                }
                if (dateInvisible == false) {
                    holder.date.text = DateStringHelper.formatDate(currentItem.m_SENT_TIME, context)
                    holder.date.visibility = View.VISIBLE
                } else
                    holder.date.visibility = View.GONE
                if (currentItem.m_FILE_URL != "") {
                    GlideApp.with(context).asBitmap().load(currentItem.m_FILE_URL)
                        .placeholder(R.color.colorCancel)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(object : BitmapImageViewTarget(holder.photo) {
                            override fun setResource(resource: Bitmap?) {
                                holder.photo.setImageBitmap(resource)
                            }
                        })
                } else {
                    holder.photo.setImageResource(R.drawable.gallery)
                }
                holder.photo.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        FileHelper.openFile(context, currentItem.m_FILE_URL, "")
                    }
                })

                if (currentItem.m_PROFILE_PIC != "") {
                    GlideApp.with(context).asBitmap()
                        .placeholder(R.drawable.user_placeholder).load(currentItem.m_PROFILE_PIC)
                        .into(object : BitmapImageViewTarget(holder.icon) {
                            override fun setResource(resource: Bitmap?) {
                                holder.icon.setImageBitmap(resource)
                            }
                        })
                } else {
                    GlideApp.with(context).clear(holder.icon)
                    holder.icon.setImageResource(R.drawable.user_placeholder)
                }
            }
            // Own file: the text doubles as the open link, and the bubble carries the delete long
            // press.
            6 -> {
                holder as fileFromMeViewHolder
                holder.msg.text = currentItem.m_MESSAGE_DTL
                holder.bubble.setOnLongClickListener {
                    presenter.deleteChatMessage(currentItem)
                    true
                }
                holder.time.text = DateStringHelper.formatTime(currentItem.m_SENT_TIME)
                holder.msg.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        FileHelper.openFile(context, currentItem.m_FILE_URL, "")
                    }
                })
                if (dateInvisible == false) {
                    holder.date.text = DateStringHelper.formatDate(currentItem.m_SENT_TIME, context)
                    holder.date.visibility = View.VISIBLE
                } else
                    holder.date.visibility = View.GONE

            }
            // Own voice note. Playback state lives in the holder, so it survives scrolling only
            // until onViewRecycled releases the player.
            7 -> {
                holder as voiceFromMeViewHolder
                holder.bubble.setOnLongClickListener {
                    presenter.deleteChatMessage(currentItem)
                    true
                }
                // A tap while playing pauses and stops the updater. Otherwise the player goes back
                // to idle with reset, the only state in which setDataSource is allowed. So a tap
                // after a pause or a completion prepares the clip again and plays it from the
                // start instead of resuming.
                holder.playPauseBtn.setOnClickListener {
                    if (holder.isPlaying) {
                        holder.mPlayer.pause()
                        holder.mSeekbarUpdateHandler.removeCallbacks(holder.mUpdateSeekbar)
                        holder.isPlaying = false
                    } else {
                        holder.mPlayer.reset()
                        holder.mPlayer.setDataSource(currentItem.m_FILE_URL)
                        // The source at m_FILE_URL is fetched off the main thread; playback starts
                        // once it is ready, and duration is only valid from then on. A source that
                        // cannot be fetched is reported, and the completion listener (run after an
                        // error not handled) ends the play.
                        holder.mPlayer.setOnPreparedListener {
                            holder.seekBar.max = holder.mPlayer.duration
                            holder.mPlayer.start()
                            // mUpdateSeekbar reposts itself every 50 ms, so it keeps running until
                            // removeCallbacks is called on pause, completion or recycling.
                            holder.mSeekbarUpdateHandler.post(holder.mUpdateSeekbar)
                            holder.isPlaying = true
                        }
                        holder.mPlayer.setOnErrorListener { _, _, _ -> User.showRequestFailed(context); false }
                        // prepareAsync returns at once; until the prepared callback runs,
                        // isPlaying stays false and the bar is not updated.
                        holder.mPlayer.prepareAsync()
                    }
                }
                // The listener is attached at each bind to the current player. It stops the
                // updater, rewinds the bar to 0 and clears the flag, so the next tap starts over.
                holder.mPlayer.setOnCompletionListener {
                    holder.mSeekbarUpdateHandler.removeCallbacks(holder.mUpdateSeekbar)
                    holder.seekBar.progress = 0
                    holder.isPlaying = false
                }
                // Only the sent time and the day header are bound here; this layout has no text
                // body.
                holder.time.text = DateStringHelper.formatTime(currentItem.m_SENT_TIME)
                if (dateInvisible == false) {
                    holder.date.text = DateStringHelper.formatDate(currentItem.m_SENT_TIME, context)
                    holder.date.visibility = View.VISIBLE
                } else
                    holder.date.visibility = View.GONE

            }
            // This mirrors code 7 for incoming voice notes: it adds the sender label and avatar
            // and drops the delete long press.
            8 -> {
                holder as voiceToMeViewHolder
                if (currentItem.m_GROUP_DIRECT_FLAG == "D") {
                    holder.sender.visibility = View.GONE
                } else {
                    holder.sender.text = currentItem.m_MESSAGE_FROM_DESC
                    holder.sender.visibility = View.VISIBLE
                }
                // It toggles exactly as in code 7: pause, or reset and prepare the clip again from
                // the start.
                holder.playPauseBtn.setOnClickListener {
                    if (holder.isPlaying) {
                        holder.mPlayer.pause()
                        holder.mSeekbarUpdateHandler.removeCallbacks(holder.mUpdateSeekbar)
                        holder.isPlaying = false
                    } else {
                        holder.mPlayer.reset()
                        holder.mPlayer.setDataSource(currentItem.m_FILE_URL)
                        // Fetched off the main thread as for the sender's bubble.
                        holder.mPlayer.setOnPreparedListener {
                            // Duration is in milliseconds and only valid once prepared. It matches
                            // the unit of currentPosition used by the seek bar updater.
                            holder.seekBar.max = holder.mPlayer.duration
                            holder.mPlayer.start()
                            holder.mSeekbarUpdateHandler.post(holder.mUpdateSeekbar)
                            holder.isPlaying = true
                        }
                        holder.mPlayer.setOnErrorListener { _, _, _ -> User.showRequestFailed(context); false }
                        holder.mPlayer.prepareAsync()
                    }
                }
                // The reset on completion matches code 7, so the next tap replays from 0.
                holder.mPlayer.setOnCompletionListener {
                    holder.mSeekbarUpdateHandler.removeCallbacks(holder.mUpdateSeekbar)
                    holder.seekBar.progress = 0
                    holder.isPlaying = false
                }
                holder.time.text = DateStringHelper.formatTime(currentItem.m_SENT_TIME)
                if (dateInvisible == false) {
                    holder.date.text = DateStringHelper.formatDate(currentItem.m_SENT_TIME, context)
                    holder.date.visibility = View.VISIBLE
                } else
                    holder.date.visibility = View.GONE

                if (currentItem.m_PROFILE_PIC != "") {
                    GlideApp.with(context).asBitmap()
                        .placeholder(R.drawable.user_placeholder).load(currentItem.m_PROFILE_PIC)
                        .into(object : BitmapImageViewTarget(holder.icon) {
                            override fun setResource(resource: Bitmap?) {
                                holder.icon.setImageBitmap(resource)
                            }
                        })
                } else {
                    GlideApp.with(context).clear(holder.icon)
                    holder.icon.setImageResource(R.drawable.user_placeholder)
                }
            }
            // This mirrors code 6 for incoming files, with the sender label and avatar added.
            9 -> {
                holder as fileToMeViewHolder
                holder.msg.text = currentItem.m_MESSAGE_DTL
                if (currentItem.m_GROUP_DIRECT_FLAG == "D") {
                    holder.sender.visibility = View.GONE
                } else {
                    holder.sender.text = currentItem.m_MESSAGE_FROM_DESC
                    holder.sender.visibility = View.VISIBLE
                }
                holder.time.text = DateStringHelper.formatTime(currentItem.m_SENT_TIME)
                holder.msg.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        FileHelper.openFile(context, currentItem.m_FILE_URL, "")
                    }
                })
                if (dateInvisible == false) {
                    holder.date.text = DateStringHelper.formatDate(currentItem.m_SENT_TIME, context)
                    holder.date.visibility = View.VISIBLE
                } else
                    holder.date.visibility = View.GONE

                if (currentItem.m_PROFILE_PIC != "") {
                    GlideApp.with(context).asBitmap()
                        .placeholder(R.drawable.user_placeholder).load(currentItem.m_PROFILE_PIC)
                        .into(object : BitmapImageViewTarget(holder.icon) {
                            override fun setResource(resource: Bitmap?) {
                                holder.icon.setImageBitmap(resource)
                            }
                        })
                } else {
                    GlideApp.with(context).clear(holder.icon)
                    holder.icon.setImageResource(R.drawable.user_placeholder)
                }
            }
            // A deleted own message keeps only its day header; it has no body, time or long press.
            10 -> {
                holder as delFromMeViewHolder
                if (dateInvisible == false) {
                    holder.date.text = DateStringHelper.formatDate(currentItem.m_SENT_TIME, context)
                    holder.date.visibility = View.VISIBLE
                } else
                    holder.date.visibility = View.GONE

            }
            // A deleted incoming message keeps the day header and the sender's avatar.
            11 -> {
                holder as delToMeViewHolder
                if (dateInvisible == false) {
                    holder.date.text = DateStringHelper.formatDate(currentItem.m_SENT_TIME, context)
                    holder.date.visibility = View.VISIBLE
                } else
                    holder.date.visibility = View.GONE

                if (currentItem.m_PROFILE_PIC != "") {
                    GlideApp.with(context).asBitmap()
                        .placeholder(R.drawable.user_placeholder).load(currentItem.m_PROFILE_PIC)
                        .into(object : BitmapImageViewTarget(holder.icon) {
                            override fun setResource(resource: Bitmap?) {
                                holder.icon.setImageBitmap(resource)
                            }
                        })
                } else {
                    GlideApp.with(context).clear(holder.icon)
                    holder.icon.setImageResource(R.drawable.user_placeholder)
                }
            }
            // Own submit record: like state and count, an optional like effect on the activity,
            // avatar, sender name, time and a detail line built from JSON.
            12->{
                holder as submitFromMeViewHolder
                // The raw m_LIKECOUNT string is shown as it is, so an empty value leaves the count
                // blank.
                holder.count.text =currentItem.m_LIKECOUNT
                // The empty check short-circuits before toInt, so "" is skipped, while a non-empty
                // value that is not an integer throws NumberFormatException. Any count of 1 or
                // more calls startLikeFall on each bind of this row, for example every time it
                // scrolls back into view.
                if (currentItem.m_LIKECOUNT!=""&&currentItem.m_LIKECOUNT.toInt()>0){
                    activity.startLikeFall() }
                // "Y" shows the filled blue thumb; any other value, including empty, shows the
                // outline.
                if (currentItem.WASLIKE=="Y"){
                    holder.like.setImageResource(R.drawable.thumbsup_blue)
                }else{
                    holder.like.setImageResource(R.drawable.thumbsup)
                }
                holder.like.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(p0: View?) {
                        // Each tap fires a one-shot burst from the like view. It emits 5 thumbs
                        // that live 800 ms, are scaled 0.7 to 1.3, move at 0.1 to 0.25 speed under
                        // a small acceleration at 90 degrees, and fade over their last 200 ms.
                        ParticleSystem(activity, 5, R.drawable.thumbsup_blue, 800)
                            .setScaleRange(0.7f, 1.3f)
                            .setSpeedRange(0.1f, 0.25f)
                            .setAcceleration(0.0001f, 90)
                            .setFadeOut(200, AccelerateInterpolator())
                            .oneShot(holder.like, 5)

                        // Only a message not yet liked calls likeSubmit with MESSAGE_TID. The
                        // adapter does not change WASLIKE itself, so the captured item still reads
                        // as not liked until its list entry is updated and rebound, and each tap
                        // before then calls likeSubmit again.
                        if (currentItem.WASLIKE!="Y"){
                            presenter.likeSubmit(currentItem.MESSAGE_TID)
                        }

                    }
                })
                if (dateInvisible == false) {
                    holder.date.text = DateStringHelper.formatDate(currentItem.m_SENT_TIME, context)
                    holder.date.visibility = View.VISIBLE
                } else
                    holder.date.visibility = View.GONE

                if (currentItem.m_PROFILE_PIC != "") {
                    GlideApp.with(context).asBitmap()
                        .placeholder(R.drawable.user_placeholder).load(currentItem.m_PROFILE_PIC)
                        .into(object : BitmapImageViewTarget(holder.icon) {
                            override fun setResource(resource: Bitmap?) {
                                holder.icon.setImageBitmap(resource)
                            }
                        })
                } else {
                    GlideApp.with(context).clear(holder.icon)
                    holder.icon.setImageResource(R.drawable.user_placeholder)
                }
                // The sender name is shown on both sides of submit rows, unlike the text rows,
                // which hide it for own messages.
                holder.name.text =currentItem.m_MESSAGE_FROM_DESC
                holder.time.text =DateStringHelper.formatTime(currentItem.m_SENT_TIME)
                // The TypeToken carries the SubmitRecord type into Gson. m_MESSAGE_DTL must hold a
                // JSON object for it: malformed JSON throws, and an empty string makes Gson return
                // null, which the cast then rejects.
                val detailType: Type = object : TypeToken<SubmitRecord>() {}.type
                val detailobj = Gson().fromJson<Any>(currentItem.m_MESSAGE_DTL, detailType) as SubmitRecord
                // The detail line collects each non-zero figure in a fixed order: AFYP, AFYC, FYP,
                // FYC, RECRUIT, CASE, H&P. Each is written as a smaller label, the bold value,
                // then two spaces. For example, AFYP "1200", FYP "350.5" and all others "0" give
                // "AFYP: 1200  FYP: 350.5  ".
                var detailString =SpannableStringBuilder("")
                if (detailobj.m_AFYP.toDouble()!=0.0){
                    val header =SpannableString("AFYP: ")
                    // RelativeSizeSpan(0.8f) draws the label at 80% of the view's text size.
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over text appended at
                    // its ends, and append copies the span into detailString.
                    header.setSpan(RelativeSizeSpan(0.8f), 0, header.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    detailString.append(header)
                    val boldbalance =SpannableStringBuilder(detailobj.m_AFYP)
                    boldbalance.setSpan(StyleSpan(Typeface.BOLD), 0, boldbalance.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    detailString.append(boldbalance)
                    // Two spaces separate entries, which leaves two trailing spaces after the last
                    // one shown.
                    detailString.append("  ")
                }
                if (detailobj.m_AFYC.toDouble()!=0.0){
                    val header =SpannableString("AFYC: ")
                    header.setSpan(RelativeSizeSpan(0.8f), 0, header.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    detailString.append(header)
                    val boldbalance =SpannableString(detailobj.m_AFYC)
                    boldbalance.setSpan(StyleSpan(Typeface.BOLD), 0, boldbalance.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    detailString.append(boldbalance)
                    detailString.append("  ")
                }

                if (detailobj.m_FYP.toDouble()!=0.0){
                    val header =SpannableString("FYP: ")
                    header.setSpan(RelativeSizeSpan(0.8f), 0, header.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    detailString.append(header)
                    val boldbalance =SpannableString(detailobj.m_FYP)
                    boldbalance.setSpan(StyleSpan(Typeface.BOLD), 0, boldbalance.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    detailString.append(boldbalance)
                    detailString.append("  ")
                }
                if (detailobj.m_FYC.toDouble()!=0.0){
                    val header =SpannableString("FYC: ")
                    header.setSpan(RelativeSizeSpan(0.8f), 0, header.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    detailString.append(header)
                    val boldbalance =SpannableString(detailobj.m_FYC)
                    boldbalance.setSpan(StyleSpan(Typeface.BOLD), 0, boldbalance.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    detailString.append(boldbalance)
                    detailString.append("  ")
                }
                if (detailobj.m_RECRUIT.toDouble()!=0.0){
                    val header =SpannableString("RECRUIT: ")
                    header.setSpan(RelativeSizeSpan(0.8f), 0, header.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    detailString.append(header)
                    val boldbalance =SpannableString(detailobj.m_RECRUIT)
                    boldbalance.setSpan(StyleSpan(Typeface.BOLD), 0, boldbalance.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    detailString.append(boldbalance)
                    detailString.append("  ")
                }
                if (detailobj.m_CASE.toDouble()!=0.0){
                    val header =SpannableString("CASE: ")
                    header.setSpan(RelativeSizeSpan(0.8f), 0, header.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    detailString.append(header)
                    val boldbalance =SpannableString(detailobj.m_CASE)
                    boldbalance.setSpan(StyleSpan(Typeface.BOLD), 0, boldbalance.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    detailString.append(boldbalance)
                    detailString.append("  ")
                }
                if (detailobj.m_HNP.toDouble()!=0.0){
                    // m_HNP is the field behind the "H&P" label.
                    val header =SpannableString("H&P: ")
                    header.setSpan(RelativeSizeSpan(0.8f), 0, header.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    detailString.append(header)
                    val boldbalance =SpannableString(detailobj.m_HNP)
                    boldbalance.setSpan(StyleSpan(Typeface.BOLD), 0, boldbalance.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    detailString.append(boldbalance)
                    detailString.append("  ")
                }
                // If every figure is zero, the builder stays empty and the detail view shows
                // nothing.
                holder.detail.text=detailString

            }
            // Incoming submit record: the same binding as code 12 except that it does not call
            // startLikeFall.
            13->{
                holder as submitToMeViewHolder
                holder.count.text =currentItem.m_LIKECOUNT
                if (currentItem.WASLIKE=="Y"){
                    holder.like.setImageResource(R.drawable.thumbsup_blue)
                }else{
                    holder.like.setImageResource(R.drawable.thumbsup)
                }
                holder.like.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(p0: View?) {
                        ParticleSystem(activity, 5, R.drawable.thumbsup_blue, 800)
                            .setScaleRange(0.7f, 1.3f)
                            .setSpeedRange(0.1f, 0.25f)
                            .setAcceleration(0.0001f, 90)
                            .setFadeOut(200, AccelerateInterpolator())
                            .oneShot(holder.like, 5)

                        // The rule is the same as for own records: only an item not yet liked is
                        // sent, and the burst plays on every tap regardless.
                        if (currentItem.WASLIKE!="Y"){
                            presenter.likeSubmit(currentItem.MESSAGE_TID)
                        }

                    }
                })
                if (dateInvisible == false) {
                    holder.date.text = DateStringHelper.formatDate(currentItem.m_SENT_TIME, context)
                    holder.date.visibility = View.VISIBLE
                } else
                    holder.date.visibility = View.GONE

                if (currentItem.m_PROFILE_PIC != "") {
                    GlideApp.with(context).asBitmap()
                        .placeholder(R.drawable.user_placeholder).load(currentItem.m_PROFILE_PIC)
                        .into(object : BitmapImageViewTarget(holder.icon) {
                            override fun setResource(resource: Bitmap?) {
                                holder.icon.setImageBitmap(resource)
                            }
                        })
                } else {
                    GlideApp.with(context).clear(holder.icon)
                    holder.icon.setImageResource(R.drawable.user_placeholder)
                }

                holder.name.text =currentItem.m_MESSAGE_FROM_DESC
                holder.time.text =DateStringHelper.formatTime(currentItem.m_SENT_TIME)
                val detailType: Type = object : TypeToken<SubmitRecord>() {}.type
                // The same JSON precondition as code 12 applies: a malformed or empty
                // m_MESSAGE_DTL stops the bind with an exception.
                val detailobj = Gson().fromJson<Any>(currentItem.m_MESSAGE_DTL, detailType) as SubmitRecord
                // The figures, order, label styles and two-space separators are the same as in
                // code 12.
                var detailString =SpannableStringBuilder("")
                if (detailobj.m_AFYP.toDouble()!=0.0){
                    val header =SpannableString("AFYP: ")
                    header.setSpan(RelativeSizeSpan(0.8f), 0, header.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    detailString.append(header)
                    val boldbalance =SpannableStringBuilder(detailobj.m_AFYP)
                    boldbalance.setSpan(StyleSpan(Typeface.BOLD), 0, boldbalance.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    detailString.append(boldbalance)
                    detailString.append("  ")
                }
                if (detailobj.m_AFYC.toDouble()!=0.0){
                    val header =SpannableString("AFYC: ")
                    header.setSpan(RelativeSizeSpan(0.8f), 0, header.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    detailString.append(header)
                    val boldbalance =SpannableString(detailobj.m_AFYC)
                    boldbalance.setSpan(StyleSpan(Typeface.BOLD), 0, boldbalance.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    detailString.append(boldbalance)
                    detailString.append("  ")
                }

                if (detailobj.m_FYP.toDouble()!=0.0){
                    val header =SpannableString("FYP: ")
                    header.setSpan(RelativeSizeSpan(0.8f), 0, header.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    detailString.append(header)
                    val boldbalance =SpannableString(detailobj.m_FYP)
                    boldbalance.setSpan(StyleSpan(Typeface.BOLD), 0, boldbalance.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    detailString.append(boldbalance)
                    detailString.append("  ")
                }
                if (detailobj.m_FYC.toDouble()!=0.0){
                    val header =SpannableString("FYC: ")
                    header.setSpan(RelativeSizeSpan(0.8f), 0, header.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    detailString.append(header)
                    val boldbalance =SpannableString(detailobj.m_FYC)
                    boldbalance.setSpan(StyleSpan(Typeface.BOLD), 0, boldbalance.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    detailString.append(boldbalance)
                    detailString.append("  ")
                }
                if (detailobj.m_RECRUIT.toDouble()!=0.0){
                    val header =SpannableString("RECRUIT: ")
                    header.setSpan(RelativeSizeSpan(0.8f), 0, header.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    detailString.append(header)
                    val boldbalance =SpannableString(detailobj.m_RECRUIT)
                    boldbalance.setSpan(StyleSpan(Typeface.BOLD), 0, boldbalance.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    detailString.append(boldbalance)
                    detailString.append("  ")
                }
                if (detailobj.m_CASE.toDouble()!=0.0){
                    val header =SpannableString("CASE: ")
                    header.setSpan(RelativeSizeSpan(0.8f), 0, header.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    detailString.append(header)
                    val boldbalance =SpannableString(detailobj.m_CASE)
                    boldbalance.setSpan(StyleSpan(Typeface.BOLD), 0, boldbalance.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    detailString.append(boldbalance)
                    detailString.append("  ")
                }
                if (detailobj.m_HNP.toDouble()!=0.0){
                    val header =SpannableString("H&P: ")
                    header.setSpan(RelativeSizeSpan(0.8f), 0, header.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    detailString.append(header)
                    val boldbalance =SpannableString(detailobj.m_HNP)
                    boldbalance.setSpan(StyleSpan(Typeface.BOLD), 0, boldbalance.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    detailString.append(boldbalance)
                    detailString.append("  ")
                }
                holder.detail.text=detailString

            }
            else -> {
                // Alert rows are reached for code 14 and for any code not matched above; they
                // carry no side, avatar or time.
                holder as alertViewHolder
                // The line joins the sender description, the has_created string and the message
                // text with single spaces; for example "Sales", the resolved string and "Q3 poll"
                // read as "Sales <has_created> Q3 poll".
                holder.alert.text =
                    currentItem.m_MESSAGE_FROM_DESC + " " + context.resources.getString(R.string.has_created) + " " + currentItem.m_MESSAGE_DTL
                if (dateInvisible == false) {
                    holder.date.text = DateStringHelper.formatDate(currentItem.m_SENT_TIME, context)
                    holder.date.visibility = View.VISIBLE
                } else
                    holder.date.visibility = View.GONE

            }
        }
    }

    /**
     * This is the live size of list, so it changes as soon as the list does, whether or not the
     * adapter has been notified.
     */
    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * A voice row that leaves the list (or the screen, which drops its adapter when destroyed)
     * stops playing and releases its player; the next voice message it shows gets a new one.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is voiceFromMeViewHolder) {
            // The updater goes first so that it stops reading currentPosition from the player that
            // is about to be released.
            holder.mSeekbarUpdateHandler.removeCallbacks(holder.mUpdateSeekbar)
            // release frees the native player, and a released MediaPlayer cannot be reset or used
            // again.
            holder.mPlayer.release()
            // A fresh instance leaves the holder ready for its next bind, which attaches new
            // listeners to it.
            holder.mPlayer = MediaPlayer()
            // The bar and the flag are cleared so that the next message bound here starts stopped
            // at 0.
            holder.seekBar.progress = 0
            holder.isPlaying = false
        } else if (holder is voiceToMeViewHolder) {
            // The incoming voice holder is torn down in the same order, for the same reasons.
            holder.mSeekbarUpdateHandler.removeCallbacks(holder.mUpdateSeekbar)
            holder.mPlayer.release()
            holder.mPlayer = MediaPlayer()
            holder.seekBar.progress = 0
            holder.isPlaying = false
        }
    }
}
