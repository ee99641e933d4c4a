/*
 * Shows the working tasks in a pull-to-refresh list, with a switch that chooses the adapter filter
 * and a badge that counts pending tasks. Both task lists live in the companion object, so every
 * TaskFragment instance shares them and their contents outlast any one view. TaskPresenterImpl
 * gets only this fragment. On resume or refresh it runs getTaskList, and loadComplete then
 * reapplies the filter for the current switch state and updates the empty layout and the counter
 * in swapView. The accept button swaps PendingTaskFragment into inner_layout on the back stack.
 */
package com.elvovik.manage.agency.fragment

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView

import com.eyalbira.loadingdots.LoadingDots
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.elvovik.manage.agency.BaseActivity
import com.elvovik.manage.agency.CreateTaskActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.TaskAdapter
import com.elvovik.manage.agency.impl.TaskPresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.TaskPresenter
import com.elvovik.manage.agency.model.Task

class TaskFragment : BaseFragment(), BaseView {
    lateinit var presenter: TaskPresenter
    lateinit var adapter: TaskAdapter
    lateinit var rView: XRecyclerView

    companion object {
        fun newInstance(): TaskFragment {
            return TaskFragment()
        }
        /**
         * Kept in the companion, so the lists persist when the fragment is recreated and no list
         * reference is passed to the presenter here.
         */
        val pendingTaskList = ArrayList<Task>()
        val workingTaskList = ArrayList<Task>()
    }

    override fun startLoading() {
        try {
            // The progress bar is looked up in the host activity, not in the fragment's own
            // layout.
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.VISIBLE
        }catch (e:Exception){}
    }

    override fun loadComplete() {
        try {
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
            // This repeats the switch listener's choice, so a reload keeps whatever the switch
            // shows: an empty filter when checked and "Y" when unchecked.
            if(view!!.findViewById<Switch>(R.id.show_switch).isChecked) adapter.filter.filter("") else adapter.filter.filter("Y")
            rView.refreshComplete()
            adapter.notifyDataSetChanged()
            // swapView is called on every load completion, so the empty layout and the counter are
            // refreshed together.
            swapView()
        }catch (e:Exception){}
    }

    override fun onResume() {
        super.onResume()
        presenter.getTaskList()
    }

    private fun swapView() {
        try {
            // These checks use the raw list sizes, not what the filter leaves visible. With 2
            // pending and 0 working tasks, the empty layout is hidden and the counter reads "2".
            if(pendingTaskList.size > 0 || workingTaskList.size > 0){
                view!!.findViewById<ConstraintLayout>(R.id.empty_layout).visibility = View.GONE
            }else view!!.findViewById<ConstraintLayout>(R.id.empty_layout).visibility = View.VISIBLE

            // The counter badge counts only pending tasks and is hidden when there are none.
            if(pendingTaskList.size > 0){
                view!!.findViewById<TextView>(R.id.counter).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.counter).text = pendingTaskList.size.toString()
            }else view!!.findViewById<TextView>(R.id.counter).visibility = View.GONE
        }catch(e: Exception){}
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_task, container, false)
        setHasOptionsMenu(true)
        setUpToolbar(resources.getString(R.string.task))
        presenter = TaskPresenterImpl(this)

        view.findViewById<Button>(R.id.create_task).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val intent = Intent(context, CreateTaskActivity::class.java)
                (context as BaseActivity).startActivity(intent)
            }

        })

        // PendingTaskFragment replaces inner_layout in the host activity. Because of
        // addToBackStack, Back returns to this screen, with the popup animations for the reverse
        // transition.
        view.findViewById<Button>(R.id.accept_btn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        R.anim.abc_slide_in_bottom, R.anim
                            .abc_popup_exit,
                        R.anim.abc_popup_enter, R.anim
                            .abc_popup_exit
                    )
                    .replace(R.id.inner_layout, PendingTaskFragment())
                    .addToBackStack(null)
                    .commit()
            }

        })

        rView = view.findViewById(R.id.task_recycler_view)
        // The adapter shows only workingTaskList. On this screen, pending tasks appear only
        // through the counter.
        adapter = TaskAdapter(workingTaskList, this.context!!)
        rView.layoutManager = LinearLayoutManager(context)
        rView.adapter = adapter

        // Toggling the switch re-filters the existing data without asking the presenter to reload.
        view.findViewById<Switch>(R.id.show_switch).setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked) adapter.filter.filter("") else adapter.filter.filter("Y")
        }

        rView.setLoadingListener(object : XRecyclerView.LoadingListener{
            override fun onLoadMore() {
                // Paging is not supported, so load-more is closed at once and only refresh calls
                // getTaskList.
                rView.loadMoreComplete()
            }

            override fun onRefresh() {
                presenter.getTaskList()
            }

        })

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Clearing first keeps the host's menu items from appearing next to this fragment's add
        // item.
        menu?.clear()
        inflater?.inflate(R.menu.add_item_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_add_item -> {
                // This does the same as the create_task button.
                val intent = Intent(context, CreateTaskActivity::class.java)
                (context as BaseActivity).startActivity(intent)
            }
        }
        // The superclass result is returned even after the add action has been handled.
        return super.onOptionsItemSelected(item)
    }


}
