/*
 * Shows a list of directories that can be filtered by tab, with pull-to-refresh and an empty-state
 * layout. The presenter and the adapter are handed one shared directoryList, so both work on the
 * same entries. onResume asks the presenter for directories each time the fragment returns. The
 * presenter reports back through startLoading and loadComplete. loadComplete hides the activity's
 * progress dots, picks the empty or list state, redraws the adapter and ends any refresh.
 * onCreateView must run before onResume, since it creates the presenter, the adapter and rView.
 */
package com.elvovik.manage.agency.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TabLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.eyalbira.loadingdots.LoadingDots
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.DirectoryAdapter
import com.elvovik.manage.agency.impl.FilePresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.FilePresenter
import com.elvovik.manage.agency.model.Directory
import java.util.ArrayList

@Suppress("NAME_SHADOWING", "DEPRECATION")
@SuppressLint("ValidFragment")
/**
 * A simple [Fragment] subclass.
 * Use the [FileFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class FileFragment : BaseFragment(), BaseView {

    /**
     * The one list instance passed to both FilePresenterImpl and DirectoryAdapter; it must not be
     * replaced by a new list, or the two would stop sharing it.
     */
    val directoryList = ArrayList<Directory>()

    lateinit var adapter: DirectoryAdapter
    lateinit var presenter: FilePresenter
    lateinit var rView: XRecyclerView

    /**
     * Called back by the presenter when loading ends; any exception in these steps ends the call
     * silently, for example when activity or view is null.
     */
    override fun loadComplete() {
        try {
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
            // Runs before notifyDataSetChanged, so the empty layout matches the list size the
            // adapter is about to show.
            swapView()
            adapter.notifyDataSetChanged()
            rView.refreshComplete()
        } catch (e: Exception) {}
    }

    override fun startLoading() {
        try {
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.VISIBLE
        } catch (e: Exception) {}
    }

    /**
     * Reloads on every resume, not just the first, so returning to this screen refetches the list.
     */
    override fun onResume() {
        super.onResume()
        presenter.getDirectoryList()
    }

    /**
     * Shows empty_layout only when directoryList has no entries (size 0) and hides it otherwise;
     * the recycler view itself is not hidden.
     */
    private fun swapView() {
        if (directoryList.size > 0) {
            view!!.findViewById<ConstraintLayout>(R.id.empty_layout).visibility = View.GONE
        } else {
            view!!.findViewById<ConstraintLayout>(R.id.empty_layout).visibility = View.VISIBLE
        }
    }

    @SuppressLint("ResourceType")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_file, container, false)
        val title = resources.getString(R.string.file)
        setUpToolbar(title)
        presenter = FilePresenterImpl(this, directoryList)
        adapter = DirectoryAdapter(directoryList, context!!)
        val manager = LinearLayoutManager(context)
        rView = view.findViewById(R.id.directory_recycler_view)
        rView.adapter = adapter
        rView.layoutManager = manager
        // refreshComplete runs right after the request is issued, so the pull spinner stops at
        // once; loadComplete calls it again when the data arrives. onLoadMore adds no rows and
        // just ends the load-more state.
        rView.setLoadingListener(object: XRecyclerView.LoadingListener{
            override fun onRefresh() {
                presenter.getDirectoryList()
                rView.refreshComplete()
            }
            override fun onLoadMore() {
                rView.loadMoreComplete()
            }
        })
        // Tab positions map to filter strings: 0 passes "" and the others pass "GROUP" or "EVENT"
        // to the adapter's filter. A null tab or any position above 2 changes nothing.
        view.findViewById<TabLayout>(R.id.filter_tab_layout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val position = tab?.position
                if (position != null && position == 0) {
                    adapter.filter.filter("")
                }
                else if (position != null && position == 1) {
                    adapter.filter.filter("GROUP")
                }
                else if (position != null && position == 2) {
                    adapter.filter.filter("EVENT")
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }
        })
        return view
    }
    companion object {
        /**
         * Takes no arguments; everything is set up in onCreateView.
         */
        fun newInstance(): FileFragment {
            return FileFragment()
        }
    }
}
