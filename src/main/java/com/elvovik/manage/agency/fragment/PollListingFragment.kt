/*
 * Shows one tab of polls in a pull-to-refresh XRecyclerView, choosing PollFragment's current or
 * past shared list by its category argument. Its presenter is built with the parent PollFragment
 * as the view, so loading callbacks reach the parent. The parent's loadComplete then resumes this
 * fragment, whose onResume refreshes the adapter and ends the refresh animation.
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
import com.elvovik.manage.agency.adapter.PollAdapter
import com.elvovik.manage.agency.impl.PollPresenterImpl
import com.elvovik.manage.agency.interfaces.PollPresenter

class PollListingFragment : Fragment() {

    private lateinit var adapter: PollAdapter
    private lateinit var presenter: PollPresenter
    private lateinit var rView: XRecyclerView

    /**
     * Needs both adapter and rView, which onCreateView sets only when the category is N or O.
     */
    override fun onResume() {
        super.onResume()
        adapter.notifyDataSetChanged()
        rView.refreshComplete()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_poll_listing, container, false)

        // Casts parentFragment, so this fragment must be hosted in a PollFragment's child manager.
        presenter = PollPresenterImpl(parentFragment as PollFragment, null, activity as AppCompatActivity)

        arguments?.run {
            // A missing key falls back to N. Any value other than N or O leaves adapter and rView
            // unset.
            val category = this.getString("category","N")

            when(category){
                "N"-> {
                    // new poll list
                    adapter = PollAdapter(PollFragment.currentPollList, context!!)
                    val manager = LinearLayoutManager(context)
                    rView = view.findViewById(R.id.polls_recycler_view)
                    rView.adapter = adapter
                    rView.layoutManager = manager
                    // refresh layout
                    rView.setLoadingListener(object : XRecyclerView.LoadingListener{
                        // Requests the list again and ends the spinner at once. New data reaches
                        // the adapter later, when the parent's loadComplete calls onResume.
                        override fun onRefresh() {
                            presenter.getPollList()
                            rView.refreshComplete()
                        }
                        override fun onLoadMore() {
                            // No paging here: load more finishes immediately without fetching
                            // anything.
                            rView.loadMoreComplete()
                        }
                    })
                }
                "O"-> {
                    // O wraps the past list and is otherwise set up the same way as N.
                    adapter = PollAdapter(PollFragment.pastPollList, context!!)
                    val manager = LinearLayoutManager(context)
                    rView = view.findViewById(R.id.polls_recycler_view)
                    rView.adapter = adapter
                    rView.layoutManager = manager
                    // refresh layout
                    rView.setLoadingListener(object : XRecyclerView.LoadingListener{
                        override fun onRefresh() {
                            presenter.getPollList()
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
        fun newInstance(): PollListingFragment = PollListingFragment()

        fun newInstance(category: String): PollListingFragment{
            // onCreateView sets up the list only if the category is N or O.
            with(Bundle()){
                this.putString("category", category)
                val fragment = PollListingFragment()
                fragment.arguments = this
                return fragment
            }
        }
    }
}
