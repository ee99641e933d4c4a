/*
 * Sets the monthly targets of one year. The extras year and item (the TargetYear with the year's
 * targets and submissions) come from the target list; without them the current year starts empty.
 * Months that already have a target are locked. Saving sends the whole year to the presenter and
 * closes the screen when it completes.
 */
package com.elvovik.manage.agency

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.eyalbira.loadingdots.LoadingDots
import com.elvovik.manage.agency.adapter.TargetDetailAdapter
import com.elvovik.manage.agency.impl.TargetCRUDPresenterImpl
import com.elvovik.manage.agency.interfaces.TargetCRUDPresenter
import com.elvovik.manage.agency.interfaces.TargetCRUDView
import com.elvovik.manage.agency.model.TargetDetail
import com.elvovik.manage.agency.model.TargetYear

import java.util.Calendar

class CreateTargetActivity : BaseActivity(), TargetCRUDView {
    lateinit var currentTargetYear: TargetYear
    lateinit var presenter: TargetCRUDPresenter
    lateinit var adapter: TargetDetailAdapter
    /**
     * True when an existing year was passed in; its months with a target are then locked.
     */
    var readOnly = false

    override fun startLoading() {
        findViewById<LoadingDots>(R.id.progress_bar).visibility = View.VISIBLE
    }

    override fun loadComplete() {
        findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
        finish()
    }

    override fun loadFailed() {
        findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
    }

    /**
     * One row per production type, in the order the presenter sends them (0 afyp … 6 recruit),
     * each with its submission row at the same position; a missing type starts at zero.
     */
    override fun fillInForm() {
        val targets = ArrayList<TargetDetail>()
        val submits = ArrayList<TargetDetail>()
        for (type in arrayOf("AFYP", "AFYC", "FYP", "FYC", "CASE", "HNP", "RECRUIT")) {
            targets.add(currentTargetYear.targetList.find { it.M_PROD_TYPE.equals(type, true) }
                    ?: TargetDetail(M_PROD_TYPE = type, M_YEAR = currentTargetYear.M_YEAR))
            submits.add(currentTargetYear.submitList.find { it.M_PROD_TYPE.equals(type, true) }
                    ?: TargetDetail(M_PROD_TYPE = type, M_YEAR = currentTargetYear.M_YEAR))
        }
        currentTargetYear.targetList = targets
        currentTargetYear.submitList = submits
        adapter = TargetDetailAdapter(targets, submits, this, readOnly)
        findViewById<RecyclerView>(R.id.target_recycler_view).adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_target)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val year = intent.getStringExtra("year") ?: Calendar.getInstance().get(Calendar.YEAR).toString()
        val item = intent.getParcelableExtra<TargetYear>("item")
        readOnly = item != null
        currentTargetYear = item ?: TargetYear(year)
        findViewById<TextView>(R.id.toolbar_title).text = year

        presenter = TargetCRUDPresenterImpl(this)
        findViewById<RecyclerView>(R.id.target_recycler_view).layoutManager = LinearLayoutManager(this)
        fillInForm()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.event_detail_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_save -> presenter.CreateTargetToServer(currentTargetYear)
            else -> finish()
        }
        return true
    }
}
