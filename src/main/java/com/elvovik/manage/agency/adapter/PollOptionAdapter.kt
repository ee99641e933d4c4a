/*
 * Shows the options of one poll as rows and lets the user cast a single vote by tapping a row.
 * When a view holder is created, the adapter works out from the poll whether the user has already
 * voted, whether now lies inside the voting window and whether counts may be shown. Binding then
 * reads those flags to mark the chosen option, show or hide counts and decide what a tap does. A
 * confirmed vote stores the choice on the shared Poll object and hands the whole poll to the
 * presenter.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.interfaces.ChatroomPollCommonPresenter
import com.elvovik.manage.agency.model.Poll
import com.elvovik.manage.agency.model.PollOption
import java.sql.Timestamp
import java.util.ArrayList

class PollOptionAdapter(var list: ArrayList<PollOption>, val currentPoll: Poll, val context: Context, val presenter: ChatroomPollCommonPresenter) : RecyclerView.Adapter<PollOptionAdapter.ViewHolder>() {
    /**
     * Holds the same list instance as list, not a copy, so a change made through either is seen by
     * both; binding and getItemCount read this one.
     */
    var listFiltered: ArrayList<PollOption> = list
    /**
     * These flags are recomputed from currentPoll each time a view holder is created, and every
     * later bind and click reads them.
     */
    var isVoted = false
    var showVotes = false
    var isInVotePeriod = false

    init {
        listFiltered = list

    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        // Only a selection that is neither null nor empty counts as a vote; either of those values
        // leaves isVoted false.
        if (currentPoll.m_POLL_SELECTED != "" && currentPoll.m_POLL_SELECTED != null) {
            isVoted = true
        }

        // Start and end are compared as strings, character by character, so this follows time
        // order only when the poll dates use the same fixed-width form as Timestamp.toString().
        // Both bounds are strict: now must come after the start and before the end.
        if (currentPoll.m_POLL_START_DATE.compareTo(Timestamp(System.currentTimeMillis()).toString()) < 0) {
            if (currentPoll.M_POLL_END_DATE.compareTo(Timestamp(System.currentTimeMillis()).toString()) > 0) {
                isInVotePeriod = true
            }
        }

        //if HIDE_VOTE = N then show votes to users, else only show when admin
        if (currentPoll.M_HIDE_VOTE == "N" || currentPoll.m_IS_ADMIN == "Y") showVotes = true

        //inflate your layout and pass it to view holder
        val view = LayoutInflater.from(parent.context).inflate(R.layout.poll_option_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = listFiltered[position]

        // A row shows as checked only when its choice id equals the id stored on the poll.
        if (option.M_CHOICE_ID  == currentPoll.m_POLL_SELECTED) {
            holder.checkBox.setImageResource(R.drawable.checkbox_checked)
        } else {
            holder.checkBox.setImageResource(R.drawable.checkbox_unchecked)
        }

        holder.count.text = option.M_SELECTED_COUNT
        holder.option.text = option.M_CHOICE_DESC

        // Votes are hidden unless showVotes was set in onCreateViewHolder, and then the unit label
        // is hidden along with the number.
        if (showVotes) {
            holder.count.visibility = View.VISIBLE
            holder.countUnit.visibility = View.VISIBLE
        } else {
            holder.count.visibility = View.GONE
            holder.countUnit.visibility = View.GONE
        }

        holder.view.setOnClickListener {    //setting action for each row

            // A tap while not voted and inside the window opens a confirmation. Once voted, the
            // tap shows the already-voted message whatever the period. A tap while not voted and
            // outside the window shows the expired message.
            if (!isVoted && isInVotePeriod) {
                //show confirm dialog when Vote
                MaterialStyledDialog.Builder(context)
                        .setTitle(context.resources.getString(R.string.vote_title) + " - " + option.M_CHOICE_DESC)
                        .setDescription("\n" + context.resources.getString(R.string.vote_msg))
                        .setHeaderColor(R.color.colorDarkBlue)
                        .setIcon(R.drawable.alert)
                        .setPositiveText(context.resources.getString(R.string.confirm))
                        .setNegativeText(context.resources.getString(R.string.cancel))
                        .withDialogAnimation(true)
                        .withDivider(true)
                        .withDarkerOverlay(true)
                        .onPositive {dialog, which ->
                            //show check box when Vote OK
                            holder.checkBox.setImageResource(R.drawable.checkbox_checked)
                            // The selection is written onto currentPoll before the submit call, so
                            // the presenter receives the poll carrying the chosen id. Later binds
                            // compare against this same object.
                            currentPoll.m_POLL_SELECTED = option.M_CHOICE_ID
                            presenter.SubmitPollToServer(currentPoll)
                        }
                        .show()


            } else if (isVoted) {
                Toast.makeText(context, context.resources.getString(R.string.already_voted), Toast.LENGTH_LONG).show()
            } else{
                Toast.makeText(context, context.resources.getString(R.string.vote_expired), Toast.LENGTH_LONG).show()
            }


        }
    }

    //return total count of the filtered list
    override fun getItemCount(): Int {
        return listFiltered.size
    }

    interface callback {
        fun swipe()
    }

    //find the view by their ids
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per holder and reused on every bind; container is the view that
         * takes the row click.
         */
        var count: TextView = itemView.findViewById(R.id.count)
        var countUnit: TextView = itemView.findViewById(R.id.count_unit)
        var option: TextView = itemView.findViewById(R.id.option)
        var checkBox: ImageView = itemView.findViewById(R.id.checkbox)
        var view: ConstraintLayout = itemView.findViewById(R.id.container)
    }

}
