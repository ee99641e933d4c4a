/*
 * Shows one tab of events in a pull-to-refresh XRecyclerView, picking the list from the "category"
 * argument. "N" shows EventFragment.currentEventList and "O" shows EventFragment.pastEventList.
 * The adapter wraps that shared list, so this fragment holds no event data of its own. It must be
 * hosted inside EventFragment, which is given to the presenter as its view, so a completed load
 * goes back to the parent.
 */
package com.elvovik.manage.agency.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.EventAdapter
import com.elvovik.manage.agency.impl.EventPresenterImpl
import com.elvovik.manage.agency.interfaces.EventPresenter

class EventListingFragment : Fragment() {
    companion object {
        fun newInstance(): EventListingFragment {
            return EventListingFragment()
        }
        fun newInstance(category: String): EventListingFragment {
            val args = Bundle()
            args.putString("category", category)
            val fragment = EventListingFragment()
            fragment.arguments = args
            return fragment
        }
    }

    lateinit var adapter: EventAdapter
    lateinit var presenter: EventPresenter
    lateinit var rView: XRecyclerView

    /**
     * EventFragment.loadComplete calls this on each child by hand, so it is also the point where
     * the page redraws after new data arrives.
     */
    override fun onResume() {
        super.onResume()
        adapter.notifyDataSetChanged()
        rView.refreshComplete()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_event_listing, container, false)

        // The cast requires the parent to be an EventFragment; the presenter reports to the
        // parent, and the parent then hides the progress bar and resumes this page.
        presenter = EventPresenterImpl((parentFragment as EventFragment), null, activity as AppCompatActivity)

        // The no-argument newInstance sets no arguments, so it yields "N", the current list. Any
        // value other than "N" or "O" leaves adapter and rView unset, and onResume would then
        // throw.
        val category = arguments?.getString("category", "N") ?: "N"
        val manager : LinearLayoutManager
        when (category) {
            "N" -> {
                adapter = EventAdapter(EventFragment.currentEventList, context!!)
                manager = LinearLayoutManager(context)
                rView = view.findViewById(R.id.event_recycler_view)
                rView.adapter = adapter
                rView.layoutManager = manager
                rView.setLoadingListener(object : XRecyclerView.LoadingListener {
                    override fun onRefresh() {
                        // A pull asks for the list again, but the spinner stops at once. The
                        // redraw happens later, when the parent's loadComplete resumes this
                        // fragment.
                        presenter.getEventList()
                        rView.refreshComplete()
                    }

                    override fun onLoadMore() {
                        // Load more only ends the footer spinner, since all events come from the
                        // single list request.
                        rView.loadMoreComplete()
                    }
                })

            }
            "O" -> {
                adapter = EventAdapter(EventFragment.pastEventList, context!!)
                manager = LinearLayoutManager(context)
                rView = view.findViewById(R.id.event_recycler_view)
                rView.adapter = adapter
                rView.layoutManager = manager
                rView.setLoadingListener(object : XRecyclerView.LoadingListener {
                    override fun onRefresh() {
                        presenter.getEventList()
                        rView.refreshComplete()
                    }

                    override fun onLoadMore() {
                        rView.loadMoreComplete()
                    }
                })
            }
        }


        return view

    }

}
