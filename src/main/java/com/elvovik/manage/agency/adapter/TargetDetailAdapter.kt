/*
 * Shows one card per product type, pairing the editable monthly targets in `list` with the
 * submitted values in `submitList` at the same position and showing the yearly total of each.
 * onBindViewHolder first removes the month fields' old watchers, then fills the fields and
 * attaches a fresh myTextWatcher per month. That watcher regroups the digits as the user types and
 * writes the parsed number back into `list[index]`. When a month field loses focus,
 * myFocusChangeListener re-adds the twelve months of the bound item and refreshes the target
 * total. Tapping a card opens or closes its month panel.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.helper.AnimationHelper
import com.elvovik.manage.agency.model.TargetDetail

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Locale

/**
 * `list` is read on every bind and written by the text watchers, so edits land in the same
 * ArrayList object the caller passed in. `submitList` is only read and must be at least as long as
 * `list`, because both are indexed by the same position.
 */
class TargetDetailAdapter(
    var list: ArrayList<TargetDetail>,
    var submitList: ArrayList<TargetDetail>,
    val context: Context,
    val readOnly: Boolean
): RecyclerView.Adapter<TargetDetailAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.target_sub_list_item, viewGroup, false)
        return ViewHolder(view)
    }

    /**
     * Each bind replaces all listeners on the recycled holder, so the holder carries nothing from
     * the row it showed before.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = list[position]
        // `submitList[position]` throws IndexOutOfBoundsException when submitList is shorter than
        // list.
        val submitItem = submitList[position]
        // The yearly target is the plain sum of m1..m12. For example, twelve months of 100.0 give
        // 1200.0, which is shown as "1,200".
        val target = item.m1 + item.m2 + item.m3 + item.m4 + item.m5 + item.m6 +
                item.m7 + item.m8 + item.m9 + item.m10 + item.m11+ item.m12
        val submit = submitItem.m1 + submitItem.m2 + submitItem.m3 + submitItem.m4 + submitItem.m5 + submitItem.m6 +
                submitItem.m7 + submitItem.m8 + submitItem.m9 + submitItem.m10 + submitItem.m11+ submitItem.m12
        // The pattern groups by thousands and shows at most two decimals, dropping trailing zeros:
        // 1234.5 becomes "1,234.5" and 0.0 becomes "0".
        val formater = DecimalFormat("#,###.##")

        // In read-only mode only months that already have a positive target are locked; months at
        // zero or below stay editable, also in a recycled view that was locked for another row.
        if (readOnly) {
            viewHolder.jan.isEnabled = item.m1 <= 0
            viewHolder.feb.isEnabled = item.m2 <= 0
            viewHolder.mar.isEnabled = item.m3 <= 0
            viewHolder.apr.isEnabled = item.m4 <= 0
            viewHolder.may.isEnabled = item.m5 <= 0
            viewHolder.jun.isEnabled = item.m6 <= 0
            viewHolder.jul.isEnabled = item.m7 <= 0
            viewHolder.aug.isEnabled = item.m8 <= 0
            viewHolder.sep.isEnabled = item.m9 <= 0
            viewHolder.oct.isEnabled = item.m10 <= 0
            viewHolder.nov.isEnabled = item.m11 <= 0
            viewHolder.dec.isEnabled = item.m12 <= 0
        }

        // These headline totals come from the values at bind time. Afterwards only the target
        // total is refreshed, and only when a month field loses focus.
        viewHolder.target.text = formater.format(target)
        viewHolder.submit.text = formater.format(submit)

        // A recycled view's watchers still hold the row it showed before; they go before the
        // fields are refilled, or the refill and later edits would be written into that row.
        for (field in arrayOf(viewHolder.jan, viewHolder.feb, viewHolder.mar, viewHolder.apr, viewHolder.may, viewHolder.jun,
                viewHolder.jul, viewHolder.aug, viewHolder.sep, viewHolder.oct, viewHolder.nov, viewHolder.dec))
            (field.tag as? TextWatcher)?.let { field.removeTextChangedListener(it) }
        // These setText calls run while the fields have no watcher, so putting the stored value
        // into the field is not parsed and written back into the list.
        viewHolder.jan.setText(formater.format(item.m1))
        viewHolder.feb.setText(formater.format(item.m2))
        viewHolder.mar.setText(formater.format(item.m3))
        viewHolder.apr.setText(formater.format(item.m4))
        viewHolder.may.setText(formater.format(item.m5))
        viewHolder.jun.setText(formater.format(item.m6))
        viewHolder.jul.setText(formater.format(item.m7))
        viewHolder.aug.setText(formater.format(item.m8))
        viewHolder.sep.setText(formater.format(item.m9))
        viewHolder.oct.setText(formater.format(item.m10))
        viewHolder.nov.setText(formater.format(item.m11))
        viewHolder.dec.setText(formater.format(item.m12))
        viewHolder.type.text = item.M_PROD_TYPE
        //watch target input
        viewHolder.jan.addTextChangedListener(myTextWatcher(viewHolder.jan, position, 0))
        viewHolder.feb.addTextChangedListener(myTextWatcher(viewHolder.feb, position, 1))
        viewHolder.mar.addTextChangedListener(myTextWatcher(viewHolder.mar, position, 2))
        viewHolder.apr.addTextChangedListener(myTextWatcher(viewHolder.apr, position, 3))
        viewHolder.may.addTextChangedListener(myTextWatcher(viewHolder.may, position, 4))
        viewHolder.jun.addTextChangedListener(myTextWatcher(viewHolder.jun, position, 5))
        viewHolder.jul.addTextChangedListener(myTextWatcher(viewHolder.jul, position, 6))
        viewHolder.aug.addTextChangedListener(myTextWatcher(viewHolder.aug, position, 7))
        viewHolder.sep.addTextChangedListener(myTextWatcher(viewHolder.sep, position, 8))
        viewHolder.oct.addTextChangedListener(myTextWatcher(viewHolder.oct, position, 9))
        viewHolder.nov.addTextChangedListener(myTextWatcher(viewHolder.nov, position, 10))
        viewHolder.dec.addTextChangedListener(myTextWatcher(viewHolder.dec, position, 11))

        // A view holds a single focus listener, so assigning a new one replaces the old one and
        // needs no removal step. It captures the `item` object itself, which is the same
        // TargetDetail that the watcher edits through `list[index]`.
        viewHolder.jan.onFocusChangeListener = myFocusChangeListener(viewHolder.target, item)
        viewHolder.feb.onFocusChangeListener = myFocusChangeListener(viewHolder.target, item)
        viewHolder.mar.onFocusChangeListener = myFocusChangeListener(viewHolder.target, item)
        viewHolder.apr.onFocusChangeListener = myFocusChangeListener(viewHolder.target, item)
        viewHolder.may.onFocusChangeListener = myFocusChangeListener(viewHolder.target, item)
        viewHolder.jun.onFocusChangeListener = myFocusChangeListener(viewHolder.target, item)
        viewHolder.jul.onFocusChangeListener = myFocusChangeListener(viewHolder.target, item)
        viewHolder.aug.onFocusChangeListener = myFocusChangeListener(viewHolder.target, item)
        viewHolder.sep.onFocusChangeListener = myFocusChangeListener(viewHolder.target, item)
        viewHolder.oct.onFocusChangeListener = myFocusChangeListener(viewHolder.target, item)
        viewHolder.nov.onFocusChangeListener = myFocusChangeListener(viewHolder.target, item)
        viewHolder.dec.onFocusChangeListener = myFocusChangeListener(viewHolder.target, item)

        // Submitted values are display-only TextViews with no watchers. Their total was set once
        // above.
        viewHolder.sJan.text = formater.format(submitItem.m1)
        viewHolder.sFeb.text = formater.format(submitItem.m2)
        viewHolder.sMar.text = formater.format(submitItem.m3)
        viewHolder.sApr.text = formater.format(submitItem.m4)
        viewHolder.sMay.text = formater.format(submitItem.m5)
        viewHolder.sJun.text = formater.format(submitItem.m6)
        viewHolder.sJul.text = formater.format(submitItem.m7)
        viewHolder.sAug.text = formater.format(submitItem.m8)
        viewHolder.sSep.text = formater.format(submitItem.m9)
        viewHolder.sOct.text = formater.format(submitItem.m10)
        viewHolder.sNov.text = formater.format(submitItem.m11)
        viewHolder.sDec.text = formater.format(submitItem.m12)

        // `isShown` decides the direction. Closing rotates both arrows back to 0° and collapses
        // the panel. Opening turns them to -180°, expands the panel and moves focus to January so
        // typing can start at once.
        viewHolder.view.setOnClickListener {
            if (viewHolder.months.isShown) {
                viewHolder.down1.animate().rotation(0f).start()
                viewHolder.down2.animate().rotation(0f).start()
                AnimationHelper.collapse(viewHolder.months)

            } else {
                viewHolder.down1.animate().rotation(-180f).start()
                viewHolder.down2.animate().rotation(-180f).start()
                AnimationHelper.expand(viewHolder.months, context)
                viewHolder.jan.requestFocus()
            }
        }
    }

    /**
     * The row count comes from `list` alone; `submitList` is assumed to line up with it.
     */
    override fun getItemCount(): Int {
        return list.size
    }

    //TextWatcher 個別設定
    inner class myTextWatcher(
        val editText: EditText,
        var index: Int,
        var month: Int
    ):
        TextWatcher {
        /**
         * `index` is the row in `list`, and `month` picks m1..m12 as 0..11.
         */
        init {
            // The field keeps its current watcher, so the next bind of its view can remove it.
            editText.tag = this
        }

        /**
         * Not needed; all handling happens once the edit is complete, in afterTextChanged.
         */
        override fun beforeTextChanged(p0: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(p0: CharSequence?, start: Int, before: Int, count: Int) {
        }

        /**
         * The watcher detaches itself first because its own setText would otherwise call it again
         * without end. Example: typing "1234567.8" is split into "1234567" and ".8", shown as
         * "1,234,567.8", and stored as 1234567.8.
         */
        override fun afterTextChanged(editable: Editable) {
            editText.removeTextChangedListener(this)
            try {
                // 1,232,441.56
                var origin = editable.toString()
                var integerPart = ""
                var fractionPart = ""
                // An emptied field is shown as "0" and stored as 0.0, so a month is never left
                // blank.
                if (origin == ""){
                    origin = "0"
                    integerPart = "0"
                }
                else if (origin.contains(".") && origin.last() != '.') {
                    integerPart = origin.split(".")[0]  // 1,232,441
                    fractionPart = "." + origin.split(".")[1]  // .56
                }
                else if (origin.contains(".")) {
                    integerPart = origin.split(".")[0]  // 1,232,441
                    fractionPart = "."
                }
                else {
                    integerPart = origin
                    fractionPart = ""
                }
                // 1232441
                if (integerPart.contains(","))
                    // Grouping commas from the previous reformat are removed before parsing. The
                    // regex is a literal comma.
                    integerPart = integerPart.replace(",".toRegex(), "")
                // Anything that is not a plain signed integer here throws NumberFormatException
                // and skips the rest of the try block. Examples are ".5", which leaves an empty
                // integer part, or a lone "-".
                val originNumber = integerPart.toLong()
                val formatter = NumberFormat.getInstance(Locale.US) as DecimalFormat
                // The pattern formats only the integer part. The fraction is taken from the typed
                // text and added back unchanged, so "1.50" stays "1.50" instead of being rounded
                // or trimmed.
                formatter.applyPattern("#,###,###,###")
                val formattedString = formatter.format(originNumber)

                // 如果小數點後面有值 則將之加回 以免影響編輯
                //setting text after format to EditText
                if (fractionPart != "") editText.setText(formattedString+fractionPart)
                else editText.setText(formattedString)
                // Inserted commas shift character positions, so the caret is moved to the end. An
                // edit made in the middle of the number therefore jumps the caret to the end.
                editText.setSelection(editText.text.length)

                // update Value
                if (origin.last() != '.') {
                    when (month) {
                        // The stored number is rebuilt from the comma-free digits and the typed
                        // fraction: "1232441" plus ".56" gives 1232441.56.
                        0 -> list[index].m1 = (integerPart+fractionPart).toDouble()
                        1 -> list[index].m2 = (integerPart+fractionPart).toDouble()
                        2 -> list[index].m3 = (integerPart+fractionPart).toDouble()
                        3 -> list[index].m4 = (integerPart+fractionPart).toDouble()
                        4 -> list[index].m5 = (integerPart+fractionPart).toDouble()
                        5 -> list[index].m6 = (integerPart+fractionPart).toDouble()
                        6 -> list[index].m7 = (integerPart+fractionPart).toDouble()
                        7 -> list[index].m8 = (integerPart+fractionPart).toDouble()
                        8 -> list[index].m9 = (integerPart+fractionPart).toDouble()
                        9 -> list[index].m10 = (integerPart+fractionPart).toDouble()
                        10 -> list[index].m11 = (integerPart+fractionPart).toDouble()
                        11 -> list[index].m12 = (integerPart+fractionPart).toDouble()
                    }
                }

            } catch (nfe: NumberFormatException) {
                // After a parse failure the field keeps what the user typed and the stored month
                // keeps its last value.
                nfe.printStackTrace()
            }
            // The watcher is attached again even after a failure, so the field is still watched
            // for the next edit.
            editText.addTextChangedListener(this)
        }
    }

    //Item改變焦點或計算樣式
    inner class myFocusChangeListener(val textView: TextView, val item: TargetDetail): View.OnFocusChangeListener {
        /**
         * The total is recomputed only when focus leaves a field, from the item's current values.
         * If m1 is 1000.25 and every other month is 0, the total shows "1,000.25".
         */
        override fun onFocusChange(view: View, hasfocus: Boolean) {
            if (!hasfocus) {
                var target = 0.0
                    .plus(item.m1)
                    .plus(item.m2)
                    .plus(item.m3)
                    .plus(item.m4)
                    .plus(item.m5)
                    .plus(item.m6)
                    .plus(item.m7)
                    .plus(item.m8)
                    .plus(item.m9)
                    .plus(item.m10)
                    .plus(item.m11)
                    .plus(item.m12)

                var formatter = NumberFormat.getInstance(Locale.US) as DecimalFormat
                // The total shows at most two decimals, so 1234.567 is displayed as "1,234.57".
                formatter.applyPattern("#,###,###,###.##")
                textView.text = formatter.format(target)
            }
        }
    }

    /**
     * Looks up every child view once, when the holder is created, so binds reuse these references.
     * The type given to each findViewById call comes from the declared type of its property.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var type: TextView
        var target: TextView
        var view: CardView
        var months: ConstraintLayout
        var down1: ImageView
        var down2: ImageView

        var jan: EditText
        var feb: EditText
        var mar: EditText
        var apr: EditText
        var may: EditText
        var jun: EditText
        var jul: EditText
        var aug: EditText
        var sep: EditText
        var oct: EditText
        var nov: EditText
        var dec: EditText

        //submit value
        var submit: TextView
        var sJan: TextView
        var sFeb: TextView
        var sMar: TextView
        var sApr: TextView
        var sMay: TextView
        var sJun: TextView
        var sJul: TextView
        var sAug: TextView
        var sSep: TextView
        var sOct: TextView
        var sNov: TextView
        var sDec: TextView


        /**
         * The ids must exist in target_sub_list_item. The month edit fields use the `_target` ids
         * and the submitted-value labels use the `_submit` ids.
         */
        init {
            type = itemView.findViewById(R.id.type)
            target = itemView.findViewById(R.id.target)
            view = itemView.findViewById(R.id.card_view)
            down1 = itemView.findViewById(R.id.down)
            down2 = itemView.findViewById(R.id.down2)
            months = itemView.findViewById(R.id.months)
            jan = itemView.findViewById(R.id.jan_target)
            feb = itemView.findViewById(R.id.feb_target)
            mar = itemView.findViewById(R.id.mar_target)
            apr = itemView.findViewById(R.id.apr_target)
            may = itemView.findViewById(R.id.may_target)
            jun = itemView.findViewById(R.id.jun_target)
            jul = itemView.findViewById(R.id.jul_target)
            aug = itemView.findViewById(R.id.aug_target)
            sep = itemView.findViewById(R.id.sep_target)
            oct = itemView.findViewById(R.id.oct_target)
            nov = itemView.findViewById(R.id.nov_target)
            dec = itemView.findViewById(R.id.dec_target)
            submit = itemView.findViewById(R.id.submit)
            sJan = itemView.findViewById(R.id.jan_submit)
            sFeb = itemView.findViewById(R.id.feb_submit)
            sMar = itemView.findViewById(R.id.mar_submit)
            sApr = itemView.findViewById(R.id.apr_submit)
            sMay = itemView.findViewById(R.id.may_submit)
            sJun = itemView.findViewById(R.id.jun_submit)
            sJul = itemView.findViewById(R.id.jul_submit)
            sAug = itemView.findViewById(R.id.aug_submit)
            sSep = itemView.findViewById(R.id.sep_submit)
            sOct = itemView.findViewById(R.id.oct_submit)
            sNov = itemView.findViewById(R.id.nov_submit)
            sDec = itemView.findViewById(R.id.dec_submit)
        }
    }
}
