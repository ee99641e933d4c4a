/*
 * Connects a presenter to a RecyclerView that lists pending tasks. onCreateView builds a
 * TaskPresenterImpl around this fragment and a TaskAdapter over the shared
 * TaskFragment.pendingTaskList. Each onResume asks the presenter for the task list. startLoading
 * and loadComplete, the BaseView callbacks, show and hide the host activity's progress dots.
 */
package com.elvovik.manage.agency.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.eyalbira.loadingdots.LoadingDots
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.TaskAdapter
import com.elvovik.manage.agency.impl.TaskPresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.TaskPresenter

/**
 * Lists the tasks not yet joined (TaskFragment.pendingTaskList); a row opens TaskDetailActivity,
 * where the task is accepted or rejected. The list is reloaded on every resume.
 */
class PendingTaskFragment : BaseFragment(), BaseView {
    lateinit var presenter: TaskPresenter
    lateinit var adapter: TaskAdapter

    override fun startLoading() {
        // activity!! throws once the fragment is detached. The empty catch drops that and any
        // other failure, so a late callback does nothing.
        try {
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.VISIBLE
        } catch (e: Exception) {}
    }

    override fun loadComplete() {
        try {
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
            // Rebinds every row from the adapter's list once loading ends.
            adapter.notifyDataSetChanged()
        } catch (e: Exception) {}
    }

    override fun onResume() {
        super.onResume()
        // onResume runs after onCreateView, so presenter is already set. The fetch repeats each
        // time the fragment comes back to the front.
        presenter.getTaskList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pending_task, container, false)
        setUpToolbar(resources.getString(R.string.task))
        presenter = TaskPresenterImpl(this)
        adapter = TaskAdapter(TaskFragment.pendingTaskList, context!!)
        val rView = view.findViewById<RecyclerView>(R.id.pending_recycler_view)
        rView.layoutManager = LinearLayoutManager(context)
        rView.adapter = adapter
        return view
    }
}
