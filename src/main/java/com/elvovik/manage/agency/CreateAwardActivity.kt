/*
 * Lets the user build a list of sub-awards for the current year and send it to the server. The
 * same subAwardList instance is given to both the presenter and the adapter, so both work on one
 * collection. Each time the screen resumes, it asks the presenter for the award list for the
 * current year. The add button appends a default entry, and the save menu item sends the whole
 * list. Leaving the screen always goes through a confirmation dialog.
 */
package com.elvovik.manage.agency

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.eyalbira.loadingdots.LoadingDots
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.elvovik.manage.agency.adapter.AwardDetailCreateAdapter
import com.elvovik.manage.agency.impl.AwardPresenterImpl
import com.elvovik.manage.agency.interfaces.AwardPresenter
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.model.SubAward
import com.elvovik.manage.agency.model.User

import java.util.ArrayList
import java.util.Calendar

class CreateAwardActivity: BaseActivity(), BaseView  {

    /**
     * Created in onCreate, so it is ready before onResume first calls getAwardList.
     */
    lateinit var presenter: AwardPresenter
    /**
     * One shared list: rows added here show up in the adapter and are sent by the presenter on
     * save.
     */
    val subAwardList = ArrayList<SubAward>()

    lateinit var adapter: AwardDetailCreateAdapter

    /**
     * Read once when the activity object is built, so a screen kept open across the new year still
     * uses the old year for loading, the header and new rows.
     */
    val currentYear = Calendar.getInstance().get(Calendar.YEAR).toString()
    override fun onResume() {
        super.onResume()
        presenter.getAwardList(currentYear,true)
    }

    /**
     * Hides the loading dots. Any exception thrown by the lookup is swallowed, so this callback
     * never ends the activity.
     */
    override fun loadComplete() {
        try {
            findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
        } catch (e: Exception ) {

        }
    }

    override fun startLoading() {
        findViewById<LoadingDots>(R.id.progress_bar).visibility = View.VISIBLE
    }

    /**
     * Only the positive button finishes the activity. The negative button just closes the dialog
     * and keeps any unsaved rows.
     */
    override fun onBackPressed() {
        MaterialStyledDialog.Builder(this)
                .setTitle(resources.getString(R.string.cancel_edit_title))
                .setDescription("\n"+resources.getString(R.string.cancel_msg))
                .setHeaderColor(R.color.colorDarkBlue)
                .setIcon(R.drawable.alert)
                .setPositiveText(resources.getString(R.string.confirm))
                .setNegativeText(resources.getString(R.string.cancel))
                .withDialogAnimation(true)
                .withDivider(true)
                .withDarkerOverlay(true)
                .onPositive(object: MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog  , which: DialogAction ) {
                        finish()
                    }
                })
                .show()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_award)
        // Passes the toolbar straight to setSupportActionBar, so the supportActionBar used below
        // is not null.
        findViewById<Toolbar>(R.id.toolbar).let(::setSupportActionBar)
        findViewById<TextView>(R.id.year).setText(currentYear)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(false)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Presenter
        presenter = AwardPresenterImpl(this,null,null, subAwardList)
        // Adapter Setting
        adapter = AwardDetailCreateAdapter(subAwardList,this)

        //RecyclerView Layout Settings
        val layout = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.sub_award_recycler_view).adapter = adapter
        findViewById<RecyclerView>(R.id.sub_award_recycler_view).layoutManager = layout

        // Each tap adds one more row. Nothing checks for duplicates, so tapping twice gives two
        // identical MDRT rows.
        findViewById<ImageView>(R.id.add_option).setOnClickListener(object: View.OnClickListener { override fun onClick(view: View?) {
            // Default values for a new row: the AFYP calculation type, the current year as the
            // period, and an amount of "0" stored as text.
            val subAward = SubAward().also {
                it.m_AWARD_TITLE = "MDRT"
                it.m_CAL_TYPE = "AFYP"
                it.M_PERIOD = currentYear
                it.m_AMOUNT = "0"
            }
            subAwardList.add(subAward)
            // Redraws the whole list rather than only inserting the new row.
            adapter.notifyDataSetChanged()
        } } )

    }

    /**
     * Only admins get the menu. Others still return true and see an empty action bar menu.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (User.getInstance().securityKey == User.getInstance().type_admin) {
            menuInflater.inflate(R.menu.event_detail_menu, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.action_more -> {
            }
            // Sends every row in subAwardList in one call.
            R.id.action_save -> {

                createSubAwardFromForm()
                presenter.CRUDAwardToServer(subAwardList)
            }
            else -> {
                // Every other item, including the toolbar's up arrow, goes to the same
                // confirmation dialog as the back key.
                onBackPressed()
            }
        }
        // Returning true marks every item as handled, so the base class never sees it.
        return true
    }

    private fun createSubAwardFromForm() {

    }


}
