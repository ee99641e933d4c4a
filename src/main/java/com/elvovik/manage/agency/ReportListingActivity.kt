/*
 * Shows the report listing layout under a toolbar used as the action bar, with the title hidden
 * and an up arrow shown.
 */
package com.elvovik.manage.agency

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem

class ReportListingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_report_listing)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(false)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Every selected item ends the screen, not only home, so any menu item added here would
        // also close it.
        finish()
        return super.onOptionsItemSelected(item)
    }
}
