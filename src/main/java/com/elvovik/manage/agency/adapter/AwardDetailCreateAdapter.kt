/*
 * Binds an editable list of SubAward entries to RecyclerView rows and writes each edit straight
 * back into that list. Each row has a title spinner, a free-text title field shown only for the
 * third title choice, a type spinner, an amount field and a delete button. Each ViewHolder keeps
 * one watcher per EditText. onBindViewHolder must point those watchers at the current adapter
 * position before it fills the fields, because setText fires them and they write into the item at
 * their stored position. The amount watcher regroups the typed digits with commas and stores the
 * plain digits in m_AMOUNT.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner

import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.model.SubAward

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

/**
 * The caller's list is held by reference, so deletions and edits made in rows change that same
 * list.
 */
class AwardDetailCreateAdapter(var list: ArrayList<SubAward>, val context: Context): RecyclerView.Adapter<AwardDetailCreateAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.sub_award_create_list_item,
                parent,
                false
            ),
            MyCustomEditTextListener(),
            myTextWatcher()
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var item = list[position]
        // Watchers travel with recycled holders, so they are retargeted here first; if this ran
        // after the setText calls below, this row's text would be written into the item at the
        // holder's previous position.
        holder.myCustomEditTextListener.updatePosition(holder.adapterPosition)
        holder.myTextWatcher.updatePosition(holder.adapterPosition)
        // Titles "MDRT" and "COT" map to spinner indexes 0 and 1. An empty title shows index 0 and
        // leaves the item unchanged. Any other text selects index 2 and fills the custom field, so
        // "Top Agent" gives selection 2 with "Top Agent" shown.
        when(item.m_AWARD_TITLE){
            "MDRT" -> {
                item.m_AWARD_TITLE = "MDRT"
                holder.titleSpinner.setSelection(0)
            }
            "COT" -> {
                item.m_AWARD_TITLE = "COT"
                holder.titleSpinner.setSelection(1)
            }
            "" -> {
                holder.titleSpinner.setSelection(0)
            }
            else -> {
                holder.titleSpinner.setSelection(2)
                holder.customtitle.setText(list[holder.adapterPosition].m_AWARD_TITLE)
            }
        }

        val df = DecimalFormat("#,###.##")
        holder.amount.setText(df.format(item.m_AMOUNT.toDouble()))
        // The type is selected by its position in the R.array.type string array, so m_CAL_TYPE has
        // to match one entry's text exactly.
        holder.typeSpinner.setSelection(context.resources.getStringArray(R.array.type).indexOf(item.m_CAL_TYPE))

        holder.typeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                // Writes the chosen type back onto the item captured for this bind.
                item.m_CAL_TYPE = holder.typeSpinner.selectedItem.toString()
            }

        }

        holder.titleSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                // Index 2 is the custom choice: the field is shown and the title then comes from
                // MyCustomEditTextListener as the user types. Other choices hide the field and
                // copy the spinner text into the item.
                if(position == 2) {
                    holder.customtitle.visibility = View.VISIBLE
                }
                else {
                    holder.customtitle.visibility = View.GONE
                    item.m_AWARD_TITLE = holder.titleSpinner.selectedItem.toString()
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

        }

        holder.delete.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                // Removes the bound item object through equals rather than by index. It then
                // rebinds every row so each holder's watchers get fresh positions.
                list.remove(item)
                this@AwardDetailCreateAdapter.notifyDataSetChanged()
            }

        })
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Both watchers are created once in onCreateViewHolder and attached in init, so they stay with
     * this holder across rebinds.
     */
    class ViewHolder(itemView: View, var myCustomEditTextListener: MyCustomEditTextListener, var myTextWatcher: myTextWatcher): RecyclerView.ViewHolder(itemView) {
        var customtitle: EditText = itemView.findViewById(R.id.custom_title)
        var amount: EditText = itemView.findViewById(R.id.amount)
        var titleSpinner: Spinner = itemView.findViewById(R.id.title_spinner)
        var typeSpinner: Spinner = itemView.findViewById(R.id.type_spinner)
        var delete: ImageView = itemView.findViewById(R.id.delete)
        init {
            // The watcher needs this field so it can detach itself while it rewrites the text.
            myTextWatcher.editText = amount
            amount.addTextChangedListener(myTextWatcher)
            customtitle.addTextChangedListener(myCustomEditTextListener)
        }
    }

    /**
     * Copies every change in the custom title field into m_AWARD_TITLE of the item at the stored
     * position.
     */
    inner class MyCustomEditTextListener: TextWatcher{

        private var position: Int = 0

        fun updatePosition(position: Int){
            this.position = position
        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            list.get(position).m_AWARD_TITLE = charSequence.toString()
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            // no op

        }

        override fun afterTextChanged(editable: Editable) {
            // no op
        }


    }

    inner class myTextWatcher: TextWatcher{

        lateinit var editText: EditText
        private var position: Int = 0

        fun updatePosition(position: Int){
            this.position = position
        }

        override fun afterTextChanged(s: Editable) {
            // Detaching first keeps the setText below from calling this method again.
            editText.removeTextChangedListener(this)

            try {
                var originalString = s.toString()
                var longval: Long

                // Strips the commas from the last pass so the digits parse. After "12345" is shown
                // as "12,345", typing 6 gives "12,3456", which becomes 123456 and is shown as
                // "123,456".
                if(originalString.contains(",")){
                    originalString = originalString.replace(",".toRegex(), "")
                }
                // An empty field or any text that is not a whole number throws here. The catch
                // below then leaves both the text and m_AMOUNT as they were.
                longval = java.lang.Long.parseLong(originalString)

                var formatter: DecimalFormat  = NumberFormat.getInstance(Locale.US) as DecimalFormat
                formatter.applyPattern("#,###,###,###");
                var formattedString = formatter.format(longval)

                editText.setText(formattedString)
                // Replacing the text would otherwise move the cursor, so it is put back at the
                // end.
                editText.setSelection(editText.getText().length)
                var item = list.get(position)
                item.m_AMOUNT = if (formattedString.length > 0) formattedString.replace(",", "") else "0"
            } catch (e: Exception) {
                e.printStackTrace()
            }


            // Reattached after both success and failure, so later edits are still caught.
            editText.addTextChangedListener(this)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // do nothing
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // do nothing
        }

    }
}
