/*
 * Binds a mixed list of pending events, polls and tasks to full-height cards inside a
 * ListView-style adapter, picking one of three layouts by the runtime type of each item.
 * getItemViewType sorts an item into a type, and getView inflates or reuses a card, fills it
 * through a holder kept in the view's tag, and wires buttons that change the item's attendance or
 * task flags before passing it to the presenter. Poll cards take their options from the shared
 * choiceList and show them in a nested RecyclerView. The presenter owns all server submission.
 */
package com.elvovik.manage.agency.adapter

import android.graphics.Bitmap
import android.os.Build
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.jgabrielfreitas.core.BlurImageView
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.fragment.ChatFragment
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.glide.GlideRequest
import com.elvovik.manage.agency.interfaces.ChatroomPresenter
import com.elvovik.manage.agency.model.Event
import com.elvovik.manage.agency.model.Poll
import com.elvovik.manage.agency.model.PollOption
import com.elvovik.manage.agency.model.Task

import jp.wasabeef.blurry.Blurry

/**
 * The base ArrayAdapter is handed the same list, so its item count is the size of this list, and
 * getView reads items straight from it by position.
 */
class PendingCardAdapter(
    val list: ArrayList<Any>,
    val choiceList: ArrayList<PollOption>,
    val fragment: ChatFragment,
    val presenter: ChatroomPresenter
) : ArrayAdapter<Any>(fragment.context, 0, list) {
    /**
     * Must equal the number of distinct values getItemViewType returns (0, 1 and 2), because the
     * list view sizes its recycling pools from this count.
     */
    override fun getViewTypeCount(): Int {
        return 3
    }

    /**
     * Anything that is neither an Event nor a Poll falls into type 2, and getView then casts it to
     * Task, so the list is expected to hold only these three types.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            list[position] is Event -> 0
            list[position] is Poll -> 1
            else -> 2
        }
    }

    /**
     * Reuses contentView when its tag holds a holder of the right kind, otherwise inflates a fresh
     * layout and stores a new holder as its tag. Every bind rewrites all texts, sizes and click
     * listeners, so a recycled card never keeps data or handlers from the item it showed before.
     */
    override fun getView(position: Int, contentView: View?, parent: ViewGroup): View? {
        val item = list[position]
        var retView = contentView
        val type = getItemViewType(position)

        // Throws if the fragment is no longer attached to an activity; the same holds for the
        // metrics lookups below.
        val layoutInflater = fragment.activity!!.layoutInflater
        when (type) {

            0 -> {
                val holder: EventViewHolder
                if (retView == null || retView.tag is PollViewHolder) {
                    retView = layoutInflater.inflate(
                        R.layout.layout_pending_event,
                        parent, false
                    )
                    holder = EventViewHolder(retView)
                    // The holder is kept in the tag so that later binds of this view skip the
                    // findViewById lookups.
                    retView!!.tag = holder
                } else
                    holder = retView.tag as EventViewHolder
                val builder: GlideRequest<Bitmap>
                val item = item as Event
                val metrics = DisplayMetrics()
                fragment.activity!!.windowManager.defaultDisplay.getMetrics(metrics)
                // Each card is sized to 70% of the screen height; for example, a 1920-pixel-tall
                // display gives 1344 pixels.
                holder.cardView.layoutParams.height = (metrics.heightPixels * 0.7).toInt()
                holder.name.text = item.m_EVENT_TITLE
                holder.city.text = item.M_EVENT_DESC
                holder.location.text =item.M_EVENT_LOCATION
                // Keeps the first 16 characters of each date string, which requires both strings
                // to be at least that long, because substring throws otherwise.
                holder.time.text = StringBuilder().append(item.m_EVENT_START_DATE.substring(0,16)).append(" - ").append(item.m_EVENT_END_DATE.substring(0,16)).toString()
                // The listener captures this bind's item, so a tap always submits the item
                // currently shown even after the view has been recycled.
                holder.attend.setOnClickListener {view ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23 the theme-aware overload is used; older versions fall back
                        // to the single-argument form.
                        holder.attend.backgroundTintList = context!!.resources.getColorStateList(R.color.navGreen, null)

                    } else {
                        holder.attend.backgroundTintList = context!!.resources.getColorStateList(R.color.navGreen)
                    }
                    // Mutates the item held in the shared list before submitting it, so the "A" or
                    // "R" code stays on the item after the call.
                    item.m_ATTENDANCE = "A"
                    presenter.SubmitEventToServer(item)
                }
                holder.reject.setOnClickListener { view ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.reject.backgroundTintList = context!!.resources.getColorStateList(R.color.colorRed, null)

                    } else {
                        holder.reject.backgroundTintList = context!!.resources.getColorStateList(R.color.colorRed)
                    }
                    item.m_ATTENDANCE = "R"
                    presenter.SubmitEventToServer(item)

                }

                // Throws if the poster URL is null. An empty string falls through to the
                // placeholder branch instead.
                if (item.M_POSTER_URL!!.length>0) {
                    builder = GlideApp.with(context).
                        asBitmap().load(item.M_POSTER_URL).diskCacheStrategy(DiskCacheStrategy.DATA)
                    builder.into(object : BitmapImageViewTarget(holder.image) {
                        override fun setResource(resource: Bitmap?) {
                            holder.image.setImageBitmap(resource)
                            super.setResource(resource)


                        }
                    }
                    )
                    // Loads the same poster a second time into the background view; once the
                    // bitmap lands, Blurry captures that view and writes a blurred copy back into
                    // it asynchronously.
                    val blurBuilder = GlideApp.with(context).
                        asBitmap().load(item.M_POSTER_URL).diskCacheStrategy(DiskCacheStrategy.DATA)
                    blurBuilder.into(object : BitmapImageViewTarget(holder.blur) {
                        override fun setResource(resource: Bitmap?) {
                            holder.blur.setImageBitmap(resource)
                            Blurry.with(context).radius(10).sampling(8).async()
                                    .capture(holder.blur).into(holder.blur)
                            super.setResource(resource)

                        }
                    }
                    )


                }
                else {
                    // Clearing any pending Glide requests first stops a late poster from an
                    // earlier item from overwriting the placeholder on a recycled card.
                    GlideApp.with(context).clear(holder.image)
                    GlideApp.with(context).clear(holder.blur)
                    holder.image.setImageResource(R.drawable.event_background)
                    holder.blur.setImageResource(R.drawable.event_background)
                    holder.blur.setBlur(24)
                }


            }
            1 -> {
                val holder: PollViewHolder
                if (retView == null || retView.tag is EventViewHolder) {
                    retView = layoutInflater.inflate(
                        R.layout.layout_pending_poll,
                        parent, false
                    )
                    holder = PollViewHolder(retView)
                    retView!!.tag = holder
                } else
                    holder = retView.tag as PollViewHolder

                val item = item as Poll
                val metrics = DisplayMetrics()
                fragment.activity!!.windowManager.defaultDisplay.getMetrics(metrics)
                holder.cardView.layoutParams.height = (metrics.heightPixels * 0.7).toInt()
                // The header image takes 40% of the card height; for a 1344-pixel card, 537.6
                // truncates to 537.
                holder.image.layoutParams.height = (holder.cardView.layoutParams.height*0.40).toInt()
                holder.name.text = item.M_POLL_TITLE
                holder.city.text = item.M_POLL_DESC
                // Only options whose M_POLL_ID matches this poll's TID are shown. This local list
                // shadows the adapter's list field within this branch.
                val list = ArrayList(choiceList.filter { option -> option.M_POLL_ID == item.TID })
                // A new option adapter and layout manager are attached on every bind, so the
                // nested list always reflects the current poll.
                holder.rView.adapter = PollOptionAdapter(list, item, context, presenter)
                holder.rView.layoutManager = LinearLayoutManager(context)


            }
            else -> {
                val holder: TaskViewHolder
                // Unlike the other two branches, reuse here does not check the kind of holder in
                // the tag.
                if (retView == null) {
                    retView = layoutInflater.inflate(
                        R.layout.layout_pending_task,
                        parent, false
                    )
                    holder = TaskViewHolder(retView)
                    retView!!.tag = holder
                } else
                    holder = retView.tag as TaskViewHolder


                val item = item as Task
                val metrics = DisplayMetrics()
                fragment.activity!!.windowManager.defaultDisplay.getMetrics(metrics)
                holder.cardView.layoutParams.height = (metrics.heightPixels * 0.7).toInt()
                holder.image.layoutParams.height = (holder.cardView.layoutParams.height*0.40).toInt()
                holder.name.text = item.m_TASK_TITLE
                holder.city.text = item.m_TASK_DESC
                // Like the event dates, this moment string must have at least 16 characters.
                holder.time.text = item.m_TASK_MOMENT.substring(0,16)
                // Joined tasks only offer the complete button
                if(item.m_TASK_JOIN_FLAG=="Y"){
                    holder.complete.visibility = View.VISIBLE
                    holder.attend.visibility = View.GONE
                    holder.reject.visibility = View.GONE
                }
                else{
                    holder.complete.visibility = View.GONE
                    holder.attend.visibility = View.VISIBLE
                    holder.reject.visibility = View.VISIBLE
                }
                // Joining sets the join flag to "Y" and rejecting sets it to "N". Both send the
                // whole task through submitTaskToServer, and on the next bind the flag decides
                // which buttons are visible.
                holder.attend.setOnClickListener {view ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.attend.backgroundTintList = context!!.resources.getColorStateList(R.color.navGreen, null)

                    } else {
                        holder.attend.backgroundTintList = context!!.resources.getColorStateList(R.color.navGreen)
                    }
                    item.m_TASK_JOIN_FLAG = "Y"
                    presenter.submitTaskToServer(item)
                }
                holder.reject.setOnClickListener { view ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.reject.backgroundTintList = context!!.resources.getColorStateList(R.color.colorRed, null)

                    } else {
                        holder.reject.backgroundTintList = context!!.resources.getColorStateList(R.color.colorRed)
                    }
                    item.m_TASK_JOIN_FLAG = "N"
                    presenter.submitTaskToServer(item)

                }
                holder.complete.setOnClickListener { view ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.complete.backgroundTintList = context!!.resources.getColorStateList(R.color.colorShinePurple, null)

                    } else {
                        holder.complete.backgroundTintList = context!!.resources.getColorStateList(R.color.colorShinePurple)
                    }
                    // Completion changes only the complete flag; the join flag keeps whatever
                    // value it already had.
                    item.m_TASK_COMPLETE_FLAG = "Y"
                    presenter.submitTaskToServer(item)
                }

            }
        }
        // Returns the reused or newly inflated view, which by now always carries the holder for
        // its item's type.
        return retView
    }

    /**
     * Used only as a tag-held cache of child views for the list adapter; none of RecyclerView's
     * own binding machinery is used.
     */
    class EventViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var name: TextView = view.findViewById(R.id.item_tourist_spot_card_name)
        var city: TextView = view.findViewById(R.id.item_tourist_spot_card_city)
        var time: TextView = view.findViewById(R.id.item_time)
        var location: TextView = view.findViewById(R.id.item_location)
        var image = view.findViewById(R.id.item_tourist_spot_card_image) as ImageView
        var attend: TextView = view.findViewById(R.id.attend_btn)
        var reject: TextView = view.findViewById(R.id.reject_btn)
        var cardView: CardView = view.findViewById(R.id.event_card_view)

        /**
         * Background copy of the poster that receives either the Blurry result or the placeholder
         * with setBlur(24).
         */
        var blur: BlurImageView = view.findViewById(R.id.dogBlurImageView)
    }

    /**
     * Has no time or button fields; poll interaction is handled by the nested option list.
     */
    private class PollViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var name: TextView = view.findViewById(R.id.item_tourist_spot_card_name)
        var city: TextView = view.findViewById(R.id.item_tourist_spot_card_city)
        var image = view.findViewById(R.id.item_tourist_spot_card_image) as ImageView
        var rView: RecyclerView = view.findViewById(R.id.option_recycler_view)
        var cardView: CardView = view.findViewById(R.id.poll_card_view)
    }

    /**
     * Looks up the same view ids as the event holder plus complete_btn, so the task layout must
     * define all of them.
     */
    private class TaskViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var name: TextView = view.findViewById(R.id.item_tourist_spot_card_name)
        var city: TextView = view.findViewById(R.id.item_tourist_spot_card_city)
        var time: TextView =  view.findViewById(R.id.item_time)
        var image = view.findViewById(R.id.item_tourist_spot_card_image) as ImageView
        var attend: TextView = view.findViewById(R.id.attend_btn)
        var reject: TextView = view.findViewById(R.id.reject_btn)
        var cardView: CardView = view.findViewById(R.id.event_card_view)
        var blur: BlurImageView = view.findViewById(R.id.dogBlurImageView)
        var complete: TextView = view.findViewById(R.id.complete_btn)
    }

    /**
     * Declares a single swipe hook; nothing in this adapter calls it.
     */
    interface callback {
        fun swipe()
    }


}
