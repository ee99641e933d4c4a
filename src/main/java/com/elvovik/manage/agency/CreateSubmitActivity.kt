/*
 * An Android screen that either shows an existing submission record or collects a new one.
 * onCreate picks the mode: if the intent carries a "submit" parcelable, it shows that record
 * read-only, and if not, it starts a blank record for the current month and year. The presenter is
 * built around this view and calls back into it. Saving copies the form into currentSubmit and
 * hands it to the presenter, and startLoading and loadComplete show the work and then close the
 * screen. The websocket service is bound while the screen is resumed, and text watchers add
 * thousands separators to the numeric fields as they are typed.
 */
package com.elvovik.manage.agency

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText

import com.afollestad.materialdialogs.MaterialDialog
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.elvovik.manage.agency.impl.SubmitCRUDPresenterImpl
import com.elvovik.manage.agency.interfaces.SubmitCRUDPresenter
import com.elvovik.manage.agency.interfaces.SubmitCRUDView
import com.elvovik.manage.agency.model.SubmitRecord
import com.elvovik.manage.agency.websocket.AgencyWebSocketService
import kotlinx.android.synthetic.main.activity_add_submit.*

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

class CreateSubmitActivity : BaseActivity(), SubmitCRUDView {

    /**
     * Used only for read-only display, so a stored "1234.5" is shown as "1,234.50".
     */
    val decimalFormat = DecimalFormat("#,##0.00")
    lateinit var currentSubmit: SubmitRecord
    /**
     * Becomes true only when a record arrives in the intent, and it decides the back-press dialog,
     * whether the menu is inflated and whether fillInForm does anything.
     */
    var readOnly = false
    /**
     * Set from the binder when the service connects and cleared on disconnect, so it can be null
     * before the connection arrives and after onPause.
     */
    var intentService: AgencyWebSocketService? = null
    lateinit var presenter: SubmitCRUDPresenter

