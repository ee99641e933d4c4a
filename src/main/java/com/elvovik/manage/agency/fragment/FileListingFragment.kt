/*
 * Shows one category of files, documents or photos, for the directory held in ListFileActivity's
 * companion state. The category arrives as a "category" argument set by newInstance. onCreateView
 * creates a presenter that reports to the host ListFileActivity. It then binds a FileAdapter
 * either to documentList in a single-column list or to photoList in a three-column grid.
 * Pull-to-refresh picks the presenter call from currentDirectory's M_TYPE and the fromChat flag.
 * onResume only redraws the adapter from the activity's lists and does not fetch anything itself.
 */
package com.elvovik.manage.agency.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.elvovik.manage.agency.ListFileActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.FileAdapter
import com.elvovik.manage.agency.impl.FilePresenterImpl
import com.elvovik.manage.agency.interfaces.FilePresenter

@Suppress("NAME_SHADOWING", "DEPRECATION")
@SuppressLint("ValidFragment")
/**
 * A simple [Fragment] subclass.
 * Use the [FileListingFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class FileListingFragment : Fragment() {

    lateinit var adapter: FileAdapter
    lateinit var presenter: FilePresenter
    lateinit var rView: XRecyclerView

    override fun onResume() {
        super.onResume()
        // The lists live on ListFileActivity and may change while this fragment is hidden, so the
        // adapter is told to redraw on resume. Without a category there is no list to redraw.
        if (!::adapter.isInitialized) return
        adapter.notifyDataSetChanged()
        rView.refreshComplete()
    }

    @SuppressLint("ResourceType")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_poll_listing, container, false)
        val arg = arguments
        // The host must be a ListFileActivity, or this cast throws. The presenter gets a null list
        // because the files live in ListFileActivity's lists, not in this fragment.
        presenter = FilePresenterImpl(this.activity as ListFileActivity, null)
        // arg is null when the fragment was built with the no-argument newInstance.
        if (arg != null) {
            // With no argument or an unknown category, adapter and rView stay uninitialised and
            // the page stays empty.
            when (arg.getString("category", "N")) {
                "D" -> {
                    // "D" shows documentList one file per row.
                    adapter = FileAdapter(ListFileActivity.documentList, context!!, presenter)
                    val manager = LinearLayoutManager(context)
                    rView = view.findViewById(R.id.polls_recycler_view)
                    rView.adapter = adapter
                    rView.layoutManager = manager
                    rView.setLoadingListener(object: XRecyclerView.LoadingListener {
                        override fun onRefresh() {
                            // DIRECT directories always use the chat file call with true. GROUP
                            // uses it with false only when fromChat is set. Everything else,
                            // including a GROUP not opened from chat, falls through to
                            // getFileList.
                            if (ListFileActivity.currentDirectory.M_TYPE == "DIRECT")
                                presenter.getChatFileList(ListFileActivity.currentDirectory.TID, true)
                            else if (ListFileActivity.currentDirectory.M_TYPE == "GROUP" && ListFileActivity.fromChat)
                                presenter.getChatFileList(ListFileActivity.currentDirectory.TID, false)
                            else
                                presenter.getFileList(ListFileActivity.currentDirectory.TID)
                            // This stops the spinner right away instead of waiting for the
                            // presenter's result.
                            rView.refreshComplete()
                        }
                        override fun onLoadMore() {
                            // No paging: load-more just ends at once without asking for more
                            // files.
                            rView.loadMoreComplete()
                        }
                    })
                }
                "P" -> {
                    // "P" shows photoList as a grid of 3 columns; pull-to-refresh below follows
                    // the same rules as for documents.
                    adapter = FileAdapter(ListFileActivity.photoList, context!!, presenter)
                    val manager = GridLayoutManager(context, 3)
                    rView = view.findViewById(R.id.polls_recycler_view)
                    rView.adapter = adapter
                    rView.layoutManager = manager
                    rView.setLoadingListener(object: XRecyclerView.LoadingListener {
                        override fun onRefresh() {
                            if (ListFileActivity.currentDirectory.M_TYPE == "DIRECT")
                                presenter.getChatFileList(ListFileActivity.currentDirectory.TID, true)
                            else if (ListFileActivity.currentDirectory.M_TYPE == "GROUP" && ListFileActivity.fromChat)
                                presenter.getChatFileList(ListFileActivity.currentDirectory.TID, false)
                            else
                                presenter.getFileList(ListFileActivity.currentDirectory.TID)
                            rView.refreshComplete()
                        }
                        override fun onLoadMore() {
                            rView.loadMoreComplete()
                        }
                    })
                }
            }
        }
        return view
    }

    companion object {
        /**
         * Gives a fragment with no arguments, so onCreateView binds no adapter and the page shows
         * nothing.
         */
        fun newInstance(): FileListingFragment {
            return FileListingFragment()
        }

        /**
         * category should be "D" or "P"; any other value also leaves the page empty.
         */
        fun newInstance(category: String): FileListingFragment {
            val fragment = FileListingFragment()
            val arg = Bundle()

            arg.putString("category", category)
            fragment.arguments = arg

            return fragment
        }
    }
}
