/*
 * Shows the user's schedule list and lets them create a schedule or capture the screen. The same
 * list and originalList objects are handed to the presenter and the adapter, so both work on one
 * shared pair of lists. onCreateView must build the presenter before onResume asks it for data.
 * loadComplete is the BaseView callback that switches between the empty and filled layouts,
 * refreshes the adapter and scrolls to todayPosition. The options menu either writes a JPEG of the
 * window to external storage and opens ContactActivity with its path, or opens
 * CreateScheduleActivity.
 */
package com.elvovik.manage.agency.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import com.elvovik.manage.agency.ContactActivity
import com.elvovik.manage.agency.CreateScheduleActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.ScheduleAdapter
import com.elvovik.manage.agency.impl.SchedulePresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.SchedulePresenter
import com.elvovik.manage.agency.model.Schedule

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class ScheduleFragment : BaseFragment(), BaseView {

    /**
     * Both lists are vals that are changed in place and never replaced, which keeps the
     * presenter's and the adapter's references pointing at the same objects.
     */
    private val list = ArrayList<Schedule>()
    private val originalList = ArrayList<Schedule>()

    companion object {
        fun newInstance(): ScheduleFragment {
            return ScheduleFragment()
        }

        // Held in the companion, so every instance shares one value; while it stays 0,
        // loadComplete scrolls to the top.
        var todayPosition: Int = 0
    }

    private lateinit var presenter: SchedulePresenter
    private lateinit var adapter: ScheduleAdapter
    private lateinit var rView: RecyclerView

    override fun onResume() {
        super.onResume()
        // Reloads each time the fragment resumes, such as on return from CreateScheduleActivity,
        // so new entries show up.
        presenter.getScheduleList()
    }

    override fun loadComplete() {
        // view!! throws if the callback arrives after the view is gone; the catch logs the error
        // instead of crashing.
        try {
            // With an empty list only empty_layout shows; otherwise only non_empty_group_layout
            // does.
            if (list.size > 0) {
                view!!.findViewById<ConstraintLayout>(R.id.empty_layout).visibility = View.GONE
                view!!.findViewById<ConstraintLayout>(R.id.non_empty_group_layout).visibility = View.VISIBLE
            } else {
                view!!.findViewById<ConstraintLayout>(R.id.empty_layout).visibility = View.VISIBLE
                view!!.findViewById<ConstraintLayout>(R.id.non_empty_group_layout).visibility = View.GONE
            }

            adapter.notifyDataSetChanged()
            rView.scrollToPosition(todayPosition)
        } catch (ex: Exception) {
            ex.printStackTrace()
            println("ex = $ex")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_schedule, container, false)

        setHasOptionsMenu(true)

        setUpToolbar(resources.getString(R.string.schedule))

        // The presenter gets this fragment as its BaseView, which is how loadComplete gets called.
        presenter = SchedulePresenterImpl(this, list, originalList)

        val createSchedule = view.findViewById<Button>(R.id.create_schedule)
        createSchedule.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, CreateScheduleActivity::class.java)
                context!!.startActivity(intent)
            }
        })

        // The adapter gets the same list instances as the presenter, so notifyDataSetChanged in
        // loadComplete is enough to show new data.
        adapter = ScheduleAdapter(list, context!!, originalList)
        val manager = LinearLayoutManager(context)
        rView = view.findViewById(R.id.schedule_recycler_view)
        rView.adapter = adapter
        rView.layoutManager = manager

        return view
    }

    private fun takeScreenshot() {
        val now = Date()

        try {
            // image naming and path  to include sd card  appending name you choose for file
            val mPath = Environment.getExternalStorageDirectory()
                .absolutePath + "/" + SimpleDateFormat("yyyy-MM-dd_hh-mm-ss").format(now) + ".jpg"

            // create bitmap screen capture
            val v1 = activity!!.window.decorView.rootView
            // The drawing cache is on only for this read, which produces a bitmap of the whole
            // window's root view.
            v1.isDrawingCacheEnabled = true
            val bitmap = Bitmap.createBitmap(v1.drawingCache)
            v1.isDrawingCacheEnabled = false

            val imageFile = File(mPath)

            val outputStream = FileOutputStream(imageFile)
            val quality = 100
            // Quality 100 is the top of the 0–100 JPEG scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            outputStream.flush()
            outputStream.close()

            val intent = Intent(context, ContactActivity::class.java)
            // ContactActivity receives the file path, not the image, under the key
            // send_schedule_screen.
            intent.putExtra("send_schedule_screen", mPath)
            (context as Activity).startActivity(intent)

        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    override fun startLoading() {

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        menu.clear()
        inflater!!.inflate(R.menu.sceen_cap_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any item other than these two ids, such as the toolbar's up button, goes back.
        when (item.itemId) {
            R.id.action_capture -> {
                // The toast is shown before the capture runs, so it appears even if the capture
                // fails.
                Toast.makeText(
                    context,
                    resources.getString(R.string.screen_captured),
                    Toast.LENGTH_LONG
                ).show()
                takeScreenshot()
            }

            R.id.action_add_item -> {
                val intent = Intent(context, CreateScheduleActivity::class.java)
                context!!.startActivity(intent)
            }

            else -> activity!!.onBackPressed()
        }
        // Returns true for every item, so no item is passed on to other handlers.
        return true
    }
}
