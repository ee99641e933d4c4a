/*
 * Lists editable options while a poll is being created and writes each edit straight back into the
 * PollOption list. Each view holder owns one text watcher, attached once when the holder is built.
 * Binding points that watcher at the holder's current row before filling in the text, so typing
 * updates the matching list entry. The delete icon removes a row only while more than two remain,
 * then refreshes every row.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.model.PollOption
import java.util.ArrayList

class PollOptionCreateAdapter(var list: ArrayList<PollOption>, val context: Context) : RecyclerView.Adapter<PollOptionCreateAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.poll_option_create_list_item, parent, false)
        // Each holder gets its own listener, so each row's text field writes only to the position
        // it was last bound to.
        return ViewHolder(view, MyCustomEditTextListener())
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position must be set before the text: setting the text fires onTextChanged. Without
        // this step a recycled holder would write this row's text into the row it showed before.
        holder.myCustomEditTextListener.updatePosition(holder.adapterPosition)
        holder.option.text = list[holder.adapterPosition].M_CHOICE_DESC
        holder.delete.setOnClickListener {
            // With three options, one delete leaves two, and further taps do nothing.
            if (list.size > 2) {      //keep at least two options

                list.remove(list[position])
                // A full refresh rebinds every row, so each watcher's position and each delete
                // listener's captured position follow the shifted indices.
                notifyDataSetChanged()
            }

        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class ViewHolder(itemView: View, custom: MyCustomEditTextListener) : RecyclerView.ViewHolder(itemView) {
        var option: TextView = itemView.findViewById(R.id.option)
        var delete: ImageView = itemView.findViewById(R.id.delete)
        var view: CardView = itemView.findViewById(R.id.card_view)
        var myCustomEditTextListener : MyCustomEditTextListener = custom

        init {
            option.addTextChangedListener(myCustomEditTextListener)
        }
    }

    /**
     * It is an inner class so it can write into the adapter's list directly.
     */
    inner class MyCustomEditTextListener : TextWatcher {
        /**
         * This is the row index the watcher writes to; it stays 0 until the first bind.
         */
        private var position = 0

        fun updatePosition(position: Int) {
            this.position = position
        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            //edit the data when user types anything in EditText, it takes the position of the EditText from the adapter and update it.
            list[position].M_CHOICE_DESC = charSequence.toString()
        }

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        override fun afterTextChanged(editable: Editable) {

        }
    }
}
