/*
 * Shows news items and offers a create-news entry point to admins only. The fragment owns newList
 * and hands that one instance to both LandingNewsAdapter and NewsPresenterImpl. Whatever the
 * presenter puts in the list is what the adapter shows after notifyDataSetChanged. Each resume
 * requests the list again, and loadComplete refreshes the rows, toggles the empty-state text and
 * hides the activity's loading dots.
 */
package com.elvovik.manage.agency.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.eyalbira.loadingdots.LoadingDots
import com.elvovik.manage.agency.CreateNewsActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.LandingNewsAdapter
import com.elvovik.manage.agency.impl.NewsPresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.NewsPresenter
import com.elvovik.manage.agency.model.News
import com.elvovik.manage.agency.model.User

import java.util.ArrayList

class LandingNewsFragment : BaseFragment(), BaseView {
    /**
     * Created with the fragment instance and never cleared here, so it keeps its entries across
     * view re-creation.
     */
    private val newList = ArrayList<News>()
    private lateinit var adapter: LandingNewsAdapter
    private lateinit var presenter: NewsPresenter

    override fun onResume() {
        super.onResume()
        // Reloading on resume shows news created in CreateNewsActivity once the user comes back.
        presenter.getNewsList()
    }

    override fun loadComplete() {
        try {
            adapter.notifyDataSetChanged()
            // The empty-state text is shown only when the shared list holds no items after the
            // load.
            if (newList.size > 0) {
                view?.findViewById<TextView>(R.id.news_empty)?.visibility = View.GONE
            } else {
                view?.findViewById<TextView>(R.id.news_empty)?.visibility = View.VISIBLE
            }
            // The dots belong to the host activity. A detached fragment throws on activity!!, and
            // the catch leaves that call without effect.
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
        }catch (ex:Exception){}
    }

    override fun startLoading() {
        try {
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.VISIBLE
        }catch (ex:Exception){}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_landing_news, container, false)
        adapter = LandingNewsAdapter(newList, context!!)
        // Both objects must exist before onResume calls the presenter, which this method ensures
        // by running first in the lifecycle.
        presenter = NewsPresenterImpl(newList, this)

        val rView = view.findViewById<RecyclerView>(R.id.news_recycler_view)
        rView.adapter = adapter
        view.findViewById<RecyclerView>(R.id.news_recycler_view).layoutManager = LinearLayoutManager(context)


        // Unlike groups, news creation is limited to the admin key; the sec key does not qualify
        // here.
        if (User.getInstance().securityKey == (User.getInstance().type_admin)) {
            val addNewsBtn = view.findViewById<LinearLayout>(R.id.add_news)
            addNewsBtn.visibility = View.VISIBLE
            addNewsBtn.setOnClickListener {
                val intent = Intent(context, CreateNewsActivity::class.java)
                (context as Activity).startActivity(intent)
            }
        } else view.findViewById<LinearLayout>(R.id.add_news).visibility = View.GONE

        return view
    }
}
