/*
 * Shows one row per year, each with a collapsible panel of twelve month labels, and marks in red
 * the months whose number string appears in that year's monthList. onBindViewHolder reads the
 * row's SubmitYearMonth from listFiltered and first resets all twelve labels to grey and
 * unclickable. It then colours each recognised month and gives it a click listener. A tap on a
 * marked month builds a SubmitRecordListingFragment carrying the year and month number and swaps
 * it into the activity's inner_layout container on the back stack. Tapping the row's container
 * toggles the month panel, opening it through expand() and closing it through
 * AnimationHelper.collapse, while rotating the arrow icon.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.fragment.SubmitRecordListingFragment
import com.elvovik.manage.agency.helper.AnimationHelper
import com.elvovik.manage.agency.model.SubmitYearMonth

// ********************************************************************************
// This class displays the list of years with their submitted months
// ********************************************************************************
class SubmitAnnualAdapter(var list: ArrayList<SubmitYearMonth>, val context: Context) : RecyclerView.Adapter<SubmitAnnualAdapter.ViewHolder>() {
    /**
     * Starts as the very same ArrayList object as list, not a copy, so items added to or removed
     * from list show up here until listFiltered is pointed at another list; reassigning list
     * itself later does not change this field. getItemCount and onBindViewHolder read only this
     * field, so whenever it or its contents change, RecyclerView must be told through a notify
     * call for the rows to match.
     */
    var listFiltered: ArrayList<SubmitYearMonth> = list

    /**
     * Holds the views of one inflated submit_list_item row, found once by id when the holder is
     * built so that each bind reuses them instead of searching the view tree again. Every id
     * looked up here must exist in that layout, because a null result cannot be stored in these
     * non-null Kotlin properties and fails when the holder is created.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var year: TextView = itemView.findViewById(R.id.year)
        var expand: ImageView = itemView.findViewById(R.id.expand)
        /**
         * months is the panel that expand() and AnimationHelper.collapse show and hide; view is
         * the clickable container whose listener toggles it, and expand is the arrow icon rotated
         * on each toggle.
         */
        var months: ConstraintLayout = itemView.findViewById(R.id.months)
        var view: ConstraintLayout = itemView.findViewById(R.id.container)
        /**
         * The twelve labels in calendar order, January to December, which onBindViewHolder greys
         * out on every bind and then marks only where monthList names their number.
         */
        var jan: TextView = itemView.findViewById(R.id.jan)
        var feb: TextView = itemView.findViewById(R.id.feb)
        var mar: TextView = itemView.findViewById(R.id.mar)
        var apr: TextView = itemView.findViewById(R.id.apr)
        var may: TextView = itemView.findViewById(R.id.may)
        var jun: TextView = itemView.findViewById(R.id.jun)
        var jul: TextView = itemView.findViewById(R.id.jul)
        var aug: TextView = itemView.findViewById(R.id.aug)
        var sep: TextView = itemView.findViewById(R.id.sep)
        var oct: TextView = itemView.findViewById(R.id.oct)
        var nov: TextView = itemView.findViewById(R.id.nov)
        var dec: TextView = itemView.findViewById(R.id.dec)

    }
    // ********************************************************************************
    // Bind resources to the list
    // ********************************************************************************
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to itself later; passing parent
        // still lets the row's layout params be built for that parent.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.submit_list_item, parent, false)
        return ViewHolder(v)
    }

    // ********************************************************************************
    // Bind resources to the months
    // ********************************************************************************
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position indexes listFiltered, the same list that getItemCount sizes, so every position
        // RecyclerView asks for is inside it.
        val item = listFiltered[position]
        // The year string is shown as stored and is also passed unchanged as the "year" argument
        // of any month tapped in this row.
        holder.year.text = item.year
        // Month numbers arrive as strings, "1" through "12" with no leading zero. Any other value,
        // such as "01", matches no branch and leaves every month unmarked. An empty monthList
        // leaves the whole year unmarked and unclickable.
        // A recycled row first loses the marks and listeners of the year it showed before.
        for (m in arrayOf(holder.jan, holder.feb, holder.mar, holder.apr, holder.may, holder.jun, holder.jul, holder.aug, holder.sep, holder.oct, holder.nov, holder.dec)) {
            // Grey is read with the single-argument getColor whatever the SDK level.
            m.setTextColor(context.resources.getColor(R.color.colorGrey))
            // The order of these two steps matters: setOnClickListener marks a view clickable even
            // when given null, so clickability is switched off only after the listener is cleared.
            // A later branch that sets a listener makes its label clickable again.
            m.setOnClickListener(null)
            m.isClickable = false
        }
        // Each entry of monthList is matched on its own, so entry order does not matter, and a
        // repeated entry such as two "3"s only repaints March and replaces its listener with an
        // identical one. Example: year "2019" with monthList ["1", "10"] leaves ten labels grey
        // and marks only January and October, whose taps send month 1 and month 10 with year
        // "2019".
        for(x in item.monthList){
            // Only months present in monthList are coloured and made clickable.
            when (x)  {
                "1" -> {
                    // The two-argument getColor that takes a Theme exists only from API 23 (M), so
                    // older devices fall back to the single-argument form; passing null supplies
                    // no theme.
                    val jan : TextView = holder.jan
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        jan.setTextColor(context.resources.getColor(R.color.colorRed, null))
                    }
                    else
                    {
                        jan.setTextColor(context.resources.getColor(R.color.colorRed))
                    }
                    // holder.jan and the local jan are the same view; setting the listener also
                    // turns clickability back on after the reset loop above.
                    holder.jan.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // Clicking a month casts the adapter's context to AppCompatActivity,
                            // so the adapter must be built with an activity context; any other
                            // Context throws ClassCastException only when a month is tapped, not
                            // when the list is shown.
                            // A new fragment instance is created on each tap, so tapping twice
                            // opens two stacked screens.
                            val recordListingFragment = SubmitRecordListingFragment.newInstance()
                            // The arguments carry the year as a String under "year" and the month
                            // as an Int under "month"; code reading them must use these exact keys
                            // and types.
                            val bundle = Bundle()
                            bundle.putString("year", item.year)
                            bundle.putInt("month", 1)
                            // Arguments are attached before the fragment is handed to the
                            // transaction, while it is still unadded, which is when a fragment
                            // accepts them.
                            recordListingFragment.arguments = bundle
                            (context as AppCompatActivity).supportFragmentManager
                                    .beginTransaction()
                                    .setCustomAnimations(
                                            R.anim.slide_in_right, R.anim.slide_out_left,
                                            R.anim.slide_in_left, R.anim.slide_out_right
                                    )
                                    .replace(R.id.inner_layout, recordListingFragment)
                                    .addToBackStack(null)
                                    .commit()
                        }
                    })
                }
                "2" -> {
                    val feb : TextView = holder.feb
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        feb.setTextColor(context.resources.getColor(R.color.colorRed, null))
                    }else
                    {
                        feb.setTextColor(context.resources.getColor(R.color.colorRed))
                    }
                    holder.feb.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val recordListingFragment = SubmitRecordListingFragment.newInstance()
                            val bundle = Bundle()
                            bundle.putString("year", item.year)
                            // The month number is a literal in each branch, so the value sent
                            // always matches the case that matched and the label that was tapped,
                            // here February as 2.
                            bundle.putInt("month", 2)
                            recordListingFragment.arguments = bundle
                            (context as AppCompatActivity).supportFragmentManager
                                    .beginTransaction()
                                    .setCustomAnimations(
                                            R.anim.slide_in_right, R.anim.slide_out_left,
                                            R.anim.slide_in_left, R.anim.slide_out_right
                                    )
                                    .replace(R.id.inner_layout, recordListingFragment)
                                    .addToBackStack(null)
                                    .commit()
                        }
                    })
                }
                "3" -> {
                    val mar : TextView = holder.mar
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mar.setTextColor(context.resources.getColor(R.color.colorRed, null))
                    }else{
                        mar.setTextColor(context.resources.getColor(R.color.colorRed))
                    }
                    mar.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val recordListingFragment = SubmitRecordListingFragment.newInstance()
                            val bundle = Bundle()
                            bundle.putString("year", item.year)
                            bundle.putInt("month", 3)
                            // replace removes whatever fragment currently occupies inner_layout
                            // and adds this one; addToBackStack(null) records the swap without a
                            // name, so pressing Back undoes it and restores the previous fragment.
                            recordListingFragment.arguments = bundle
                            (context as AppCompatActivity).supportFragmentManager
                                    .beginTransaction()
                                    .setCustomAnimations(
                                            R.anim.slide_in_right, R.anim.slide_out_left,
                                            R.anim.slide_in_left, R.anim.slide_out_right
                                    )
                                    .replace(R.id.inner_layout, recordListingFragment)
                                    .addToBackStack(null)
                                    .commit()
                        }
                    })
                }
                "4" -> {
                    val apr : TextView = holder.apr
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        apr.setTextColor(context.resources.getColor(R.color.colorRed, null))
                    }else
                    {
                        apr.setTextColor(context.resources.getColor(R.color.colorRed))
                    }
                    // The listener captures item from this bind; when the row is recycled for
                    // another year the reset loop and this branch install a new listener, so a tap
                    // sends the year the row currently shows.
                    apr.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val recordListingFragment = SubmitRecordListingFragment.newInstance()
                            val bundle = Bundle()
                            bundle.putString("year", item.year)
                            bundle.putInt("month", 4)
                            // setCustomAnimations takes enter, exit, pop-enter and pop-exit in
                            // that order: the list slides in from the right while the current
                            // screen leaves to the left, and Back reverses both.
                            recordListingFragment.arguments = bundle
                            (context as AppCompatActivity).supportFragmentManager
                                    .beginTransaction()
                                    .setCustomAnimations(
                                            R.anim.slide_in_right, R.anim.slide_out_left,
                                            R.anim.slide_in_left, R.anim.slide_out_right
                                    )
                                    .replace(R.id.inner_layout, recordListingFragment)
                                    .addToBackStack(null)
                                    .commit()
                        }
                    })
                }
                "5" -> {
                    val may : TextView = holder.may
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        may.setTextColor(context.resources.getColor(R.color.colorRed, null))
                    }else
                    {
                        may.setTextColor(context.resources.getColor(R.color.colorRed))
                    }
                    may.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val recordListingFragment = SubmitRecordListingFragment.newInstance()
                            val bundle = Bundle()
                            bundle.putString("year", item.year)
                            bundle.putInt("month", 5)
                            // commit schedules the transaction to run on the main thread rather
                            // than at once, and it throws if called after the activity has saved
                            // its state.
                            recordListingFragment.arguments = bundle
                            (context as AppCompatActivity).supportFragmentManager
                                    .beginTransaction()
                                    .setCustomAnimations(
                                            R.anim.slide_in_right, R.anim.slide_out_left,
                                            R.anim.slide_in_left, R.anim.slide_out_right
                                    )
                                    .replace(R.id.inner_layout, recordListingFragment)
                                    .addToBackStack(null)
                                    .commit()
                        }
                    })
                }
                "6" -> {
                    val jun : TextView = holder.jun
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        jun.setTextColor(context.resources.getColor(R.color.colorRed, null))
                    }else
                    {
                        jun.setTextColor(context.resources.getColor(R.color.colorRed))
                    }
                    jun.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val recordListingFragment = SubmitRecordListingFragment.newInstance()
                            val bundle = Bundle()
                            bundle.putString("year", item.year)
                            bundle.putInt("month", 6)
                            // As in every branch, the Int here is the calendar month counted from
                            // 1, so June is 6, not 5.
                            recordListingFragment.arguments = bundle
                            (context as AppCompatActivity).supportFragmentManager
                                    .beginTransaction()
                                    .setCustomAnimations(
                                            R.anim.slide_in_right, R.anim.slide_out_left,
                                            R.anim.slide_in_left, R.anim.slide_out_right
                                    )
                                    .replace(R.id.inner_layout, recordListingFragment)
                                    .addToBackStack(null)
                                    .commit()
                        }
                    })
                }
                "7" -> {
                    val jul : TextView = holder.jul
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        jul.setTextColor(context.resources.getColor(R.color.colorRed, null))
                    }else
                    {
                        jul.setTextColor(context.resources.getColor(R.color.colorRed))
                    }
                    jul.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val recordListingFragment = SubmitRecordListingFragment.newInstance()
                            val bundle = Bundle()
                            bundle.putString("year", item.year)
                            bundle.putInt("month", 7)
                            recordListingFragment.arguments = bundle
                            (context as AppCompatActivity).supportFragmentManager
                                    .beginTransaction()
                                    .setCustomAnimations(
                                            R.anim.slide_in_right, R.anim.slide_out_left,
                                            R.anim.slide_in_left, R.anim.slide_out_right
                                    )
                                    .replace(R.id.inner_layout, recordListingFragment)
                                    .addToBackStack(null)
                                    .commit()
                        }
                    })
                }
                "8" -> {
                    val aug : TextView = holder.aug
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        aug.setTextColor(context.resources.getColor(R.color.colorRed, null))
                    }else
                    {
                        aug.setTextColor(context.resources.getColor(R.color.colorRed))
                    }
                    aug.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val recordListingFragment = SubmitRecordListingFragment.newInstance()
                            val bundle = Bundle()
                            bundle.putString("year", item.year)
                            bundle.putInt("month", 8)
                            recordListingFragment.arguments = bundle
                            (context as AppCompatActivity).supportFragmentManager
                                    .beginTransaction()
                                    .setCustomAnimations(
                                            R.anim.slide_in_right, R.anim.slide_out_left,
                                            R.anim.slide_in_left, R.anim.slide_out_right
                                    )
                                    .replace(R.id.inner_layout, recordListingFragment)
                                    .addToBackStack(null)
                                    .commit()
                        }
                    })
                }
                "9" -> {
                    val sep : TextView = holder.sep
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        sep.setTextColor(context.resources.getColor(R.color.colorRed, null))
                    }else
                    {
                        sep.setTextColor(context.resources.getColor(R.color.colorRed))
                    }
                    sep.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val recordListingFragment = SubmitRecordListingFragment.newInstance()
                            val bundle = Bundle()
                            bundle.putString("year", item.year)
                            bundle.putInt("month", 9)
                            recordListingFragment.arguments = bundle
                            (context as AppCompatActivity).supportFragmentManager
                                    .beginTransaction()
                                    .setCustomAnimations(
                                            R.anim.slide_in_right, R.anim.slide_out_left,
                                            R.anim.slide_in_left, R.anim.slide_out_right
                                    )
                                    .replace(R.id.inner_layout, recordListingFragment)
                                    .addToBackStack(null)
                                    .commit()
                        }
                    })
                }
                "10" -> {
                    val oct : TextView = holder.oct
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        oct.setTextColor(context.resources.getColor(R.color.colorRed, null))
                    }else
                    {
                        oct.setTextColor(context.resources.getColor(R.color.colorRed))
                    }
                    oct.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val recordListingFragment = SubmitRecordListingFragment.newInstance()
                            val bundle = Bundle()
                            bundle.putString("year", item.year)
                            bundle.putInt("month", 10)
                            recordListingFragment.arguments = bundle
                            (context as AppCompatActivity).supportFragmentManager
                                    .beginTransaction()
                                    .setCustomAnimations(
                                            R.anim.slide_in_right, R.anim.slide_out_left,
                                            R.anim.slide_in_left, R.anim.slide_out_right
                                    )
                                    .replace(R.id.inner_layout, recordListingFragment)
                                    .addToBackStack(null)
                                    .commit()
                        }
                    })
                }
                "11" -> {
                    val nov : TextView = holder.nov
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        nov.setTextColor(context.resources.getColor(R.color.colorRed, null))
                    }else
                    {
                        nov.setTextColor(context.resources.getColor(R.color.colorRed))
                    }
                    nov.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val recordListingFragment = SubmitRecordListingFragment.newInstance()
                            val bundle = Bundle()
                            bundle.putString("year", item.year)
                            bundle.putInt("month", 11)
                            recordListingFragment.arguments = bundle
                            (context as AppCompatActivity).supportFragmentManager
                                    .beginTransaction()
                                    .setCustomAnimations(
                                            R.anim.slide_in_right, R.anim.slide_out_left,
                                            R.anim.slide_in_left, R.anim.slide_out_right
                                    )
                                    .replace(R.id.inner_layout, recordListingFragment)
                                    .addToBackStack(null)
                                    .commit()
                        }
                    })
                }
                "12" -> {
                    val dec : TextView = holder.dec
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        dec.setTextColor(context.resources.getColor(R.color.colorRed, null))
                    }else
                    {
                        dec.setTextColor(context.resources.getColor(R.color.colorRed))
                    }
                    dec.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val recordListingFragment = SubmitRecordListingFragment.newInstance()
                            val bundle = Bundle()
                            bundle.putString("year", item.year)
                            bundle.putInt("month", 12)
                            recordListingFragment.arguments = bundle
                            (context as AppCompatActivity).supportFragmentManager
                                    .beginTransaction()
                                    .setCustomAnimations(
                                            R.anim.slide_in_right, R.anim.slide_out_left,
                                            R.anim.slide_in_left, R.anim.slide_out_right
                                    )
                                    .replace(R.id.inner_layout, recordListingFragment)
                                    .addToBackStack(null)
                                    .commit()
                        }
                    })
                }
            }
        }
        // ********************************************************************************
        // For expanding and collapsing the list of months
        // ********************************************************************************
        holder.view.setOnClickListener(object : View.OnClickListener {
            // The toggle is set on every bind; a recycled container simply has its previous
            // listener replaced, and the listener uses the holder passed to this bind.
            override fun onClick(view: View?) {
                // isShown is true only when the panel and every ancestor are VISIBLE and the view
                // is attached, so a hidden panel opens and a visible one closes. The open or
                // closed state is read from the view itself; nothing in the item records it.
                if (!holder.months.isShown) {
                    // rotation sets an absolute angle rather than adding to the current one, so
                    // repeated taps swing the arrow between -180 and 0 degrees instead of spinning
                    // it another half turn each time.
                    holder.expand.animate().rotation(-180f).start()
                    expand(holder.months)
                } else {
                    holder.expand.animate().rotation(0f).start()
                    // Which branch the next tap takes depends on whether collapse leaves the panel
                    // hidden, since the check above reads only the panel's visibility.
                    AnimationHelper.collapse(holder.months)
                }
            }
        })
    }
    override fun getItemCount(): Int {
        // The count comes from listFiltered, not list; the two give the same size until
        // listFiltered is assigned a different list.
        return listFiltered.size
    }

    /**
     * Opens a month panel; within this adapter it is called only from the row toggle, and it needs
     * the adapter's context to load the slide animation.
     */
    fun expand(v: View) {
        v.measure(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        // WRAP_CONTENT lets the panel take the height of its month labels, replacing whatever
        // height its layout params held before.
        v.layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
        // The panel is made VISIBLE before the animation starts so that the slide is drawn from
        // its first frame.
        v.visibility = View.VISIBLE
        val animation = AnimationUtils.loadAnimation(context, R.anim.slide_down)
        // Setting the duration after loading overrides whatever duration the slide_down resource
        // declares, so the panel opens in 100 milliseconds.
        animation.duration = 100
        v.startAnimation(animation)
    }
}