    /**
     * The same instance is passed to bindService and unbindService, which lets the unbind match
     * the earlier bind.
     */
    val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as AgencyWebSocketService.WebSocketsBinder
            intentService = binder.service
        }

        override fun onServiceDisconnected(name: ComponentName) {
            intentService = null
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            val intent = Intent(applicationContext,
                    AgencyWebSocketService::class.java)
            // Binding here and unbinding in onPause keeps one bind per resumed period.
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            println("websk resume error = " + e.printStackTrace())
        }
    }

    override fun onPause() {
        super.onPause()
        unbindService(mConnection)
    }

    /**
     * Hides the form while the presenter works, so it cannot be edited during the request.
     */
    override fun startLoading() {
        scroll_view.visibility = View.GONE
        progress_bar.visibility = View.VISIBLE
    }

    override fun loadComplete() {
        progress_bar.visibility = View.GONE
        // The caller receives RESULT_OK with an empty intent before the screen closes.
        setResult(RESULT_OK, Intent())
        finish()
    }

    /**
     * Shows the form again as it was, so the user can send it once more.
     */
    override fun loadFailed() {
        progress_bar.visibility = View.GONE
        scroll_view.visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        // In edit mode, back asks for confirmation: confirm closes without saving, and cancel only
        // dismisses the dialog.
        if (!readOnly) {
            MaterialStyledDialog.Builder(this)
                    .setTitle(resources.getString(R.string.cancel_edit_title))
                    .setDescription("\n" + resources.getString(R.string.cancel_msg))
                    .setHeaderColor(R.color.colorDarkBlue)
                    .setIcon(R.drawable.alert)
                    .setPositiveText(resources.getString(R.string.confirm))
                    .setNegativeText(resources.getString(R.string.cancel))
                    .withDialogAnimation(true)
                    .withDivider(true)
                    .withDarkerOverlay(true)
                    .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                        finish()
                    })
                    .show()
        } else
            super.onBackPressed()
    }


    /**
     * Copies the form into currentSubmit. Commas are stripped so "12,345" is stored as "12345", an
     * empty field becomes "0", and remarks are kept as typed.
     */
    override fun createSubmitObject() {
        val yearArray = resources.getStringArray(R.array.year)
        // The year is read by index from the same R.array.year that fills the spinner.
        currentSubmit.M_YEAR = yearArray[year.selectedItemPosition]
        // Spinner positions start at 0, so position 2 is stored as month "3".
        currentSubmit.M_MONTH = (month.getSelectedItemPosition() + 1).toString()
        currentSubmit.m_AFYP = if (afyp.text.isNotEmpty()) {
            afyp.text.toString().replace(",", "")
        } else 0.toString()
        currentSubmit.m_AFYC = if (afyc.text.isNotEmpty()) {
            afyc.text.toString().replace(",", "")
        } else 0.toString()
        currentSubmit.m_FYP = if (fyp.text.isNotEmpty()) {
            fyp.text.toString().replace(",", "")
        } else 0.toString()
        currentSubmit.m_FYC = if (fyc.text.isNotEmpty()) {
            fyc.text.toString().replace(",", "")
        } else 0.toString()
        currentSubmit.m_CASE = if (cases.text.isNotEmpty()) {
            cases.text.toString().replace(",", "")
        } else 0.toString()
        currentSubmit.m_HNP = if (h_and_p.text.isNotEmpty()) {
            h_and_p.text.toString().replace(",", "")
        } else 0.toString()
        currentSubmit.m_RECRUIT = if (recruit.text.isNotEmpty()) {
            recruit.text.toString().replace(",", "")
        } else 0.toString()
        currentSubmit.m_REMARKS = remark.text.toString()
    }

    /**
     * Does the reverse of createSubmitObject, and only in read-only mode: month "3" selects
     * position 2, and the amounts are shown through decimalFormat. If any value fails to parse,
     * the rest of the fields stay unfilled and enabled, and no error is shown.
     */
    override fun fillInForm() {
        try {
            if (readOnly) {
                year.setSelection(resources.getStringArray(R.array.year).indexOf(currentSubmit.M_YEAR))
                year.isEnabled = false
                month.setSelection(currentSubmit.M_MONTH.toInt() - 1)
                month.isEnabled = false
                afyp.setText(decimalFormat.format(currentSubmit.m_AFYP.toDouble()))
                afyp.isEnabled = false
                afyc.setText(decimalFormat.format(currentSubmit.m_AFYC.toDouble()))
                afyc.isEnabled = false
                fyp.setText(decimalFormat.format(currentSubmit.m_FYP.toDouble()))
                fyp.isEnabled = false
                fyc.setText(decimalFormat.format(currentSubmit.m_FYC.toDouble()))
                fyc.isEnabled = false
                cases.setText(decimalFormat.format(currentSubmit.m_CASE.toDouble()))
                cases.isEnabled = false
                h_and_p.setText(decimalFormat.format(currentSubmit.m_HNP.toDouble()))
                h_and_p.isEnabled = false
                // Recruit and remarks are shown as stored, without decimal formatting.
                recruit.setText(currentSubmit.m_RECRUIT)
                recruit.isEnabled = false
                remark.setText(currentSubmit.m_REMARKS)
                remark.isEnabled = false
            }
        } catch (ignored: Exception) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_submit)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(false)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // A record passed in is only shown; without one a new record is created for the current month
        try {
            // Assigning the missing extra to the non-null field throws, and that failure is what
            // routes a new entry into the catch branch.
            currentSubmit = this.intent.getParcelableExtra<SubmitRecord>("submit")
            readOnly = true
        } catch (e: Exception) {
            currentSubmit = SubmitRecord()
            // Calendar.MONTH counts from 0, like the spinner positions, so March selects position
            // 2.
            month.setSelection(Calendar.getInstance().get(Calendar.MONTH))
            year.setSelection(resources.getStringArray(R.array.year).indexOf(Calendar.getInstance().get(Calendar.YEAR).toString()))
        }
        // Both spinners are disabled in either mode, so a new record stays fixed to the current
        // month and year.
        year.isEnabled = false
        month.isEnabled = false



        // The presenter has to exist before fillInForm and before any save from the menu.
        presenter = SubmitCRUDPresenterImpl(this)
        presenter.fillInForm()

        // The watchers are attached after the form is filled, so they never reformat the read-only
        // values set above.
        afyp.addTextChangedListener(myTextWatcher(afyp))
        afyc.addTextChangedListener(myTextWatcher(afyc))
        fyp.addTextChangedListener(myTextWatcher(fyp))
        fyc.addTextChangedListener(myTextWatcher(fyc))
        cases.addTextChangedListener(myTextWatcher(cases))
        recruit.addTextChangedListener(myTextWatcher(recruit))
        h_and_p.addTextChangedListener(myTextWatcher(h_and_p))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The save menu appears only in edit mode. In read-only mode the only item left is home,
        // which falls to the else branch and onBackPressed.
        if (!readOnly) {
            menuInflater.inflate(R.menu.event_detail_menu, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_save -> {
                // This must run first so the record sent to the presenter holds the current form
                // values.
                createSubmitObject()
                presenter.createSubmitToServer(currentSubmit)
            }
            else -> onBackPressed()
        }

        return true
    }

    // Reformats the entered whole number with thousands separators
    inner class myTextWatcher(val editText: EditText) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable) {
            val watcher: TextWatcher = this

            // Detaching before setText stops the watcher from re-entering itself, because setText
            // would call afterTextChanged again.
            editText.removeTextChangedListener(watcher)
            try {
                var value = s.toString()
                if (value.contains(",")) {
                    value = value.replace(",".toRegex(), "")
                }
                // Digits only: "1234567" becomes "1,234,567". An empty field or a decimal such as
                // "12.5" throws and is left exactly as typed.
                val longVal = java.lang.Long.parseLong(value)

                val formatter = NumberFormat.getInstance(Locale.US) as DecimalFormat
                formatter.applyPattern("#,###,###,###")
                editText.setText(formatter.format(longVal))
                // setText moves the cursor, so it is put back at the end to keep typing natural.
                editText.setSelection(editText.text.length)
            } catch (nfe: NumberFormatException) {
                nfe.printStackTrace()
            }
            // The watcher is re-attached even after a parse failure, so later edits are still
            // formatted.
            editText.addTextChangedListener(watcher)
        }
    }

}
